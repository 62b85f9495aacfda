/*
 * Gathers the literal text an ODV spreadsheet writer needs: semantic header markers, the tab
 * separator and ISO-8859-1 encoding, the fixed column labels with their bracketed units, the ODV
 * date-time pattern, and extra column labels for biological, flow cytometry, microlitter and
 * microlitter-in-sediment data. E_Variant names these data families plus PHYSICOCHEMICAL and
 * UNKNOWN, so a caller can use it to pick the group of column labels that applies.
 */
package fr.lorlerex.sismer_tools.resources;

/**
 * Define all constants used in converters to ODV datasets
 */
public interface ODVConstants {
	public static final String SEMANTIC_HEADER_START = "//";
	public static final String ALL_STATIONS_KEY = "ALL";
	/**
	 * ISO-8859-1 is a single-byte charset, so a character outside Latin-1 cannot be encoded in it.
	 */
	public static final String ENCODING = "ISO-8859-1";
	public static final String SEPARATOR = "\t";

	public static final String DBL_PT = ":";
	public static final String FILL_VALUE = "";
	/**
	 * QV_SEADATANET_MISSING_VALUE has the same text, 9, as MedatlasConstants.DEFAULT_FLAG.
	 */
	public static final String QV_SEADATANET = "QV:SEADATANET";
	public static final String QV_SEADATANET_MISSING_VALUE = "9";
	public static final String INDEXED_TEXT = "INDEXED_TEXT";
	
	public static final String SEMANTIC_HEADER_MGD77_ORIGIN = "ACRONYM: MGD77";
	public static final String SEMANTIC_HEADER_SEADATANET_WITHOUT_VERTICAL_REFERENCE = "SeaDataNet file without vertical reference";
	public static final String SEMANTIC_HEADER_SDN_PARAMETER_MAPPING = "SDN_parameter_mapping";

	public static final String COLUMN_HEADER_CRUISE = "Cruise";
	public static final String COLUMN_HEADER_STATION = "Station";
	public static final String COLUMN_HEADER_TYPE = "Type";
	public static final String COLUMN_HEADER_DATETIME = "YYYY-MM-DDThh:mm:ss.sss";
	public static final String COLUMN_HEADER_LONGITUDE = "Longitude";
	public static final String COLUMN_HEADER_LONGITUDE_UNITS = "[degrees_east]";
	public static final String COLUMN_HEADER_LATITUDE = "Latitude";
	public static final String COLUMN_HEADER_LATITUDE_UNITS = "[degrees_north]";
	public static final String COLUMN_HEADER_LOCAL_CDI_ID = "LOCAL_CDI_ID";
	public static final String COLUMN_HEADER_EDMO_CODE = "EDMO_code";
	public static final String COLUMN_HEADER_BOTTOMDEPTH = "Bot. Depth";
	public static final String COLUMN_HEADER_BOTTOMDEPTH_UNITS = "[m]";

	/**
	 * COLUMN_HEADER_DATETIME spells this layout out for readers, while this SimpleDateFormat
	 * pattern produces it, with three-digit milliseconds after the seconds.
	 */
	public static final String DATETIME_ODV_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static final int MAX_LOCAL_CDI_ID_SIZE = 80;
	public static final String DEFAULT_BOTTOM_DEPTH = "";

	/**
	 * The time-series primary variable comes in two forms. Each column header below is the
	 * matching mapping subject plus a bracketed unit, for example Chronological Julian Date
	 * followed by [days].
	 */
	public static final String SDN_MAPPING_SUBJECT_TIMESERIES_PRIMVAR_DATE_JULIAN = "Chronological Julian Date";
	public static final String SDN_MAPPING_SUBJECT_TIMESERIES_PRIMVAR_DATE_ISO = "time_ISO8601";

	public static final String COLUMN_HEADER_TIMESERIES_PRIMVAR_DATE_JULIAN = "Chronological Julian Date [days]";
	public static final String COLUMN_HEADER_TIMESERIES_PRIMVAR_DATE_ISO = "time_ISO8601 [YYYY-MM-DDThh:mm:ss.sss]"; 

