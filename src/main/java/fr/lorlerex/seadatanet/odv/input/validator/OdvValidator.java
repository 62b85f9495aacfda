/*
 * Validates an ODV file in one forward pass over its lines. Semantic header lines are sorted into
 * comments, parameter mappings and SDN references. The column header row then binds each parameter
 * column to its mapping by subject, and the P01/P06 terms are checked against the vocabulary. The
 * variant is chosen from the P01 codes present, and a variant-specific validator reads the data
 * from the line after the header row. Most problems are logged and recorded in two flags, and only
 * states where reading cannot go on are thrown. validate must run before getFormat,
 * getSpecifValidator or the CDI lists give results.
 */
package fr.lorlerex.seadatanet.odv.input.validator;

import fr.lorlerex.seadatanet.odv.input.ODVFile;
import fr.lorlerex.seadatanet.odv.input.OdvUnsupportedFormatException;
import fr.lorlerex.seadatanet.odv.input.model.Cruise;
import fr.lorlerex.seadatanet.odv.input.model.Parameter;
import fr.lorlerex.seadatanet.odv.input.model.SdnModel;
import fr.lorlerex.seadatanet.odv.input.model.Station;
import fr.lorlerex.seadatanet.odv.output.OdvException;
import fr.lorlerex.seadatanet.odv.resources.MessagesODV;
import fr.lorlerex.sismer_tools.SismerToolsException;
import fr.lorlerex.sismer_tools.externalresources.ExternalResourcesManager;
import fr.lorlerex.sismer_tools.resources.ODVConstants;
import fr.lorlerex.sismer_tools.seadatanet.Format;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameter;
import fr.lorlerex.sismer_tools.seadatanet.SDNMappingParameterParser;
import fr.lorlerex.sismer_tools.seadatanet.SDNReferenceParser;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkBODCException;
import fr.lorlerex.sismer_tools.seadatanet.SDNXLinkException;
import fr.lorlerex.sismer_tools.seadatanet.SdnVocabularyManager;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sdn.vocabulary.interfaces.VocabularyException;

/**
 * Validation of an ODV file: reads its semantic header (comments, SDN references, parameter
 * mapping) and its column header row, checks the BODC terms, recognises the variant, then has the
 * validator of the variant read the data lines.
 */
public class OdvValidator {

	private static final Logger logger = LogManager.getLogger(OdvValidator.class);

	/** Label [unit] of a parameter column */
	private static final Pattern LABEL_WITH_UNIT = Pattern.compile("(.*?)\\s*\\[(.*)\\]");

	/** P01 codes telling each variant, among its specific parameters */
	private static final Map<ODVConstants.E_Variant, List<String>> VARIANT_CODES = new TreeMap<ODVConstants.E_Variant, List<String>>();
	static {
		// The TreeMap iterates variants in enum declaration order, so when two variants are found
		// the error message names the earlier one first.
		VARIANT_CODES.put(ODVConstants.E_Variant.BIOLOGICAL, List.of(SdnVocabularyManager.P01_SCNAME01, SdnVocabularyManager.P01_SNANID01,
				SdnVocabularyManager.P01_ENTSEX01, SdnVocabularyManager.P01_LSTAGE01, SdnVocabularyManager.P01_OCOUNT01));
		VARIANT_CODES.put(ODVConstants.E_Variant.FLOWCYTO, List.of(SdnVocabularyManager.P01_NMCLFL02, SdnVocabularyManager.P01_IDCLFL02,
				SdnVocabularyManager.P01_SDBIOL01));
		VARIANT_CODES.put(ODVConstants.E_Variant.MICROLITTER, List.of(SdnVocabularyManager.P01_MTHWDTH1, SdnVocabularyManager.P01_MSHSIZE1,
				SdnVocabularyManager.P01_MLITTYPW, SdnVocabularyManager.P01_MLITSIZW, SdnVocabularyManager.P01_MLITCNTW));
		VARIANT_CODES.put(ODVConstants.E_Variant.MICROLITTERINSEDIMENTS, List.of(SdnVocabularyManager.P01_COREDIST, SdnVocabularyManager.P01_MINCDIST,
				SdnVocabularyManager.P01_MAXCDIST, SdnVocabularyManager.P01_MLITTYPS, SdnVocabularyManager.P01_MLITSIZS, SdnVocabularyManager.P01_MLITCNTS));
	}

