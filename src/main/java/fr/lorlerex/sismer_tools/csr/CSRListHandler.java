/*
 * SAX callbacks that read a code list and gather EDMO names, SeaDataNet identifiers, one Csr per
 * codeEntry, and the list's version number and date. startElement stores the element name in node
 * and raises a flag for the element it wants. characters takes that element's text, writes it
 * where the flag points and lowers the flag. endElement then files the finished Csr in csrList
 * under its name, and the lookup methods scan that map.
 */
package fr.lorlerex.sismer_tools.csr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends Default handler for SAX parsing
 *
 */
public class CSRListHandler extends DefaultHandler {
	private static Logger logger = LogManager.getLogger(fr.lorlerex.sismer_tools.csr.CSRListHandler.class);
	/**
	 * Used to split the projects text. The regex also drops spaces around each comma, so "A , B,C"
	 * becomes [A, B, C].
	 */
	private static final String PROJ_SEP = ",";
	/**
	 * Gets every EDMO name, including those outside a codeEntry, and keeps duplicates.
	 */
	protected List<String> codes = new ArrayList<String>();
	protected List<String> bshCodes = new ArrayList<String>();
	protected Map<String, Csr> csrList = new HashMap<String, Csr>();
	protected String versionDate;
	protected String versionNumber;
	/**
	 * Each flag is raised in startElement and stays raised until the matching element delivers
	 * text.
	 */
	protected boolean edmo_ref_coming = false;
	protected boolean bsh_ref_coming = false;
	protected boolean cruisename_coming = false;
	protected boolean platformname_coming = false;
	protected boolean platformcode_coming = false;
	protected boolean projects_coming = false;
	protected boolean version_date_coming = false;
	protected boolean version_number_coming = false;

	protected boolean incodeEntry = false;

	private Csr currentCsr;

	/**
	 * True from a codeEntry start tag to its end tag. Writes to currentCsr only happen while it is
	 * true.
	 */
	private boolean inACsrElement = false;

	/**
	 * Holds the qualified name of the most recently started element. endElement does not reset it.
	 */
	protected String node = null;

	// Parsing du document
	@Override
	public void startDocument() throws SAXException {
		logger.debug("Start parsing CSR list");
	}

	@Override
	public void endDocument() throws SAXException {
		logger.debug("End parsing CSR list");
	}

