/*
 * Loads and queries controlled vocabulary lists, and the mappings between them, through an
 * ICollectionFactory that can read local copies or download from the web. init fills two caches
 * from the list and mapping names configured in ExternalResourcesManager, lists first and then
 * mappings. getVocabMap and getVocabMatch read the mapping cache. Most other lookups ask the
 * factory again on each call, trying the local copy before the web. Helpers turn codes into labels
 * and labels into codes, and follow mapping relations to pick a matching or replacement code.
 * Version checks compare local and online list versions, and reload refreshes the factory and then
 * runs init again.
 */
package fr.lorlerex.sismer_tools.seadatanet;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.ICollection;
import sdn.vocabulary.interfaces.ICollectionFactory;
import sdn.vocabulary.interfaces.ICollectionMapping;
import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Represents a Sdn vocabulary manager which allows to manipulate Bodc vocab list and mapping
 *
 */
public class SdnVocabularyManager {

	private static Logger logger = LogManager.getLogger(SdnVocabularyManager.class);

	/**
	 * Sentinel version for a list whose local copy cannot be read. checkCurrent writes it and
	 * getDiff prints it as "not present".
	 */
	private static int nonPresent_bodc = - 1;

	//----------------------------------------------------------------------
	//------------------------- Bodc vocabulary lists
	//----------------------------------------------------------------------

	/* -- P01 -- */
	public static final String LIST_P01 = "P01";
	/* -- P02 -- */
	public static final String LIST_P02 = "P02";
	/* -- P06 -- */
	public static final String LIST_P06 = "P06";
	/* -- P09 -- */
	public static final String LIST_P09 = "P09";
	/* -- L05 -- */
	public static final String LIST_L05 = "L05";
	/* -- L08 -- */
	public static final String LIST_L08 = "L08";
	/* -- L20 -- */
	public static final String LIST_L20 = "L20";
	/* -- L22 -- */
	public static final String LIST_L22 = "L22";
	/* -- L33 -- */
	public static final String LIST_L33 = "L33";
	/* -- L23 -- */
	public static final String LIST_L23 = "L23";
	/* -- L30 -- */
	public static final String LIST_L30 = "L30";
	/* -- C17 -- */
	public static final String LIST_C17 = "C17";
	/* -- C18 -- */
	public static final String LIST_C18 = "C18";
	/* -- C19 -- */
	public static final String LIST_C19 = "C19";
	/* -- C77 -- */
	public static final String LIST_C77 = "C77";
	
	/**
	 * Enumeration of all the height codes in P01
	 */
	public enum P01_HEIGHT_CODES {
			/**
			 * Codes held as enum constants, so their names can be compared against P01 codes.
			 */
			AHGTZZ01, AHINWI01, AHSFZZ01, AHSLZZ01, HBINAA01;
	}


	//----------------------------------------------------------------------
	//------------------------- BODC Units
	//----------------------------------------------------------------------

	public static final String P06_ULAA = "ULAA";
	public static final String P06_UPDB = "UPDB";
	public static final String P06_TISO = "TISO";
	public static final String P06_UTAA = "UTAA";
	public static final String P06_UUUU = "UUUU";
	public static final String P06_XXXX = "XXXX";
	public static final String P06_UMIN = "UMIN";
	public static final String P06_PCUM = "PCUM";
	public static final String P06_ULIT = "ULIT";
	public static final String P06_UMSQ = "UMSQ";
	public static final String P06_KGXX = "KGXX";
	public static final String P06_NCM3 = "NCM3";
	public static final String P06_ULCM = "ULCM";
	public static final String P06_UMIC = "UMIC";
	public static final String P06_ULKM = "ULKM";
	public static final String P06_MCUB = "MCUB";
	public static final String P06_UGRM = "UGRM";

	//----------------------------------------------------------------------
	//------------------------- BODC Parameters used
	//----------------------------------------------------------------------

	/* date related parameter */
	public static final String P01_CJDY1101_JULIANDATE = "CJDY1101"; /** *P01: Julian Day */
	public static final String P01_DTUT8601_ISODATE = "DTUT8601"; /** *P01: ISO8601 date and time UTC */
	public static final String P01_ADEPZZ01 = "ADEPZZ01"; /** *P01: Aquatic depth (mean sea level to local surface) of the water body by unspecified instrument */

