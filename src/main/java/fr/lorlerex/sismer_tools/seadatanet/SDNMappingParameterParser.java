package fr.lorlerex.sismer_tools.seadatanet;

import fr.lorlerex.sismer_tools.SismerToolsException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse a paragraph in an User parameter to retrieve mapping parameter.<br>
 * This paragraph is provided as a string pattern : <br>
 * <br>
 * Parameter mapping paragraph pattern : <br>
 *'&lt;subject&gt;SDN:LOCAL:xxxxxxxxxxx&lt;/subject&gt;&lt;object&gt;SDN:P01::yyyyyyyy&lt;/object&gt;&lt;units&gt;SDN:P06::zzzzzzzz&lt;/units&gt;&lt;instrument&gt;SDN:L22::tttttt&lt;/instrument&gt;&lt;fall_rate&gt;SDN:L33::uuuuuu&lt;/fall_rate&gt;'
 *
 */
public class SDNMappingParameterParser {
    private static Logger logger = LogManager.getLogger(SDNMappingParameterParser.class);
    
	private String readedLine;
	/**
	 * Each parseLine call makes a new instance, returns it and keeps it for the getters.
	 */
	private SDNMappingParameter mappingParameter = new SDNMappingParameter();
	
	// Pattern to parse a mapping parameter line
	private final static String UNIT_PATTERN = SDNMappingParameter.SEMANTIC_HEADER_START_UNIT + "(.*)" + SDNMappingParameter.SEMANTIC_HEADER_END_UNIT ;
	/**
	 * This is the only reluctant group. The other patterns are greedy and run to the last end tag
	 * when a tag appears twice.
	 */
	private final static String SUBJECT_PATTERN = SDNMappingParameter.SEMANTIC_HEADER_START_SUBJECT + "(.*?)" + SDNMappingParameter.SEMANTIC_HEADER_END_SUBJECT;
	private final static String OBJECT_PATTERN = SDNMappingParameter.SEMANTIC_HEADER_START_OBJECT + "(.*)" + SDNMappingParameter.SEMANTIC_HEADER_END_OBJECT;
	private final static String INSTRUMENT_PATTERN = SDNMappingParameter.SEMANTIC_HEADER_START_INSTRUMENT + "(.*)" + SDNMappingParameter.SEMANTIC_HEADER_END_INSTRUMENT;
	private final static String FALL_RATE_PATTERN = SDNMappingParameter.SEMANTIC_HEADER_START_FALL_RATE + "(.*)" + SDNMappingParameter.SEMANTIC_HEADER_END_FALL_RATE;
	private final static String L22_PATTERN = "SDN:L22::(.*)";
	private final static String L33_PATTERN = "SDN:L33::(.*)";
	/**
	 * This expands to "(SDN:P01::|SDN:P011::)", so group 1 is the prefix and a following "(.*)"
	 * becomes group 2.
	 */
	private final static String P01_PATTERN = "(" + SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + SDNMappingParameter.PIPE + SDNMappingParameter.SEMANTIC_HEADER_SDN_P011 + ")";
	private final static String P06_PATTERN = "(" + SDNMappingParameter.SEMANTIC_HEADER_SDN_P06 + SDNMappingParameter.PIPE + SDNMappingParameter.SEMANTIC_HEADER_SDN_P061 + ")";
  
	public SDNMappingParameterParser() {
		
	}

	/**
	 * Parse a mapping parameter line
	 * <br>
	 * Update isVocabV1 if a local vocabulary with V1 (P011, P061) is found
	 *
	 * @see SDNMappingParameter#isVocabV1()
	 * @param readedLine
	 * @return
	 * @throws SismerToolsException
	 */
	public SDNMappingParameter parseLine(String readedLine) throws SismerToolsException  {
		this.readedLine = readedLine;
		mappingParameter = new SDNMappingParameter();
		
		// Subject = subject / Object = object URI / unit = unit
		mappingParameter.setSubject(parseElement("subject", "LOCAL", SDNMappingParameter.SEMANTIC_HEADER_START_SUBJECT,SDNMappingParameter.SEMANTIC_HEADER_END_SUBJECT, true));
		mappingParameter.setObject(parseElement("object", "P01", SDNMappingParameter.SEMANTIC_HEADER_START_OBJECT,SDNMappingParameter.SEMANTIC_HEADER_END_OBJECT, true));
		mappingParameter.setUnit(parseElement("unit", "P06", SDNMappingParameter.SEMANTIC_HEADER_START_UNIT, SDNMappingParameter.SEMANTIC_HEADER_END_UNIT,true));
		
		// Instrument and Fall rate are optional		
		mappingParameter.setInstrument(parseElement("instrument", "L22", SDNMappingParameter.SEMANTIC_HEADER_START_INSTRUMENT, SDNMappingParameter.SEMANTIC_HEADER_END_INSTRUMENT,false));
		mappingParameter.setFall_rate(parseElement("fall rate", "L33", SDNMappingParameter.SEMANTIC_HEADER_START_FALL_RATE, SDNMappingParameter.SEMANTIC_HEADER_END_FALL_RATE,false));
		
		return mappingParameter;
	}
	
