/*
 * Converts an EGO glider netCDF file, read through EGOGliderSimpleReader, into a single-trajectory
 * SeaDataNet CF point file in netCDF-3 format. The constructor prepares the output writer. write()
 * then runs the define phase in a fixed order: CDI id, dimensions, SeaDataNet metadata variables,
 * coordinates, data variables and global attributes. It then calls create() to leave define mode
 * and lets writeData copy or convert the values of every recorded variable. mapVariables carries
 * each output variable from the define phase to the data phase, and varsToBeAdjusted tells the
 * data phase which inputs to read from their _ADJUSTED counterparts. SeaDataNet vocabulary lookups
 * check and label the P01, P06 and C17 codes, and the C17 platform lookup is cached so that every
 * caller sees the same platform.
 */
package fr.lorlerex.seadatanet.cfpoint.output;

import fr.lorlerex.seadatanet.cfpoint.MessagesCFPoint;
import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.EGOGliderSimpleReader;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.seadatanet.edmo.EdmoService;
import fr.lorlerex.seadatanet.edmo.model.Organisation;
import fr.lorlerex.sismer_tools.DateTools;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.StringTools;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNTools;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.IElement;
import sdn.vocabulary.interfaces.VocabularyException;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Holds the state of one conversion: the constructor prepares a single output path and write()
 * closes it, so each instance produces one output file.
 */
public class EGOGliderSimpleWriter {

	private static final Logger logger = LogManager.getLogger(EGOGliderSimpleWriter.class);

	/**
	 * Output file.
	 * SeaDataNet - CF point
	 */
	private NetcdfFileWriter outputFile;

	/**
	 * The input file is being read.
	 * EGO - Glider datatype
	 */
	private EGOGliderSimpleReader input;

	/**
	 * Class containing dimensions for SeaDataNet - CF point file.
	 */
	private SdnDimensionManager dimsMgr;
	/** The dimensions written to the output file, by name. */
	private Map<String, Dimension> outputDims = new HashMap<String, Dimension>();
	/**
	 * String to set title global attribute.
	 */
	private String titleComplement;

	/**
	 * Names of the input variables whose adjusted values are written.
	 */
	private List<String> varsToBeAdjusted;

	/**
	 * Instance dimension
	 */

	private Dimension instance;

	/**
	 * CDI of Output file
	 */
	private String cdi;

	/**
	 * Map of the output variable names to the output variables, used for the
	 * data copy. Map<outputVarName, outputVariable >
	 */
	private Map<String, Variable> mapVariables;

	/**
	 * Cached C17 platform data under the keys "name" and "code"; it stays null until getC17Data
	 * first succeeds, and every later call returns the same map.
	 */
	private Map<String, String> currentC17Data;

	/**
	 * Creates a data writer.
	 *
	 * @param input                     EGO glider reader
	 * @param outputFilePath            of the resulting netcdf
	 * @param originatorSoftwareName    name of the generating software
	 * @param originatorSoftwareVersion version of the generating software
	 * @throws CFPointException
	 */
	public EGOGliderSimpleWriter(EGOGliderSimpleReader input, String outputFilePath, String originatorSoftwareName,
			String originatorSoftwareVersion) throws CFPointException {
		this.input = input;
		// The title global attribute is built once here from the reader's feature type and the
		// physico-chemical variant; createGlobalAttributes writes it unchanged and does not reuse
		// the input title.
		this.titleComplement = SDNTools.getGeneratedByString(Format.CFPOINT,
				input.getModel().getFeature_type().toString(),
				ODVConstants.E_Variant.PHYSICOCHEMICAL.toString(),
				originatorSoftwareName,
				originatorSoftwareVersion);
		// Null marks the C17 cache as empty, so the first getC17Data call queries the vocabulary.
		this.currentC17Data = null;

		// An unusable output path surfaces here as a CFPointException from the constructor, before
		// any input data is examined.
		createOutputFile(outputFilePath);
	}

