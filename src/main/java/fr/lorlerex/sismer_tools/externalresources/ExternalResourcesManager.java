package fr.lorlerex.sismer_tools.externalresources;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.csr.CSRListManager;
import fr.lorlerex.sismer_tools.edmerp.EdmerpManager;
import fr.lorlerex.sismer_tools.edmo.EdmoManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import sdn.vocabulary.implementations.CollectionFactory;
import sdn.vocabulary.interfaces.ICollectionFactory;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Instantiates and manages the list of BSH, L08, C17 codes And linked terms for
 * BODC files
 * 
 * Creates an instance of a vocabulary CollectionFactory in order to retrieve
 * bshs and sub fields
 * 
 */
public class ExternalResourcesManager {

	private static Logger log = LogManager.getLogger(ExternalResourcesManager.class);

	public static String CSR_SUBDIR_NAME = "CSR";
	public static String BODC_SUBDIR_NAME = "BODCVocabularies";

	private static ExternalResourcesManager instance;

	private ExternalResourcesConfiguration config;

	private ICollectionFactory cf = null;

	private CSRListManager csrListManager;

	private EdmoManager edmoManager;
	
	private EdmerpManager edmerpManager;
	
	private SdnVocabularyManager sdnVocabularyManager;

	private String localDirectory;

	/**
	 * Order matters. The configuration must be loaded before the sub-managers are created, because
	 * EdmoManager reads getConfig() in its constructor.
	 */
	private ExternalResourcesManager(InputStream configInputStream,
			String localDirectory) throws MalformedURLException, IOException,
			VocabularyException {
		loadConfiguration(configInputStream);
		this.localDirectory = localDirectory;
		// The sub-managers get this before the constructor finishes. `instance` is still null
		// then, so they must use the reference they are given, not getInstance().
		csrListManager = CSRListManager.getInstance(Paths.get(localDirectory, CSR_SUBDIR_NAME).toString(), this);
		edmoManager = EdmoManager.getInstance(localDirectory, this);
		edmerpManager = EdmerpManager.getInstance(localDirectory, this);
		// newInstance must run before getInstance, which returns the factory built over the BODC
		// subdirectory.
		CollectionFactory.newInstance(Paths.get(localDirectory, BODC_SUBDIR_NAME).toFile());
		cf = CollectionFactory.getInstance();
		sdnVocabularyManager = new SdnVocabularyManager(cf);
	}

	/**
	 * Creates (at the first call) or Returns an instance of ExternalResourcesManager
	 * 
	 * @param configInputStream configuration to load
	 * @param localDirectory directory where to write local resource files
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 * @throws VocabularyException
	 */
	public static ExternalResourcesManager getInstance(
			InputStream configInputStream, String localDirectory)
			throws MalformedURLException, IOException, VocabularyException {
		// Only the first call reads configInputStream and localDirectory. Later arguments are
		// ignored.
		if (null == instance) {
			instance = new ExternalResourcesManager(configInputStream,
					localDirectory);
		}
		return instance;
	}
	
	/**
	 * Retrieves an instance of ExternalResourcesManager
	 * @return
	 */
	public static ExternalResourcesManager getInstance() {
		if (null == instance) {
			log.error("ExternalResourcesManager instance has not been initialized");
		}
		return instance;
	}
	
	public static Boolean isInsantiated(){
		return null != instance;
	}
	
	private void loadConfiguration(InputStream configInputStream) throws FileNotFoundException {
		Yaml yaml = new Yaml(new Constructor(ExternalResourcesConfiguration.class));
		// If the YAML document is empty, load returns null and config stays null.
		config = yaml.load(configInputStream);
	}
	
	public CSRListManager getCsrListManager() {
		return csrListManager;
	}
	
	public SdnVocabularyManager getSdnVocabularyManager() {
		return sdnVocabularyManager;
	}

	public ExternalResourcesConfiguration getConfig() {
		return config;
	}

	public void deleteAndReload()	throws Exception {
		// Only the CSR and BODC subdirectories are emptied and recreated. The EDMO and EDMERP
		// files directly in localDirectory are kept: EDMO reload fetches its own only when it is
		// missing, and EDMERP reload overwrites its own.
		FileUtils.deleteDirectory(Paths.get(localDirectory,CSR_SUBDIR_NAME).toFile());
		FileUtils.deleteDirectory(Paths.get(localDirectory,BODC_SUBDIR_NAME).toFile());
		FileUtils.forceMkdir(Paths.get(localDirectory,CSR_SUBDIR_NAME).toFile());
		FileUtils.forceMkdir(Paths.get(localDirectory,BODC_SUBDIR_NAME).toFile());
		// Runs in the order vocabularies, CSR, EDMO, then EDMERP. An exception stops the later
		// reloads.
		sdnVocabularyManager.reload();
		csrListManager.reload();
		edmoManager.reload();
		edmerpManager.reload();
	}

	// Reload vocabularies, CSR, EDMO and EDMERP
	public void reload() throws Exception {
		sdnVocabularyManager.reload();
		csrListManager.reload();
		edmoManager.reload();
		edmerpManager.reload();
	}
	
	public String getCodeFromUrl(String url, List<String> patterns, String bodcName) throws SismerToolsException{
		String code = "";
    	for (String pattern : patterns) {
    		if (url.matches(pattern)) {
    			Pattern compiledPattern = Pattern.compile(pattern);
    			Matcher m = compiledPattern.matcher(url);
    			while (m.find()) {
    				code = m.group(1);
    				// Without bodcName, the first capture is returned unchecked. With it, the code
    				// must have a label in that vocabulary; a null label moves on to the next
    				// match or pattern.
    				if (bodcName == null) { return code; }
    				try {
							if(getSdnVocabularyManager().getLabel(code, bodcName) != null) {
								return code;
							}
						} catch (Exception e) {
							 // Any exception during the label lookup is reported as an invalid
							 // code.
							 throw new SismerToolsException("Invalid " + bodcName + " code found in the URL '" + url + "'.");
						}
    			}
    		}
    	}
    	// Also thrown when patterns is empty or when no pattern matches the whole URL.
    	throw new SismerToolsException("No code found in the URL '" + url + "'.");
	}

	public EdmoManager getEdmoManager() {
		return edmoManager;
	}

	public EdmerpManager getEdmerpManager() {
		return edmerpManager;
	}

}
