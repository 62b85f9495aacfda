package fr.lorlerex.sismer_tools.seadatanet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Mapping parameters between a SeaDataNet entry p01 (=subject, object, unit) and instrument and fall_rate parameters.<br>
 * <br>
 * A mapping value is written as a string with the following format :<br>
 * <br>
 * &lt;subject&gt;SDN:LOCAL:xxxxxxxx&lt;/subject&gt;&lt;object&gt;SDN:P01::xxxxxxxx|SDN:P011::yyyyyy&lt;/object&gt;&lt;units&gt;SDN:P06::yyyyyyy&lt;/units&gt;[&lt;instrument&gt;SDN:L22::xxxxxx&lt;/instrument&gt;&lt;fall_rate&gt;SDN:L33::xxxxxx&lt;/fall_rate&gt;]<br>
 * <ul>
 *  <li>&lt;subject&gt;SDN:LOCAL:xxxxxxxx&lt;/subject&gt; : mandatory<br>
 *      xxxxxxxx represents the subject in a string format, like "CTD" for example</li>
 *  <li>&lt;units&gt;...&lt;/units&gt; represents the unit of the p01, in the form : xxxxxxxxxxx:<br>
 *      SDN:P06::yyyyyyy|SDN:P061::yyyyyyy is the P06 unit URI<br>
 *      SDN:P061 is used for P01 V1 , SDN:P06 is used for P01V2</li>
 *  <li>&lt;object&gt;...&lt;/object&gt; : mandatory<br>
 *  	if xxxxxxxxxxx starts with SDN:P01, then it is a SeaDataNet P01<br>
 *      if xxxxxxxxxxx starts with SDN:P011, then it is a SeaDataNet P01 V1<br>
 *      if these conditions are not matched, then xxxxxxxxxxx is considered as a non SeaDataNet parameter</li>
 *  <li>[&lt;instrument&gt;SDN:L22::xxxxxx&lt;/instrument&gt;] : optional<br>
 *      SDN:L22:: starts with this pattern<br></li>
 *  <li>[&lt;fall_rate&gt;SDN:L33::xxxxxx&lt;/fall_rate&gt;] : optional<br>
 *      SDN:L33:: starts with this pattern<br>
 * </ul>
 * examples :
 * <br>
 * &lt;subject&gt;SDN:LOCAL:MP&lt;/subject&gt;&lt;object&gt;SN_1165&lt;/object&gt;&lt;units&gt;SDN:P06::UPAA&lt;/units&gt;&lt;fall_rate&gt;SDN:L33::LA_5&lt;/fall_rate&gt;
 * <br>
 * &lt;subject&gt;SDN:LOCAL:MP&lt;/subject&gt;&lt;object&gt;SN_1165&lt;/object&gt;&lt;units&gt;SDN:P061::UPAA&lt;/units&gt;&lt;fall_rate&gt;SDN:L33::LA_5&lt;/fall_rate&gt;
 * <br>
 * &lt;subject&gt;SDN:LOCAL:CTD&lt;/subject&gt;&lt;object&gt;SDN:P01::TEMPPR01&lt;/object&gt;&lt;units&gt;SDN:P06::UPAA&lt;/units&gt;&lt;instrument&gt;SDN:L22::AA0006&lt;/instrument&gt;
 * <br>
 * &lt;subject&gt;SDN:LOCAL:CTD&lt;/subject&gt;&lt;object&gt;SDN:P011::TEMPPR01&lt;/object&gt;&lt;units&gt;SDN:P061::UPAA&lt;/units&gt;&lt;instrument&gt;SDN:L22::AA0006&lt;/instrument&gt;
 *
 */
public class SDNMappingParameter {
    private static Logger logger = LogManager.getLogger(SDNMappingParameter.class);

    public static String SEMANTIC_HEADER_START_SUBJECT = "<subject>";
    public static String SEMANTIC_HEADER_SDN_LOCAL = "SDN:LOCAL:";
    public static String SEMANTIC_HEADER_END_SUBJECT = "</subject>";
    
    public static String SEMANTIC_HEADER_START_OBJECT = "<object>";
    public static String SEMANTIC_HEADER_SDN_P01 = "SDN:P01::";
    public static String SEMANTIC_HEADER_SDN_P011 = "SDN:P011::";
    public static String SEMANTIC_HEADER_END_OBJECT = "</object>";
    
    public static String SEMANTIC_HEADER_START_UNIT = "<units>";
    public static String SEMANTIC_HEADER_SDN_P06 = "SDN:P06::";
    public static String SEMANTIC_HEADER_SDN_P061 = "SDN:P061::";
    public static String SEMANTIC_HEADER_END_UNIT = "</units>";
    
    public static String SEMANTIC_HEADER_START_INSTRUMENT = "<instrument>";
    public static String SEMANTIC_HEADER_END_INSTRUMENT = "</instrument>";
    
