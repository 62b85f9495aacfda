package fr.lorlerex.sismer_tools.seadatanet;

import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.csr.CSRListManager;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.Messages;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SdnXLinkReference {

	private static Logger logger = LogManager.getLogger(SdnXLinkReference.class);

	public static String SDN_L23_PREFIX = "SDN:L23::";
	public static String SDN_L23_CDI = "CDI";
	public static String SDN_L23_CSR = "CSR";
	public static String SDN_L23_SHIP = "NVS2CON";
	public static String SDN_L23_EDMERP = "EDMERP";
	public static String SDN_REFERENCES_START_PATTERN = "<SDN_REFERENCES>";
	public static String SDN_XLINKREFERENCE_START_PATTERN = "<sdn_reference";
	public static String SDN_REFERENCE_PATTERN = "<sdn_reference (.*)/>";
	public static String XLINK_HREF_PREFIX = "xlink:href=";
	public static String XLINK_ROLE_PREFIX = "xlink:role=";
	public static String XLINK_TYPE_PREFIX = "xlink:type=";
	public static String SDN_SCOPE_PREFIX = "sdn:scope=";
	public static String scopeSeparator = ":";
	public static String BODC_LIST_KEY = "bodcList";
	public static String BODC_CODE_KEY = "bodcCode";
	public static String CSR_EDMO_CODE_KEY = "edmoCode";
	public static String CSR_IDENTIFIER_KEY = "identifier";
	public static String CSR_BSHREF_KEY = "bshRef";
	public static String URL_KEY = "url";
	
	public enum SDN_REFERENCE_ROLE {
		isDescribedBy,
		isObservedBy
	}

	private String href;
	/**
	 * Set only by the url checks when they rewrite href. Both the one-argument and three-argument
	 * constructors reset it to false.
	 */
	private boolean isHrefUpdated; // true if a check found incoherence in href and updated it.
	private String type;
	private SDN_REFERENCE_ROLE role;
	private String scope;
	
	public SdnXLinkReference() {
		super();
	}

	public SdnXLinkReference(String href) {
		super();
		this.href = href;
		this.setHrefUpdated(false);
	}

	public SdnXLinkReference(String type, String role, String href)
			throws SDNXLinkException, SDNXLinkBODCException {
		super();
		this.setType(type);
		this.setRole(role);
		this.href = href;
		this.setHrefUpdated(false);
	}

	public String getHref() {
		return href;
	}

	public void setHref(String href) {
		this.href = href;
	}

	public boolean isHrefUpdated() {
		return isHrefUpdated;
	}

	public void setHrefUpdated(boolean isHrefUpdated) {
		this.isHrefUpdated = isHrefUpdated;
	}

	public String getType() {
		return type;
	}

	public String getTypeWithL23Prefix() {
		if (type == null || type.isEmpty())
			return "";
		else
			return SDN_L23_PREFIX + type;
	}

	public void setType(String type) throws SDNXLinkBODCException {
		// A null or empty type leaves the current value unchanged rather than clearing it.
		if (type != null && !type.isEmpty()) {
			if (!type.startsWith(SDN_L23_PREFIX)) {
				logger.error(type + " is not a valid SDN reference type - shall start with SDN:L23:: and be a L23 code ");
				throw new SDNXLinkBODCException(type + " is not a valid SDN reference type - shall start with SDN:L23:: and be a L23 code ");				
			}
			else
				this.type = type.substring(SDN_L23_PREFIX.length(), type.length());
		}
	}

	public SDN_REFERENCE_ROLE getRole() {
		return role;
	}

	public void setRole(SDN_REFERENCE_ROLE role) {
		this.role = role;
	}

	public void setRole(String role) throws SDNXLinkException {
		// Matching is exact and case-sensitive against the enum names. A null or empty role leaves
		// the current role unchanged.
		if (role != null && !role.isEmpty()) {
			if (role.equals(SDN_REFERENCE_ROLE.isDescribedBy.name()))
				this.role = SDN_REFERENCE_ROLE.isDescribedBy;
			else if (role.equals(SDN_REFERENCE_ROLE.isObservedBy.name()))
				this.role = SDN_REFERENCE_ROLE.isObservedBy;
			else
				throw new SDNXLinkException("unrecognized SDN reference role: " + role);
		}
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public void setScope(int edmoCode, String localCdiId) {
		// int concatenation has no grouping: 1234 and "ABC" give "1234:ABC", the format check()
		// expects.
		this.scope = edmoCode + scopeSeparator + localCdiId;
	}

	/**
	 * check coherence of reference
	 * <p>
	 * href
	 *  * mandatory
	 *  * shall start with http://, https:// or doi:
	 *  * no code to apply if DOI
	 * type
	 *  * if set, should be code referenced by bodc
	 * scope 
	 *  * if set, should be in format "EDMO:LOCALID"
	 * @throws SDNXLinkException 
	 * @throws SDNXLinkBODCException 
	 */
	public boolean check() throws SDNXLinkException, SDNXLinkBODCException {

		if (href == null || href.isEmpty())
			throw new SDNXLinkException("href is mandatory");
		else {
			// Order matters: the href is validated before the type, and for http(s) hrefs
			// checkBODCUrl may rewrite href and set isHrefUpdated before the type check below
			// runs.
			if (!href.startsWith("http://") && !href.startsWith("https://") && !href.startsWith("doi:"))
				throw new SDNXLinkException("href shall start with http://, https:// or doi:");
			else if (href.startsWith("doi:")) {
				// if href is a doi, type shall be empty
				if (type != null && !type.isEmpty()) 
					throw new SDNXLinkException("if href is doi:, type shall be empty");
			}
			else
				// check BODC href
				checkBODCUrl();
		}

		// check type (L23)
		if (type != null && !type.isEmpty()) {
			try {
				// Only type is replaced here, not href. For example, if the vocabulary lists a
				// successor for CDI in L23, type becomes that code and the change is logged as a
				// warning.
				String replacement = checkBODCTerm(type, "L23");
				if (replacement != null) {
					logger.warn(MessageFormat.format(Messages.bodcReplacementInSDNReference, "L23", type, replacement));
					type = replacement;
				}
			} catch (SismerToolsException e) {
				throw new SDNXLinkBODCException(e.getMessage());
			}
		}

		// check scope (if not null, format should be EDMO:Local_cdi_id)
		if (scope != null) {
			if (scope.isEmpty()) {
				throw new SDNXLinkException ("scope shall not be empty");
			}
			// String.split drops trailing empty parts, so "1234:ABC" gives 2 parts and passes,
			// "1234:" gives 1 part and "1234:A:B" gives 3, and both throw. ":ABC" gives ["",
			// "ABC"] and passes.
			if (scope.split(SdnXLinkReference.scopeSeparator).length != 2) {
				throw new SDNXLinkException ("scope format shall be EDMO:Local_cdi_id");
			}
		}
		return true;
	}


	/**
	 * For a CDI reference this gives <sdn_reference xlink:href="..." xlink:role="isDescribedBy"
	 * xlink:type="SDN:L23::CDI"/>. The scope attribute is written only when asked for and set.
	 */
	public String toString(boolean withScope) {
		String ref = SDN_XLINKREFERENCE_START_PATTERN;
		ref += " " + XLINK_HREF_PREFIX + "\"" + href + "\"";
		if (role != null)
			ref += " " + XLINK_ROLE_PREFIX + "\"" + role + "\"";
		if (type != null)
			ref += " " + XLINK_TYPE_PREFIX + "\"" + SDN_L23_PREFIX + type + "\"";
		if (withScope && scope != null)
			ref += " " + SDN_SCOPE_PREFIX + "\"" + scope + "\"";
		ref += "/>";
		return ref;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * determine if instance of SdnXlinkReference is a CDI reference
	 * type shall be "L23:CDI"
	 * role shall be "isDescribedBy"
	 * href should be CDI match with pattern
	 * <p>if edmoCode or identifier != null, verify if they match href
	 * 
	 * @param edmo EDMO code, -1 if not checked
	 * @param localCdiId
	 * @return
	 */
	public boolean isCdiReference(int edmo, String localCdiId) {

		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();

		if (href == null || href.isEmpty())
			return false;
		// type is compared without the L23 prefix, since setType stores the bare code.
		if (type == null || (type != null && !type.equals(SdnXLinkReference.SDN_L23_CDI)))
			return false;
		if (role == null || (role != null && !role.equals(SdnXLinkReference.SDN_REFERENCE_ROLE.isDescribedBy)))
			return false;
		// -1 is the sentinel for "do not compare the EDMO code".
		String edmoString = edmo == -1 ? null : Integer.toString(edmo);
		// This may rewrite href to its canonical form as a side effect.
		return isCdiUrl(href, erm.getConfig().getCdiUrlPatterns(), edmoString, localCdiId);
	}

	/**
	 * determine if instance of SdnXlinkReference is a CDI reference
	 * type shall be "L23:CDI"
	 * role shall be "isDescribedBy"
	 * href should be CDI match with pattern
	 * <p>
	 * @param localCdiId CDI identifier. If not null, checked against the identifier taken from url
	 * @return
	 */
	public boolean isCdiReference(String localCdiId) {
		return isCdiReference(-1, localCdiId);
	}

	/**
	 * determine if instance of SdnXlinkReference is a CDI reference
	 * type shall be "L23:CDI"
	 * role shall be "isDescribedBy"
	 * href should be CDI match with pattern
	 * <p>
	 * @return
	 */
	public boolean isCdiReference() {
		return isCdiReference(-1, null);
	}

	/**
	 * determine if instance of SdnXlinkReference is a CSR reference
	 * role shall be observedBy
	 * type shall be CSR
	 * href should be CSR
	 * @return
	 */
	public boolean isCsrReference() {
		if (role == null || (role != null && !role.equals(SdnXLinkReference.SDN_REFERENCE_ROLE.isObservedBy)))
			return false;
		// checkCSRUrl may also rewrite href. It returns null when no CSR pattern matches, which
		// makes this false.
		return type != null && type.equals(SdnXLinkReference.SDN_L23_CSR) && checkCSRUrl() != null;
	}

	/**
	 * set Xlink reference as CDI reference
	 * @param edmoCode 
	 * @param localCdiId
	 * @param withScope
	 * @throws SDNXLinkException
	 * @throws SDNXLinkBODCException 
	 */
	public void setAsCdi(int edmoCode, String localCdiId, boolean withScope) throws SDNXLinkException, SDNXLinkBODCException {

		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
		// Integer.toString is used because MessageFormat would format an int with locale grouping,
		// turning 1234 into "1,234" inside the URL.
		String cdiHref = MessageFormat.format(erm.getConfig().getWriteCdiReference(), Integer.toString(edmoCode), localCdiId);
		setHref(cdiHref);
		setRole(SdnXLinkReference.SDN_REFERENCE_ROLE.isDescribedBy);
		// setType only accepts the SDN:L23:: prefix and stores the bare code, so the prefix is
		// added here and stripped again.
		setType(SdnXLinkReference.SDN_L23_PREFIX+SdnXLinkReference.SDN_L23_CDI);
		if (withScope)
			setScope(edmoCode+scopeSeparator+localCdiId);
	}

	/**
	 * set Xlink reference as CSR reference using edmo Code and local identifier
	 * @param edmoCode EDMO code
	 * @param localCsrIdentifier local Csr identifier
	 * @throws SDNXLinkBODCException 
	 */
	public void setAsCsr(int edmoCode, String localCsrIdentifier) throws SDNXLinkBODCException {

		try {
			setHref(getCsrUrl(Integer.toString(edmoCode), localCsrIdentifier));
			setRole(SdnXLinkReference.SDN_REFERENCE_ROLE.isObservedBy);
			setType(SdnXLinkReference.SDN_L23_PREFIX+SdnXLinkReference.SDN_L23_CSR);
		} catch (SDNXLinkBODCException e) {
			throw e;
		}
	}

	/**
	 * set Xlink reference as CSR reference using BSH csr reference
	 * @param bshCsrReference BSH unique Csr identifier
	 * @throws SDNXLinkBODCException 
	 */
	public void setAsCsr(String bshCsrReference) throws SDNXLinkBODCException {

		try {
			String csrHref = getCsrUrl(bshCsrReference);
			setHref(csrHref);
			setRole(SdnXLinkReference.SDN_REFERENCE_ROLE.isObservedBy);
			setType(SdnXLinkReference.SDN_L23_PREFIX+SdnXLinkReference.SDN_L23_CSR);
		} catch (SDNXLinkBODCException e) {
			throw e;
		}
	}

	/**
	 * Result of checkAsCsr. It tells which identification form was found and whether the catalog
	 * holds it.
	 */
	public enum CSR_VALIDATION
	{
	    BSH_EXIST,
	    BSH_NOT_EXIST,
	    LOCAL_EXIST,
	    LOCAL_NOT_EXIST
	}
	/**
	 * check if the CSR reference is valid and exists in the CSR list
	 *
	 * @return true if found by BSH reference or by EDMO code + local identifier
	 * @throws SDNXLinkException
	 */
	public boolean isCsrValidAndExist() throws SDNXLinkException {
		CSR_VALIDATION checkCsr = checkAsCsr();

		return checkCsr==CSR_VALIDATION.BSH_EXIST ||checkCsr==CSR_VALIDATION.LOCAL_EXIST ;
	}
	/**
	 * Check if CSR reference exists in CSR list. Logs a warning if a BSH reference is not found
	 * @throws SDNXLinkException 
	 */
	public CSR_VALIDATION checkAsCsr() throws SDNXLinkException {
		
		// get global instance of CSR manager
		CSRListManager csrListManager = ExternalResourcesManager.getInstance().getCsrListManager(); 
		// Without the catalog no result can be given, so this throws instead of reporting
		// NOT_EXIST.
		if (csrListManager == null) {
			throw new SDNXLinkException("SDN reference check: Unable to check if Cruise reference exists. Local catalog file error.");
		}
		boolean exist=false;
		// If href matches no CSR pattern this is null. The map lookups below then fail, and the
		// outer catch reports it with the generic message.
		Map<String, String> csrMap = checkCSRUrl();
		try {
			// bshRef
			if (csrMap.containsKey(SdnXLinkReference.CSR_BSHREF_KEY)) {
				// A BSH reference takes precedence over EDMO code plus local id when the map holds
				// both.
				String bshRef = csrMap.get(SdnXLinkReference.CSR_BSHREF_KEY).trim();
				if (bshRef.isEmpty()) throw new SDNXLinkException("The BSH CSR reference is empty");
				exist = csrListManager.doesBshCodeExist(bshRef);
				if (exist) {
					return CSR_VALIDATION.BSH_EXIST;
				}
				else {
					logger.warn("The BSH identifier " + bshRef + " has not been found in the catalog");
					return CSR_VALIDATION.BSH_NOT_EXIST;
				}
			}
			// EDMO code + local CSR identifier
			else {
				String edmoCode = csrMap.get(SdnXLinkReference.CSR_EDMO_CODE_KEY).trim();
				String localCsrIdentifier = csrMap.get(SdnXLinkReference.CSR_IDENTIFIER_KEY).trim();
				try {
					exist = csrListManager.doesCodeExist(edmoCode, localCsrIdentifier);
					if (exist) {
						return CSR_VALIDATION.LOCAL_EXIST;
					}
					else {
						return CSR_VALIDATION.LOCAL_NOT_EXIST;
					}						
				}catch (Exception e) {
					throw new SDNXLinkException("SDN reference check: Unable to check if Cruise reference exists");
				}
		    }	
		}
		catch(Exception e) {
			throw new SDNXLinkException("Unable to check if Cruise reference exists. Edmo code + local identifier or BSH CSR reference has not been found in the URL. Check the SDN reference line:" + toString());
		}
	}
	
	/**
	 * Set Xlink reference as Ship reference 
	 * @param shipC17Code
	 * @throws SDNXLinkException
	 * @throws SDNXLinkBODCException
	 */
	public void setAsShipReference(String shipC17Code) throws SDNXLinkException, SDNXLinkBODCException {

		// A null code is rejected here. MessageFormat would otherwise write the literal text
		// "null" into the href.
		if (shipC17Code == null) throw new SDNXLinkException("Ship code is null.");
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
		String shipHref = MessageFormat.format(erm.getConfig().getWriteC17Reference(), shipC17Code);
		setHref(shipHref);
		setRole(SdnXLinkReference.SDN_REFERENCE_ROLE.isObservedBy);
		setType(SdnXLinkReference.SDN_L23_PREFIX+SdnXLinkReference.SDN_L23_SHIP);
	}

	/**
	 * determine if instance of SdnXlinkReference is a ship reference
	 * type should be "L23:NVS2CON"
	 * href should match the C17 url patterns
	 * @return
	 */
	public boolean isShipReference() {

		// Only ship-typed references reach the URL test, so a non-ship href is never rewritten
		// here.
		boolean isShip = (type != null && type.equals(SdnXLinkReference.SDN_L23_SHIP));
		if (isShip) {
			ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
			// A null ship code means any code captured by the pattern is accepted.
			isShip = isShipUrl(href, erm.getConfig().getC17UrlPatterns(), null);
		}
		return isShip;
	}

	/**
	 * get ship code from url
	 * @return
	 * @throws SismerToolsException
	 */
	public String getShipCode() throws SismerToolsException {
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
		return erm.getCodeFromUrl(href, erm.getConfig().getC17UrlPatterns(), "C17");
	}

	/**
	 * Get replacement code for the given code in the given list. Return replacement code if replaced, else null
	 * @param code
	 * @param list
	 * @return
	 * @throws SismerToolsException
	 */
	private String checkBODCTerm(String code, String list) throws SismerToolsException {
		String replacement = null;
		
		if (code != null && !code.isEmpty()) {
			try {
				replacement = ExternalResourcesManager.getInstance().getSdnVocabularyManager().getReplacedByCode(code,
								list);
			} catch (Exception e) {
				logger.error(e.getMessage());
				throw new SismerToolsException(e.getMessage());
			}
		}
		return replacement;
	}

	
	/**
	 * match url with reference list url
	 * extract edmoCode and identifier, updated href if needed (different url writing), matching against patterns
	 * @param url
	 * @param patterns
	 * @return
	 */
	public Boolean isCdiUrl(String url, List<String> patterns, String edmoCode, String identifier) {
		String foundEdmoCode = "";
		String foundIdentifier = "";
		for (String pattern : patterns) {
			// matches() needs the whole url to match the pattern. The first matching pattern in
			// list order wins, and it must have at least two capture groups, read here as EDMO
			// code and identifier.
			if (url.matches(pattern)) {
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher m = compiledPattern.matcher(url);
				while (m.find()) {
				    foundEdmoCode = m.group(1);
				    foundIdentifier = m.group(2);
				    if (edmoCode != null && !edmoCode.equals(foundEdmoCode)) {
				    	return false;
				    }
				    if (identifier != null && !identifier.equals(foundIdentifier)) {
				    	return false;
				    }
				}
				// check if href correctly written. if not, replace automatically
				String newHref = MessageFormat.format(ExternalResourcesManager.getInstance().getConfig().getWriteCdiReference(), foundEdmoCode, foundIdentifier);
				if (!url.equals(newHref)) {
					setHref(newHref);
					setHrefUpdated(true);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * match url with reference list url
	 * extract c17 code and updated href if needed (different url writing), matching against patterns
	 * @param url
	 * @param patterns
	 * @return
	 */
	public Boolean isShipUrl(String url, List<String> patterns, String shipCode) {
		String foundShipCode = "";
		for (String pattern : patterns) {
			// Same rules as isCdiUrl, except the pattern needs one group, read as the C17 ship
			// code.
			if (url.matches(pattern)) {
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher m = compiledPattern.matcher(url);
				while (m.find()) {
				    foundShipCode = m.group(1);
				    if (shipCode != null && !shipCode.equals(foundShipCode)) {
				    	return false;
				    }
				}
				// check if href correctly written. if not, replace automatically
				String newHref = MessageFormat.format(ExternalResourcesManager.getInstance().getConfig().getWriteC17Reference(), foundShipCode);
				if (!url.equals(newHref)) {
					setHref(newHref);
					setHrefUpdated(true);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Set Xlink reference as EDMERP reference 
	 * @param edmerpCode
	 * @throws SDNXLinkException
	 * @throws SDNXLinkBODCException
	 */
	public void setAsEdmerpReference(String edmerpCode) throws SDNXLinkException, SDNXLinkBODCException {

		// A null code is rejected before formatting, as with ship references.
		if (edmerpCode == null) throw new SDNXLinkException("EDMERP code is null.");
		ExternalResourcesManager erm = ExternalResourcesManager.getInstance();
		String edmerpHref = MessageFormat.format(erm.getConfig().getWriteEdmerpReference(), edmerpCode);
		setHref(edmerpHref);
		setRole(SdnXLinkReference.SDN_REFERENCE_ROLE.isObservedBy);
		setType(SdnXLinkReference.SDN_L23_PREFIX+SdnXLinkReference.SDN_L23_EDMERP);
	}

	
	public Map<String, String> checkBODCUrl() throws SDNXLinkBODCException {

		List<String> patterns = ExternalResourcesManager.getInstance().getConfig().getBodcUrlPatterns();
		String foundBodcList = "";
		String foundBodcCode = "";
		for (String pattern : patterns) {
			if (href.matches(pattern)) {
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher m = compiledPattern.matcher(href);
				if (m.find()) {
					foundBodcList = m.group(1);
					foundBodcCode = m.group(2);
					// The pattern needs two groups, read as vocabulary list and code. A code
					// replacement from the vocabulary is applied before the canonical href is
					// rebuilt.
					if(foundBodcList != null && foundBodcCode != null) {
						// check if a replacement BODC code exists and replace it
						String replacementCode;
						try {
							replacementCode = checkBODCTerm(foundBodcCode, foundBodcList);
							if (replacementCode != null) {
								logger.warn(MessageFormat.format(Messages.bodcReplacementInSDNReference, foundBodcList, foundBodcCode, replacementCode));
								foundBodcCode = replacementCode;
							}
						} catch (SismerToolsException e) {
							throw new SDNXLinkBODCException(e.getMessage());
						}
						// check if href correctly written. if not, replace automatically
						String newHref = getBodcUrl(foundBodcList, foundBodcCode);
						if (!href.equals(newHref)) {
							setHref(newHref);
							setHrefUpdated(true);
						}
						// return map of bodcList, bodcCode
						Map<String, String> resultMap = new HashMap<String, String>(); 
						resultMap.put("bodcList", foundBodcList);
						resultMap.put("bodcCode", foundBodcCode);
						resultMap.put("url", href);
						return resultMap;
					}
				}
			}
		}
		// null means href matched no BODC pattern. check() ignores this result.
		return null;
	}

	/**
	 * get formated bodc url with bodc list and bodc code
	 * @param bodcList
	 * @param bodcCode
	 * @return
	 */
	public String getBodcUrl(String bodcList, String bodcCode) {
		String writePattern = ExternalResourcesManager.getInstance().getConfig().getWriteBodcReference();
		// {0} is the list and {1} is the code in the configured write template.
		return MessageFormat.format(writePattern, bodcList, bodcCode);
	}

	/**
	 * check CSR url. Replace url if wrong. Return map containing extracted parameters.
	 * @return map of edmoCode, identifier or of bshRef, with url
	 */
	public Map<String, String> checkCSRUrl() {

		List<String> patterns = ExternalResourcesManager.getInstance().getConfig().getCsrUrlPatterns();
		String foundEdmoCode = "";
		String foundIdentifier = "";
		String foundBshRef = "";
		int groupCount;
		for (String pattern : patterns) {
			if (href.matches(pattern)) {
				Pattern compiledPattern = Pattern.compile(pattern);
				Matcher m = compiledPattern.matcher(href);
				if (m.find()) {
					// The number of capture groups in the matching pattern picks the form: 2 means
					// EDMO code plus local id, 1 means BSH reference. Patterns with any other
					// count are skipped.
					groupCount = m.groupCount();
					// csr reference using EDMO code + local id
					if (groupCount == 2) {
						foundEdmoCode = m.group(1);
						foundIdentifier = m.group(2);
						if (foundEdmoCode != null && foundIdentifier != null) {
							// check if href correctly written. if not, replace automatically
							String newHref = getCsrUrl(foundEdmoCode, foundIdentifier);
							if (!href.equals(newHref)) {
								setHref(newHref);
								setHrefUpdated(true);
							}
							// return map of edmoCode, identifier
							Map<String, String> resultMap = new HashMap<String, String>(); 
							resultMap.put(SdnXLinkReference.CSR_EDMO_CODE_KEY, foundEdmoCode);
							resultMap.put(SdnXLinkReference.CSR_IDENTIFIER_KEY, foundIdentifier);
							// href is read after a possible rewrite, so the url entry is always in
							// canonical form.
							resultMap.put(SdnXLinkReference.URL_KEY, href);
							return resultMap;
						}
					}
					// bsh_ref using BSH code
					else if (groupCount == 1) {
						foundBshRef = m.group(1);
						if (foundBshRef != null) {
							// check if href correctly written. if not, replace automatically
							String newHref = getCsrUrl(foundBshRef);
							if (!href.equals(newHref)) {
								setHref(newHref);
								setHrefUpdated(true);
							}
							// return map of bshCode
							Map<String, String> resultMap = new HashMap<String, String>(); 
							resultMap.put(SdnXLinkReference.CSR_BSHREF_KEY, foundBshRef);
							resultMap.put(SdnXLinkReference.URL_KEY, href);
							return resultMap;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * get formated csr url with EDMO code and local identifier
	 * @param edmoCode
	 * @param localCsrIdentifier
	 * @return
	 */
	public String getCsrUrl(String edmoCode, String localCsrIdentifier) {
		String writePattern = ExternalResourcesManager.getInstance().getConfig().getWriteCsrReference();
		// {0} is the EDMO code as a string and {1} is the local id in the configured write
		// template.
		return MessageFormat.format(writePattern, edmoCode, localCsrIdentifier);
	}

	/**
	 * get formated csr url with BSH csr code
	 * @param bshref
	 * @return
	 */
	public String getCsrUrl(String bshref) {
		String writePattern = ExternalResourcesManager.getInstance().getConfig().getWriteCsrReferenceBshRef();
		// The template for BSH references takes a single {0}.
		return MessageFormat.format(writePattern, bshref);
	}
	
}
