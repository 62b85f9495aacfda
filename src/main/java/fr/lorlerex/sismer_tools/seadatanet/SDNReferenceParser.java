package fr.lorlerex.sismer_tools.seadatanet;

import fr.lorlerex.sismer_tools.SismerToolsException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parser for SDN references :<br>
 * <br>
 * This class is used to read text between tags &lt;references&gt;and tags &lt;/references&gt; paragraph.
 * <br>
 * Two types of reference are possible :<br>
 * 	 - a http link<br>
 *   - an XLinkType referencing internet link on a specific vocabulary (Instrument, bathymetry...)<br>
 * <br>
 * Example of XLinkType reference :<br>
 * &lt;XLinkType href="http://aaaa" role="Reference" type="simple" SDN_Reference_Type="Acknowledgement"/&gt;
 *
 */
public class SDNReferenceParser {
	private static Logger logger = LogManager.getLogger(SDNReferenceParser.class);

	/**
	 * Check if line is a reference line.
	 * @param line
	 * @return false if line is not a reference line
	 */
	public static boolean isSdnReferencesRow(String line) {
		// Unlike parseReferenceRow, the line is not trimmed here, so leading whitespace makes this
		// false. A null line throws NullPointerException.
		return line.startsWith(SdnXLinkReference.SDN_REFERENCES_START_PATTERN) ||
				line.startsWith(SdnXLinkReference.SDN_XLINKREFERENCE_START_PATTERN);
	}
	
	/**
	 *  Parse SDN reference entry.<br>
	 * <br>
	 * Parse the text between tags &lt;references&gt; and &lt;/references&gt; paragraph:
	 * <br>
	 * <br>Two types of reference are possible :<br>
	 * 	 - a http link : parseReference()<br>
	 *   - an XLinkType referencing internet link on a specific vocabulary (Instrument, bathymetry...) : parseXlinkReference()<br>
	 * <br>
	 * 1) &lt;references&gt; : containing http link<br>
	 * &lt;references&gt;http://inspire.jrc.ec.europa.eu/#3785&lt;/references&gt;<br>
	 * 2) &lt;XLinkReference ...&gt; :<br>
	 * &lt;XLinkReference href="http://aaaa" role="Reference" type="simple" SDN_Reference_Type="Reference"/&gt;
	 *
	 */
	public static SdnXLinkReference parseReferenceRow(String line) throws SismerToolsException, SDNXLinkException, SDNReferenceEmptyUriException, SDNXLinkBODCException {
		// Trimming before the prefix tests lets indented rows match. It also removes trailing
		// spaces from a plain href.
		line = line.trim(); // remove unuseful spaces
		SdnXLinkReference ref = new SdnXLinkReference();
		/*
		 * Parse reference type
		 */
		if(line.startsWith(SdnXLinkReference.SDN_REFERENCES_START_PATTERN)) { // direct http link to reference
			ref = parseReference(line);
		} else if(line.startsWith(SdnXLinkReference.SDN_XLINKREFERENCE_START_PATTERN)) { // XlinkReference
			ref = parseXlinkReference(line);
		} else {
			// reference not found
			logger.error("error while parsing SDN reference "+line);
			throw new SismerToolsException("error while parsing SDN reference "+line);
		}
		// Both reference kinds must also pass check(). A false result gets the same message as an
		// unknown row type.
		if(ref.check()) {
			return ref; // finishing with success
		} else {
			// reference is not valid
			throw new SismerToolsException("error while parsing SDN reference "+line);
		}
	}
	
	/**
	 * Parse http link reference.<br>
	 * paragraph pattern : &lt;references&gt;http://aaaaaaa/
	 * 
	 * @throws SDNReferenceEmptyUriException
	 *
	 */
	private static SdnXLinkReference parseReference(String line) throws SDNReferenceEmptyUriException  {
		SdnXLinkReference ref = new SdnXLinkReference();
		// The href is everything after the start pattern, less a closing tag on the same line.
		String href = line.substring(SdnXLinkReference.SDN_REFERENCES_START_PATTERN.length());
		String endTag = "</" + SdnXLinkReference.SDN_REFERENCES_START_PATTERN.substring(1);
		if(href.endsWith(endTag)) {
			href = href.substring(0, href.length() - endTag.length()).trim();
		}
		ref.setHref(href);
		// A blank href raises this dedicated exception rather than SismerToolsException, so
		// callers can tell it apart.
		if(ref.getHref().trim().isEmpty()) {
			throw new SDNReferenceEmptyUriException();
		}
		return ref;
	}
	
	/**
	 * paragraph pattern : href="aaaaaaaa"
	 *
	 * Returns the value without its quotes (ex : href="http://aaaaa", returns http://aaaaa)
	 *
	 */
	private static String getValue(String elementType, String element) {
		String value = element.substring(elementType.length(), element.length());
		value = value.replace("\"", "");
		return value;
	}
	
	/**
	 * Parse href,type,role,scope of references<br>
	 * paragraph pattern :<br>
	 * &lt;XLinkType href="aaaa" role="aaaaaa" type="aaaaaa" SDN_Reference_Type="Aaaaa"/&gt;<br>
	 * 
	 */
	private static SdnXLinkReference parseXlinkReference(String line) throws SismerToolsException  {
		SdnXLinkReference ref = new SdnXLinkReference();
		
		try {
			// Search for pattern :<XLinkReference href="aaaa" role="aaaaaa" type="aaaaaa" SDN_Reference_Type="Aaaaa"/>
			Pattern p = Pattern.compile(SdnXLinkReference.SDN_REFERENCE_PATTERN);
			Matcher m = p.matcher(line);
			
			if(m.find()) { // pattern found
				// The split is on single spaces, so a value containing a space is cut. Fragments
				// with no known prefix are ignored, and an absent attribute leaves that field
				// unset for check().
				String[] refElements = m.group(1).split(" "); // split pattern to retrieve attributes (href=...) (role=...) (type=..) (SDN_Reference_Type=...)
				for(String element : refElements) {
					if(element.startsWith(SdnXLinkReference.XLINK_HREF_PREFIX)) { // href="
						ref.setHref(getValue(SdnXLinkReference.XLINK_HREF_PREFIX, element));
					} else if(element.startsWith(SdnXLinkReference.XLINK_ROLE_PREFIX)) { // role="
						ref.setRole(getValue(SdnXLinkReference.XLINK_ROLE_PREFIX, element));
					}  else if(element.startsWith(SdnXLinkReference.XLINK_TYPE_PREFIX)) { // type="
						ref.setType(getValue(SdnXLinkReference.XLINK_TYPE_PREFIX, element));
					}  else if(element.startsWith(SdnXLinkReference.SDN_SCOPE_PREFIX)) { // SDN_Reference_Type="
						ref.setScope(getValue(SdnXLinkReference.SDN_SCOPE_PREFIX, element));
					} 
				}
			} else {
				logger.error("error parsing SDN reference " + line);
				throw new SismerToolsException("error parsing SDN reference "+line);
			}
		}
		catch (Exception e)
		{
			logger.error(e.getMessage());
			logger.error("error parsing SDN reference " + line);
			throw new SismerToolsException("error parsing SDN reference " + line); 
		}
		return ref;
	}
	
}
