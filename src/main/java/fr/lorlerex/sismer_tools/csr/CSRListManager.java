package fr.lorlerex.sismer_tools.csr;

import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is in charge of managing the use of Central Reference Systems.
 * It allows to check if an edmo_code+local code exists, to find the matching BSH_CODE, etc.
 */
public class CSRListManager {
	/**
	 * Holds one shared instance, created by the first getInstance call that gets a directory.
	 */
	private static Logger logger = LogManager.getLogger(fr.lorlerex.sismer_tools.csr.CSRListManager.class);
	private ExternalResourcesManager erm;
	public String CSRCodeListFileName = "csrCodeList.xml";
	protected String link = "http://seadata.bsh.de/isoCodelists/sdnCodelists/" + CSRCodeListFileName;
	private static CSRListManager instance;
	
	private String localXMLFilePath;
	private String versionNumber;
	private Date versionDate;
	private CSRListHandler handler;

	//state that is true if the data has previously been read and parsed stored in handler since it take a long time
	private boolean isHandlerParsed = false;
	
	private DateFormat df;

	/**
	 * Reads only the version header, and only if the local file already exists; nothing is
	 * downloaded here.
	 */
	private CSRListManager(String localCSRDirectory, ExternalResourcesManager erm) throws MalformedURLException, IOException {
		this.df = new SimpleDateFormat("yyyy-MM-dd");
		this.erm = erm;
		// The file is always named csrCodeList.xml inside the given directory.
		this.localXMLFilePath = Paths.get(localCSRDirectory, CSRCodeListFileName).toString();
		parseVersion(false);
	}

	public static CSRListManager getInstance(String localCSRDirectory, ExternalResourcesManager erm)
			throws MalformedURLException, IOException {
		// The arguments of the first call fix the directory and resource manager; later arguments
		// are ignored.
		if (null == instance) {
			instance = new CSRListManager(localCSRDirectory, erm);
		}
		return instance;
	}

	public static CSRListManager getInstance() {
		if (null == instance) {
			// Returns null until the argument form has been called once.
			logger.error("For first call, use getInstance(String localXMLFilePath) method");
		}
		return instance;
	}