	/**
	 * Parse an element of the line
	 *
	 * @param elementName : element name (to display in log)
	 * @param list : expected SDN list
	 * @param startTag : expected start tag
	 * @param endTag : expected end tag
	 * @param isMandatory : element is mandatory ?
	 * @return code
	 * @throws SismerToolsException if required element is not found
	 */
	private String parseElement(String elementName, String list, String startTag, String endTag, boolean isMandatory) throws SismerToolsException {
		// This stays "" when an optional element is missing, and "" is what the caller receives.
		String code = ""; // return code of the parsed element
		String codePrefix; // SDN code prefix
		
		//SDN code prefix
		if(list.equals("LOCAL")) { // 1 ':' for SeaDatanet local vocabulary
			codePrefix = "SDN:" + list + ":";
		} else { // 2 ':' for other SeaDataNet vocabularies
			 codePrefix = "SDN:" + list + "::";
		}
		/*
		 * Search for the start & end tag
		 */
		Pattern tagsPattern = Pattern.compile(startTag + "(.*)" + endTag);			
		Matcher matcherTags = tagsPattern.matcher(readedLine);
		if(matcherTags.find()) {
			boolean vocabV1orV2IsPossible = false; // vocabulary can be either a V1 or V2 version
			//SDN code 
			Pattern ElementPattern ;
			
			/*
			 * Select the expected SDN prefix pattern according to the element and vocabulary
			 */
			if(list.equals("P01")) { // P01 vocabulary : 
				// The code is group 2, because group 1 holds whichever of the P01/P011 prefixes
				// matched.
				ElementPattern = Pattern.compile(P01_PATTERN + "(.*)");
				vocabV1orV2IsPossible = true; // accept local vocabulary V1 version
				
			} else if(list.equals("P06")) { // P06 vocabulary
				ElementPattern = Pattern.compile(P06_PATTERN + "(.*)");
				vocabV1orV2IsPossible = true; // accept local vocabulary V1 version
				
			} else { // other vocabulary, only V2 is allowed
				ElementPattern = Pattern.compile(codePrefix + "(.*)");
			}
		
			// find() is unanchored, so a prefix is matched anywhere inside the tag content. In
			// this branch an object with neither prefix is a non SeaDataNet parameter, kept as
			// given; a unit with neither prefix leaves code "", which ends in the empty-code
			// exception below.
			if(vocabV1orV2IsPossible) {
				/*
				 * retrieve Element value. Update mappingParameter.isV1 flag if a P01 or P06 V1 vocabulary is found
				 */
				if(matcherTags.group(1).startsWith(SDNMappingParameter.SEMANTIC_HEADER_SDN_P011)
						|| matcherTags.group(1).startsWith(SDNMappingParameter.SEMANTIC_HEADER_SDN_P061)) {
					mappingParameter.setVocabV1(true);
				}
				String group = matcherTags.group(1);
				Matcher elementMatcher = ElementPattern.matcher(group);
				if(elementMatcher.find()) {
					// For "SDN:P011::TEMPPR01", group 1 is "SDN:P011::" and group 2 is "TEMPPR01".
					code = elementMatcher.group(2);
				} else if(list.equals("P01")) { // non SeaDataNet parameter
					code = group;
				}
			} else {
				/*
				 * if element does not start with the expected SDN prefix -> server error
				 */
				String group = matcherTags.group(1);
				Matcher elementMatcher = ElementPattern.matcher(group);
				if(!elementMatcher.find()) {
					throw new SismerToolsException(elementName + " element shall start with " + codePrefix);
				}
				code = elementMatcher.group(1);
			}

			/*
			 * if code is empty -> server error
			 */
			if(code.trim().isEmpty()) {
				throw new SismerToolsException(elementName + " element : " + list + " code is empty:  " + readedLine);
			}
			
		} else  {
			// A missing optional element is not an error; "" is returned.
			if(isMandatory) {
				throw new SismerToolsException(elementName  + " element has not been found. Element shall start with" + startTag + " and end with " + endTag);
			}
		}
		return code;
	}
	