	//Biological specific keys:
	public static final String COLUMN_HEADER_BIO_MICRO_MinimumDepthOfObservation = "MinimumObservationDepth";
	public static final String COLUMN_HEADER_BIO_MICRO_MaximumDepthOfObservation = "MaximumObservationDepth";
	/**
	 * Each TOLERATED label is the matching MICRO label followed by " [m]".
	 */
	public static final String COLUMN_HEADER_BIO_TOLERATED_MinimumDepthOfObservation = "MinimumObservationDepth [m]";
	public static final String COLUMN_HEADER_BIO_TOLERATED_MaximumDepthOfObservation = "MaximumObservationDepth [m]"; //for compatibility with old standard name
	public static final String COLUMN_HEADER_BIO_MICRO_SampleID = "SampleID";
	public static final String COLUMN_HEADER_BIO_MICRO_SamplingEffort = "SamplingEffort";
	public static final String COLUMN_HEADER_BIO_ScientificName = "ScientificName";
	public static final String COLUMN_HEADER_BIO_ScientificNameID = "ScientificNameID";
	public static final String COLUMN_HEADER_BIO_Sex = "Sex";
	public static final String COLUMN_HEADER_BIO_LifeStage = "LifeStage";
	public static final String COLUMN_HEADER_BIO_Count = "ObservedIndividualCount";

	public static final String COLUMN_HEADER_CYTO_DEPTH = "DEPTH";
	/**
	 * This has the same text as SDN_MAPPING_SUBJECT_TIMESERIES_PRIMVAR_DATE_ISO.
	 */
	public static final String COLUMN_HEADER_CYTO_Time = "time_ISO8601";
	public static final String COLUMN_HEADER_CYTO_vol_ech = "vol_ech";
	public static final String COLUMN_HEADER_CYTO_sdn_ClusterName="sdn_ClusterName";
	public static final String COLUMN_HEADER_CYTO_sdn_ClusterNameID="sdn_ClusterNameID";
	public static final String COLUMN_HEADER_CYTO_abundance="abundance";
	
	public static final String COLUMN_HEADER_MICRO_net_opening = "Net_opening";
	public static final String COLUMN_HEADER_MICRO_mesh_size = "Mesh_size";
	/**
	 * The type, size and count labels have the same text as their MICROINSED counterparts, so both
	 * variants produce identical column names for these three.
	 */
	public static final String COLUMN_HEADER_MICRO_type = "Microlitter_Type";
	public static final String COLUMN_HEADER_MICRO_size = "Microlitter_Size";
	public static final String COLUMN_HEADER_MICRO_count = "Microlitter_Count";
	
	/**
	 * The distance, proportion, content and weight labels carry their unit in brackets, while the
	 * descriptive labels from type onward carry no unit.
	 */
	public static final String COLUMN_HEADER_MICROINSED_coredist = "COREDIST [m]";
	public static final String COLUMN_HEADER_MICROINSED_mincdist = "MINCDIST [m]";
	public static final String COLUMN_HEADER_MICROINSED_maxcdist = "MAXCDIST [m]";
	public static final String COLUMN_HEADER_MICROINSED_prop_sand_size_particles= "Proportion_sand_size_particles [%]";
	public static final String COLUMN_HEADER_MICROINSED_prop_clay_size_particles= "Proportion_clay_size_particles [%]";
	public static final String COLUMN_HEADER_MICROINSED_organic_matter= "Proportion_organic_mater [%]";
	public static final String COLUMN_HEADER_MICROINSED_prop_sylt_size_particles= "Proportion_sylt_size_particles [%]";
	public static final String COLUMN_HEADER_MICROINSED_water_sample_content= "Water_sample_content [%]";
	public static final String COLUMN_HEADER_MICROINSED_weight = "Microlitter_Weight [g]";
	public static final String COLUMN_HEADER_MICROINSED_type = "Microlitter_Type";
	public static final String COLUMN_HEADER_MICROINSED_count = "Microlitter_Count";
	public static final String COLUMN_HEADER_MICROINSED_size = "Microlitter_Size";
	public static final String COLUMN_HEADER_MICROINSED_shape = "Microlitter_Shape";
	public static final String COLUMN_HEADER_MICROINSED_color = "Microlitter_Color";
	public static final String COLUMN_HEADER_MICROINSED_transp = "Microlitter_Transparency";
	public static final String COLUMN_HEADER_MICROINSED_polymer_type = "Microlitter_Polymer_type";
	
	
	/**
	 * Six values. Four of them (BIOLOGICAL, FLOWCYTO, MICROLITTER, MICROLITTERINSEDIMENTS)
	 * correspond by name to the label groups above.
	 */
	enum E_Variant {
		PHYSICOCHEMICAL, BIOLOGICAL, FLOWCYTO, MICROLITTER, MICROLITTERINSEDIMENTS, UNKNOWN
	};
}
