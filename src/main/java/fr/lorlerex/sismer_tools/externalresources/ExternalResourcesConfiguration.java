/*
 * Holds the settings that ExternalResourcesManager reads once from YAML, through a SnakeYAML
 * Constructor bound to this class, and then hands out through getConfig(). Each YAML key fills the
 * property of the same name, and a key left out stays null because no field has a default. The
 * managers fetch the URLs through getConfig() again on each reload, so a value changed through a
 * setter is used on the next reload.
 */
package fr.lorlerex.sismer_tools.externalresources;

import java.util.List;

public class ExternalResourcesConfiguration {

	private String version;

	/**
	 * If a list like this is passed to getCodeFromUrl, each entry must match the whole URL, since
	 * String.matches is used, and must hold a first capture group, since the code is read from
	 * group 1; for example the pattern x(\d+) on x42 yields the code 42.
	 */
	private List<String> l08UrlPatterns;

	private List<String> c17UrlPatterns;

	private String writeC17Reference;

	private List<String> bodcLists;

	private List<String> bodcMappings;

	private List<String> bodcUrlPatterns;

	private String writeBodcReference;

	private List<String> cdiUrlPatterns;

	private String writeCdiReference;

	private List<String> csrUrlPatterns;

	private String writeCsrReference;

	private String writeCsrReferenceBshRef;

	
	private String csrListWebServiceUrl;

	/**
	 * EdmoManager passes this value to EdmoService unchanged, in its constructor and again in each
	 * reload; unlike the EDMERP URL it has no fallback, so a missing key hands null on.
	 */
	private String edmoWebServiceUrl;

	/**
	 * Endpoint of the EDMERP SOAP web service. A missing key means the address fixed in
	 * EdmerpManager.
	 */
	private String edmerpWebServiceUrl;

	private String writeEdmerpReference;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	
	public List<String> getL08UrlPatterns() {
		return l08UrlPatterns;
	}

	public void setL08UrlPatterns(List<String> l08UrlPatterns) {
		this.l08UrlPatterns = l08UrlPatterns;
	}

	public List<String> getC17UrlPatterns() {
		return c17UrlPatterns;
	}

	public void setC17UrlPatterns(List<String> c17UrlPatterns) {
		this.c17UrlPatterns = c17UrlPatterns;
	}

	public String getWriteC17Reference() {
		return writeC17Reference;
	}

	public void setWriteC17Reference(String writeC17Reference) {
		this.writeC17Reference = writeC17Reference;
	}

	public List<String> getBodcLists() {
		return bodcLists;
	}

	public void setBodcLists(List<String> bodcLists) {
		this.bodcLists = bodcLists;
	}

	public List<String> getBodcMappings() {
		return bodcMappings;
	}

	public void setBodcMappings(List<String> bodcMappings) {
		this.bodcMappings = bodcMappings;
	}

	public List<String> getBodcUrlPatterns() {
		return bodcUrlPatterns;
	}

	public void setBodcUrlPatterns(List<String> bodcUrlPatterns) {
		this.bodcUrlPatterns = bodcUrlPatterns;
	}

	public String getWriteBodcReference() {
		return writeBodcReference;
	}

	public void setWriteBodcReference(String writeBodcReference) {
		this.writeBodcReference = writeBodcReference;
	}

	public List<String> getCdiUrlPatterns() {
		return cdiUrlPatterns;
	}

	public void setCdiUrlPatterns(List<String> cdiUrlPatterns) {
		this.cdiUrlPatterns = cdiUrlPatterns;
	}

	public String getWriteCdiReference() {
		return writeCdiReference;
	}

	public void setWriteCdiReference(String writeCdiReference) {
		this.writeCdiReference = writeCdiReference;
	}

	public List<String> getCsrUrlPatterns() {
		return csrUrlPatterns;
	}

	public void setCsrUrlPatterns(List<String> csrUrlPatterns) {
		this.csrUrlPatterns = csrUrlPatterns;
	}

	public String getWriteCsrReference() {
		return writeCsrReference;
	}

	public void setWriteCsrReference(String writeCsrReference) {
		this.writeCsrReference = writeCsrReference;
	}

	public String getWriteCsrReferenceBshRef() {
		return writeCsrReferenceBshRef;
	}

	public void setWriteCsrReferenceBshRef(String writeCsrReferenceBshRef) {
		this.writeCsrReferenceBshRef = writeCsrReferenceBshRef;
	}

	public String getCsrListWebServiceUrl() {
		return csrListWebServiceUrl;
	}

	public void setCsrListWebServiceUrl(String csrListWebServiceUrl) {
		this.csrListWebServiceUrl = csrListWebServiceUrl;
	}

	public String getEdmoWebServiceUrl() {
		return edmoWebServiceUrl;
	}

	public void setEdmoWebServiceUrl(String edmoWebServiceUrl) {
		this.edmoWebServiceUrl = edmoWebServiceUrl;
	}

	/**
	 * EdmerpManager.reload calls this on every run rather than keeping a copy, so the endpoint can
	 * change between reloads without rebuilding the manager.
	 */
	public String getEdmerpWebServiceUrl() {
		return edmerpWebServiceUrl;
	}

	public void setEdmerpWebServiceUrl(String edmerpWebServiceUrl) {
		this.edmerpWebServiceUrl = edmerpWebServiceUrl;
	}

	public String getWriteEdmerpReference() {
		return writeEdmerpReference;
	}

	public void setWriteEdmerpReference(String writeEdmerpReference) {
		this.writeEdmerpReference = writeEdmerpReference;
	}
}