	private void parseSubject() throws SismerToolsException {
		try {
			Pattern p = Pattern.compile(SUBJECT_PATTERN);
			Matcher m = p.matcher(this.readedLine);
			if(m.find()) {
				if(m.group(1).trim().isEmpty()) {
					throw new SismerToolsException("subject element : local code is empty:  " + readedLine);
				}
				this.mappingParameter.setSubject(m.group(1));
			} else {
				throw new SismerToolsException("Mapping subject element value shall match the pattern " + SDNMappingParameter.SEMANTIC_HEADER_START_SUBJECT + SDNMappingParameter.SEMANTIC_HEADER_SDN_LOCAL + "********" + SDNMappingParameter.SEMANTIC_HEADER_END_SUBJECT);
			}
		} catch (SismerToolsException e) {
			throw e;
		} catch (Exception e) {
			throw new SismerToolsException("unknown error while searching for subject element", e);
		}
	}
	
	private void parseObject() throws SismerToolsException {
		try {
			Pattern p = Pattern.compile(OBJECT_PATTERN);
			Matcher m = p.matcher(this.readedLine);
			if(m.find()) {
				if(m.group(1).equals(SDNMappingParameter.SEMANTIC_HEADER_SDN_P011)) {
					this.mappingParameter.setVocabV1(true);
				}
				String code = m.group(2);
				if(code.trim().isEmpty()) {
					throw new SismerToolsException("object element : P01 code is empty:  " + readedLine);
				}
				this.mappingParameter.setObject(code);
			} else {
				throw new SismerToolsException("Mapping object element value shall match the pattern " + SDNMappingParameter.SEMANTIC_HEADER_START_OBJECT + SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + "********" + SDNMappingParameter.SEMANTIC_HEADER_END_OBJECT);
			}
		} catch (SismerToolsException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SismerToolsException("unknown error while searching for object element" , e);
		}	
	}
	

	/**
	 * When the tag is absent, "" is stored, replacing any value from an earlier line.
	 */
	private void parseFall_rate() throws SismerToolsException {
		String l33Code = "";
		
		Pattern p = Pattern.compile(FALL_RATE_PATTERN);
		Matcher m1 = p.matcher(this.readedLine);
		if(m1.find()) {
			p = Pattern.compile(SDNMappingParameterParser.L33_PATTERN);
			String l33Group = m1.group(1);
			Matcher m2 = p.matcher(l33Group);
			
			if(m2.find()) {
				l33Code = m2.group(1);
				if(l33Code.trim().isEmpty()) {
					throw new SismerToolsException("Fall rate element : L33 code is empty:  "+readedLine);
				}
			} else {
				throw new SismerToolsException("Fall rate shall start with SDN:L33:: ");
			}
			
		} 
		this.mappingParameter.setFall_rate(l33Code);
	}
	
	/**
	 * When the tag is absent, "" is stored, replacing any value from an earlier line.
	 */
	private void parseInstrument() throws SismerToolsException {
		String l22Code = "";
		
		Pattern p = Pattern.compile(INSTRUMENT_PATTERN);
		Matcher m1 = p.matcher(this.readedLine);
		if(m1.find()) {
			p = Pattern.compile(SDNMappingParameterParser.L22_PATTERN);
			String l22Group = m1.group(1);
			Matcher m2 = p.matcher(l22Group);
			
			if(m2.find()) {
				l22Code = m2.group(1);
				if(l22Code.trim().isEmpty()) {
					throw new SismerToolsException("Instrument element : L22 code is empty:  "+readedLine);
				}
			} else {
				throw new SismerToolsException("Instrument shall start with SDN:L22:: ");
			}
			
		} 
		this.mappingParameter.setInstrument(l22Code);
	}

	
	private void parseUnit() throws SismerToolsException {
		try {
			Pattern p = Pattern.compile(UNIT_PATTERN);
			Matcher m = p.matcher(this.readedLine);
			if(m.find()) {
				if(m.group(1).equals(SDNMappingParameter.SEMANTIC_HEADER_SDN_P061)) {
					this.mappingParameter.setVocabV1(true);
				}
				String code = m.group(2);
				if(code.trim().isEmpty()) {
					throw new SismerToolsException("unit element : P06 unit is empty:  " + readedLine);
				}
				this.mappingParameter.setUnit(code);
			} else {
				throw new SismerToolsException("Mapping unit element value shall match the pattern " + SDNMappingParameter.SEMANTIC_HEADER_START_UNIT + SDNMappingParameter.SEMANTIC_HEADER_SDN_P06 + "****" + SDNMappingParameter.SEMANTIC_HEADER_END_UNIT);
			}
		} catch (SismerToolsException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SismerToolsException("unknown error while searching for unit element" , e);
		}
	}
	
	/**
	 * These getters read the shared instance, so they reflect the last parseLine call.
	 */
	public String getSubject() {
		return mappingParameter.getSubject();
	}
	
	public String getObject() {
		return mappingParameter.getObject();
	}
	
	public String getInstrument() {
		return mappingParameter.getInstrument();
	}
	
	public String getFall_rate() {
		return mappingParameter.getFall_rate();
	}
	
	public String getUnit() {
		return mappingParameter.getUnit();
	}
}
