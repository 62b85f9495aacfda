/*
 * Builds two read-only lookup tables that map quality-control flag variable names to readable long
 * names: one for HF radar total data and one for radial data. Both are filled once by the static
 * initializer when the class loads. They share the time, position, depth, overall, variance and
 * velocity flags. Totals add the GDOP and data-density flags, and radials add the over-water,
 * median-filter, bearing and count flags.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HFRadarQcLongNames {

    // LongName for QC flags
    public static final Map<String, String> HfrTotalQcLongNames;
    
    public static final Map<String, String> HfrRadialQcLongNames;

    static {
        // The keys are the same strings as the HFR_*_QC and HFR_QCFLAG constants in
        // ParameterNames, so those constants can be used directly for lookups.
        Map<String, String> totalNames = new HashMap<String, String>();
        totalNames.put("TIME_SEADATANET_QC",    "Time SeaDataNet Quality Flag");
        totalNames.put("POSITION_SEADATANET_QC", "Position SeaDataNet Quality Flags");
        totalNames.put("DEPTH_SEADATANET_QC",   "Depth SeaDataNet Quality Flag");        
        totalNames.put("QCflag", "Overall Quality Flags");
        totalNames.put("VART_QC", "Variance Threshold Quality Flags");
        totalNames.put("GDOP_QC", "GDOP Threshold Quality Flags");
        totalNames.put("DDNS_QC", "Data Density Threshold Quality Flags");
        totalNames.put("CSPD_QC", "Velocity Threshold Quality Flags");
        // Only the unmodifiable view is published, and the HashMap behind it stays local, so
        // calling put or remove on the public map throws UnsupportedOperationException.
        HfrTotalQcLongNames = Collections.unmodifiableMap(totalNames);

        
        Map<String, String> radialNames = new HashMap<String, String>();
        radialNames.put("TIME_SEADATANET_QC",    "Time SeaDataNet Quality Flag");
        radialNames.put("POSITION_SEADATANET_QC", "Position SeaDataNet Quality Flags");
        radialNames.put("DEPTH_SEADATANET_QC",   "Depth SeaDataNet Quality Flag");
        radialNames.put("QCflag", "Overall Quality Flags");
        radialNames.put("OWTR_QC", "Over-water Quality Flags");
        radialNames.put("MDFL_QC", "Median Filter Quality Flags");
        radialNames.put("VART_QC", "Variance Threshold Quality Flags");
        radialNames.put("CSPD_QC", "Velocity Threshold Quality Flags");
        radialNames.put("AVRB_QC", "Average Radial Bearing Quality Flag");
        radialNames.put("RDCT_QC", "Radial Count Quality Flag");
        HfrRadialQcLongNames = Collections.unmodifiableMap(radialNames);
    }

}
