package fr.lorlerex.seadatanet.cfpoint.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only QC flag long names keyed by variable name, one map for totals and one for radials. A
 * lookup of an unlisted name returns null.
 */
public class HFRadarQcLongNames {

    // LongName for QC flags
    public static final Map<String, String> HfrTotalQcLongNames;
    
    /**
     * Radial names add OWTR, MDFL, AVRB and RDCT and lack GDOP and DDNS. HashMap iteration order
     * is not insertion order.
     */
    public static final Map<String, String> HfrRadialQcLongNames;

    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("TIME_SEADATANET_QC",    "Time SeaDataNet Quality Flag");
        aMap.put("POSITION_SEADATANET_QC", "Position SeaDataNet Quality Flags");
        aMap.put("DEPTH_SEADATANET_QC",   "Depth SeaDataNet Quality Flag");        
        aMap.put("QCflag", "Overall Quality Flags");
        aMap.put("VART_QC", "Variance Threshold Quality Flags");
        aMap.put("GDOP_QC", "GDOP Threshold Quality Flags");
        aMap.put("DDNS_QC", "Data Density Threshold Quality Flags");
        aMap.put("CSPD_QC", "Velocity Threshold Quality Flags");
        HfrTotalQcLongNames = Collections.unmodifiableMap(aMap);

        
        Map<String, String> aMap1 = new HashMap<String, String>();
        aMap1.put("TIME_SEADATANET_QC",    "Time SeaDataNet Quality Flag");
        aMap1.put("POSITION_SEADATANET_QC", "Position SeaDataNet Quality Flags");
        aMap1.put("DEPTH_SEADATANET_QC",   "Depth SeaDataNet Quality Flag");
        aMap1.put("QCflag", "Overall Quality Flags");
        aMap1.put("OWTR_QC", "Over-water Quality Flags");
        aMap1.put("MDFL_QC", "Median Filter Quality Flags");
        aMap1.put("VART_QC", "Variance Threshold Quality Flags");
        aMap1.put("CSPD_QC", "Velocity Threshold Quality Flags");
        aMap1.put("AVRB_QC", "Average Radial Bearing Quality Flag");
        aMap1.put("RDCT_QC", "Radial Count Quality Flag");
        HfrRadialQcLongNames = Collections.unmodifiableMap(aMap1);
    }

}