	/* geographic points */
	public static final String P01_MINWDIST = "MINWDIST"; /** * P01: Minimum distance from shore of sampling location */
	public static final String P01_MAXWDIST = "MAXWDIST"; /** * P01: Maximum distance from shore of sampling location */
	public static final String P01_SAMPID01 = "SAMPID01"; /** * P01: Sample identification code */
	public static final String P01_COREDIST = "COREDIST"; /** * P01: Distance along core from top */
	public static final String P01_MINCDIST = "MINCDIST"; /** * P01: Minimum along core distance of section */
	public static final String P01_MAXCDIST = "MAXCDIST"; /** * P01: Maximum along core distance of section */

	// Sedimentology
	/* point measure */
	public static final String P01_NEWCXX02 = "NEWCXX02";
	public static final String P01_PEWCXX02 = "PEWCXX02";
	public static final String P01_VOLSEDSM = "VOLSEDSM";
	public static final String P01_SANDZZZZ = "SANDZZZZ";
	public static final String P01_CLAYZZZZ = "CLAYZZZZ";
	public static final String P01_STTMLIBS = "STTMLIBS";
	public static final String P01_SYLTZZZZ = "SYLTZZZZ";
	public static final String P01_WCWTDRXX = "WCWTDRXX";
	public static final String P01_MLITCNTS = "MLITCNTS";
	public static final String P01_MLDWSD01 = "MLDWSD01";
	public static final String P01_MLITSHPS = "MLITSHPS";
	public static final String P01_MLITCOLS = "MLITCOLS";
	public static final String P01_MLITROPS = "MLITROPS";
	public static final String P01_MLITPOLS = "MLITPOLS";
	public static final String P01_SCNAME01 = "SCNAME01";
	public static final String P01_SNANID01 = "SNANID01";
	public static final String P01_ENTSEX01 = "ENTSEX01";
	public static final String P01_LSTAGE01 = "LSTAGE01";
	public static final String P01_OCOUNT01 = "OCOUNT01";
	public static final String P01_VOLWBSMP = "VOLWBSMP";
	public static final String P01_AZDRZZ01 = "AZDRZZ01";
	public static final String P01_LENTRACK = "LENTRACK";
	public static final String P01_AREABEDS = "AREABEDS";
	public static final String P01_VOLFFMXX = "VOLFFMXX";
	/**
	 * Holds the same code as P01_DTUT8601_ISODATE, so the two constants compare equal.
	 */
	public static final String P01_DTUT8601 = "DTUT8601"; // ISO8601 Date Time UTC
	public static final String P01_NMCLFL02 = "NMCLFL02";
	public static final String P01_IDCLFL02 = "IDCLFL02";
	public static final String P01_SDBIOL01 = "SDBIOL01";
	public static final String P01_MTHWDTH1 = "MTHWDTH1";
	public static final String P01_MSHSIZE1 = "MSHSIZE1";
	// histo measure
	public static final String P01_MLITTYPW = "MLITTYPW";
	public static final String P01_MLITSIZW = "MLITSIZW";
	public static final String P01_MLITCNTW = "MLITCNTW";
	public static final String P01_MLITTYPS = "MLITTYPS";
	public static final String P01_MLITSIZS = "MLITSIZS";

	// Bodc parameters
	public static final String P02_AHGT = "AHGT";
	public static final String P02_ASLV = "ASLV";
	public static final String P02_MBAN = "MBAN";

	// Bodc P09 parameters
	public static final String P09_YEAR = "YEAR";
	public static final String P09_MNTH = "MNTH";
	public static final String P09_DAYX = "DAYX";
	public static final String P09_TIME = "TIME";
	public static final String P09_DATE = "DATE";
	public static final String P09_LATX = "LATX";
	public static final String P09_LONX = "LONX";
	public static final String P09_BATH = "BATH";
	public static final String P09_DEPH = "DEPH";
	public static final String P09_PRES = "PRES";
	public static final String P09_DPSF = "DPSF";



	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------


