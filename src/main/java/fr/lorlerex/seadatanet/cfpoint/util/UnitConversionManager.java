/*
 * Converts unit strings word by word, using a map that is loaded once from an XML translation file
 * on the classpath. The first call to getInstance(String) builds the single instance and loads the
 * map; later calls return that same instance and ignore the filename passed in. getInstance()
 * without arguments only works after that first call. getUnitConversion then looks up each
 * space-separated word in the map.
 */
package fr.lorlerex.seadatanet.cfpoint.util;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UnitConversionManager {

	private static final Logger logger = LogManager.getLogger(UnitConversionManager.class);
	
	/**
	 * Lazily created singleton, shared by every caller.
	 */
	private static UnitConversionManager instance = null;
	/**
	 * Keys are the XML element names as written in the file and values are their text content.
	 */
	private HashMap<String, String> unitsMap = new HashMap<String, String>();
	File file;
	Document document;

	private UnitConversionManager(String translationFilename) {
		loadUnitConversion(translationFilename);
	}
	
	/**
	 * The filename only matters on the first call, when the instance is created.
	 */
	public static UnitConversionManager getInstance(String translationFilename) {
		if (null == instance) {
			instance = new UnitConversionManager(translationFilename);
		}
		return instance;
	}
	
	public static UnitConversionManager getInstance() throws CFPointException {
		if (null == instance) {
			throw new CFPointException("UnitConversionManager first call must use getInstance(String translationFilename) with translation filename as argument");
		}
		return instance;
	}
	
	/**
	 * Lower-cases the input, splits it on single spaces, and replaces each word that is a map key;
	 * other words stay as they are, lower-cased. For example, with a map entry degrees to X,
	 * "Degrees Celsius" gives "X celsius". Map keys are not lower-cased, so an element name with
	 * capital letters never matches. A null input throws NullPointerException.
	 */
	public String getUnitConversion(String englishUnits) {
		String unitConvertedString = "";
		String[] unitConvertedTab = englishUnits.toLowerCase().split(" ");
		
		String unitConverted = unitsMap.get(unitConvertedTab[0].toLowerCase());
		if (unitConverted == null) {
			unitConvertedString = unitConvertedTab[0].toLowerCase();
		} else {
			unitConvertedString = unitConverted;
		}
		
		for (int i=1; i<unitConvertedTab.length; i++) {
			unitConvertedString += " ";
			unitConverted = unitsMap.get(unitConvertedTab[i].toLowerCase());
			if (unitConverted == null) {
				unitConvertedString += unitConvertedTab[i].toLowerCase();
			} else {
				unitConvertedString += unitConverted;
			}
		}		
		
		return unitConvertedString;
	}
	
	/**
	 * The file name is looked up as a classpath resource, with "/" added in front, not as a path
	 * on disk. If the named resource cannot be read or parsed, the default unitsTranslation.xml is
	 * used instead. If the default also fails with a parser, SAX or IO error, the error is only
	 * logged and the map stays empty or partly filled, so every word passes through unchanged.
	 */
	private void loadUnitConversion(String translationFilename) {
		unitsMap = new HashMap<String, String>();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (translationFilename == null || translationFilename.isEmpty()) {
				InputStream stream = UnitConversionManager.class.getResourceAsStream("/unitsTranslation.xml");
				document = builder.parse(stream);
			} else {
				try {
					InputStream stream = UnitConversionManager.class.getResourceAsStream("/"+translationFilename);
					document = builder.parse(stream);
				} catch (Exception e) {
					logger.warn("Unable to read units translation file"+translationFilename+". Use default instead.");
					InputStream stream = UnitConversionManager.class.getResourceAsStream("/unitsTranslation.xml");
					document = builder.parse(stream);
				}
			}
			Element root = document.getDocumentElement();
			NodeList unitNodes = root.getChildNodes();
			// Every direct child node of the root is added under its node name, including
			// whitespace text nodes, which are stored under the name "#text".
			for(int i = 0; i < unitNodes.getLength(); i++) {
				Node unitNode = unitNodes.item(i);
				String nodeName = unitNode.getNodeName();
				String nodeText = unitNode.getTextContent();
				unitsMap.put(nodeName, nodeText);
			}
			
		} catch(ParserConfigurationException pce) {
			logger.error(pce.getMessage());
			
		} catch(SAXException se) {
			logger.error(se.getMessage());
			
		} catch(IOException ioe) {
			logger.error(ioe.getMessage());
		}
	}	
}