	/**
	 * Creates the output file.
	 *
	 * @param outputFilePath path of the resulting netcdf
	 * @throws CFPointException
	 */
	private void createOutputFile(String outputFilePath) throws CFPointException {
		try {
			// createNew puts the writer in define mode; dimensions, variables and attributes can
			// be added until write() calls create(), and no data is written before that.
			this.outputFile = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, outputFilePath);
		} catch (IOException e) {
			logger.error("error opening output file");
			throw new CFPointException("error opening output file", e);
		}
	}

	/**
	 * Gets the dimensions from the input reader and creates the corresponding
	 * dimensions in the output file.
	 * 
	 * (not a copy, dimension name may be dynamic)
	 *
	 * @throws CFPointException
	 */
	private void createDimensions() throws CFPointException {
		// Order matters in this method: each dimension is added to the file through
		// writeDimension, and the returned file dimension replaces the template in the manager,
		// because variables must be declared with dimensions that belong to the output file.
		Dimension inputDim;
		Integer maxT = null;

		// The input TIME dimension fixes the number of samples per trajectory, e.g. a TIME length
		// of 5000 gives a MAXT output dimension of 5000.
		inputDim = this.input.getInputFile().findDimension(ParameterNames.TIME);
		maxT = inputDim.getLength();

		this.dimsMgr = new SdnDimensionManager(1, null, maxT);

		// DIM instance
		this.instance = this.dimsMgr.getDimInstance();
		// The instance dimension is written first and stored back, since every output variable
		// except CRS starts with it.
		this.instance = writeDimension(this.instance);
		this.dimsMgr.setDimInstance(this.instance);

		// DIM max T
		if (this.input.getInputFile().findDimension(ParameterNames.TIME) != null) {
			// MAXT = length of TIME
			this.dimsMgr.getDimMaxT().setLength(maxT);
			this.dimsMgr.setDimMaxT(writeDimension(this.dimsMgr.getDimMaxT()));
		}

		// DIM Sdn metadata string => len(id)
		int metadataMAX = getMetadataDimMax();
		// String dimensions are named after their width. An id of 35 characters gives STRING35, so
		// the local CDI id and the station name fit in the metadata width exactly.
		this.dimsMgr.updateDimension(SdnDimensionManager.dim_ID.STRING_METADATA, "STRING" + metadataMAX,
				metadataMAX);
		this.dimsMgr.setDimension(SdnDimensionManager.dim_ID.STRING_METADATA,
				writeDimension(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA)));

		// DIM data string => Max (GLIDER_SERIAL_NO, PLATFORM_TYPE, PLATFORM_MAKER,
		// title)
		int dataMax = getStringDataDimMaxLength();
		// When every measured length is zero, no data string dimension is added to the file.
		if (dataMax > 0) {
			this.dimsMgr.updateDimension(SdnDimensionManager.dim_ID.STRING_DATA, "STRING" + dataMax,
					dataMax);
			this.dimsMgr.setDimension(SdnDimensionManager.dim_ID.STRING_DATA,
					writeDimension(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.STRING_DATA)));
		}

		// DIM REFMAX + string dimension of the SDN references
		int refMax = 2;
		List<String> xLinkList = getXlinkList();
		// getXlinkList either returns a list holding the C17 reference or throws, so the width is
		// that of the longest reference, e.g. references of 60 and 48 characters give STRING60.
		int refMaxLength = xLinkList.stream().mapToInt(String::length).max().orElse(-1);
		this.dimsMgr.updateDimension(SdnDimensionManager.dim_ID.REFMAX, ParameterNames.REFMAX, refMax);
		this.dimsMgr.setDimRefMax(writeDimension(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.REFMAX)));
		// If this width equals the metadata or data width, writeDimension returns the STRINGn
		// dimension already written instead of adding a second one with the same name.
		this.dimsMgr.updateDimension(SdnDimensionManager.dim_ID.STRING_SDNREF, "STRING" + refMaxLength,
				refMaxLength);
		this.dimsMgr.setDimension(SdnDimensionManager.dim_ID.STRING_SDNREF,
				writeDimension(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF)));
	}

	/**
	 * Creates the SeaDataNet variables.
	 *
	 * @throws CFPointException
	 */
	private void createSdnVariables() throws CFPointException {
		// Each variable is registered in mapVariables under its output name; writeData later
		// dispatches on these names to decide how each one is filled.
		String varName = ParameterNames.SDN_EDMO_CODE;
		// With no flags set, getDimensions returns [INSTANCE] only, so there is one EDMO code per
		// trajectory.
		Variable var = this.outputFile.addVariable(varName, DataType.INT,
				getDimensions(false, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.SDN_EDMO_CODE_LONG_NAME);
		this.mapVariables.put(varName, var);

		varName = ParameterNames.SDN_CRUISE;
		var = this.outputFile.addVariable(varName, DataType.CHAR, getDimensions(false, false, true));
		// The cruise long_name copies the input title. writeData reads this attribute back as the
		// text stored in SDN_CRUISE, so the value written depends on this line.
		addSimpleAttributeToVariableFromInput("title", "long_name", varName);
		// When called from write(), createDimensions has already filled the C17 cache through
		// getXlinkList, so this call reuses the same code and name.
		Map<String, String> c17Data = getC17Data();
		this.outputFile.addVariableAttribute(varName, "shipcode", c17Data.get("code"));
		this.outputFile.addVariableAttribute(varName, "shipname", c17Data.get("name"));
		ucar.nc2.Attribute attr = input.getInputFile().findGlobalAttribute("time_coverage_start");
		if (attr != null) {
			// Start and end are parsed as UTC ISO date-times and reduced to the calendar date with
			// ISO_LOCAL_DATE; a missing input attribute leaves the output attribute out.
			OffsetDateTime startDateObj = DateTools.getIsoUtcDateTime(attr.getStringValue());
			this.outputFile.addVariableAttribute(varName, "start_date", startDateObj.format(DateTimeFormatter.ISO_LOCAL_DATE));
		}
		attr = input.getInputFile().findGlobalAttribute("time_coverage_end");
		if (attr != null) {
			OffsetDateTime endDateObj = DateTools.getIsoUtcDateTime(attr.getStringValue());
			this.outputFile.addVariableAttribute(varName, "end_date", endDateObj.format(DateTimeFormatter.ISO_LOCAL_DATE));
		}
		addSimpleAttributeToVariableFromInput("area", "region", varName);
		try {
			Attribute inputEdmoCode = input.getInputFile().findGlobalAttribute("sdn_edmo_code");
			// The EDMO lookup runs only for a non-blank code. keepFirstInt extracts the leading
			// integer used as the organisation key, an unknown code leaves country out, and any
			// failure, including a service error, is rethrown as CFPointException.
			if(inputEdmoCode != null && !inputEdmoCode.getStringValue().trim().isEmpty()) {
			Organisation organisation = EdmoService.get().getOrganizations().get(StringTools.keepFirstInt(inputEdmoCode.getStringValue()));
			if (organisation != null) {
				this.outputFile.addVariableAttribute(varName, "country", organisation.getCountryC32());
			}
			}
		} catch (Exception e) {
			throw new CFPointException(e);
		}
		addSimpleAttributeToVariableFromInput("sdn_edmo_code", "laboratories", varName);
		addSimpleAttributeToVariableFromInput("principal_investigator", "chiefscientist", varName);
		this.mapVariables.put(varName, var);

		varName = ParameterNames.SDN_STATION;
		// Station and local CDI id are shaped [INSTANCE, STRING_METADATA]; that width is the input
		// id length computed in getMetadataDimMax.
		var = this.outputFile.addVariable(varName, DataType.CHAR, getDimensions(false, true, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_STATION_LONG_NAME);
		this.mapVariables.put(varName, var);

		varName = ParameterNames.SDN_LOCAL_CDI_ID;
		var = this.outputFile.addVariable(varName, DataType.CHAR, getDimensions(false, true, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_CF_ROLE, "trajectory_id");
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_LOCAL_CDI_ID);
		this.mapVariables.put(varName, var);

		varName = ParameterNames.SDN_XLINK;
		// Three dimensions in this order: instance, the reference rows, and the reference string
		// width. writeTextData indexes the array as (instance, row, character).
		var = this.outputFile.addVariable(varName, DataType.CHAR, getSDNXlinkDimensions());
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_LONG_NAME, ParameterValues.SDN_XLINK_LONG_NAME);
		this.mapVariables.put(varName, var);
	}

	/**
	 * Copies an input global attribute onto an output variable under a new name. An absent
	 * attribute adds nothing, and a non-string attribute, whose string value is null, is written
	 * as an empty string.
	 */
	private void addSimpleAttributeToVariableFromInput(String inputName, String outputName, String varName) {
		ucar.nc2.Attribute attr = input.getInputFile().findGlobalAttribute(inputName);
		if (attr != null) {
			String stringValue = attr.getStringValue();
			if (stringValue == null)
				stringValue = "";
			this.outputFile.addVariableAttribute(varName, outputName, stringValue);
		}
	}

	/**
	 * Returns the attribute's string value, or null when the variable has no such attribute.
	 */
	private String getVariableAttributeAsString(Variable var, String attrName) {
		String value = null;
		Attribute attr = var.findAttribute(attrName);
		if (attr != null)
			value = attr.getStringValue();
		return value;
	}

	/**
	 * Numeric counterpart of the string getter; the result is null when the attribute is absent.
	 */
	private Number getVariableAttributeAsNumber(Variable var, String attrName) {
		Number value = null;
		Attribute attr = var.findAttribute(attrName);
		if (attr != null)
			value = attr.getNumericValue();
		return value;
	}

	/**
	 * Extracts the bare P06 code from sdn_uom_urn. The P061 header is tested before the P06
	 * header, and any other prefix, or a missing attribute, gives null.
	 */
	public String getVarP06Code(Variable aVar) {
		String p06Urn = getVariableAttributeAsString(aVar, ParameterNames.SDN_UOM_URN);
		if (p06Urn != null) {
			if (p06Urn.startsWith(ParameterValues.SEMANTIC_HEADER_SDN_P061)) {
				return p06Urn.substring(ParameterValues.SEMANTIC_HEADER_SDN_P061.length());
			} else if (p06Urn.startsWith(ParameterValues.SEMANTIC_HEADER_SDN_P06)) {
				return p06Urn.substring(ParameterValues.SEMANTIC_HEADER_SDN_P06.length());
			}
		}
		return null;
	}

	/**
	 * Rebuilds the URN with the P06 header whatever header the input used. A P061-prefixed unit
	 * comes back with the P06 header and the same code, and the result is null when getVarP06Code
	 * finds no code.
	 */
	public String getP06UrnFromUrn(Variable aVar) {
		String code = getVarP06Code(aVar);
		return code != null ? (ParameterValues.SEMANTIC_HEADER_SDN_P06 + code) : null;
	}

	/**
	 * Creates the coordinates.
	 *
	 * @return the coordinates list, space separated
	 * @throws Exception
	 */
	private String createCoordinateVariables() throws Exception {
		Variable var;

		// Longitude
		String varName = ParameterNames.LONGITUDE;
		// Coordinates are [INSTANCE, MAXT], one value per sample, and their metadata are constants
		// rather than input attributes.
		var = this.outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.LONGITUDE_LONG_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN,
				ParameterValues.LONGITUDE_SDN_PARAMETER_URN);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME,
				ParameterValues.LONGITUDE_SDN_PARAMETER_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, ParameterValues.LONGITUDE_SDN_UOM_URN);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, ParameterValues.LONGITUDE_SDN_UOM_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, ParameterValues.LONGITUDE_UNIT);
		this.outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME, ParameterValues.LONGITUDE_STANDARD_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.LONGITUDE_AXIS);
		// Longitude and latitude point to the one shared position QC variable declared below.
		this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
				ParameterNames.POSITION_SEADATANET_QC);
		this.outputFile.addVariableAttribute(varName, ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
		this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
		this.mapVariables.put(varName, var);

		// Latitude
		varName = ParameterNames.LATITUDE;
		var = this.outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.LATITUDE_LONG_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN,
				ParameterValues.LATITUDE_SDN_PARAMETER_URN);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME,
				ParameterValues.LATITUDE_SDN_PARAMETER_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, ParameterValues.LATITUDE_SDN_UOM_URN);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, ParameterValues.LATITUDE_SDN_UOM_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, ParameterValues.LATITUDE_UNIT);
		this.outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME, ParameterValues.LATITUDE_STANDARD_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.LATITUDE_AXIS);
		this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
				ParameterNames.POSITION_SEADATANET_QC);
		this.outputFile.addVariableAttribute(varName, ParameterNames.GRID_MAPPING, ParameterValues.GRID_MAPPING_CRS);
		this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
		this.mapVariables.put(varName, var);

		// Position _SeaDataNet_QC
		varName = ParameterNames.POSITION_SEADATANET_QC;
		var = this.outputFile.addVariable(varName, DataType.BYTE, getDimensions(true, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
		// QC variables use a byte fill of 57, the value that the flag mapping in writeData gives
		// to EGO flag 9 and to the byte fill -128.
		this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_CONVENTIONS_URN, ParameterValues.ANCILLARY_SDN_CONVENTIONS);
		Attribute qcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
		this.outputFile.addVariableAttribute(varName, qcValueAttr);
		this.outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
		this.mapVariables.put(varName, var);

		// CRS
		varName = ParameterNames.CRS;
		// CRS has no dimensions and is therefore a scalar. writeData stores 0 in it; only its
		// grid-mapping attributes carry information.
		var = this.outputFile.addVariable(varName, DataType.INT, new ArrayList<Dimension>());
		this.outputFile.addVariableAttribute(varName, ParameterNames.CRS_GRID_MAPPING_NAME,
				ParameterValues.SDN_CRS_GRID_MAPPING_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.CRS_EPSG_CODE, ParameterValues.SDN_CRS_ESPSG_CODE);
		this.outputFile.addVariableAttribute(varName, ParameterNames.CRS_SEMI_MAJOR_AXIS,
				ParameterValues.SDN_CRS_SEMI_MAJOR_AXIS);
		this.outputFile.addVariableAttribute(varName, ParameterNames.CRS_INVERSE_FLATTENING,
				ParameterValues.SDN_CRS_INVERSE_FLATTENING);
		this.mapVariables.put(varName, var);

		// Time
		varName = ParameterNames.TIME;
		var = this.outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.TIME_LONG_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN, ParameterValues.TIME_SDN_PARAMETER_URN);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME,
				ParameterValues.TIME_SDN_PARAMETER_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, ParameterValues.TIME_SDN_UOM_URN);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, ParameterValues.TIME_SDN_UOM_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, ParameterValues.TIME_UNIT);
		this.outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME, ParameterValues.TIME_STANDARD_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.AXIS, ParameterValues.TIME_AXIS);
		// The ancillary variable name is TIME plus SUFFIXE_QC, which is the name of the flag
		// variable created next.
		this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE, varName + ParameterNames.SUFFIXE_QC);
		this.outputFile.addVariableAttribute(varName, ParameterNames.CALENDAR, ParameterValues.TIME_CALENDAR);
		this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Double.valueOf(ParameterValues.DEFAULT_FILLVALUE));
		this.mapVariables.put(varName, var);

		// TIME_SeaDataNet_QC
		varName = ParameterNames.TIME + ParameterNames.SUFFIXE_QC;
		var = this.outputFile.addVariable(varName, DataType.BYTE, getDimensions(true, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
		this.outputFile.addVariableAttribute(varName, ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
		this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_CONVENTIONS_URN, ParameterValues.ANCILLARY_SDN_CONVENTIONS);
		Attribute timeQcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
		this.outputFile.addVariableAttribute(varName, timeQcValueAttr);
		this.outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
		this.mapVariables.put(varName, var);

		// Pressure is the one coordinate whose metadata come from the input variable and the
		// vocabulary instead of constants.
		SdnVocabularyManager sdnMgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
		// Pressure
		String inputPresName = ParameterNames.EGO_PRES;
		Variable inputPres = this.input.getInputFile().findVariable(inputPresName);
		String presLongName = this.getVariableAttributeAsString(inputPres, ParameterNames.LONG_NAME);
		String presStandardName = this.getVariableAttributeAsString(inputPres, ParameterNames.STANDARD_NAME);
		String presUnit = this.getVariableAttributeAsString(inputPres, ParameterNames.UNIT);
		String presSdnParameterUrn = getVariableAttributeAsString(inputPres, ParameterNames.SDN_PARAMETER_URN);
		String p01Code = SDNTools.getCodeWithoutSdnPrefix(presSdnParameterUrn);
		// An empty P01 code aborts the whole conversion with a CFPointException naming the input
		// pressure variable.
		if (p01Code.equals("")) {
			throw new CFPointException("the sdn_parameter_urn is missing for " + inputPresName
					+ ". This parameter has not been exported in the SeaDataNet file.");
		}
		// The parameter name is the vocabulary label of the bare P01 code, not the input
		// long_name, which is copied separately.
		String sdnParameterName = sdnMgr.getP01Label(p01Code);
		String presAxis = this.getVariableAttributeAsString(inputPres, ParameterNames.AXIS);
		String presPositive = this.getVariableAttributeAsString(inputPres, ParameterNames.POSITIVE);
		// The input fill value is kept as the output fill, converted to a double to match the
		// DOUBLE variable.
		Double presFillValue = getVariableAttributeAsNumber(inputPres, ParameterNames.FILLVALUE).doubleValue();

		varName = ParameterNames.PRESS;
		var = this.outputFile.addVariable(varName, DataType.DOUBLE, getDimensions(true, false, false));
		this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, presLongName);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN, presSdnParameterUrn);
		this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME, sdnParameterName);
		String presSdnUomUrn = getP06UrnFromUrn(inputPres);
		// Without a recognised P06 or P061 URN the else branch throws EGO_ERROR_WRONG_P06_SYNTAX.
		// The remaining pressure attributes, the map entry and the QC variable are therefore only
		// created after the unit has been validated.
		if (presSdnUomUrn != null) {
			String presSdnUomName = sdnMgr.getP06UnitLabel(getVarP06Code(inputPres));
			this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, presSdnUomUrn);
			this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, presSdnUomName);
			this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, presUnit);
			this.outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME, presStandardName);
			this.outputFile.addVariableAttribute(varName, ParameterNames.AXIS, presAxis);
			this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE, varName + ParameterNames.SUFFIXE_QC);
			this.outputFile.addVariableAttribute(varName, ParameterNames.POSITIVE, presPositive);
			this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, presFillValue);
			this.mapVariables.put(varName, var);

			// The adjusted variables are looked up from the output name PRESS. When PRESS_ADJUSTED
			// and PRESS_ADJUSTED_QC both exist and the adjusted one holds data, writeData fills
			// PRESS and its flags from those adjusted inputs.
			if ((this.input.getInputFile().findVariable(varName + "_ADJUSTED") != null
					&& this.input.getInputFile().findVariable(varName + "_ADJUSTED_QC") != null)
					&& this.input
							.isVariableContainData(this.input.getInputFile().findVariable(varName + "_ADJUSTED"))) {
				this.varsToBeAdjusted.add(varName);
			}

			// PRESS_QC
			varName = ParameterNames.PRESS + ParameterNames.SUFFIXE_QC;
			var = this.outputFile.addVariable(varName, DataType.BYTE, getDimensions(true, false, false));
			this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, ParameterValues.ANCILLARY_LONG_NAME);
			this.outputFile.addVariableAttribute(varName, ParameterNames.CONVENTIONS, ParameterValues.ANCILLARY_CONVENTION);
			this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
			this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_CONVENTIONS_URN,
					ParameterValues.ANCILLARY_SDN_CONVENTIONS);
			Attribute presQcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
			this.outputFile.addVariableAttribute(varName, presQcValueAttr);
			this.outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS, AncillaryVariable.getFlagMeanings());
			this.mapVariables.put(varName, var);

		} else {
			throw new CFPointException(MessageFormat.format(MessagesCFPoint.EGO_ERROR_WRONG_P06_SYNTAX, varName,
					this.getVariableAttributeAsString(inputPres, ParameterNames.SDN_UOM_URN)));
		}
		// The returned string becomes the coordinates attribute of every data variable, in the
		// order time, pressure, latitude, longitude.
		return ParameterNames.TIME + " " + ParameterNames.PRESS + " "
				+ ParameterNames.LATITUDE + " " + ParameterNames.LONGITUDE;
	}

	/**
	 * Creates the Glider data variables.
	 *
	 * @param coordsListAsString : list of the coordinates preceding each variable
	 *                           in the coordinate attribute
	 * @throws CFPointException
	 * @throws SismerToolsException
	 */
	private void createVariables(String coordsListAsString) throws CFPointException, SismerToolsException {
		Variable var;

		// Iterates over every input variable. Names already in mapVariables, i.e. the SDN and
		// coordinate variables, are skipped, so this method must run after
		// createCoordinateVariables.
		List<Variable> vars = this.input.getInputFile().getVariables();
		SdnVocabularyManager mgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();

		for (Variable inVar : vars) {
			var = inVar;
			String varName = var.getName();

			// Flag, adjusted and _GPS variables are never exported on their own; flags and
			// adjusted values reach the output only through their base variable.
			if (this.mapVariables.containsKey(varName) || varName.endsWith("_QC") || varName.endsWith("_ADJUSTED")
					|| varName.endsWith("_GPS")) {
				continue;
			} else if (varName.equals("PHASE")) {
				// PHASE gets fixed P01 and P06 metadata instead of its input attributes. A QC
				// variable is created for it even though no PHASE_QC is read, because writeData
				// derives these flags from the PHASE values.
				List<Dimension> newDims = getNewDimensions(var);
				Variable outVar = this.outputFile.addVariable(varName, var.getDataType(), newDims);

				try {
					String p01Code = "SDN:P01::IDGLPH01";
					String p01Label = ExternalResourcesManager.getInstance().getSdnVocabularyManager()
							.getP01Label(SDNTools.getCodeWithoutSdnPrefix(p01Code));
					// The unit is whatever P06 term the vocabulary associates with the P01 code;
					// its label, lowercased, also becomes the units attribute.
					IElement p06Element = mgr.getP06OfP01(SDNTools.getCodeWithoutSdnPrefix(p01Code));
					String p06Code = ParameterValues.SEMANTIC_HEADER_SDN_P06 + p06Element.getKey();
					String p06Label = p06Element.getLabel();
					this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, p01Label);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN, p01Code);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME, p01Label);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, p06Code);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, p06Label);
					this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, p06Label.toLowerCase());
				} catch (VocabularyException e) {
					throw new CFPointException("Can't find PHASE P06 from P01: " + e.getMessage());
				}

				this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE, "PHASE_SEADATANET_QC");
				this.outputFile.addVariableAttribute(varName, ParameterNames.COORDINATES, coordsListAsString);
				// The byte fill of -128 matters: writeData flags exactly the PHASE values equal to
				// byte -128 as missing.
				this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Byte.valueOf((byte) -128));

				// The input flag_values are copied as a byte array so that the output keeps the
				// byte type; the cast requires PHASE's flag_values attribute to be a
				// one-dimensional byte array.
				ArrayByte.D1 flagValues = (ArrayByte.D1) var.findAttribute(ParameterNames.FLAG_VALUE).getValues();
				Attribute flagValuesAttr = new Attribute(ParameterNames.FLAG_VALUE, flagValues);
				this.outputFile.addVariableAttribute(var.getName(), flagValuesAttr);

				this.outputFile.addVariableAttribute(varName, ParameterNames.FLAG_MEANINGS,
						getVariableAttributeAsString(var, ParameterNames.FLAG_MEANINGS));
				this.mapVariables.put(varName, outVar);

				String qcOutVarName = varName + ParameterNames.SUFFIXE_QC;
				// The QC variable reuses the data variable's dimensions, so flags and values line
				// up one to one.
				Variable qcOutVar = this.outputFile.addVariable(qcOutVarName, DataType.BYTE, newDims);
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.LONG_NAME, "SeaDataNet quality flag");
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.CONVENTIONS,
						"SeaDataNet measurand qualifier flags");
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.SDN_CONVENTIONS_URN,
						ParameterValues.ANCILLARY_SDN_CONVENTIONS);
				Attribute qcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
				this.outputFile.addVariableAttribute(qcOutVarName, qcValueAttr);
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.FLAG_MEANINGS,
						AncillaryVariable.getFlagMeanings());
				this.mapVariables.put(qcOutVarName, qcOutVar);
			} else if (varName.equals("PHASE_NUMBER")) {
				// PHASE_NUMBER follows the PHASE pattern with its own P01 code. Its fill is the
				// integer DEFAULT_FILLVALUE, while its QC mapping in writeData tests values
				// against the Integer 99999.
				List<Dimension> newDims = getNewDimensions(var);
				Variable outVar = this.outputFile.addVariable(varName, var.getDataType(), newDims);

				try {
					String p01Code = "SDN:P01::SQGLPH01";
					String p01Label = ExternalResourcesManager.getInstance().getSdnVocabularyManager()
							.getP01Label(SDNTools.getCodeWithoutSdnPrefix(p01Code));
					IElement p06Element = mgr.getP06OfP01(SDNTools.getCodeWithoutSdnPrefix(p01Code));
					String p06Code = ParameterValues.SEMANTIC_HEADER_SDN_P06 + p06Element.getKey();
					String p06Label = p06Element.getLabel();
					this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, p01Label);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN, p01Code);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME, p01Label);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, p06Code);
					this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, p06Label);
					this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, p06Label.toLowerCase());
				} catch (VocabularyException e) {
					throw new CFPointException("Can't find PHASE_NUMBER P06 from P01: " + e.getMessage());
				}

				this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
						"PHASE_NUMBER_SEADATANET_QC");
				this.outputFile.addVariableAttribute(varName, ParameterNames.COORDINATES, coordsListAsString);
				this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE, Integer
						.valueOf(ParameterValues.DEFAULT_FILLVALUE));

				this.mapVariables.put(varName, outVar);

				String qcOutVarName = varName + ParameterNames.SUFFIXE_QC;
				Variable qcOutVar = this.outputFile.addVariable(qcOutVarName, DataType.BYTE, newDims);
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.LONG_NAME, "SeaDataNet quality flag");
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.CONVENTIONS,
						"SeaDataNet measurand qualifier flags");
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.FILLVALUE, Byte.valueOf((byte) 57));
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.SDN_CONVENTIONS_URN,
						ParameterValues.ANCILLARY_SDN_CONVENTIONS);
				Attribute qcValueAttr = new Attribute(ParameterNames.FLAG_VALUE, AncillaryVariable.getFlagValues());
				this.outputFile.addVariableAttribute(qcOutVarName, qcValueAttr);
				this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.FLAG_MEANINGS,
						AncillaryVariable.getFlagMeanings());
				this.mapVariables.put(qcOutVarName, qcOutVar);
			}
			// for GLIDERS, variables without a _QC variable are not put in file
			else if (this.input.getInputFile().findVariable(varName + "_QC") != null) {
				// When X_ADJUSTED and X_ADJUSTED_QC both exist and X_ADJUSTED holds data, X is
				// queued in varsToBeAdjusted. writeData then reads X_ADJUSTED and X_ADJUSTED_QC
				// instead of X and X_QC, while the output keeps the name X.
				if ((this.input.getInputFile().findVariable(varName + "_ADJUSTED") != null
						&& this.input.getInputFile().findVariable(varName + "_ADJUSTED_QC") != null)
						&& this.input
								.isVariableContainData(this.input.getInputFile().findVariable(varName + "_ADJUSTED"))) {
					this.varsToBeAdjusted.add(varName);
				}

				// A one-dimensional TIME variable maps to [INSTANCE, MAXT], any other
				// one-dimensional variable to [INSTANCE], and anything else to a scalar.
				List<Dimension> newDims = getNewDimensions(var);

				// Creates the variable
				Variable outVar = this.outputFile.addVariable(varName, var.getDataType(), newDims);

				// SDN_PARAMETER_URN and LONG_NAME
				Attribute attrP01 = var.findAttribute(ParameterNames.SDN_PARAMETER_URN);
				// A missing or empty sdn_parameter_urn ends the conversion through the final else
				// branch; a URN that is present must carry the P01 prefix.
				if (attrP01 != null && !attrP01.getStringValue().equals("")) {
					if (!SDNTools.isSdnCodeWithPrefix(attrP01.getStringValue(), "P01")) {
						throw new CFPointException(
								"The sdn_parameter_urn is invalid for " + varName + " (should start with 'SDN:P01::').");
					}

					String p01Code = attrP01.getStringValue();
					try {
						// checkBODCTerm returns a replacement term, or null when the term is kept.
						// Any replacement is what gets written as the parameter URN, with its label.
						String replacement = mgr.checkBODCTerm(p01Code, "P01");
						if (replacement != null) {
							logger
									.warn(MessageFormat.format(MessagesCFPoint.bodcReplacement, "P01",
											SDNTools.getCodeWithoutSdnPrefix(p01Code), replacement, varName));
							// The replacement is a bare code, so the P01 header is prepended. The
							// label lookup below then uses the replacement, e.g. a replacement
							// ABCD01 becomes the P01 header followed by ABCD01.
							p01Code = SDNMappingParameter.SEMANTIC_HEADER_SDN_P01 + replacement;
						}
						String p01Label = mgr.getP01Label(SDNTools.getCodeWithoutSdnPrefix(p01Code));
						this.outputFile.addVariableAttribute(varName, ParameterNames.LONG_NAME, p01Label);
						this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_URN, p01Code);
						this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_PARAMETER_NAME, p01Label);
					} catch (Exception e) {
						logger.debug(e);
						throw new CFPointException("The sdn_parameter_urn is invalid for " + varName + ".");
					}

					// SDN_UOM_URN and UNIT/SDN_UOM_NAME
					String p06Urn = getP06UrnFromUrn(var);
					if (p06Urn != null) {
						try {
							String replacement = mgr.checkBODCTerm(p06Urn, "P06");
							if (replacement != null) {
								logger
										.warn(MessageFormat.format(MessagesCFPoint.bodcReplacement, "P06",
												SDNTools.getCodeWithoutSdnPrefix(p06Urn), replacement, varName));
								p06Urn = ParameterValues.SEMANTIC_HEADER_SDN_P06 + replacement;
							}

							// The unit label is written twice: as sdn_uom_name unchanged and as
							// units in lowercase.
							String p06Label = mgr.getP06UnitLabel(SDNTools.getCodeWithoutSdnPrefix(p06Urn));
							this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_URN, p06Urn);
							this.outputFile.addVariableAttribute(varName, ParameterNames.SDN_UOM_NAME, p06Label);
							this.outputFile.addVariableAttribute(varName, ParameterNames.UNIT, p06Label.toLowerCase());
						} catch (Exception e) {
							logger.debug(e);
							throw new CFPointException("The sdn_uom_urn is invalid for " + varName + ".");
						}

						// STANDARD_NAME
						this.outputFile.addVariableAttribute(varName, ParameterNames.STANDARD_NAME,
								var.findAttribute(ParameterNames.STANDARD_NAME).getStringValue());

						// ANCILLARY_VARIABLE
						this.outputFile.addVariableAttribute(varName, ParameterNames.ANCILLARY_VARIABLE,
								varName + ParameterNames.SUFFIXE_QC);

						// COORDINATES
						this.outputFile.addVariableAttribute(varName, ParameterNames.COORDINATES, coordsListAsString);

						// FillValue
						this.outputFile.addVariableAttribute(varName, ParameterNames.FILLVALUE,
								(Number) convertValue(outVar.getDataType(), ParameterValues.DEFAULT_FILLVALUE));

						// The variable is registered with a fill of DEFAULT_FILLVALUE converted by
						// convertValue to the output type, e.g. a float for FLOAT and a double for
						// DOUBLE; writeStandardData puts this fill wherever the input holds its
						// own fill.
						this.mapVariables.put(varName, outVar);

						// _QC variable
						String qcVarName = varName + "_QC";
						// The QC output takes the data type and dimensions of the input X_QC
						// variable, not those of X.
						Variable qcVar = this.input.getInputFile().findVariable(qcVarName);
						newDims = getNewDimensions(qcVar);

						// Creates the variable
						String qcOutVarName = varName + ParameterNames.SUFFIXE_QC;
						Variable qcOutVar = this.outputFile.addVariable(qcOutVarName, qcVar.getDataType(), newDims);
						this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.LONG_NAME,
								"SeaDataNet quality flag");
						this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.CONVENTIONS,
								"SeaDataNet measurand qualifier flags");
						this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.FILLVALUE,
								Byte.valueOf((byte) 57));
						this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.SDN_CONVENTIONS_URN,
								ParameterValues.ANCILLARY_SDN_CONVENTIONS);

						Attribute qcValueAttr = new Attribute(ParameterNames.FLAG_VALUE,
								AncillaryVariable.getFlagValues());
						this.outputFile.addVariableAttribute(qcOutVarName, qcValueAttr);
						this.outputFile.addVariableAttribute(qcOutVarName, ParameterNames.FLAG_MEANINGS,
								AncillaryVariable.getFlagMeanings());
						this.mapVariables.put(qcOutVarName, qcOutVar);
					} else {
						// Reached when sdn_uom_urn has neither a P06 nor a P061 header; the
						// message quotes the raw attribute value.
						throw new CFPointException(MessageFormat.format(MessagesCFPoint.EGO_ERROR_WRONG_P06_SYNTAX,
								varName, getVariableAttributeAsString(var, ParameterNames.SDN_UOM_URN)));
					}
				} else {
					throw new CFPointException("The sdn_parameter_urn is missing for " + varName + ".");
				}
			}
		}
	}

	/**
	 * Returns the output dimensions matching the dimensions of the given input
	 * variable.
	 * 
	 * @param var input variable
	 * @return list of output dimensions
	 */
	private List<Dimension> getNewDimensions(Variable var) {
		// Only rank-one inputs are mapped: a TEMP(TIME) input yields [INSTANCE, MAXT], a variable
		// on another single dimension yields [INSTANCE], and scalar or multi-dimensional inputs
		// yield an empty list, i.e. a scalar output.
		List<Dimension> dims = var.getDimensions();
		List<Dimension> newDims = new ArrayList<Dimension>();

		if (dims.size() == 1) {
			newDims.add(this.instance);

			if (dims.get(0).getName().equals(ParameterNames.TIME)) {
				newDims.add(this.dimsMgr.getDimMaxT());
			}
		}
		return newDims;
	}

	/**
	 * Returns a list of dimensions for SDN XLink variable.
	 *
	 * @return list of needed dimensions
	 */
	private List<Dimension> getSDNXlinkDimensions() {
		List<Dimension> listDimensions = new ArrayList<Dimension>();

		// The order instance, reference row, character must match the indexing in writeTextData.
		listDimensions.add(this.dimsMgr.getDimInstance());
		listDimensions.add(this.dimsMgr.getRefMax());
		listDimensions.add(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF));

		return listDimensions;
	}

	/**
	 * Returns the SDN XLinks: the CDI reference built from the input "id"
	 * attribute, if any, and the C17 platform reference.
	 *
	 */
	public List<String> getXlinkList() throws CFPointException {
		try {
			List<String> lst = new ArrayList<String>();

			// The CDI reference is added only when the input has an id, and it combines the
			// reader's EDMO code with that id.
			ucar.nc2.Attribute attr = input.getInputFile().findGlobalAttribute("id");
			if (attr != null) {
				SdnXLinkReference refCdi = new SdnXLinkReference();
				String cdiValue = attr.getStringValue();
				refCdi.setAsCdi(this.input.getEdmoCode(), cdiValue, false);
				lst.add(refCdi.toString());
			}

			// The C17 reference comes last, or alone when there is no id, and is built from the
			// cached glider code.
			Map<String, String> c17Data = getC17Data();
			SdnXLinkReference refC17 = new SdnXLinkReference();
			refC17.setAsShipReference(c17Data.get("code"));
			lst.add(refC17.toString());
			return lst;
		} catch (Exception e) {
			throw new CFPointException("Error creating SDN XLinks: " + e.getMessage());
		}

	}

	/**
	 * Writes the given dimension into the new netcdf. String dimensions are named after their
	 * length, so two of equal length share the one already written.
	 *
	 * @param dim dimension to write
	 * @return the dimension added to the output file
	 */
	private Dimension writeDimension(Dimension dim) {
		logger.debug("write dimension " + dim.getName());
		// Lookups are keyed by full name: a second request for a name returns the first dimension,
		// even when the requested length differs.
		if (this.outputDims.containsKey(dim.getFullName())) {
			return this.outputDims.get(dim.getFullName());
		}
		Dimension writtenDim;

		writtenDim = this.outputFile.addDimension(dim.getFullName(), dim.getLength(), dim.isUnlimited(),
				dim.isVariableLength());
		this.outputDims.put(dim.getFullName(), writtenDim);

		return writtenDim;
	}

	/**
	 * Returns the dimensions already present in the netcdf file.
	 * 
	 *
	 * @param max      add the max T dimension
	 * @param string80 add the metadata string dimension
	 * @param string40 add the data string dimension
	 * @throws CFPointException
	 */
	private List<Dimension> getDimensions(boolean max, boolean string80, boolean string40) throws CFPointException {
		// The two string flags are exclusive, so a variable gets at most one string dimension.
		if (string80 && string40) {
			throw new CFPointException("variable dimension is incorrect: shall be STRING40 OR STRING80");
		}

		List<Dimension> listDimensions = new ArrayList<Dimension>();

		// L'ordre est important
		listDimensions.add(this.dimsMgr.getDimInstance());
		// MAXT sits between the instance and any string dimension, giving [INSTANCE, MAXT] for
		// coordinates and [INSTANCE, STRINGn] for text; ArrayChar reads the last dimension as the
		// characters of each string.
		if (max) {
			listDimensions.add(this.dimsMgr.getDimMaxT());
		}
		if (string80) {
			listDimensions.add(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA));
		}
		if (string40) {
			listDimensions.add(this.dimsMgr.getDimension(SdnDimensionManager.dim_ID.STRING_DATA));
		}
		return listDimensions;
	}

	/**
	 * Width of the metadata string dimension: the length of the id global attribute, or 0 without
	 * one, e.g. an id of 35 characters gives 35.
	 */
	private int getMetadataDimMax() throws CFPointException {
		int max = 0;
		ucar.nc2.Attribute attr = input.getInputFile().findGlobalAttribute("id");
		if (attr != null) {
			String stringValue = attr.getStringValue();
			if (stringValue == null)
				stringValue = "";
			max = stringValue.length();
		}
		return max;
	}

	/**
	 * Data string width: the largest first-dimension length of the serial number, platform type
	 * and maker variables, compared with the title length. Lengths 16, 32 and 64 with a
	 * 50-character title give 64. Declared char lengths count, not the trimmed content.
	 */
	private int getStringDataDimMaxLength() {
		int maxLength = 0;

		Variable var;
		var = input.getInputFile().findVariable(ParameterNames.EGO_GLIDER_SERIAL_NO);
		maxLength = Math.max(maxLength, var.getDimension(0).getLength());

		var = input.getInputFile().findVariable(ParameterNames.EGO_PLATFORM_TYPE);
		maxLength = Math.max(maxLength, var.getDimension(0).getLength());

		var = input.getInputFile().findVariable(ParameterNames.EGO_PLATFORM_MAKER);
		maxLength = Math.max(maxLength, var.getDimension(0).getLength());

		String cruiseData = input.getInputFile().findGlobalAttribute(ParameterNames.TITLE).getStringValue();
		maxLength = Math.max(maxLength, cruiseData.length());

		return maxLength;
	}

	/**
	 * Creates the global attributes (with data of the input file).
	 *
	 * @throws CFPointException
	 */
	private void createGlobalAttributes() throws CFPointException {
		String[] scalarValues;
		// The title is the generated-by string from the constructor; the input title goes to
		// SDN_CRUISE's long_name instead.
		this.outputFile.addGlobalAttribute(ParameterNames.TITLE, this.titleComplement);

		this.outputFile.addGlobalAttribute(ParameterNames.CONVENTIONS, ParameterValues.GLOBAL_ATTR_CONVENTIONS);

		this.outputFile.addGlobalAttribute(ParameterNames.FEATURE_TYPE, "trajectory");

		// date_update is the current time, formatted with the local zone offset.
		this.outputFile.addGlobalAttribute(ParameterNames.DATE_UPDATE, DateTools.getLocaleDateAsString("yyyy-MM-dd'T'HH:mm:ssXXX", new Date()));

		List<ucar.nc2.Attribute> atts = this.input.getInputFile().getGlobalAttributes();
		// Only the listed EGO attributes are copied, each under its own name; all other input
		// globals are left out.
		for (ucar.nc2.Attribute att : atts) {
			String attName = att.getName();
			if (attName.equals(ParameterNames.EGO_WMO_PLATFORM_CODE)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_WMO_PLATFORM_CODE, att.getStringValue());
			} else if (attName.equals(ParameterNames.EGO_SOURCE)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_SOURCE, att.getStringValue());
			} else if (attName.equals(ParameterNames.EGO_PRINCIPAL_INVESTIGATOR_EMAIL)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_PRINCIPAL_INVESTIGATOR_EMAIL,
						att.getStringValue());
			} else if (attName.equals(ParameterNames.EGO_PROJECT_NAME)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_PROJECT_NAME, att.getStringValue());
			} else if (attName.equals(ParameterNames.EGO_DEPLOYMENT_CODE)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_DEPLOYMENT_CODE, att.getStringValue());
			} else if (attName.equals(ParameterNames.EGO_DEPLOYMENT_LABEL)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_DEPLOYMENT_LABEL, att.getStringValue());
			} else if (attName.equals(ParameterNames.EGO_CITATION)) {
				this.outputFile.addGlobalAttribute(ParameterNames.EGO_CITATION, att.getStringValue());
			}
		}

		scalarValues = new String[] {ParameterNames.EGO_GLIDER_SERIAL_NO, ParameterNames.EGO_PLATFORM_TYPE,
				ParameterNames.EGO_PLATFORM_MAKER};
		try {
			// The three scalar char variables become global attributes with lowercased names, with
			// the padding around their values trimmed.
			for (String scalarValue : scalarValues) {
				this.outputFile.addGlobalAttribute(scalarValue.toLowerCase(),
						this.input.getInputFile().findVariable(scalarValue).readScalarString().trim());
			}
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new CFPointException(e.getClass().getName(), e);
		}
	}

	/**
	 * Initiates properties and apply an action to write output data.
	 *
	 * @throws CFPointException
	 */
	public void write() throws CFPointException {
		try {
			// mapVariables and varsToBeAdjusted are filled by the define steps below and consumed
			// by writeData, so they are created before any of those steps.
			this.mapVariables = new HashMap<String, Variable>();
			// Input variables whose adjusted values are written instead
			this.varsToBeAdjusted = new ArrayList<String>();
			setCdiFromInput();
			// Dimensions come first because every variable definition below refers to the file
			// dimensions they return.
			createDimensions();
			createSdnVariables();
			// Coordinates are registered before createVariables so that input variables with the
			// same names are skipped there.
			String coordsListAsString = createCoordinateVariables();
			createVariables(coordsListAsString);

			createGlobalAttributes();
			// create() ends define mode: nothing more can be declared after it, and data can only
			// be written after it, which is why global attributes are added just before.
			this.outputFile.create();

			writeData();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
				logger.error("OUTPUT FILE HAS NOT BEEN CREATED: " + this.outputFile.getNetcdfFile().getLocation());
			}
			// The output file is closed on the failure path too.
			closeOutput();
			throw new CFPointException(e.getClass().getName(), e);
		}
		// The success path closes the output as well, so each write call leaves a finished and
		// closed file.
		closeOutput();
	}

	/**
	 * Writes the data.
	 *
	 * @throws IOException
	 * @throws CFPointException
	 * @throws InvalidRangeException
	 */
	private void writeData() throws CFPointException, IOException, InvalidRangeException {
		// HashMap order is arbitrary. That is harmless here because create() has already fixed the
		// layout and each variable is written in full by a single call.
		for (Map.Entry<String, Variable> entry : this.mapVariables.entrySet()) {
			String inVarName = entry.getKey();
			// For a flag key the input flag name is rebuilt from its base: the key X plus
			// SUFFIXE_QC reads X_ADJUSTED_QC when X is queued for adjustment, and X_QC otherwise.
			if (inVarName.endsWith("_QC")) {
				String originVarName = EGOGliderSimpleWriter.removeSuffix(inVarName, ParameterNames.SUFFIXE_QC);
				if (this.varsToBeAdjusted.contains(originVarName)) {
					originVarName += "_ADJUSTED";
				}
				inVarName = originVarName + "_QC";
			}else if( this.varsToBeAdjusted.contains(inVarName) )
			{
				inVarName+="_ADJUSTED";
			}
			
			// Dispatch uses the output key; inVarName only matters for the branches that read
			// input data.
			if(entry.getKey().equals(ParameterNames.SDN_EDMO_CODE)) {
				writeScalarData(entry.getValue(), this.input.getEdmoCode());
			}else if(entry.getKey().equals(ParameterNames.SDN_CRUISE)) {
				// The cruise text is the title copied into SDN_CRUISE's long_name during the
				// define phase.
				String cruiseName = this.outputFile.findVariable(ParameterNames.SDN_CRUISE).findAttribute(ParameterNames.LONG_NAME).getStringValue();
				writeScalarTextData(entry.getValue(),cruiseName);
			}else if (entry.getKey().equals(ParameterNames.SDN_STATION)) {
				writeScalarTextData(entry.getValue(), "00001");
			}else if(entry.getKey().equals(ParameterNames.SDN_LOCAL_CDI_ID))
			{
				// The local CDI id is the input id, whose length fixed the STRING_METADATA width,
				// so it fits without truncation.
				String localCdiId = this.input.getInputFile().findGlobalAttribute(ParameterNames.ID).getStringValue();
				writeScalarTextData(entry.getValue(), localCdiId);
			}else if(entry.getKey().equals(ParameterNames.SDN_XLINK))
			{
				// getXlinkList is called again; the C17 part comes from the cache, so the rows
				// match the widths computed in createDimensions.
				writeTextData(entry.getValue(), getXlinkList());
			}
			else if(entry.getKey().equals(ParameterNames.CRS))
			{
				writeScalarData(entry.getValue(), 0);
			}
			else if (entry.getKey().equals(ParameterNames.TIME)) {
				Variable inVar = this.input.getInputFile().findVariable(inVarName);
				writeTimeData(inVar, entry.getValue());
			} else if (entry.getKey().equals("PHASE")) {
				Variable inVar = this.input.getInputFile().findVariable(inVarName);
				writeStandardData(inVar, entry.getValue());
			} else if (entry.getKey().equals("PHASE_SEADATANET_QC")) {
				// fill value => missing value flag, otherwise good value flag
				Function<Object, Object> mapQcVar = (in) -> {
					// The -128 tested here is the byte fill set for PHASE in createVariables;
					// every other value, including valid phases, maps to 49.
					if (in.equals((byte) -128)) {
						return (byte) 57;
					}
					return (byte) 49;
				};

				// The flags are derived from the PHASE data variable itself, since no PHASE flag
				// variable is read.
				Variable inVar = this.input.getInputFile().findVariable("PHASE");
				writeModifiedData(inVar, entry.getValue(), mapQcVar);
			}
			else if (entry.getKey().equals("PHASE_NUMBER")) {
				Variable inVar = this.input.getInputFile().findVariable(inVarName);
				writeStandardData(inVar, entry.getValue());
			} else if (entry.getKey().equals("PHASE_NUMBER_SEADATANET_QC")) {
				// fill value => missing value flag, otherwise good value flag
				Function<Object, Object> mapQcVar = (in) -> {
					// The comparison is with an Integer, so a value matches only when it is read
					// as an Integer object equal to 99999.
					if (in.equals(99999)) {
						return (byte) 57;
					}
					return (byte) 49;
				};

				Variable inVar = this.input.getInputFile().findVariable("PHASE_NUMBER");
				writeModifiedData(inVar, entry.getValue(), mapQcVar);

			} else if (entry.getKey().endsWith("_QC")) {
				// EGO numeric flags => SeaDataNet character flags
				Function<Object, Object> mapQcVar = (in) -> {
					// Flags 0 to 5, 8 and 9 map to 48 plus the flag, e.g. 4 becomes 52, the
					// character code of the same digit; the byte fill -128 maps to 57 like flag 9.
					Map<Byte, Byte> byteMapping = new HashMap<Byte, Byte>();
					byteMapping.put((byte) 0, (byte) 48);
					byteMapping.put((byte) 1, (byte) 49);
					byteMapping.put((byte) 2, (byte) 50);
					byteMapping.put((byte) 3, (byte) 51);
					byteMapping.put((byte) 4, (byte) 52);
					byteMapping.put((byte) 5, (byte) 53);
					byteMapping.put((byte) 8, (byte) 56);
					byteMapping.put((byte) 9, (byte) 57);
					byteMapping.put((byte) -128, (byte) 57);
					return byteMapping.get(in);
				};

				Variable inVar = this.input.getInputFile().findVariable(inVarName);
				writeModifiedData(inVar, entry.getValue(), mapQcVar);
			} else {
				// Everything else, i.e. coordinates and ordinary data variables, is copied value
				// by value with fill substitution.
				Variable inVar = this.input.getInputFile().findVariable(inVarName);
				writeStandardData(inVar, entry.getValue());
			}
		}
	}

	/**
	 * Writes one string into the first row of a char variable such as [INSTANCE, STRINGn]; the
	 * other characters keep the array's default zero chars.
	 */
	private void writeScalarTextData(Variable outVar, String text) throws CFPointException
	{
		int[] outShape = outVar.getShape();
		ArrayChar outValues = (ArrayChar) Array.factory(outVar.getDataType(), outShape);
		outValues.setString(0, text);
		try {
			this.outputFile.write(outVar.getName(), outValues);
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new CFPointException(e.getClass().getName(), e);
		} catch (InvalidRangeException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new CFPointException(e.getClass().getName(), e);
		}
		
	}
	/**
	 * Writes one string per reference row of an array shaped [instance, REFMAX, width]. The middle
	 * length is set to the list size, so two references fill rows (0,0) and (0,1) with the CDI and
	 * C17 strings.
	 */
	private void writeTextData(Variable varOut, List<String> textList) throws CFPointException {
		int[] origin = new int[textList.size()];
		int[] outShape = varOut.getShape();
		Index indexOut = Index.factory(outShape);
		Array dataOut;
		outShape[1] = textList.size();
		dataOut = Array.factory(varOut.getDataType(), outShape);

		try {
			origin[0] = 0;
			for (int dataNb = 0; dataNb < outShape[1]; dataNb++) {
				origin[1] = dataNb;
				// The index (0, row, 0) points at the start of a row, and setString fills that row
				// along the last dimension.
				indexOut.set(0, dataNb, 0);
				((ArrayChar) dataOut).setString(indexOut, textList.get(dataNb));
			}
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new CFPointException(e.getClass().getName(), e);
		}

		try {
			this.outputFile.write(varOut.getName(), dataOut);
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new CFPointException(e.getClass().getName(), e);
		} catch (InvalidRangeException e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage());
			}
			throw new CFPointException(e.getClass().getName(), e);
		}

	}

	/**
	 * Writes the given variable from the input file into the output file.
	 * 
	 * @param inVar  input variable
	 * @param outVar output variable.
	 * @throws CFPointException
	 */
	private void writeData(Variable inVar, Variable outVar) throws CFPointException {
		// Copies input values unchanged after reshaping them to the output shape, which needs
		// equal element counts, e.g. 5000 samples fit [1,5000]. An input without data, as judged
		// by the reader, or a null output leaves the variable unwritten.
		if (this.input.isVariableContainData(inVar)) {
			if (outVar != null) {
				// Reshapes the variables, according to outShape.
				int[] outShape = outVar.getShape();
				Array outValues = Array.factory(outVar.getDataType(), outShape);

				try {
					Array inValues = inVar.read();
					outValues = inValues.reshape(outShape);
				} catch (IOException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}

				// Writes the data in the netcdf.
				try {
					this.outputFile.write(outVar.getName(), outValues);
				} catch (IOException | InvalidRangeException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Copies an input variable element by element in storage order and stops at the shorter array.
	 * Each value equal to the input _FillValue is replaced by the output _FillValue. Matching uses
	 * equals on boxed values, so it needs the fill attribute to have the data's type, and a
	 * missing input fill means every value is copied.
	 */
	private void writeStandardData(Variable inVar, Variable outVar) throws CFPointException {
		if (this.input.isVariableContainData(inVar)) {
			if (outVar != null) {
				try {
					int[] inShape = inVar.getShape();
					Array inValues = Array.factory(inVar.getDataType(), inShape);
					inValues = inVar.read();
					IndexIterator inIter = inValues.getIndexIterator();

					int[] outShape = outVar.getShape();
					Array outValues = Array.factory(outVar.getDataType(), outShape);
					IndexIterator outIter = outValues.getIndexIterator();

					Number inFillValue = this.getVariableAttributeAsNumber(inVar, "_FillValue");
					Number outFillValue = this.getVariableAttributeAsNumber(outVar, "_FillValue");

					while (inIter.hasNext() && outIter.hasNext()) {
						Object inValue = inIter.getObjectNext();
						Object outValue = outFillValue;
						if (!inValue.equals(inFillValue))
							outValue = inValue;
						outIter.setObjectNext(outValue);
					}
					// Writes the data in the netcdf.
					this.outputFile.write(outVar.getName(), outValues);
				} catch (IOException | InvalidRangeException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Each input time, as a double, is scaled to milliseconds and passed to
	 * DateTools.longUTCToJulianChronological, e.g. 1.5 becomes 1500 before conversion; the long
	 * cast drops fractions of a millisecond. Both fills are cast to Double, so both _FillValue
	 * attributes must be doubles.
	 */
	private void writeTimeData(Variable inVar, Variable outVar) throws CFPointException {
		if (this.input.isVariableContainData(inVar)) {
			if (outVar != null) {
				try {
					int[] inShape = inVar.getShape();
					Array inValues = Array.factory(inVar.getDataType(), inShape);
					inValues = inVar.read();
					IndexIterator inIter = inValues.getIndexIterator();

					int[] outShape = outVar.getShape();
					Array outValues = Array.factory(outVar.getDataType(), outShape);
					IndexIterator outIter = outValues.getIndexIterator();

					Double inFillValue = (Double) getVariableAttributeAsNumber(inVar, "_FillValue");
					Double outFillValue = (Double) getVariableAttributeAsNumber(outVar, "_FillValue");

					while (inIter.hasNext() && outIter.hasNext()) {
						Double inValue = inIter.getDoubleNext();
						Double outValue = outFillValue;
						// input time in seconds, converted to milliseconds
						if (!inValue.equals(inFillValue))
							outValue = DateTools.longUTCToJulianChronological((long) (inValue * 1000));
						outIter.setObjectNext(outValue);
					}
					// Writes the data in the netcdf.
					this.outputFile.write(outVar.getName(), outValues);
				} catch (IOException | InvalidRangeException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Applies f to each input element in storage order and stores the result in the output array;
	 * every flag conversion in writeData goes through here, and input and output types may differ.
	 */
	private void writeModifiedData(Variable inVar, Variable outVar, Function<Object, Object> f)
			throws CFPointException {
		if (this.input.isVariableContainData(inVar)) {
			if (outVar != null) {
				try {
					int[] inShape = inVar.getShape();
					Array inValues = Array.factory(inVar.getDataType(), inShape);
					inValues = inVar.read();
					IndexIterator inIter = inValues.getIndexIterator();

					int[] outShape = outVar.getShape();
					Array outValues = Array.factory(outVar.getDataType(), outShape);
					IndexIterator outIter = outValues.getIndexIterator();

					while (inIter.hasNext() && outIter.hasNext()) {
						Object inValue = inIter.getObjectNext();
						outIter.setObjectNext(f.apply(inValue));
					}
					// Writes the data in the netcdf.
					this.outputFile.write(outVar.getName(), outValues);
				} catch (IOException | InvalidRangeException e) {
					logger.error(e.getClass().getName() + "\r\n" + e);
					throw new CFPointException(e.getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Fills every element of the output with one value: CRS has an empty shape and receives a
	 * single 0, while SDN_EDMO_CODE receives one value per instance.
	 */
	private void writeScalarData(Variable outVar, Object value) throws IOException, InvalidRangeException {
		int[] outShape = outVar.getShape();
		int dimCpt = 0;
		if (outShape.length > 0) {
			List<Dimension> dims = outVar.getDimensions();
			// For scalar variable, get dimension size from outVar
			for (Dimension dim : dims) {
				outShape[dimCpt] = dim.getLength();
				dimCpt++;
			}
		}
		Array outValues = Array.factory(outVar.getDataType(), outShape);
		IndexIterator outIter = outValues.getIndexIterator();
		while (outIter.hasNext()) {
			outIter.setObjectNext(value);
		}
		// Writes the data in the netcdf.
		this.outputFile.write(outVar.getName(), outValues);
	}

	/**
	 * Gets the C17 platform name and code from the "platform_code" global
	 * attribute, keeping the sub-surface glider entry. The result is cached.
	 *
	 * @throws CFPointException
	 *
	 */
	private Map<String, String> getC17Data() throws CFPointException {
		// Returns the cached map once filled; a failed lookup leaves the cache null, so the next
		// call tries again.
		if (this.currentC17Data == null) {

			try {
				Map<String, String> out = new HashMap<String, String>();
				Attribute attr = input.getInputFile().findGlobalAttribute("platform_code");
				String shipCode;
				SdnVocabularyManager sdnMgr = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
				// Underscores in platform_code become spaces before the vocabulary search, e.g.
				// ABC_12 is searched as ABC 12.
				String shipName = attr.getStringValue().replace("_", " ");
				// The map pairs C17 codes with their groups; an empty result aborts the
				// conversion.
				Map<String, String> codeGroupMap = sdnMgr.getCodeAndGroupMap("C17", shipName);
				shipCode = "";
				if (codeGroupMap.isEmpty()) {
					throw new CFPointException("C17 code not found for platform '" + shipName + "'.");
				}
				boolean gliderFound = false;
				// The first code, in map iteration order, whose group is sub-surface gliders in
				// any letter case is chosen, and its vocabulary label replaces the searched name.
				for (Map.Entry<String, String> entry : codeGroupMap.entrySet()) {
					if (entry.getValue().equalsIgnoreCase("sub-surface gliders")) {
						shipCode = entry.getKey();
						shipName = sdnMgr.getLabel(shipCode, "C17");
						gliderFound = true;
						break;
					}
				}
				if (!gliderFound) {
					throw new CFPointException("C17 code not found for glider platform '" + shipName + "' .");
				}
				out.put("name", shipName);

				out.put("code", shipCode);
				this.currentC17Data = out;
				return this.currentC17Data;

			} catch (SismerToolsException e) {
				// A vocabulary SismerToolsException is replaced by a fixed message without its
				// cause.
				throw new CFPointException("Couldn't retrieve the platform from input data.");
			}
		} else {
			return this.currentC17Data;
		}

	}

	/**
	 * Initializes the CDI String of Output File, based on Input File Id
	 *
	 * 
	 */
	private void setCdiFromInput() {
		// Stores the id global attribute as the CDI; getCdi returns it once write() has run.
		ucar.nc2.Attribute attr = input.getInputFile().findGlobalAttribute("id");
		cdi = attr.getStringValue();
	}

	public String getCdi() {
		return this.cdi;
	}

	/**
	 * Removes a suffix from the end of a string.
	 * 
	 * @param s      : string to edit
	 * @param suffix : characters to remove from the given string
	 * @return the string without the given suffix
	 */
	public static String removeSuffix(final String s, final String suffix) {
		// removeSuffix("TEMP_QC", "_QC") gives TEMP; a string without the suffix, or a null
		// argument, is returned unchanged.
		if (s != null && suffix != null && s.endsWith(suffix)) {
			return s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	/**
	 * Closes the output file
	 *
	 * @throws CFPointException
	 */
	public void closeOutput() throws CFPointException {
		try {
			// flush pushes pending data to disk before the writer is closed.
			this.outputFile.flush();
			this.outputFile.close();
		} catch (IOException e) {
			logger.error(e);
			throw new CFPointException(e);
		}
		try {
			// A second close runs in its own try block, and any exception from it is also reported
			// as CFPointException.
			this.outputFile.close();
		} catch (Exception e) {
			logger.error(e);
			throw new CFPointException(e);
		}
	}

	/**
	 * Converts a value into the asked type.
	 *
	 * @param type of the value
	 * @param value to convert
	 * @return a value in the right type
	 * @throws CFPointException
	 */
	public static Object convertValue(DataType type, Object value) throws CFPointException {
		// A null or empty value, or any type other than FLOAT, DOUBLE, INT, BYTE and CHAR, gives
		// null.
		if (value != null && value.toString().length() > 0) {
			if (type == DataType.FLOAT) {
				return Float.valueOf(value.toString()).floatValue();
			} else if (type == DataType.DOUBLE) {
				return Double.valueOf(value.toString()).doubleValue();
			} else if (type == DataType.INT) {
				// INT accepts only integer text: 42 converts, while 2.5 and 3e10 both throw
				// CFPointException, and only out-of-range values such as 3e10 are logged first.
				try {
					return Integer.valueOf(value.toString()).intValue();
				} catch (Exception e) {
					if (Double.valueOf(value.toString()) > Integer.MAX_VALUE) {
						logger.error("Value " + value.toString()
								+ " is too big to be converted as integer. This value is not supported in netCDF-3");
					} else if (Double.valueOf(value.toString()) < Integer.MIN_VALUE) {
						logger.error("Value " + value.toString()
								+ " is too big to be converted as integer. This value is not supported in netCDF-3");
					}
					throw new CFPointException("value " + value.toString()
							+ " is too big to be converted as integer. This value is not supported in netCDF-3");
				}
			} else if (type == DataType.BYTE) {
				// BYTE takes the first byte of the text in the platform charset, e.g. the text 57
				// becomes 53, the code of the character 5.
				return value.toString().getBytes()[0];
			} else if (type == DataType.CHAR) {
				return value.toString();
			}
		}
		return null;
	}

}
