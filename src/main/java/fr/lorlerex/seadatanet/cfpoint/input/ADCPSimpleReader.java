package fr.lorlerex.seadatanet.cfpoint.input;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.input.validation.ADCPValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.CODASValidator;
import fr.lorlerex.seadatanet.cfpoint.input.validation.Validator;
import fr.lorlerex.seadatanet.cfpoint.output.ADCPSimpleWriter;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.sismer_tools.coupling.CouplingRecord;
import fr.lorlerex.sismer_tools.seadatanet.Format;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Reads one ADCP netCDF file and holds its CF model and data model, which ADCPSimpleWriter uses to
 * write the CF point output.
 */
public class ADCPSimpleReader {
	private static final Logger logger = LogManager.getLogger(ADCPSimpleReader.class);

	private Format format;

	/** Input file absolute path. */
	private String inputFilePath;

	// Not an inputStream but can be used to read the file with lines
	protected BufferedReader bufferedReader = null;

	private NetcdfFile inputFile;

	/** CF CruiseReference from global variable <i>title</i> */
	private String cruiseRef;

	private CFModel model;

	/** Handle validation CF, SDN Dimensions and SDN references of the model */
	private CFDataModel dataModel;

	/**
	 * EDMO code describing the institution who operated the instrument (data
	 * provider).
	 */
	private Integer edmoCode;

	/**
	 * Opens an input file with the default format <code>CFPOINT_ADCP</code>.
	 * 
	 * @param inputFilePath  Input file absolute path
	 * @param edmoCode               EDMO code describing the institution who
	 *                               operated the instrument (data provider)
	 * @throws FileNotFoundException Throws when input file is not found
	 * @throws CFPointException      Throws when the input file cannot be opened
	 */
	public ADCPSimpleReader(String inputFilePath, Integer edmoCode) throws FileNotFoundException, CFPointException {
		// Without an explicit format, the reader assumes CFPOINT_ADCP.
		this(inputFilePath, edmoCode, Format.CFPOINT_ADCP);
	}

	/**
	 * Opens an input file and initialize formated attributes.
	 * 
	 * @param inputFilePath  Input file absolute path
	 * @param edmoCode       EDMO code describing the institution who operated the
	 *                       instrument (data provider)
	 * @param format         Input file format
	 * @throws FileNotFoundException Throws when input file is not found
	 * @throws CFPointException      Throws when the input file cannot be opened
	 */
	public ADCPSimpleReader(String inputFilePath, Integer edmoCode, Format format)
			throws FileNotFoundException, CFPointException {
		this.format = format;
		this.inputFilePath = inputFilePath;
		setEdmoCode(edmoCode);

		// The model starts as a trajectoryProfile. validate replaces it with whatever the
		// validator returns.
		CFModel model = new CFModel();
		model.setFeature_type(CFModel.FEATURE_TYPE.trajectoryProfile);
		setModel(model);

		// The file is opened last. If opening fails, the constructor throws CFPointException and
		// no reader is returned.
		initInputFile();
	}

	private void initInputFile() throws CFPointException {
		try {
			// The handle stays open until close() is called.
			inputFile = NetcdfFile.open(inputFilePath);
			logger.debug(inputFile.getFileTypeVersion());
			logger.debug(inputFile.getFileTypeId());
			logger.debug(inputFile.getFileTypeDescription());

		} catch (IOException e) {
			logger.error("error opening input file");
			throw new CFPointException("error opening input file", e);
		}
	}

	/**
	 * Metadata errors are logged and flagged on the validator rather than thrown, so the data
	 * validation below still runs after them.
	 */
	private void validate(CFModel.NETCDF_FORMAT format) {
		Validator validator = null;
		switch (format) {
		case ADCP:
			validator = new ADCPValidator(inputFile);
			break;
		case CODAS:
			validator = new CODASValidator(inputFile);
			break;
		default:
			break;
		}
		try {
			model = validator.validate();
			// The cruise reference is read only after metadata validation succeeds. If validation
			// throws, cruiseRef keeps its previous value.
			readCFCruiseRef();
		} catch (Exception e) {
			logger.error("Error validating some metadata");
			validator.setHasErrors();
		}
		try {
			// A CFPointException here leaves dataModel unchanged, which is null if it was never
			// set.
			dataModel = validator.validateData();
		} catch (CFPointException e) {
			logger.error("Error validating some data");
		}
	}

	private void readCFCruiseRef() throws CFPointException {
		// If the title attribute is missing, att is null. The resulting exception is caught in
		// validate and counted as a metadata error.
		Attribute att = inputFile.findGlobalAttribute(ParameterNames.TITLE);
		this.cruiseRef = att.getStringValue();
	}

	/**
	 * Converts the input file to the output file and returns the coupling records
	 * of the written data.
	 * 
	 * @throws CFPointException Throws when File conversion has fallen in error
	 */
	public List<CouplingRecord> print(List<String> cdiList, String outputFileAbsolutePath,
			String originatorSoftwareName, String originatorSoftwareVersion, String unitsTranslationFileName,
			Format format) throws CFPointException {
		// One output file always yields exactly one coupling record: modus 1, format CFPOINT,
		// keyed by the CDI the writer reports.
		ADCPSimpleWriter writer = new ADCPSimpleWriter(this, outputFileAbsolutePath, originatorSoftwareName,
				originatorSoftwareVersion, unitsTranslationFileName);

		List<CouplingRecord> couplingRecords = new ArrayList<CouplingRecord>();

		if (writer == null) {
			throw new CFPointException("unrecognized output format: " + format);
		} else {
			try {
				writer.write();
				int modus = 1;
				String cdi = writer.getCdi();
				CouplingRecord cr = new CouplingRecord(cdi, modus, Format.CFPOINT, outputFileAbsolutePath);
				couplingRecords.add(cr);
				logger.info("Print ended");

				return couplingRecords;
			} catch (Exception e) {
				// The exception is logged, then rethrown unchanged. Precise rethrow keeps the
				// declared CFPointException type.
				logger.error("Print aborted");

				throw e;
			}
		}
	}