	private ICollectionFactory cf;

	/* Loaded vocabulary lists, keyed by list name */
	private HashMap<String, ICollection> _vocabList = new HashMap<String, ICollection>();

	/* Loaded vocabulary mappings, keyed by mapping name */
	private HashMap<String, ICollectionMapping> _vocabMap = new HashMap<String, ICollectionMapping>();

	/**
	 * constructor with the collection factory
	 *
	 */
	public SdnVocabularyManager(ICollectionFactory cf) {
		// The factory is the only source of lists and mappings. Both caches stay empty until init
		// or one of the initVocab methods runs.
		this.cf = cf;
	}
	
	/**
	 * Lists must be loaded before mappings, because initVocabMappings takes each mapping's target
	 * collection from the list cache.
	 */
	public void init(boolean downloadFromTheWeb) {
		logger.info("Initializing vocabularies lists");
		initVocabLists(downloadFromTheWeb);
		logger.info("Initializing vocabularies mappings");
		initVocabMappings(downloadFromTheWeb);
		logger.info("Vocabularies lists and mappings have been initialized.");
	}

	/**
	 * Init the bodc vocabularies used by the API
	 */
	public void initVocabLists(boolean downloadFromTheWeb) {
        
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();

		// Init the vocab list of each list used by the application

		for (String listName: erm.getConfig().getBodcLists()) {
			// Each configured name ends up with an entry in _vocabList, null when loading failed,
			// unless an exception other than VocabularyException escapes initVocabList.
			initVocabList(listName, downloadFromTheWeb);
		}
	}

	public void initVocabList(String listName, boolean downloadFromTheWeb) {
		// Stays null when loading fails, so a failure is cached as a null entry instead of leaving
		// the key absent.
		ICollection collec = null;
		
		try {
			logger.info("Update list " + listName);
			// With downloadFromTheWeb false, only the local copy is read.
			collec = cf.getCollection(downloadFromTheWeb, listName);
		} catch (VocabularyException e) {
			// A failed load is retried only when web access is allowed. Otherwise the error is
			// dropped and null is cached.
			if (downloadFromTheWeb) {
				// try to download the list
				logger.warn(MessageFormat.format(Messages.downloadBODCTry, listName));
				try {
					// This second attempt forces a download. Any exception here is logged and
					// collec stays null.
					collec = cf.getCollection(true, listName);
					logger.info(MessageFormat.format(Messages.downloadBODCSuccess, listName));					
				} catch (Exception e1) {
					logger.error(MessageFormat.format(Messages.downloadBODCError, listName));
				}
			}
		}
		// Callers of get_vocabList must expect null values for lists that could not be loaded.
		_vocabList.put(listName, collec);

	}

	/**
	 * initialize the vocab mappings used by the process on parameters
	 *
	 */
	public void initVocabMappings(boolean downloadFromTheWeb) {

		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();

		// A mapping that fails to load is stored as null under its name.
		ICollectionMapping map = null;
		ICollection vocab;
		for (String mapName : erm.getConfig().getBodcMappings()) {
			logger.info("Update mapping " + mapName);
			// Each name must hold an underscore. For "P02_P01", the list P01 is loaded and the
			// mapping is taken from P01's mapped description for P02, the same pairing that
			// getVocabMap(P02, P01) later reads back.
			String[] listNames = mapName.split("_");
			// Reset on each pass, so a failed mapping is stored as null instead of reusing the
			// mapping from the previous name.
			map = null;
			// Reuses the list cached by initVocabLists and loads it on demand when it is not
			// there.
			vocab = _vocabList.get(listNames[1]);
			if (vocab == null) {
				initVocabList(listNames[1], downloadFromTheWeb);
				vocab = _vocabList.get(listNames[1]);
				if (vocab == null) {
					// The mapping is stored as null, like any other failure, and the loop goes on.
					_vocabMap.put(mapName, null);
					continue;
				}
			}

			// Mapping downloaded from the network when it can't be loaded
			try {
				// The description is looked up on the target list using the source list's name as
				// the key.
				map = cf.getMapping(downloadFromTheWeb, vocab, vocab.getMappedDescriptionFromKey(listNames[0]));
			} catch (VocabularyException e) {
				if (downloadFromTheWeb) {
					logger.warn(MessageFormat.format(Messages.downloadBODCTry, vocab + "/" + listNames[0]));
					try {
						map = cf.getMapping(true, vocab, vocab.getMappedDescriptionFromKey(listNames[0]));
						logger.info(MessageFormat.format(Messages.downloadBODCSuccess, vocab + "/" + listNames[0]));
					} catch (Exception e1) {
						logger.warn(MessageFormat.format(Messages.downloadBODCError,  vocab + "/" + listNames[0]));
					}
				}
			}
			// Stored even when null, so getVocabMap can return null for a configured name whose
			// mapping failed.
			_vocabMap.put(mapName, map);
		}
	}

