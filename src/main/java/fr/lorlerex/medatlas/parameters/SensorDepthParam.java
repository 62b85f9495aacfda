/*
 * Creates a parameter preset as depth in metres, with fixed local and P01 codes, default, unit
 * code and a P01 label looked up from the shared vocabulary manager, and attaches the given value.
 */
package fr.lorlerex.medatlas.parameters;

import fr.lorlerex.medatlas.model.Value;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

/**
 * SensorDepthParam class
 */

public class SensorDepthParam extends AddedParameter {

	public SensorDepthParam(Value value) {
		
		// set code and default: hard-coded values
		setCode("DEPTH");
		setDefault("-99999");
		setFullName("Depth");
		
		// Any exception from these calls is caught and dropped, so construction still completes.
		try {
			setCodeP01("ADEPZZ01");
			setNameP01(ExternalResourcesManager.getInstance().getSdnVocabularyManager().getP01Label("ADEPZZ01"));
			setUnitCode("ULAA");
		} catch (Exception e){
			
		}
			
		setUnit("Metres");
		setValue(value);
	}
}