	/**
	 * Test if a var has data This test can be extended to verify if it has 100% of
	 * its data NODATA
	 * 
	 * @param var
	 * @return boolean
	 * @throws CFPointException
	 */

	public boolean isVariableContainData(Variable var) throws CFPointException {
		// Returns true as soon as one value differs from _FillValue. Values and fill are compared
		// as strings, so a fill of -9999 and an int value -9999 both print "-9999" and count as
		// fill.
		boolean contain = false;
		try {
			// Bottom depth always counts as containing data, and nothing is read.
			if (var.getName().equals(ParameterNames.SDN_BOT_DEPTH)) {
				return true;
			}
			// if the attfillValueAtt is not found, return always true;
			Attribute fillValueAtt = var.findAttribute(ParameterNames.FILLVALUE);
			String fillValue = "";
			if (fillValueAtt != null) {
				if (fillValueAtt.isString()) {
					fillValue = fillValueAtt.getStringValue();
				} else {
					fillValue = fillValueAtt.getNumericValue().toString();
				}
				// An all-zero origin with the full shape reads the whole variable.
				int[] shape = var.getShape();
				int[] origin = new int[shape.length];

				if (origin.length > 0)
					origin[0] = 0;

				Array inValues = var.read(origin, shape);
				IndexIterator inIter = inValues.getIndexIterator();
				// The loop stops at the first value that is not fill.
				while (inIter.hasNext() && !contain) {
					if (!inIter.getObjectNext().toString().equals(fillValue)) {
						contain = true;
					}
				}
			} else {
				// Without a fill attribute, every value counts as data.
				contain = true;
			}
			return contain;
		} catch (Exception e) {
			// Any failure, including a null var, is rethrown as a CFPointException whose message
			// is the original exception's class name.
			logger.error(e.getClass().getName() + "\r\n" + e);
			throw new CFPointException(e.getClass().getName(), e);
		}
	}

	/**
	 * This always returns a new, empty list.
	 */
	public List<Attribute> getSDNGlobalAttributes() {
		return new ArrayList<Attribute>();
	}

	/**
	 * Only the first record along the outer dimension is checked. For shape [10, 40], it reads
	 * shape [1, 40] from origin [0, 0].
	 */
	public boolean isVariableContainData(Variable var, int[] indexes) throws CFPointException {
		if (var.getName().equals(ParameterNames.SDN_BOT_DEPTH)) {
			return true;
		}
		boolean contain = false;

		Attribute fillValueAtt = var.findAttribute(ParameterNames.FILLVALUE);
		String fillValue = "";
		if (fillValueAtt != null) {
			if (fillValueAtt.isString()) {
				fillValue = fillValueAtt.getStringValue();
			} else {
				fillValue = fillValueAtt.getNumericValue().toString();
			}
			int[] shape = var.getShape();
			int[] origin = new int[shape.length];
			int index = 0;
			// only the first record along the first dimension is read
			if (origin.length > 0) {
				shape[0] = 1;
				origin[0] = index;
			}

			try {
				Array inValues = var.read(origin, shape);
				IndexIterator inIter = inValues.getIndexIterator();
				while (inIter.hasNext() && !contain) {
					if (!inIter.getObjectNext().toString().equals(fillValue)) {
						contain = true;
					}
				}
			} catch (IOException e) {
				logger.error(e.getClass().getName() + "\r\n" + e);
				throw new CFPointException(e.getClass().getName(), e);
			} catch (InvalidRangeException e) {
				logger.error(e.getClass().getName() + "\r\n" + e);
				throw new CFPointException(e.getClass().getName(), e);
			}
		} else {
			contain = true;
		}
		return contain;
	}

	/**
	 * This must be called to release the netCDF file handle. An IOException is wrapped in
	 * CFPointException.
	 */
	public void close() throws CFPointException {
		try {
			inputFile.close();
		} catch (IOException e) {
			logger.error(e);
			throw new CFPointException(e);
		}

	}

	public CFModel getModel() {
		return model;
	}

	public void setModel(CFModel model) {
		this.model = model;
	}

	public CFDataModel getDataModel() {
		return dataModel;
	}

	public void setDataModel(CFDataModel dataModel) {
		this.dataModel = dataModel;
	}

	public NetcdfFile getInputFile() {
		return inputFile;
	}

	public void setInputFile(NetcdfFile inputFile) {
		this.inputFile = inputFile;
	}

	public Integer getEdmoCode() {
		return edmoCode;
	}

	public void setEdmoCode(Integer edmoCode) {
		this.edmoCode = edmoCode;
	}

	/**
	 * Returns only the base name: "/data/x.nc" gives "x.nc".
	 */
	public String getFileName() {
		File file = new File(this.inputFilePath);
		return file.getName();
	}

	public Format getFormat() {
		return format;
	}
}