	// ----------------------------- Bodc utils

	public String getP01Label(String codeP01) throws SismerToolsException {
		// A SismerToolsException is rethrown as is, so its "term not found" message survives. Any
		// other failure, including a VocabularyException from getVocabList, becomes a parse error
		// for the code.
		try {
			ICollection collection = getVocabList(LIST_P01);
			// Checked first, so an unknown code yields a clear not-found error instead of a
			// failure inside getElementFromKey.
			if(!collection.hasElementFromKey(codeP01)) {
				throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, codeP01, LIST_P01));
			}
			return collection.getElementFromKey(codeP01).getLabel();
		} catch (SismerToolsException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SismerToolsException(MessageFormat.format(Messages.error_parse_object_parameter, codeP01));
		}
	}

	public List<String> getCodeFromLabel(String list, String label) throws SismerToolsException{
		// Labels are compared ignoring case. When no label matches, the list comes back empty
		// rather than throwing.
		List<String> listCodes = new ArrayList<String>();
		try {
			ICollection coll = getVocabList(list);
			for (IElement elt : coll.getElements()) {
				if (elt.getLabel().equalsIgnoreCase(label)) {
					listCodes.add(elt.getKey());
				}
			}
			// Several codes can share a label, so every match is kept in list order.
			return listCodes;
		} catch (Exception e) {
			// Any failure, such as a list that cannot be loaded, is reported as the label not
			// being found in the list.
			throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, label, list));
		}
	}
	
	/**
	 * Return a map containing the codes matching the label and their group
	 */
	public Map<String, String> getCodeAndGroupMap(String list, String label) throws  SismerToolsException  {
		// Matches labels ignoring case, like getCodeFromLabel, but pairs each matching key with
		// its group. A key seen twice keeps the later group.
		Map<String, String> codeGroupMap = new HashMap<String, String>();
		try {
			ICollection coll = getVocabList(list);
			for (IElement elt : coll.getElements()) {
				if (elt.getLabel().equalsIgnoreCase(label)) {
					codeGroupMap.put(elt.getKey(), elt.getGroup());
				}
			}
			return codeGroupMap;
		} catch (Exception e) {
			throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, label, list));
		}
	}

	/**
	 * Returns null when currentKey is present in the list, meaning the code is current. When it is
	 * absent, the list's mapping onto itself is used to find the code that replaced it.
	 */
	public String getReplacedByCode(String currentKey, String list) throws VocabularyException, SismerToolsException {
		ICollection collection = null;
		ICollectionMapping mapping = null;
		
		String activeKey = null;
		collection = getVocabList(list);
		// Check the current code is present in th list
		if (!collection.hasElementFromKey(currentKey)) {
			// A list mapped onto itself links each deprecated code to its replacement through a
			// same-as relation.
			mapping = getMapping(list, list);
			if (mapping == null) {
				// No mapping available to check deprecation, just write a log
				logger.debug(MessageFormat.format(Messages.deprecationNotChecked_noMapping, list, currentKey));
				throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, currentKey, list));
				
			} else {
				// An absent code with no same-as entry is treated as unknown, not as deprecated.
				if (mapping.getSameAsElements(currentKey).isEmpty()) {
					throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, currentKey, list)); // unknown code
				} else {
					// Deprecated code. Replacement exists and is mapped
					activeKey = ((IElement) mapping.getSameAsElements(currentKey).get(0)).getKey();
					
					if (activeKey == null) {
						// No Replacement is mapped. 
						throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_ReplacedByTerm_not_found, currentKey, list));
					} else {
						logger.warn(MessageFormat.format(Messages.bodcTermDeprecated, currentKey, list, activeKey));
					}
				}
			}

		} 
		return activeKey;
	}
	
	
	/**
	 * Return the code replacing a deprecated term of the required list, or null when the term is current<br>
	 */
	public String checkBODCTerm(String code, String list) throws VocabularyException, SismerToolsException {
		// The SDN prefix is stripped first, because list keys are stored without it.
		String currentKey = SDNTools.getCodeWithoutSdnPrefix(code);
		// Delegates to the manager held by ExternalResourcesManager, not to this instance. A
		// manager built elsewhere still queries the shared one's factory.
		return ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(currentKey, list);
	}

	/**
	 * Not cached: each call asks the factory again. Any exception from the local read leads to a
	 * web download.
	 */
	public ICollection getVocabList(String list) throws VocabularyException {

		ICollection collection;
		try {
			try {
				collection = cf.getCollection(false,list);
			} catch (Exception e) {
				logger.warn(MessageFormat.format(Messages.warningDownloadListFromWeb, list));
				// Only a VocabularyException from this download is logged before it is rethrown.
				// Other exceptions pass up unlogged.
				collection = cf.getCollection(true,list);
			}
		} catch (VocabularyException e) {
			logger.error(MessageFormat.format(Messages.errorDownloadListFromWeb, list));
			throw e;
		}
		return collection;

	}

	/**
	 * Returns the mapping onto list "to" for values of list "from", trying the local copy and then
	 * the web. Returns null when both fail. A failure to load the "to" list still throws.
	 */
	public ICollectionMapping getMapping(String to, String from) throws VocabularyException {

		ICollection toList = getVocabList(to);
		ICollectionMapping map = null;

		try {

			// The mapping is identified by the "from" list's entry in the target list's mapped
			// descriptions, the same pairing used in initVocabMappings.
			map = cf.getMapping(false,toList,toList.getMappedDescriptionFromKey(from));
		} catch (VocabularyException e) {
			logger.debug(e.getMessage());
			logger.debug(MessageFormat.format(Messages.warningDownloadMappingFromWeb, to, from));
			try {
				map = cf.getMapping(true,toList,toList.getMappedDescriptionFromKey(from));
			} catch (Exception e1) {

				logger.debug(MessageFormat.format(Messages.errorDownloadMappingFromWeb, to, from));
				return null;	
			}
		}

		return map;
	}

	/**
	 * Same flow as getP01Label for the P06 unit list, but an unexpected failure is reported as a
	 * unit parse error.
	 */
	public String getP06UnitLabel(String codeP06) throws SismerToolsException {
		try {
			ICollection unitList = getVocabList(LIST_P06);
			if(!unitList.hasElementFromKey(codeP06)) {
				throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, codeP06, LIST_P06));
			}
			return unitList.getElementFromKey(codeP06).getLabel();
		} catch (SismerToolsException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SismerToolsException(MessageFormat.format(Messages.error_parse_unit, codeP06));
		}
	}

	/**
	 * Also catches its own not-found exception and rethrows an equivalent one, so every failure,
	 * including list loading, yields the same not-found message and an error log.
	 */
	public String getLabel(String code, String list) throws SismerToolsException {
		try {
			ICollection collection = getVocabList(list);
			if(!collection.hasElementFromKey(code)) {
				throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, code, list));
			}
			return collection.getElementFromKey(code).getLabel();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new SismerToolsException(MessageFormat.format(Messages.error_BODC_term_not_found, code, list));
		}
	}

	// -------------------------------------
	// Get all the elements of listTO mapped
	// to a given value of listFrom
	// (same as, broad to, narrow to
	// and related to)
	// -------------------------------------
	public List<IElement> getVocabMatchs(String listTO, String listFrom, String valueFrom)
			throws VocabularyException {

		ICollection collection = null;
		ICollectionMapping mapping = null;

		// Get the suitable Collection
		collection = getVocabList(listTO);

		// Loading the mapping
		try {
			// Tries the local mapping first. If the web retry below also fails, its
			// VocabularyException passes up to the caller.
			mapping = cf.getMapping(false,collection,collection.getMappedDescriptionFromKey(listFrom));

			// Try after and online download if the map does not exist
		} catch (VocabularyException e) {
			logger.debug(e.getMessage());
			logger.debug("Downloading the mapping.");

			mapping = cf.getMapping(true,collection,collection.getMappedDescriptionFromKey(listFrom));
		}

		// Collects all four relation types in a fixed order: same-as, broad, narrow, related. An
		// element reached through two relations appears twice.
		List<IElement> listReturn = new ArrayList<IElement>();

		if (mapping.getSameAsElements(valueFrom).isEmpty() == false) {
			listReturn.addAll(mapping.getSameAsElements(valueFrom));
		}
		if (mapping.getBroadElements(valueFrom).isEmpty()== false) {
			listReturn.addAll(mapping.getBroadElements(valueFrom));
		}
		if (mapping.getNarrowElements(valueFrom).isEmpty() == false) {
			listReturn.addAll(mapping.getNarrowElements(valueFrom));
		}
		if (mapping.getRelatedElements(valueFrom).isEmpty() == false) {
			listReturn.addAll(mapping.getRelatedElements(valueFrom));
		}

		return listReturn;
	}

	// -------------------------------------
	// Get a the best match code ( not
	// exhaustive list) of a value
	// mapped in a list - a mapped list
	// give the value a list
	// -------------------------------------
	public String getBestVocabMatchCode(String list1, String list2, String value)
			throws SismerToolsException, VocabularyException {

		ICollection collection = null;
		ICollectionMapping mapping = null;

		// Get the suitable Collection
		collection = getVocabList(list1);

		// Loading the mapping
		try {
			// Same loading as getVocabMatchs: local first, then a download whose failure
			// propagates.
			mapping = cf.getMapping(false,collection,collection.getMappedDescriptionFromKey(list2));

			// Try after and online download if the map does not exist
		} catch (VocabularyException e) {
			logger.info("Mapping " + list1 + "-" + list2
					+ " not found - download it from the web. This operation can take some minutes");
			mapping = cf.getMapping(true,collection,collection.getMappedDescriptionFromKey(list2));
		}


		// Priority is same-as, then narrow, then broad, then related, unlike the
		// broad-before-narrow order of getVocabMatchs. Only the first element of the first
		// non-empty relation is kept.
		String strReturn = null;

		if (mapping.getSameAsElements(value).isEmpty() == false) {
			strReturn = ((IElement) mapping.getSameAsElements(value).get(0)).getKey();
		} else {
			if (mapping.getNarrowElements(value).isEmpty() == false) {
				strReturn = ((IElement) mapping.getNarrowElements(value).get(0)).getKey();
			} else {
				if (mapping.getBroadElements(value).isEmpty()== false) {
					strReturn = ((IElement) mapping.getBroadElements(value).get(0)).getKey();
				} else {
					if (mapping.getRelatedElements(value).isEmpty()==false) {
						strReturn = ((IElement) mapping.getRelatedElements(value).get(0)).getKey();
					}
				}
			}
		}

		// Throw if no match
		if (strReturn == null) {
			// No relation holds anything for the value, so the method throws rather than returning
			// null.
			throw new SismerToolsException(
					"no match found for code " + list2 + ":" + value + " in list " + list1);
		}

		return strReturn;
	}

	// Get the Vocab Map
	public ICollectionMapping getVocabMap(String list1, String list2) {
		// Reads only the cache filled by initVocabMappings. Returns null before init, for
		// unconfigured pairs, and for mappings that failed to load.
		return _vocabMap.get(list1 + "_" + list2);
	}

	// Get the best match in a list given a list2 value
	public String getVocabMatch(String list1, String list2, String value) {

		// Unlike getBestVocabMatchCode, never downloads and never throws for a missing match. It
		// returns null instead, using the same relation priority.
		String strReturn = null;

		// Get the suitable Mapping: "list2_list1" maps list2 values onto list1, as in
		// getBestVocabMatchCode. It is null when not configured or not loaded.
		ICollectionMapping tableMap = getVocabMap(list2, list1);
		if (tableMap == null) {
			return null;
		}

		if (tableMap.getSameAsElements(value).isEmpty()==false) {
			strReturn = ((IElement) tableMap.getSameAsElements(value).get(0)).getKey();
		} else {
			if (tableMap.getNarrowElements(value).isEmpty()==false) {
				strReturn = ((IElement) tableMap.getNarrowElements(value).get(0)).getKey();
			} else {
				if (tableMap.getBroadElements(value).isEmpty()==false) {
					strReturn = ((IElement) tableMap.getBroadElements(value).get(0)).getKey();
				} else {
					if (tableMap.getRelatedElements(value).isEmpty()==false) {
						strReturn = ((IElement) tableMap.getRelatedElements(value).get(0)).getKey();
					}
				}
			}
		}
		// Return null if no match
		return strReturn;
	}

	public ICollectionFactory getCf() {
		return cf;
	}

	public boolean isP01mappedToP02(String codeP01, String codeP02) throws VocabularyException {

		// Gathers every P01 element related to the P02 code through any of the four relations,
		// loading or downloading the mapping as needed.
		List<IElement> listP01 = getVocabMatchs(LIST_P01, LIST_P02, codeP02);

		for (IElement elem: listP01) {
			// Keys are compared exactly, case included.
			if (elem.getKey().equals(codeP01) ){
				return true;
			}
		}

		return false;

	}

	/**
	 * Each pattern must match the whole URL, because String.matches is used, and must have a
	 * capturing group, whose first group is taken as the L08 code.
	 */
	public String getL08CodeFromUrl(String url, List<String> patterns) throws SismerToolsException  {

		String l08Value = "";

		// See the matching patterns and extract the associated L08 access code
		for (String pattern : patterns) {
			if (url.matches(pattern)) { // return a L08 code
				Pattern compiledPattern = Pattern.compile(pattern);

				// Extract the  L08 access code without checking for a code per project
				Matcher m = compiledPattern.matcher(url);
				// The first extracted value that getLabel accepts is returned at once.
				while (m.find()) {
					l08Value = m.group(1);
					try {
						// getLabel throws for a code missing from L08, so an unknown captured
						// value ends the search with an error instead of trying the next pattern.
						if (getLabel(l08Value, LIST_L08) != null) {
							return l08Value;
						}
					} catch (Exception e) {
						throw new SismerToolsException("Invalid L08 access code found in the URL '" + url + "'.");
					}
				}
			}
		}

		// If no matching code found...
		throw new SismerToolsException("No L08 access code found in the URL '" + url + "'.");


	}


	// ------------------------------Update the vocabulary lists methods-------------------------------------

	public HashMap<String, Integer> checkCurrent() throws VocabularyException {
		
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();

		// Reads only local copies. The result is meant as the "old" side of getDiff.
		HashMap<String, Integer> oldVersions  = new HashMap<String, Integer>();
		// Reads only local copies. A list that cannot be read gets the "not present" version.
		for (String list : erm.getConfig().getBodcLists()) {
			try {
				int version = cf.getCollection(false,list).getDescription().getVersion();
				oldVersions.put(list, version);
			} catch (VocabularyException e) {
				// A list with no readable local copy gets the sentinel version, so getDiff reports
				// it as "not present".
				oldVersions.put(list, nonPresent_bodc);
			}
		}
		return oldVersions;
	}

	public HashMap<String, Integer> readOnlineVersions() throws VocabularyException {

		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
		
		// Forces a download of every configured list. The first failure aborts the whole call, so
		// no partial map is returned.
		HashMap<String, Integer> newVersions  = new HashMap<String, Integer>();
		for (String list : erm.getConfig().getBodcLists()) {
			try {
				int version = cf.getCollection(true,list).getDescription().getVersion();
				newVersions.put(list, version);
			} catch (VocabularyException e) {
				logger.debug(e.getMessage());
				throw e;
			}
		}
		return newVersions;
	}

	public void reload() throws VocabularyException {

		// When the local directory is usable, it is reloaded in place. Otherwise the factory does
		// a full reload. Either failure is only logged.
		if (!cf.localDirectoryIsBroken()) {
			try {
				cf.reloadDirectory();
			} catch (VocabularyException ve) {
				logger.error(ve.getMessage());
			}

		} else {
			try {
				cf.reload();
			} catch (VocabularyException e) {
				logger.error(e.getMessage());
			}
		}

		// Init the BODC list and A-priori thesaurus mapping
		init(true);

	}

	/**
	 * Builds one line per configured list from two maps keyed by list name, such as those from
	 * checkCurrent and readOnlineVersions.
	 */
	public List<String> getDiff(HashMap<String, Integer> oldVersions, HashMap<String, Integer> newVersions) {
		
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();

		List<String> logMessages = new ArrayList<String>();
		
		try {
			for (String list: erm.getConfig().getBodcLists()) {
				// A list missing from either map makes this throw. The catch below then ends the
				// loop and returns the lines built so far.
				if (oldVersions.get(list).equals(newVersions.get(list))) {
					logMessages.add(MessageFormat.format("{0}: already up to date (version {1})", list, newVersions.get(list)));
				} else {
					int old = oldVersions.get(list);
					String oldString;

					// For example, an old value of -1 and a new value of 85 for P01 yields "P01:
					// not present -> 85".
					if (old == nonPresent_bodc ) {
						oldString = "not present";
					} else {
						oldString = String.valueOf(old);
					}
					logMessages.add(list + ": " + oldString  + " -> " + newVersions.get(list));
				}
			}
		} catch (Exception e) {
			logger.debug(e.getMessage());
		}

		return logMessages;
	}
	
	/**
	 * Returns the cache itself, so changes made by callers affect later mapping initialisation.
	 */
	public HashMap<String, ICollection> get_vocabList() {
		return _vocabList;
	}

	/**
	 * Returns the mapping cache itself, which getVocabMap and getVocabMatch read.
	 */
	public HashMap<String, ICollectionMapping> get_vocabMap() {
		return _vocabMap;
	}


	/**
	 * Uses the P01-to-P06 mapping loaded through getMapping. Returns the first related P06
	 * element, or null when there is no mapping or no related element.
	 */
	public IElement getP06OfP01(String p01Code) throws VocabularyException {
		ICollectionMapping mapping = getMapping(SdnVocabularyManager.LIST_P06, SdnVocabularyManager.LIST_P01);
		if (mapping == null) {
			return null;
		}
		List<IElement> p06Elements = mapping.getRelatedElements(p01Code);
		for (IElement iElement: p06Elements) {
			return iElement;
		}
		
		return null;
	}

	/**
	 * Forces a download of both lists and the mapping for each configured name, only to report
	 * success or failure. The mapping is not stored, so _vocabMap keeps its earlier content until
	 * init runs again.
	 */
	public List<String> updateVocabMappings() {
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();

		List<String> logMessages = new ArrayList<String>();
		
		for (String mapName : erm.getConfig().getBodcMappings()) {
			String[] listNames = mapName.split("_");
			try {
				// Any failure here or below, including a missing list, is caught, and the mapping
				// is reported as not existing.
				ICollection fromList = cf.getCollection(true, listNames[0]);
				ICollection toList = cf.getCollection(true, listNames[1]);
				// As in initVocabMappings, the description comes from the list after the underscore.
				cf.getMapping(true, toList, toList.getMappedDescriptionFromKey(listNames[0]));
				logger.debug("mapping " + listNames[0] + "/" + listNames[1] + ": ok");
				logMessages.add("mapping " + listNames[0] + "/" + listNames[1] + ": ok");
			} catch (Exception e) {
				logger.debug("mapping " + listNames[0] + "/" + listNames[1] + " does not exist. BODC terms deprecation checks will not be possible for this list.");
				logMessages.add("mapping " + listNames[0] + "/" + listNames[1] + " does not exist. BODC terms deprecation checks will not be possible for this list.");
			}
		}
		
		// One message per configured mapping name, in configuration order.
		return logMessages;
	}


}
