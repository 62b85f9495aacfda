package fr.lorlerex.sismer_tools.seadatanet;

/**
 * The data formats read and written by the converters.
 */
public enum Format {

	CFPOINT("CF point netCDF", "CFPOINT"),
	CFPOINT_ADCP("CF point netCDF (ADCP)", "CFPOINT"),
	CFPOINT_CODAS("CF point netCDF (CODAS)", "CFPOINT"),
	MEDATLAS_SDN("Medatlas SDN", "MEDATLAS"),
	MEDATLAS_NON_SDN("Medatlas non SDN", "MEDATLAS"),
	ODV_SDN("ODV", "ODV"),
	ODV_SDN_BIO("ODV biology", "ODV"),
	ODV_SDN_CYTO("ODV flow cytometry", "ODV"),
	ODV_SDN_GAUGE("ODV gauge", "ODV"),
	ODV_SDN_MICROLITTER("ODV microlitter", "ODV"),
	ODV_SDN_MICROLITTER_IN_SEDIMENTS("ODV microlitter in sediments", "ODV");

	private final String name;
	private final String couplingFormat;

	private Format(String name, String couplingFormat) {
		this.name = name;
		this.couplingFormat = couplingFormat;
	}

	/**
	 * @return a readable name of the format
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the format label written in the coupling table
	 */
	public String toCouplingFormat() {
		return couplingFormat;
	}

	/**
	 * A file keeps its own format or is written as SeaDataNet ODV; only ODV_SDN and ODV_SDN_GAUGE
	 * files are converted to CF point.
	 */
	public static boolean isConversionAllowed(Format in, Format out) {
		return out == in || out == ODV_SDN || (out == CFPOINT && (in == ODV_SDN || in == ODV_SDN_GAUGE));
	}
}
