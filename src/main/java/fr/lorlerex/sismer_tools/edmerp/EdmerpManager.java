package fr.lorlerex.sismer_tools.edmerp;

import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.externalresources.ns_ws_edmerp.Edmerp_webservice;
import fr.lorlerex.sismer_tools.externalresources.ns_ws_edmerp.Edmerp_webserviceLocator;
import fr.lorlerex.sismer_tools.externalresources.ns_ws_edmerp.Edmerp_webserviceSoap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.rpc.ServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Instantiates and manages the list of EDMERP entities
 * 
 *         The list is retrieved from the EDMERP web service (get_simple_list)
 *         and stored in a local XML file, which is parsed to provide access
 *         to the entities by code.
 * 
 */
public class EdmerpManager {

	private static Logger logger = LogManager.getLogger(EdmerpManager.class);

	/**
	 * Created on the first getInstance call that has arguments.
	 */
	private static EdmerpManager instance;

	private ExternalResourcesManager erm;

	/**
	 * Contains informations reached from the SaX Handler
	 */
	private EdmerpHandler handler;

	/**
	 * Endpoint of the EDMERP web service, used when the configuration gives none
	 */
	protected String link = "https://edmerp.seadatanet.org/ws_edmerp/edmerp.asmx";

	/**
	 * Encoding of the local EDMERP file
	 */
	private static String EDMERP_ENCODING = "UTF-8";

	private List<EdmerpEntity> edmerpList;
	
	public String getLink() {
		return link;
	}

	/**
	 * Name of the local file containing the list of entities
	 */
	public String edmerpListFileName = "Edmerp.xml";

	/**
	 * Path to the local file containing local up to date entities
	 */
	private Path localXMLFilePath;

	/**
	 * Private constructor. All manipulation of this lists should be done by the
	 * getInstance() method
	 * 
	 * @param localResourceDirectory
	 * @param ermInstance 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private EdmerpManager(String localResourceDirectory, ExternalResourcesManager ermInstance)
			throws MalformedURLException, IOException {
    	this.erm = ermInstance;
		localXMLFilePath = Paths.get(localResourceDirectory, edmerpListFileName);
		handler = new EdmerpHandler();
		// The list is parsed from the local file here, and again by reload() once it has rewritten
		// the file.
		initList();
	}

	/**
	 * Creates or returns the instance of EdmerpManager
	 * 
	 * @param localResourceDirectory
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static EdmerpManager getInstance(String localResourceDirectory, ExternalResourcesManager erm)
			throws MalformedURLException, IOException {
		// Later calls return the first instance. Their directory and erm arguments are ignored.
		if (null == instance) {
			instance = new EdmerpManager(localResourceDirectory, erm);
		}
		return instance;
	}

	/**
	 * Retrieves the instance of EdmerpManager
	 * 
	 * @return
	 */
	public static EdmerpManager getInstance() {
		if (null == instance) {
			// Still returns null if no instance has been created yet.
			logger.error("For first call, use getInstance(String localXMLFilePath) method");
		}
		return instance;
	}

	/**
	 * Reloads the local version of the file from the online one.
	 * Note : the local EDMERP file must not be modified by any human process !
	 * 
	 * @return
	 * @throws Exception
	 */
	public String reload() throws Exception {
		try {
			String res = "";
			// Accessing web service
			Edmerp_webservice service = new Edmerp_webserviceLocator();
			String url = erm.getConfig().getEdmerpWebServiceUrl();
			((Edmerp_webserviceLocator) service)
					.setedmerp_webserviceSoapEndpointAddress(url != null ? url : link);
			Edmerp_webserviceSoap port = service.getedmerp_webserviceSoap();
			// Checking received data
			String result = port.get_simple_list();
			// An empty response leaves the existing local file untouched. The failure is reported
			// in the returned string, not thrown.
			if (!result.equals("")) {
				// The new list is written in the local file
				logger.info("Update EDMERP file.");
				// Writing the file ...
				FileOutputStream stream = new FileOutputStream(localXMLFilePath.toAbsolutePath().toString());
				OutputStreamWriter osw = new OutputStreamWriter(stream,
						EDMERP_ENCODING);
				osw.write(result);
				osw.flush();
				osw.close();
				handler = new EdmerpHandler();
				initList();
				res = "EDMERP file updated.";
			} else {
				res = ("ERROR: EDMERP check failed.");
				logger.info(res);
			}
			return res;

		} catch (ServiceException | IOException e) {
			e.printStackTrace();
			logger.info("ERROR: EDMERP check failed." + e.getMessage());
			// Logged and rethrown. Other exceptions from the web service call propagate without
			// this log.
			throw e;
		}
	}

	/**
	 * Initiates the list with the content of the local XML file
	 * 
	 */
	private void initList() {
		logger.info("Init EDMERP resource.");
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser()
					.parse(new FileInputStream(localXMLFilePath.toAbsolutePath().toString()), handler);
		} catch (FileNotFoundException e) {
			logger.error("EDMERP file not found.");
		} catch (SAXException e) {
			logger.error("Error parsing EDMERP file.");
		} catch (IOException e) {
			logger.error("Error reading EDMERP file.");
		} catch (ParserConfigurationException e) {
			logger.error("Error reading EDMERP file.");
		}
		// Assigned even when parsing failed. A missing or unreadable file gives an empty or
		// partial list, never null.
		edmerpList = handler.getEdmerpList();
	}

	/**
	 * Linear scan that returns the first entity with an equal code. Returns null when there is
	 * none, or when code is null.
	 */
	public EdmerpEntity getEdmerpByCode(Integer code) {
		for (EdmerpEntity edmerpEntity : edmerpList) {
			if (edmerpEntity.getCode().equals(code))
				return edmerpEntity;
		}
		return null;
	}
}
