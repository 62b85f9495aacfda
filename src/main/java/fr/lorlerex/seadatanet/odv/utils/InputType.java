package fr.lorlerex.seadatanet.odv.utils;

/**
 * Feature type of the data of an ODV file: NA when the variant detects none (biology,
 * microlitter).
 */
public enum InputType {
	PROFILE, TRAJECTORY, TIMESERIES, NA
}