	@Override
	public void startElement(String namespaceURI, String lname, // local name
			String qname, // qualified name
			Attributes attrs) throws SAXException {
		node = qname;
		// These two only arm a flag. The value itself is read from a nested gco:CharacterString or
		// gco:Date element in characters.
		if (node.equals("versionNumber")) {
			version_number_coming = true;
		} else if (node.equals("versionDate")) {
			version_date_coming = true;
		} else if (node.equals("gml:identifier")) {
			// Attributes are matched by local name. Only an identifier whose codeSpace is
			// SeaDataNet is kept.
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aname = attrs.getLocalName(i); // Attr name
					if (aname.equals("codeSpace")) {
						if (attrs.getValue(i).equals("SeaDataNet"))
							bsh_ref_coming = true;
					}
				}
			}
		}
		// get other informations
		else if (node.equals("gml:cruisename")) {
			cruisename_coming = true;
		} else if (node.equals("gml:platformname")) {
			platformname_coming = true;
		} else if (node.equals("gml:platformcode")) {
			platformcode_coming = true;
		} else if (node.equals("gml:projects")) {
			projects_coming = true;
		} else if (node.equals("gml:name")) {
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aname = attrs.getLocalName(i); // Attr name
					if (aname.equals("codeSpace")) {
						if (attrs.getValue(i).equals("EDMO"))
							edmo_ref_coming = true;
					}
				}
			}
		}

		// record beginning of csr
		else if (node.equals("codeEntry")) {
			currentCsr = new Csr();
			inACsrElement = true;
		}

	}

	/**
	 * Returns the live list, so callers can change it; CSRListManager.parseAll removes the header
	 * code from it.
	 */
	public List<String> getBshCodes() {
		return bshCodes;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// new Csr is complete we keep it in the var
		if (qName.equals("codeEntry")) {
			// If two entries share a name, the later one replaces the earlier. Entries with no
			// name all share the null key.
			csrList.put(currentCsr.getName(), currentCsr);
			inACsrElement = false;
		}

	}

	@Override
	public void characters(char[] data, int start, int length) throws SAXException {

		// SAX may deliver an element's text in several calls. Each flag is lowered after its first
		// chunk, so only that chunk is kept.
		String str = new String(data, start, length);
		if (edmo_ref_coming) {
			if (node.equals("gml:name")) {
				codes.add(str);
				edmo_ref_coming = false;

				// if we are in a Csr node we record the code on the current one
				if (inACsrElement) {
					currentCsr.setName(str);
				}
			}
		}
		if (bsh_ref_coming) {
			// Outside a codeEntry the identifier is ignored and the flag stays raised.
			if (node.equals("gml:identifier") && inACsrElement) {
				bshCodes.add(str);
				bsh_ref_coming = false;
				incodeEntry = false;
				currentCsr.setIdentifier(str);
			}
		}

		// get other informations

		if (cruisename_coming) {
			if (node.equals("gml:cruisename") && inACsrElement) {
				cruisename_coming = false;
				currentCsr.setCruisename(str);
			}
		}
		if (platformname_coming) {
			if (node.equals("gml:platformname") && inACsrElement) {
				platformname_coming = false;
				currentCsr.setPlatformname(str);
			}
		}
		if (platformcode_coming) {
			if (node.equals("gml:platformcode") && inACsrElement) {
				platformcode_coming = false;
				currentCsr.setPlatformcode(str);
			}
		}
		if (projects_coming) {
			if (node.equals("gml:projects") && inACsrElement) {
				projects_coming = false;
				List<String> projects = Arrays.asList(str.split("\\s*" + PROJ_SEP + "\\s*"));
				currentCsr.setProjects(projects);
			}
		}

		if (version_date_coming) {
			// The date text must come from gco:Date. Text in other elements leaves the flag
			// raised.
			if (node.equals("gco:Date")) {
				logger.debug("version date " + str);
				versionDate = str;
				version_date_coming = false;
			}
		}
		if (version_number_coming) {
			if (node.equals("gco:CharacterString")) {
				logger.debug("version number " + str);
				versionNumber = str;
				version_number_coming = false;
			}
		}

	}

	public List<String> getCodes() {
		return codes;
	}

	public String getVersionDate() {
		return versionDate;
	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public Map<String, Csr> getCsrList() {
		return csrList;
	}

	public void setCsrList(Map<String, Csr> csrList) {
		this.csrList = csrList;
	}

	// get Csr corresponding to name (ISO code)
	public Csr getCsrByName(String name) {
		// This is a linear scan over the values. It skips entries with a null name and returns
		// null when none match.
		Csr foundCsr = null;
		for (Map.Entry<String, Csr> entry : csrList.entrySet()) {
			if (entry.getValue().getName() != null) {
				if (entry.getValue().getName().equals(name)) {
					foundCsr = entry.getValue();
					break;
				}
			}
		}
		return foundCsr;
	}

	// get Csr corresponding to cruiseName
	public Csr getCsrByCruiseName(String cruiseName) {
		// Cruise names are not map keys and may repeat. When several match, the one returned
		// depends on HashMap iteration order.
		Csr foundCsr = null;
		for (Map.Entry<String, Csr> entry : csrList.entrySet()) {
			if (entry.getValue().getCruisename() != null) {
				if (entry.getValue().getCruisename().equals(cruiseName)) {
					foundCsr = entry.getValue();
					break;
				}
			}
		}
		return foundCsr;
	}

}
