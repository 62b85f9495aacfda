package fr.lorlerex.sismer_tools.edmo;

import fr.lorlerex.seadatanet.edmo.EdmoService;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the EDMO settings. Its constructor points the shared EdmoService at the configured web
 * service URL and at "edmo.xml" in the local directory.
 */
public class EdmoManager {

	private static Logger logger = LogManager.getLogger(EdmoManager.class);

	private static EdmoManager instance;

	private ExternalResourcesManager erm;

	/**
	 * URL of the EDMO web service
	 */
	protected String link;

	/**
	 * Name of the file containing the list of entities
	 */
	public String edmoListFileName = "edmo.xml";

	/**
	 * Path to the local file containing local up to date entities
	 */
	private Path localXMLFilePath;

	/**
	 * Private constructor. All manipulation of this lists should be done by the
	 * getInstance() method
	 * 
	 * @param localResourceDirectory
	 * @param erm 
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	private EdmoManager(String localResourceDirectory, ExternalResourcesManager erm)
			throws MalformedURLException, IOException {
		this.erm = erm;
		// The configuration must already be loaded on erm. ExternalResourcesManager loads it
		// before it creates this manager.
		link = erm.getConfig().getEdmoWebServiceUrl();
		localXMLFilePath = Paths.get(localResourceDirectory, edmoListFileName);
		EdmoService.get().setWebserviceUrl(link);
		EdmoService.get().setLocalXmlFileLocation(localXMLFilePath);
	}

	/**
	 * Creates or returns the instance of EdmoManager
	 * 
	 * @param localResourceDirectory
	 * @param erm 
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public static EdmoManager getInstance(String localResourceDirectory, ExternalResourcesManager erm)
			throws MalformedURLException, IOException {
		// Only the arguments of the first call are used. Later calls get the first instance and
		// their arguments are ignored.
		if (null == instance) {
			instance = new EdmoManager(localResourceDirectory, erm);
		}
		return instance;
	}

	/**
	 * Points EdmoService again at the configured web service URL and reads the organisations anew,
	 * from the local file, which is fetched first if it is missing.
	 *
	 * @throws IOException when the file can be neither fetched nor read
	 */
	public void reload() throws IOException {
		link = erm.getConfig().getEdmoWebServiceUrl();
		EdmoService.get().setWebserviceUrl(link);
		EdmoService.get().getOrganizations();
	}

	/**
	 * Retrieves the instance of EdmoManager
	 * 
	 * @return
	 */
	public static EdmoManager getInstance() {
		if (null == instance) {
			logger.error("For first call, use getInstance(String localXMLFilePath) method");
		}
		return instance;
	}

}