	// SAX parser factory with external entities and external DTD loading disabled
	private static SAXParserFactory newParserFactory() throws ParserConfigurationException, SAXException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException or a SAX exception if the platform parser
		// does not recognise a feature.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory;
	}

	private void downloadFile() throws MalformedURLException, IOException {
		// Overwrites the local file with the list from the configured web-service URL.
		FileUtils.copyURLToFile(new URL(erm.getConfig().getCsrListWebServiceUrl()), new File(localXMLFilePath));
		// The cruises parsed before belong to the file just replaced.
		setHandlerParsed(false);
	}


	// checks if the local file exists
	public boolean localFileExist() {
		return (new File(localXMLFilePath).exists());
	}

	public String getLocalFilePath() {
		return localXMLFilePath;
	}

	// check if local file exist and if not download it
	public void checkAndDownloadIfNeeded() throws MalformedURLException, IOException {
		File xmlFile = new File(localXMLFilePath);
		if (!xmlFile.exists()) {
			logger.info("file " + localXMLFilePath + " has not been found. Download it from the web. This can take several minutes.");
			downloadFile();
		}
	}
	

	public int getCodesSize() {
		if (handler != null && isHandlerParsed)
			return handler.getCodes().size();

		// -1 means no full parse yet, as distinct from an empty list.
		return -1;
	}

	// check if the provided bshCode exists in the standard BSH list
	public boolean doesBshCodeExist(String bshCode) throws MalformedURLException, IOException {
		// The full list is parsed lazily on the first lookup, and again after isFileUpToDate has
		// cleared the parsed flag.
		if (handler == null || !isHandlerParsed)
			parseAll();
		return handler.getBshCodes().contains(bshCode);
	}

	// check if edmo+localcode exist in CSR code list
	public boolean doesCodeExist(String edmo, String csrCode) throws MalformedURLException, IOException {
		if (handler == null || !isHandlerParsed)
			parseAll();

		// Codes are stored as edmo_localcode, e.g. edmo "123" and code "ABC" give "123_ABC".
		return handler.getCodes().contains(edmo + "_" + csrCode);
	}

	// parse the xml file from maritime comon data dictionary
	private void parseAll() throws MalformedURLException, IOException {

		// first check the file existence
		checkAndDownloadIfNeeded();

		try {
			SAXParserFactory factory;
			factory = newParserFactory();
			SAXParser parser;
			parser = factory.newSAXParser();
			// A new handler replaces the earlier one, so results of a previous parse are dropped.
			handler = new CSRListHandler();

			parser.parse(localXMLFilePath, handler);

			versionNumber = handler.getVersionNumber();

			try {
				// Expects yyyy-MM-dd; on a ParseException the earlier versionDate is kept.
				versionDate = df.parse(handler.getVersionDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// the first element of this file is the header, remove it so it
			// is not considered as an existing BSH code
			int index = handler.getBshCodes().indexOf("SDN_CSRCode");
			if (index != -1)
				handler.getBshCodes().remove(index);

			// Set only when the parse completes; after an error the flag stays false, so the
			// next lookup parses again.
			this.setHandlerParsed(true);

		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			// an unreadable list is an error for the lookup, not an empty list
			throw new IOException("Cannot parse " + localXMLFilePath + ": " + e.getMessage(), e);
		} catch (IOException e) {
			throw e;
		}
	}

	// parse the xml file of maritime dictionary in order to find the version
	private void parseVersion(boolean forceIfFileDoesNotExist) throws MalformedURLException, IOException {
		// Without force, a missing file leaves the version unknown, and isFileUpToDate then
		// reports out of date.
		if (!localFileExist()) {
			if (!forceIfFileDoesNotExist)
				return;
			//we check if it is not possible to load the file from the web
			else
				checkAndDownloadIfNeeded();
		}

		
		// The handler stops after reading the two version values, so the large file is not read in
		// full.
		CSRListHandlerVersionNumber versionHandler = new CSRListHandlerVersionNumber();
		try {
			SAXParserFactory factory;
			factory = newParserFactory();
			SAXParser parser;
			parser = factory.newSAXParser();

			parser.parse(localXMLFilePath, versionHandler);

		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) { // we stop parsing the file it's ok -> do
									// nothing
			if (e.getMessage().equals(CSRListHandlerVersionNumber.END_PARSING)) {
				// Values are copied only on the END_PARSING stop; if the document ends without
				// both values, the earlier values stay.
				versionNumber = versionHandler.getVersionNumber();

				try {
					versionDate = df.parse(versionHandler.getVersionDate());
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				logger.debug("CSR date: " + versionHandler.getVersionDate());
				logger.debug("CSR version: " + versionNumber);

			} else
				// it is a real error
				e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// check if the xml file online is newer than the local file
	public boolean isFileUpToDate() throws Exception {
		// Compares only the online version date with the local one; equal dates count as up to
		// date, and an unknown local date counts as out of date.
		try {
			// no local version known
			if (versionDate == null)
				return false;

			String url = erm.getConfig().getCsrListWebServiceUrl();

			URL linkURL = new URL(url);
			SAXParserFactory factory = newParserFactory();
			SAXParser parser = factory.newSAXParser();
			CSRListHandlerVersionNumber versionHandler = new CSRListHandlerVersionNumber();

			try (InputStream in = linkURL.openStream()) {
				// A ConnectException is rethrown for the caller's message. Any SAXException,
				// including the END_PARSING stop, is ignored, and the values read so far are used.
				parser.parse(new InputSource(in), versionHandler);
			} catch (ConnectException e) {
				throw e;
			} catch (SAXException e) {
				// it's ok
			}

			Date onlineVersionDate = df.parse(versionHandler.getVersionDate());
			String onlineVersionNumber = versionHandler.getVersionNumber();

			if (onlineVersionDate.after(versionDate)) {
				logger.info("A new version has been found: " + onlineVersionNumber + " - " + onlineVersionDate + " (local version is " + versionNumber + " - " + versionDate + ")");
				// Clears the parsed flag so the next lookup parses the file again; downloading is
				// left to reload.
				setHandlerParsed(false);
				return false;
			} else {
				logger.info("Version is up to date " + versionNumber + " - " + versionDate);
				return true;
			}
		} catch (ConnectException e) {
			logger.info("ERROR: CSR check failed. Please check your internet connection."); 
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}

	}

	public String getVersionNumber() {
		return versionNumber;
	}

	public Date getVersionDate() {
		return versionDate;
	}

	/** Reload the file if a new version is available
	 * 
	 */
	public String reload() throws Exception {
		String res = "";
		try {
			logger.info("check CSR file");
			// Captured before downloading, for the before and after message.
			String csrVersionBefore = getVersionNumber() + " " + getVersionDate();
			// we make a first check of file existence, and read the version of a file just fetched
			parseVersion(true);
			if (!isFileUpToDate()) {
				// then we download a new version if necessary
				this.downloadFile();
				// then we parse the new version to get the number
				parseVersion(true);
				String csrVersionAfter = getVersionNumber() + " " + getVersionDate();

				res = "CSR file updated: " + csrVersionBefore + " -> " + csrVersionAfter;
				logger.info("CSR file updated: " + csrVersionBefore + " -> " + csrVersionAfter);

			} else {
				res = "CSR file up to date : " + getVersionNumber() + " " + getVersionDate();
				logger.info("CSR file up to date : " + getVersionNumber() + " " + getVersionDate());
			}

			return res;
		} catch (ConnectException e) {
			logger.info("ERROR: CSR check failed. Please check your internet connection.");
			throw e;
		} catch (Exception e) {
			logger.info("ERROR: CSR check failed." + e.getMessage());
			throw e;
		}

	}

    /** This method uses the common data dictionary to return the associated BSH code, if any
	 * @param edmoCode
	 * @param localIdentifier
	 * @return the central reference, or null if none is found
     * @throws IOException 
     * @throws MalformedURLException
     */
    public String getCentralRefFromEdmoAndLocalId(String edmoCode, String localIdentifier) throws MalformedURLException, IOException {
        if (handler == null || !isHandlerParsed)
            parseAll();
        
        String centralRef = null;
        if (edmoCode != null && localIdentifier !=null) {
            // Key matches the edmo_localcode form of the EDMO name; a null edmoCode or
            // localIdentifier gives null.
            Csr csr = handler.csrList.get(edmoCode + "_" + localIdentifier);    
            if (csr != null)
                centralRef = csr.getIdentifier();
        }
        
        return centralRef;
    }

	/** Check if the parser handler has already beem called in this session. Thus current session has the dataset in memory
	 * otherwise the XML file has to be parsed again with parseAll()
	 */
	public boolean isHandlerParsed() {
		return isHandlerParsed;
	}

	public void setHandlerParsed(boolean isHandlerParsed) {
		this.isHandlerParsed = isHandlerParsed;
	}

	// get Csr corresponding to name (ISO code)
	public Csr getCsrByName(String name) throws MalformedURLException, IOException {
		if (handler == null || !isHandlerParsed)
			parseAll();
		return handler.getCsrByName(name);
	}

	// get Csr corresponding to cruiseName
	public Csr getCsrByCruiseName(String cruiseName) throws MalformedURLException, IOException {
		if (handler == null || !isHandlerParsed)
			parseAll();
		return handler.getCsrByCruiseName(cruiseName);
	}


}