	private ODVFile inputFile;
	private SdnModel model = new SdnModel();
	private OdvSpecificValidator specifValidator;
	private boolean hasErrors = false;
	/**
	 * Set only through bodcTermError: unknown or failing vocabulary terms do not set hasErrors,
	 * and the specific validator's result is not merged here, so callers must check both flags.
	 */
	private boolean bodcTermError = false;
	/** SDN references: "ALL" for those of every station, "EDMO:LOCAL_CDI_ID" for the others */
	private HashMap<String, List<SdnXLinkReference>> mapCdiRefs = new HashMap<String, List<SdnXLinkReference>>();

	public OdvValidator(ODVFile inputFile) {
		this.inputFile = inputFile;
		// The ALL entry exists from construction, so readers of the references common to all
		// stations get an empty list rather than null.
		mapCdiRefs.put(ODVConstants.ALL_STATIONS_KEY, new ArrayList<SdnXLinkReference>());
	}

	/**
	 * Reads and checks the whole file. Errors are logged and flagged through hasErrors and
	 * getBodcTermError.
	 * 
	 * @throws OdvUnsupportedFormatException if the columns are those of several variants
	 * @throws OdvException if the file cannot be read or holds no column header row or data
	 */
	public void validate() throws OdvException, OdvUnsupportedFormatException, VocabularyException, SismerToolsException, SDNXLinkException {
		List<Parameter> mappings = new ArrayList<Parameter>();
		StringBuilder comments = new StringBuilder();
		// inMapping is true only between the mapping marker line and the next blank header line;
		// mappingFound remembers that a marker was seen at all.
		boolean inMapping = false, mappingFound = false, withoutVerticalReference = false;

		// semantic header
		String line = inputFile.getNextLine();
		// The loop ends with line holding the first line not starting with the semantic header
		// prefix, normally the column header row, or null at end of file.
		for (; line != null && line.startsWith(ODVConstants.SEMANTIC_HEADER_START); line = inputFile.getNextLine()) {
			String content = line.substring(ODVConstants.SEMANTIC_HEADER_START.length());
			if (content.trim().equals(ODVConstants.SEMANTIC_HEADER_SDN_PARAMETER_MAPPING)) {
				inMapping = mappingFound = true;
			} else if (inMapping && content.trim().isEmpty()) {
				inMapping = false;
			} else if (inMapping) {
				try {
					SDNMappingParameter mapping = new SDNMappingParameterParser().parseLine(content);
					// The flag is sticky: once any mapping line is in the first vocabulary
					// version, the file stays marked as such.
					inputFile.setVocabV1(inputFile.isVocabV1() || mapping.isVocabV1());
					mappings.add(new Parameter(mapping));
				} catch (SismerToolsException e) {
					// A bad mapping line is logged and flagged, and the remaining header lines are
					// still read.
					error(MessageFormat.format(MessagesODV.ERROR_PARSE_SEMANTIC_HEADER, Integer.toString(inputFile.getIndiceLine()), e.getMessage()));
				}
			} else if (SDNReferenceParser.isSdnReferencesRow(content.trim())) {
				addReference(content);
			} else {
				// The marker is searched only in comment lines; reference rows and lines inside
				// the mapping block are not checked. The flag only reaches the classic validator.
				withoutVerticalReference |= content.contains(ODVConstants.SEMANTIC_HEADER_SEADATANET_WITHOUT_VERTICAL_REFERENCE);
				// Lines are joined with the system line separator; comment readers must split on
				// the same separator.
				comments.append(content).append(System.getProperty("line.separator"));
			}
		}
		model.setComments(comments.toString());
		if (!mappingFound) {
			// Reading goes on, but with no mappings no column can be matched, so the
			// empty-parameter check below then throws.
			error(MessagesODV.ERROR_PARSE_SEMANTIC_HEADER_START_PARAM);
		}

		// column header row
		if (line == null || !line.toLowerCase().startsWith("Cruise\tStation\tType\t".toLowerCase())) {
			// The check ignores case, so "cruise\tstation\ttype\t..." is accepted, but the three
			// columns must come first and in this order.
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW, Integer.toString(inputFile.getIndiceLine()),
					"it shall start with Cruise, Station, Type"));
		}
		Map<Integer, Parameter> parameters = readColumnsHeader(line.split(ODVConstants.SEPARATOR), mappings);
		// No line has been read since the header row, so getIndiceLine still points at it and the
		// data starts on the next line.
		int startDataPosition = inputFile.getIndiceLine() + 1;
		for (Parameter param : mappings) {
			// readColumnsHeader removed every mapping it matched, so the ones left name subjects
			// without a column.
			error(MessageFormat.format(MessagesODV.ERROR_PARSE_SUBJECT_PARAMETER, param.getCodeLocal()));
		}
		if (parameters.isEmpty()) {
			throw new OdvException(MessageFormat.format(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW, Integer.toString(startDataPosition - 1), "no parameter column"));
		}
		for (Parameter param : parameters.values()) {
			// Deprecated codes are replaced before setParameters, so variant detection below uses
			// the current P01 codes.
			checkBodcTerms(param);
		}
		model.setParameters(parameters);

		// variant
		ODVConstants.E_Variant variant = ODVConstants.E_Variant.PHYSICOCHEMICAL;
		for (Map.Entry<ODVConstants.E_Variant, List<String>> variantCodes : VARIANT_CODES.entrySet()) {
			// Example: a file with SCNAME01 and MTHWDTH1 columns sets BIOLOGICAL first, then
			// MICROLITTER also matches and the exception is thrown. A file matching no list stays
			// PHYSICOCHEMICAL.
			if (variantCodes.getValue().stream().anyMatch(p01 -> model.getParametersUsingP01(p01) != null)) {
				if (variant != ODVConstants.E_Variant.PHYSICOCHEMICAL) {
					throw new OdvUnsupportedFormatException(MessageFormat.format(MessagesODV.ERROR_INPUT_TYPE_INVALID,
							"columns of the variants " + variant + " and " + variantCodes.getKey()));
				}
				variant = variantCodes.getKey();
			}
		}
		model.setVariant(variant);
		switch (variant) {
		case BIOLOGICAL:
			specifValidator = new OdvSpecificValidatorBio(model, inputFile, Format.ODV_SDN_BIO);
			break;
		case FLOWCYTO:
			specifValidator = new OdvSpecificValidatorCyto(model, inputFile, Format.ODV_SDN_CYTO);
			break;
		case MICROLITTER:
			specifValidator = new OdvSpecificValidatorMicro(model, inputFile, Format.ODV_SDN_MICROLITTER);
			break;
		case MICROLITTERINSEDIMENTS:
			specifValidator = new OdvSpecificValidatorMicroInSed(model, inputFile, Format.ODV_SDN_MICROLITTER_IN_SEDIMENTS);
			break;
		default:
			specifValidator = new OdvSpecificValidatorClassic(model, inputFile, Format.ODV_SDN, withoutVerticalReference);
		}
		specifValidator.validate(startDataPosition);
		// Data-line errors join hasErrors; the specific validator's own BODC state is not copied
		// into bodcTermError.
		hasErrors |= specifValidator.hasErrors();
	}

	/**
	 * Parses the column header row: sets the patterns of the metadata columns and matches each
	 * parameter column, "label [unit]" or "label:INDEXED_TEXT" followed by "QV:SEADATANET", with
	 * its mapping, by subject. The mappings matched are removed from the list.
	 * 
	 * @return the parameters in column order, keyed from 0
	 */
	private Map<Integer, Parameter> readColumnsHeader(String[] columns, List<Parameter> mappings) {
		// Captured before any further reading, so every message names the header row.
		String lineNumber = Integer.toString(inputFile.getIndiceLine());
		Map<Integer, Parameter> parameters = new TreeMap<Integer, Parameter>();
		int nbMetadata = ODVFile.COLUMNS_HEADER.size();
		for (int i = 0; i < nbMetadata && i < columns.length; i++) {
			// The patterns are set on the elements of the static ODVFile.COLUMNS_HEADER list, so
			// they reflect the last header row read by any validator.
			ODVFile.COLUMNS_HEADER.get(i).setPattern(columns[i].trim());
		}
		// With N metadata columns, the row must hold N plus an even count of columns, each
		// parameter paired with its QV column. For example, N+3 columns fails here, and the empty
		// result makes validate throw.
		if (columns.length < nbMetadata || (columns.length - nbMetadata) % 2 != 0) {
			error(MessageFormat.format(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW, lineNumber, "each parameter column shall be followed by its "
					+ ODVConstants.QV_SEADATANET + " column"));
			return parameters;
		}
		for (int i = nbMetadata; i < columns.length; i += 2) {
			String column = columns[i].trim();
			// A wrong quality column is only reported: the loop still steps by two, treating it as
			// the quality column.
			if (!columns[i + 1].trim().equals(ODVConstants.QV_SEADATANET)) {
				error(MessageFormat.format(MessagesODV.ERROR_PARSE_COLUMN_HEADER_ROW, lineNumber, "column " + column + " shall be followed by "
						+ ODVConstants.QV_SEADATANET));
			}
			String label = column;
			String unit = null;
			boolean text = column.endsWith(ODVConstants.DBL_PT + ODVConstants.INDEXED_TEXT);
			Matcher withUnit = LABEL_WITH_UNIT.matcher(column);
			if (text) {
				// The suffix and the separator before it are cut off, and no unit is taken from a
				// text column.
				label = column.substring(0, column.length() - ODVConstants.INDEXED_TEXT.length() - 1);
			} else if (withUnit.matches()) {
				// Example: "Temperature [degC]" gives label "Temperature" and unit "degC"; the
				// lazy group and \s* leave out the space before the bracket.
				label = withUnit.group(1);
				unit = withUnit.group(2);
			}
			Parameter param = null;
			for (Parameter mapping : mappings) {
				// the subject is the label, or the whole column name when it holds the unit
				if (mapping.getCodeLocal().equals(label) || mapping.getCodeLocal().equals(column)) {
					param = mapping;
					// The unit is kept only when the mapping matched the bare label; when the
					// subject is the whole column name, the unit is part of the subject and the
					// local unit stays null.
					param.setUnitLocalLabel(mapping.getCodeLocal().equals(label) ? unit : null);
					break;
				}
			}
			if (param == null) {
				error(MessageFormat.format(MessagesODV.ERROR_OBJECT_PARAMETER_NOT_FOUND, column));
				continue;
			}
			// Removal stops a mapping from serving two columns: a repeated column name finds no
			// mapping and is reported as not found.
			mappings.remove(param);
			if (text) {
				param.setParameterType(Parameter.ParameterType.TEXT);
			}
			// Keys are assigned as parameters.size(), so they stay consecutive from 0 even when an
			// unmatched column is skipped, and then no longer equal the column pair position.
			parameters.put(parameters.size(), param);
		}
		return parameters;
	}

	/**
	 * Checks the P01 and P06 terms of a parameter: a deprecated term is replaced by the current
	 * one, an unknown term is a BODC term error. Sets the labels of the terms.
	 */
	private void checkBodcTerms(Parameter param) {
		SdnVocabularyManager vocabulary = ExternalResourcesManager.getInstance().getSdnVocabularyManager();
		try {
			// P01 and P06 are checked in separate try blocks, so a failure on one still lets the
			// other be checked and labelled.
			String replacement = vocabulary.checkBODCTerm(param.getCodeP01(), SdnVocabularyManager.LIST_P01);
			if (replacement != null) {
				logger.warn(MessageFormat.format(MessagesODV.bodcReplacement, SdnVocabularyManager.LIST_P01, param.getCodeP01(), replacement, param.getCodeLocal()));
				param.setCodeP01(replacement);
			}
			// The label is looked up after any replacement, so it belongs to the current term.
			param.setLabelP01(vocabulary.getP01Label(param.getCodeP01()));
		} catch (Exception e) {
			bodcTermError(MessageFormat.format(MessagesODV.ERROR_PARSE_OBJECT_PARAMETER, param.getCodeP01(), param.getCodeLocal(), e.getMessage()));
		}
		try {
			String replacement = vocabulary.checkBODCTerm(param.getCodeP06(), SdnVocabularyManager.LIST_P06);
			if (replacement != null) {
				logger.warn(MessageFormat.format(MessagesODV.bodcReplacement, SdnVocabularyManager.LIST_P06, param.getCodeP06(), replacement, param.getCodeLocal()));
				param.setCodeP06(replacement);
			}
			param.setLabelP06(vocabulary.getP06UnitLabel(param.getCodeP06()));
		} catch (Exception e) {
			bodcTermError(MessageFormat.format(MessagesODV.ERROR_PARSE_UNIT_PARAMETER, param.getCodeP06(), param.getCodeLocal(), e.getMessage()));
		}
	}

	/**
	 * Reads an SDN reference line, kept for every station or, when scoped, for one station
	 */
	private void addReference(String content) {
		try {
			SdnXLinkReference ref = SDNReferenceParser.parseReferenceRow(content);
			// Unscoped references go under the ALL key; scoped ones go under their scope string,
			// which CDI lookups combine from the EDMO code and LOCAL_CDI_ID.
			String key = ref.getScope() == null ? ODVConstants.ALL_STATIONS_KEY : ref.getScope();
			mapCdiRefs.computeIfAbsent(key, k -> new ArrayList<SdnXLinkReference>()).add(ref);
			// Every reference also goes into the model, whatever its scope.
			model.addSdnXLinkReference(ref);
		} catch (SDNXLinkBODCException e) {
			// A BODC failure inside a reference is caught first and counts as a term error; any
			// other parse failure counts as a header error.
			bodcTermError(MessageFormat.format(MessagesODV.bodcErrorInReference, Integer.toString(inputFile.getIndiceLine()), e.getMessage()));
		} catch (Exception e) {
			error(MessageFormat.format(MessagesODV.ERROR_PARSE_SEMANTIC_HEADER, Integer.toString(inputFile.getIndiceLine()), e.getMessage()));
		}
	}

	private void error(String message) {
		logger.error(message);
		hasErrors = true;
	}

	private void bodcTermError(String message) {
		logger.error(message);
		bodcTermError = true;
	}

	public boolean hasErrors() {
		return hasErrors;
	}

	public boolean getBodcTermError() {
		return bodcTermError;
	}

	public HashMap<String, List<SdnXLinkReference>> getMapCdiRefs() {
		return mapCdiRefs;
	}

	public OdvSpecificValidator getSpecifValidator() {
		return specifValidator;
	}

	public SdnModel getModel() {
		return model;
	}

	/**
	 * @return the format of the file, known once validated: the gauge format comes from the data
	 */
	public Format getFormat() {
		// specifValidator is only set by validate, so this must be called after it.
		return specifValidator.getFormat();
	}

	public boolean containsCdi(String cdi) {
		// Builds the full list on each call and searches it linearly.
		return getInputFileCdiIdList().contains(cdi);
	}

	/**
	 * @return the LOCAL_CDI_IDs of the stations, by cruise
	 */
	public List<String> getInputFileCdiIdList() {
		// A new list is built on each call; a LOCAL_CDI_ID shared by stations appears once per
		// station.
		List<String> cdiList = new ArrayList<String>();
		for (Cruise cruise : model.getCruises().values()) {
			for (Station station : cruise.getStations()) {
				cdiList.add(station.getLocalCDIId());
			}
		}
		return cdiList;
	}
}