    public static String SEMANTIC_HEADER_START_FALL_RATE = "<fall_rate>";
    public static String SEMANTIC_HEADER_END_FALL_RATE = "</fall_rate>";
    
    
    public static final String L22_PREFIX = "SDN:L22::";
    public static final String L33_PREFIX = "SDN:L33::";
    /**
     * This is concatenated unescaped into regexes, where it acts as the alternation operator
     * rather than a literal bar.
     */
    public static String PIPE = "|";
    
    
	private String subject;
	private String object;
	private String instrument;
	private String fall_rate;
	private String unit;

	/**
	 * Defaults to false. The parser only ever sets it to true, so once set it stays true for this
	 * instance. toString writes the P01/P06 prefixes whatever it holds.
	 */
	private boolean isVocabV1 = false;
	
    public boolean isVocabV1() {
        return isVocabV1;
    }
    
    public void setVocabV1(boolean isVocabV1) {
        this.isVocabV1= isVocabV1;
    }

	public SDNMappingParameter() {
		
	}
	
	/**
	 * Each value goes through its setter, so SDN prefixes are stripped on construction. A null
	 * argument leaves that field null.
	 */
	public SDNMappingParameter(String subject, String object,String instrument,String fall_rate, String unit) {
		super();
		this.setSubject(subject);
		this.setObject(object);
		this.setInstrument(instrument);
		this.setFall_rate(fall_rate);
		this.setUnit(unit);
	}

    /**
     * A null subject is ignored and the previous value kept. "SDN:LOCAL:CTD" is stored as "CTD";
     * any other string is kept as given.
     */
    public void setSubject(String subject) {
        if(subject != null) {
            if(subject.startsWith(SDNMappingParameter.SEMANTIC_HEADER_SDN_LOCAL)) {
                this.subject = subject.substring(SDNMappingParameter.SEMANTIC_HEADER_SDN_LOCAL.length(), subject.length());
            } else {
                this.subject = subject;
            }
        }
    }
	
	public void setObject(String object) {
		if(object != null) {
			// As in the other setters, null is ignored and the earlier value is kept.
			this.object = SDNTools.getCodeWithoutSdnPrefix(object);
		}
	}

	public void setInstrument(String instrument) {
		if(instrument != null) {
			// "SDN:L22::AA0006" is stored as "AA0006"; a value without the prefix is kept
			// unchanged.
			if(instrument.startsWith(SDNMappingParameter.L22_PREFIX)) {
				this.instrument = instrument.substring(SDNMappingParameter.L22_PREFIX.length(), instrument.length());
			} else {
				this.instrument = instrument;
			}
		}
	}

	public void setFall_rate(String fall_rate) {
		if(fall_rate != null) {
			if(fall_rate.startsWith(SDNMappingParameter.L33_PREFIX)) {
				// "SDN:L33::LA_5" is stored as "LA_5".
				this.fall_rate = fall_rate.substring(SDNMappingParameter.L33_PREFIX.length(), fall_rate.length());
			} else {  				
				this.fall_rate = fall_rate;  			
			}	
		}
	}

	public void setUnit(String unit) {
		if(unit != null) {
		    // The two prefixes cannot both match, because "SDN:P061::" has '1' where "SDN:P06::"
		    // has ':'. "SDN:P061::UPAA" and "SDN:P06::UPAA" both store "UPAA".
		    if(unit.startsWith(SDNMappingParameter.SEMANTIC_HEADER_SDN_P06)) {
                this.unit = unit.substring(SDNMappingParameter.SEMANTIC_HEADER_SDN_P06.length(), unit.length());
            } else if(unit.startsWith(SDNMappingParameter.SEMANTIC_HEADER_SDN_P061)) {
                this.unit = unit.substring(SDNMappingParameter.SEMANTIC_HEADER_SDN_P061.length(), unit.length());               
            } else {
                this.unit = unit;
            }
		}
	}

	public String getSubject() {
		return subject;
	}

	public String getObject() {
		return object;
	}

	public String getInstrument() {
		return instrument;
	}

	public String getFall_rate() {
		return fall_rate;
	}

	public String getUnit() {
		return unit;
	}
	
	@Override
	public String toString() {
		// Prefixes are re-added in their V2 form, P01 and P06, for every instance. A null subject,
		// object or unit is printed as the text "null".
		String res = SEMANTIC_HEADER_START_SUBJECT + SEMANTIC_HEADER_SDN_LOCAL + getSubject() + SEMANTIC_HEADER_END_SUBJECT + SEMANTIC_HEADER_START_OBJECT + SEMANTIC_HEADER_SDN_P01 + getObject()
		+ SEMANTIC_HEADER_END_OBJECT + SEMANTIC_HEADER_START_UNIT + SEMANTIC_HEADER_SDN_P06 + getUnit() + SEMANTIC_HEADER_END_UNIT;
		// Instrument and fall rate are each written only when non-empty, a fall rate also without
		// an instrument.
		if(instrument!= null && !instrument.isEmpty()) {
			res += SEMANTIC_HEADER_START_INSTRUMENT + L22_PREFIX + instrument + SEMANTIC_HEADER_END_INSTRUMENT;
		}
		if(fall_rate != null && !fall_rate.isEmpty()) {
			res += SEMANTIC_HEADER_START_FALL_RATE + L33_PREFIX + fall_rate + SEMANTIC_HEADER_END_FALL_RATE;
		}
		return res;
	}

}
