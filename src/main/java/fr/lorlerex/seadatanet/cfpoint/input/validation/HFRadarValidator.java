/*
 * Validates an HF radar netCDF file against its profile. It checks the file type, the Conventions
 * attribute, global attributes, dimensions, SDN variables, coordinate variables, and geophysical
 * and QC variables. Each problem is logged and recorded in the inherited hasErrors or hasWarnings
 * flag, so one run reports every problem instead of stopping at the first. The global attribute
 * pass decides from platform_code whether the file is RADIAL or TOTAL, and from sensor whether
 * radial coordinates use bearing/range or lat/lon, storing both in the shared model. Later checks
 * branch on those values and compare SDN data with the stored site_code and platform_code, so that
 * pass must run first.
 */
package fr.lorlerex.seadatanet.cfpoint.input.validation;

import fr.lorlerex.seadatanet.cfpoint.input.CFModel;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.sismer_tools.DateTools;

import java.io.IOException;
import java.util.HashSet;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Supplies the HF radar specific hooks of Validator. Every check here logs and flags instead of
 * throwing out of the hook, and blocks are isolated so one failure does not hide the checks that
 * follow it.
 */
public class HFRadarValidator extends Validator {

  private static final Logger logger = LogManager.getLogger(HFRadarValidator.class);

  /**
   * Trimmed site_code, stored only when it passes the 'HFR-' prefix test. It stays null otherwise,
   * and then both the platform_code prefix test and the SDN_CRUISE comparison are skipped.
   */
  private String siteCodeValue;
  /**
   * Raw, untrimmed platform_code, stored whenever it is non-blank, even if its prefix test failed.
   * SDN_STATION data must equal it exactly.
   */
  private String platformCodeValue;


  /**
   * Class constructor.
   */
  public HFRadarValidator(NetcdfFile inputFile) {
    // Fixes the base format to HFRadar. The RADIAL or TOTAL subtype is decided later, from
    // platform_code, during the global attribute pass.
    super(inputFile, CFModel.NETCDF_FORMAT.HFRadar);
  }


  @Override
  protected void checkNetCdfFileId(NetcdfFile inputFile) {

    // Check NetCDF version (4 classic model recommended, 3 allowed with a warning)
    String netCdfVersion = inputFile.getFileTypeId();
    // Exact comparison of the file type id. Version 4 passes silently, version 3 is accepted with
    // a warning, and any other id is an error.
    if (netCdfVersion.equals(ParameterValues.NETCDF_VERSION_4)) {
      // nothing to do
    }
    else {
      if (netCdfVersion.equals(ParameterValues.NETCDF_VERSION_3)) {
        logger.warn("netCDF - 3  is  allowed, but netCDF - 4  classic  model is recommended.");
        hasWarnings = true;
      }
      else {
        logger.error("Unsupported format.");
        hasErrors = true;
      }
    }
  }


  @Override
  protected void checkGlobalAttributeConvention(Attribute att) {

    // Each of these four strings must appear as a substring of the Conventions value; their order
    // and the separators between them are not checked.
    HashSet<String> conventionValues = new HashSet<>();
    conventionValues.add(ParameterValues.GLOBAL_ATTR_CONVENTIONS_CF_1_6);
    conventionValues.add(ParameterValues.GLOBAL_ATTR_CONVENTIONS_OSM_1_2);
    conventionValues.add(ParameterValues.GLOBAL_ATTR_CONVENTIONS_SDN_1_0);
    conventionValues.add(ParameterValues.GLOBAL_ATTR_CONVENTIONS_INSPIRE);


    // Stops at the first missing substring, so a value lacking several strings still logs a single
    // error. The message lists all expected strings rather than the missing one, so set iteration
    // order does not change the output.
    for (String value : conventionValues) {
      if (att.getStringValue().indexOf(value) == -1) {
        logger.error("[global attributes] Mandatory global attribute 'Conventions' value is deprecated: "
                + att.getStringValue() + " (expecting string containing : '" + String.join("', '", conventionValues) + "').");
        hasErrors = true;
        break;
      }
    }

  }


  @Override
  protected void checkSpecificGlobalAttributes(NetcdfFile inputFile) {

    // Reused by every attribute block below; each block reassigns it before reading it.
    Attribute att;

    att = inputFile.findGlobalAttribute(ParameterNames.SITE_CODE);
    if (att == null) {
      logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.SITE_CODE + "' not found.");
      hasErrors = true;
    }
    else {
      // Blank values fail first. The prefix test uses the untrimmed value and is case-sensitive,
      // so ' HFR-X' and 'hfr-X' both fail while 'HFR-X' passes.
      if (att.getStringValue() == null || att.getStringValue().trim().isEmpty() || !att.getStringValue().startsWith("HFR-")) {
        logger.error("[global attributes] Mandatory global attribute 'site_code' isn't a EIDOS " +
                "Series id of the HFR network. It must have the prefix 'HFR-'.");
        hasErrors = true;
      }
      else {
        // Stored trimmed. If site_code was rejected above, the field stays null and the later
        // comparisons that depend on it are skipped.
        this.siteCodeValue = att.getStringValue().trim();
      }
    }

    att = inputFile.findGlobalAttribute(ParameterNames.PLATFORM_CODE);
    if (att == null) {
      logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.PLATFORM_CODE + "' not found.");
      hasErrors = true;
    }
    else {
      if ((att.getStringValue() == null) || att.getStringValue().trim().isEmpty()) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.PLATFORM_CODE + "' is empty.");
        hasErrors = true;
      }
      else {
        // An indexOf result of 0 means platform_code begins with the site code. With site_code
        // 'HFR-X', 'HFR-X-Total' passes and 'A-HFR-X' fails. The test is skipped when site_code
        // was missing or invalid.
        if (this.siteCodeValue != null && att.getStringValue().indexOf(this.siteCodeValue) != 0) {
          logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.PLATFORM_CODE +
                  "' value must start with '" + ParameterNames.SITE_CODE + "' value.");
          hasErrors = true;
        }
        // Kept even when the prefix test failed, so the SDN_STATION comparison can still run.
        this.platformCodeValue = att.getStringValue();

        // Set HF Radar type (RADIAL or TOTAL)
        if (att.getStringValue().indexOf("Total") == -1) {
          this.model.setHfradarFormat(CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL);
          logger.info("HFRadar RADIAL detected.");
        }
        else {
          this.model.setHfradarFormat(CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL);
          logger.info("HFRadar TOTAL detected.");
        }

        // Must come after setHfradarFormat, because getHFRDimensions reads the format just set and
        // consults sensor only for RADIAL files.
        this.model.setHfradarDimensionsFormat(getHFRDimensions());
      }
    }

    // Presence-only checks. The boolean result is ignored where no rule applies to the value
    // itself.
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.DATA_MODE);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.DOA_ESTIMATION_METHOD);

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.HFRADAR_FEATURE_TYPE);

    att = inputFile.findGlobalAttribute(ParameterNames.CALIBRATION_TYPE);
    if (att == null) {
      logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CALIBRATION_TYPE + "' not found.");
      hasErrors = true;
    }
    else {
      if ((att.getStringValue() == null) || att.getStringValue().trim().isEmpty()) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CALIBRATION_TYPE + "' is empty.");
        hasErrors = true;
      }
      else {
        // The file's value is lowercased before each lookup in this set, so letter case in the
        // file does not matter for matching.
        String calibrationTypeValue = att.getStringValue();
        HashSet<String> calibrationTypeValues = new HashSet<>();
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_NONE);
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_IDEAL);
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_APM);
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_FULL);
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_INTERNAL);
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_PHYSICAL);
        calibrationTypeValues.add(ParameterValues.CALIBRATION_TYPE_AEA);

        if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) { // For HF RADAR TOTAL
          // TOTAL files hold a list of '<key>: <value>' pairs separated by ';'. A trailing ';' is
          // harmless because String.split drops trailing empty strings. However, 'A: x;; B: y'
          // yields an empty element, which splits into one part and is reported as bad syntax.
          String[] elements = calibrationTypeValue.split(";");

          for (String element : elements) {
            // Splits on every ':' with no limit, so a value that itself contains ':' yields three
            // or more parts and is rejected as bad syntax.
            String[] splittedElement = element.trim().split(":");

            if (splittedElement.length != 2) {
              logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CALIBRATION_TYPE +
                      "' must follow the syntax '<key>: <value>; <key>: <value>; ...'.");
              hasErrors = true;
              // Only the first malformed element is reported; the rest of the list is not
              // examined.
              break;
            }
            else {
              if (!calibrationTypeValues.contains(splittedElement[1].trim().toLowerCase())) {
                logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CALIBRATION_TYPE + "': '" + splittedElement[0].trim() +
                        "' element value must be one of '" + String.join("', '", calibrationTypeValues) +  "'.");
                hasErrors = true;
                break;
              }
            }
          }
        }
        else { // For HF RADAR RADIAL
          // RADIAL files hold a single value. It is lowercased but not trimmed, so surrounding
          // spaces make the lookup fail.
          if (!calibrationTypeValues.contains(calibrationTypeValue.toLowerCase())) {
            logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CALIBRATION_TYPE + "': '" + calibrationTypeValue +
                    "' element value must be one of '" + String.join("', '", calibrationTypeValues) +  "'.");
            hasErrors = true;
          }
        }
      }
    }

    att = inputFile.findGlobalAttribute(ParameterNames.LAST_CALIBRATION_DATE);
    if (att == null) {
      logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.LAST_CALIBRATION_DATE + "' not found.");
      hasErrors = true;
    }
    else {
      if ((att.getStringValue() == null) || att.getStringValue().trim().isEmpty()) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.LAST_CALIBRATION_DATE +  "' is empty.");
        hasErrors = true;
      }
      else {
        String lastCalibrationDateValue = att.getStringValue();

        if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) { // For HF RADAR TOTAL
          // Same '<key>: <value>; ...' list layout as calibration_type for TOTAL files; each value
          // must be an ISO UTC date.
          String[] elements = lastCalibrationDateValue.split(";");

          for (String element : elements) {
            // The limit of 2 keeps the colons of the time part inside the value. For example, 'A:
            // <date>T<hh>:<mm>:<ss>Z' splits into 'A' and the whole timestamp, not into four
            // parts.
            String[] splittedElement = element.trim().split(":", 2);

            if (splittedElement.length != 2) {
              logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.LAST_CALIBRATION_DATE +
                      "' must follow the syntax '<key>: <value>; <key>: <value>; ...'.");
              hasErrors = true;
              break;
            }
            else {
              String dateTimeString = splittedElement[1].trim();

              // DateTools.isIsoUtcDate decides which forms are accepted. The first failing element
              // stops the loop, so only one error is logged.
              if (!DateTools.isIsoUtcDate(dateTimeString)) {
                logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.LAST_CALIBRATION_DATE + "'': '" +
                        splittedElement[0].trim() + "' element value must be in ISO 8601 date UTC format.");
                hasErrors = true;
                break;
              }
            }
          }
        }
        else { // For HF RADAR RADIAL
          // A RADIAL file carries one date; it is trimmed before validation, unlike the RADIAL
          // calibration_type value.
          final String dateTimeString = lastCalibrationDateValue.trim();

          if (!DateTools.isIsoUtcDate(dateTimeString)) {
            logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.LAST_CALIBRATION_DATE + "'': '" +
                    dateTimeString + "' element value must be in ISO 8601 date UTC format.");
            hasErrors = true;
          }
        }
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.CALIBRATION_LINK);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.SUMMARY, false);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.SOURCE);

    att = inputFile.findGlobalAttribute(ParameterNames.SOURCE_PLATFORM_CATEGORY_CODE);
    if (att == null) {
      logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.SOURCE_PLATFORM_CATEGORY_CODE + "' not found.");
      hasErrors = true;
    }
    else {
      // Must equal the string '17' exactly, with no surrounding spaces or other formatting.
      if (!att.getStringValue().equals("17")) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.SOURCE_PLATFORM_CATEGORY_CODE + "' value must be '17'.");
        hasErrors = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.INSTITUTION, false);

    att = inputFile.findGlobalAttribute(ParameterNames.INSTITUTION_EDMO_CODE);
    if (att == null) {
      logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.INSTITUTION_EDMO_CODE + "' not found.");
      hasErrors = true;
    }
    else {
      try {
        // Only whether parsing succeeds matters. Surrounding spaces or a value beyond the int
        // range fail, while a leading '+' is accepted by Integer.parseInt.
        Integer.parseInt(att.getStringValue());
      }
      catch (NumberFormatException e) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.INSTITUTION_EDMO_CODE + "' must be an integer.");
        hasErrors = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.DATA_ASSEMBLY_CENTER, false);

    // Expected: RV_HF_ or TV_HF_ prefix, followed by <platform_code>_<YYYYMM> or <YYYYMMDD>_<YYYYMMDD>
    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.ID)) {
      // Gathers every id failure, thrown exceptions included, into one error message logged after
      // the checks.
      Boolean thisCheckHasErrors = false;

      try {
        att = inputFile.findGlobalAttribute(ParameterNames.ID);
        String idValue = att.getStringValue();
        // Read directly from the file rather than from platformCodeValue. If platform_code is
        // missing, the null lookup throws, and the catch below turns that into an id syntax error.
        String platformCode = inputFile.findGlobalAttribute(ParameterNames.PLATFORM_CODE).getStringValue();

        // Because && binds tighter than ||, this reads (RADIAL with prefix 'RV_HF_') or (TOTAL
        // with prefix 'TV_HF_'). An id shorter than six characters makes substring throw, which is
        // caught below. If no format was set, neither side holds and the id fails.
        if ((this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL) && (idValue.substring(0, 6).equals("RV_HF_"))
                || ((this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) && (idValue.substring(0, 6).equals("TV_HF_")))) {
          // The remainder must split on '_' into exactly two parts. A platform code that contains
          // '_' therefore cannot pass: 'RV_HF_A_B_<YYYYMM>' gives three parts.
          String[] idElements = idValue.substring(6).split("_");

          if (idElements.length == 2) { // <platform_code>_<YYYYMM> or <YYYYMMDD>_<YYYYMMDD>
            // If the first part equals the platform code, the second must be a YYYYMM date;
            // otherwise both parts must be YYYYMMDD dates. With platform code 'P1',
            // 'TV_HF_P1_<YYYYMM>' takes the first path.
            if (idElements[0].equals(platformCode)) {
              if (!DateTools.isStringValidDate(idElements[1], "YYYYMM")) {
                thisCheckHasErrors = true;
              }
            }
            else {
              if (!DateTools.isStringValidDate(idElements[0], "YYYYMMDD") || !DateTools.isStringValidDate(idElements[1], "YYYYMMDD")) {
                thisCheckHasErrors = true;
              }
            }
          }
          else {
            thisCheckHasErrors = true;
          }
        }
        else {
          thisCheckHasErrors = true;
        }
      }
      catch (Exception e) {
        thisCheckHasErrors = true;
      }

      if (thisCheckHasErrors) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.ID +
                "' must have the syntax '[TV, RV]_HF_<platform_code>_<YYYYMM>' or '[TV, RV]_HF_<YYYYMMDD>_<YYYYMMDD>'.");
        hasErrors = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.DATA_TYPE);

    // The set only groups the two bound names for one shared check. Iteration order affects only
    // the order of logged messages.
    HashSet<String> latitudes = new HashSet<String>();
    latitudes.add(ParameterNames.GEOSPATIAL_LAT_MIN);
    latitudes.add(ParameterNames.GEOSPATIAL_LAT_MAX);

    for (String coordName : latitudes) {
      checkGeospatialAttribute(inputFile, coordName, Validator.GeoCoord.LAT);
    }

    HashSet<String> longitudes = new HashSet<String>();
    longitudes.add(ParameterNames.GEOSPATIAL_LON_MIN);
    longitudes.add(ParameterNames.GEOSPATIAL_LON_MAX);

    for (String coordName : longitudes) {
      checkGeospatialAttribute(inputFile, coordName, Validator.GeoCoord.LON);
    }

    // Uses the inherited isNumeric. The vertical minimum and maximum are each validated on their
    // own.
    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.GEOSPATIAL_VERTICAL_MIN)) {
      att = inputFile.findGlobalAttribute(ParameterNames.GEOSPATIAL_VERTICAL_MIN);
      if (!isNumeric(att.getStringValue())) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.GEOSPATIAL_VERTICAL_MIN +
                "' value must be a number.");
        hasErrors = true;
      }
    }

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.GEOSPATIAL_VERTICAL_MAX)) {
      att = inputFile.findGlobalAttribute(ParameterNames.GEOSPATIAL_VERTICAL_MAX);
      if (!isNumeric(att.getStringValue())) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.GEOSPATIAL_VERTICAL_MAX +
                "' value must be a number.");
        hasErrors = true;
      }
    }

    // Both coverage bounds must pass DateTools.isIsoUtcDate, each checked separately.
    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.TIME_COVERAGE_START)) {
      att = inputFile.findGlobalAttribute(ParameterNames.TIME_COVERAGE_START);
      if (!DateTools.isIsoUtcDate(att.getStringValue())) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.TIME_COVERAGE_START +
                "' value must be an ISO 8601 date.");
        hasErrors = true;
      }
    }

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.TIME_COVERAGE_END)) {
      att = inputFile.findGlobalAttribute(ParameterNames.TIME_COVERAGE_END);
      if (!DateTools.isIsoUtcDate(att.getStringValue())) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.TIME_COVERAGE_END + "' value must be an ISO 8601 " +
                "date.");
        hasErrors = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.FORMAT_VERSION);

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.UPDATE_INTERVAL)) {
      att = inputFile.findGlobalAttribute(ParameterNames.UPDATE_INTERVAL);
      // Accepts the exact lowercase literal 'void', or any string DateTools accepts as an ISO 8601
      // duration.
      if (!"void".equals(att.getStringValue()) && !(DateTools.isIsoDuration(att.getStringValue()))) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.UPDATE_INTERVAL +
                "' value must be an ISO 8601 duration or 'void'.");
        hasErrors = true;
      }
    }

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.CITATION)) {
      att = inputFile.findGlobalAttribute(ParameterNames.CITATION);
      // An indexOf result of 0 requires the citation to begin with this fixed sentence. Text after
      // it is allowed; anything before it, even a space, fails.
      if (att.getStringValue().indexOf("These data were collected and made freely available by the SeaDataNet project and the programs that contribute to it.") != 0) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.CITATION + "' value must contain the valid text.");
        hasErrors = true;
      }
    }

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.DISTRIBUTION_STATEMENT)) {
      att = inputFile.findGlobalAttribute(ParameterNames.DISTRIBUTION_STATEMENT);
      // Exact equality with the whole statement, so any added text, case change or whitespace
      // fails.
      if (!att.getStringValue().equals("These data follow SeaDataNet standards; they are public and free of charge. User assumes all risk for use of data. User must display citation in any publication or product using data. User must contact PI prior to any commercial use of data.")) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.DISTRIBUTION_STATEMENT + "' value must be the valid text.");
        hasErrors = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.PUBLISHER_NAME, false);

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.PUBLISHER_EMAIL, false)) {
      att = inputFile.findGlobalAttribute(ParameterNames.PUBLISHER_EMAIL);
      // Only checks that an '@' is present, and a failure raises a warning rather than an error.
      if ((att.getStringValue().indexOf("@") == -1)) {
        logger.warn("[global attributes] Mandatory global attribute '" + ParameterNames.PUBLISHER_EMAIL + "' value must be a valid e-mail " +
                "address.");
        hasWarnings = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.PUBLISHER_URL, false);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.LICENSE, false);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.ACKNOWLEDGMENT, false);

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.DATE_CREATED)) {
      att = inputFile.findGlobalAttribute(ParameterNames.DATE_CREATED);
      if (!DateTools.isIsoUtcDate(att.getStringValue())) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.DATE_CREATED + "' value must be an ISO 8601 date.");
        hasErrors = true;
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.HISTORY, false);

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.DATE_MODIFIED)) {
      att = inputFile.findGlobalAttribute(ParameterNames.DATE_MODIFIED);
      if (!DateTools.isIsoUtcDate(att.getStringValue())) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.DATE_MODIFIED + "' value must be an ISO 8601 date.");
        hasErrors = true;
      }
    }

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.DATE_UPDATE)) {
      att = inputFile.findGlobalAttribute(ParameterNames.DATE_UPDATE);
      String dateUpdateString = att.getStringValue();
      if (!DateTools.isIsoUtcDate(dateUpdateString)) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.DATE_UPDATE + "' value must be an ISO 8601 date.");
        hasErrors = true;
      }
      else { // Control DATE_UPDATE = DATE_MODIFIED
        // date_update must repeat date_modified character for character. When date_modified is
        // absent its value is taken as the empty string, which a non-empty date_update can never
        // match, so an error is logged. Equal instants written in different forms also fail.
        Attribute dateModifiedAttribute = inputFile.findGlobalAttribute(ParameterNames.DATE_MODIFIED);
        String dateModifiedString = "";

        if (dateModifiedAttribute != null && dateModifiedAttribute.getStringValue() != null) {
          dateModifiedString = dateModifiedAttribute.getStringValue();
        }

        if (!dateModifiedString.equals(dateUpdateString)) {
          logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.DATE_UPDATE +
                  "' value must be equal to '" + ParameterNames.DATE_MODIFIED + "' value.");
          hasErrors = true;
        }
      }
    }

    if (this.checkGlobalAttributePresentNotEmpty(ParameterNames.PROCESSING_LEVEL)) {
      String attValue = inputFile.findGlobalAttribute(ParameterNames.PROCESSING_LEVEL).getStringValue();

      // TOTAL requires '3B' and RADIAL requires '2B'. With no format set, neither branch fires and
      // any non-empty value passes.
      if ((this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) && !"3B".equals(attValue)) {
        logger.error("[global attributes] Mandatory global attribute '" + ParameterNames.PROCESSING_LEVEL +
                "' value must be equal to '3B' for RADAR TOTAL.");
        hasErrors = true;
      }
      else {
        if ((this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL) && !"2B".equals(attValue)) {
          logger.error("[global attributes] Mandatory global attribute '" +
                  ParameterNames.PROCESSING_LEVEL + "' value must be equal to '2B' for RADAR RADIAL.");
          hasErrors = true;
        }
      }
    }

    this.checkGlobalAttributePresentNotEmpty(ParameterNames.CONTRIBUTOR_NAME, false);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.CONTRIBUTOR_ROLE, false);
    this.checkGlobalAttributePresentNotEmpty(ParameterNames.CONTRIBUTOR_EMAIL, false);
  }


  /**
   * Checks one geospatial bound: it must be present and non-empty, parse as a float, and lie
   * inside the inclusive range [-90, 90] for LAT or [-180, 180] for LON. Parse failures and range
   * failures share one error message that prints the limits. For example, '100' as a latitude
   * fails because 100 > 90, while '-90' passes.
   */
  private void checkGeospatialAttribute(NetcdfFile inputFile, String parameterName, Validator.GeoCoord latOrLon) {

    if (this.checkGlobalAttributePresentNotEmpty(parameterName)) {
      Boolean thisCheckHasErrors = false;
      Attribute att = inputFile.findGlobalAttribute(parameterName);
      float min;
      float max;

      if (latOrLon == Validator.GeoCoord.LAT) {
        min = -90;
        max = 90;
      }
      else {
        min = -180;
        max = 180;
      }

      try {
        // Float.parseFloat tolerates surrounding whitespace. Any exception, including one from a
        // null value, lands in the catch and is reported the same way as an out-of-range value.
        float coordValue = Float.parseFloat(att.getStringValue());

        if ((coordValue < min) || (coordValue > max)) {
          thisCheckHasErrors = true;
        }
      }
      catch (Exception e) {
        thisCheckHasErrors = true;
      }

      if (thisCheckHasErrors) {
        logger.error("[global attributes] Mandatory global attribute '" + parameterName + "' must be a float value between " + min + " and " +
                max + ".");
        hasErrors = true;
      }
    }
  }


  /**
   * Checks dimensions by name only. Apart from DEPTH, whose length must be exactly 1, sizes are
   * not examined. This method reads the model passed in rather than this.model.
   */
  @Override
  protected void checkSpecificDimensions(NetcdfFile inputFile, CFModel model) {

    Dimension dimension;

    dimension = inputFile.findDimension(ParameterNames.TIME);
    if (dimension == null) {
      logger.error("[dimensions] Mandatory dimension 'TIME' not found.");
      hasErrors = true;
    }

    dimension = inputFile.findDimension(ParameterNames.DEPTH);
    if (dimension == null) {
      logger.error("[dimensions] Mandatory dimension 'DEPTH' not found.");
      hasErrors = true;
    }
    else {
      if (dimension.getLength() != 1) {
        logger.error("[dimensions] Mandatory dimension 'DEPTH' length shall be 1.");
        hasErrors = true;
      }
    }

    // Any format other than TOTAL, including an unset one, takes the radial branch and therefore
    // needs the sensor attribute.
    if (model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) {
      dimension = inputFile.findDimension(ParameterNames.LATITUDE);
      if (dimension == null) {
        logger.error("[dimensions] Mandatory dimension 'LATITUDE' not found.");
        hasErrors = true;
      }

      dimension = inputFile.findDimension(ParameterNames.LONGITUDE);
      if (dimension == null) {
        logger.error("[dimensions] Mandatory dimension 'LONGITUDE' not found.");
        hasErrors = true;
      }
    }
    else {
      // Uses the same sensor rules as getHFRDimensions. A case-insensitive 'CODAR' requires the
      // BEAR and RNGE dimensions, and 'WERA' requires LATITUDE and LONGITUDE. CODAR wins when both
      // words appear. An unmatched or missing sensor is logged here as well, so the same message
      // may appear twice.
      if (checkGlobalAttributePresentNotEmpty(ParameterNames.SENSOR)) {
        Attribute sensorAttribute = inputFile.findGlobalAttribute(ParameterNames.SENSOR);

        if (sensorAttribute.getStringValue().toUpperCase().contains("CODAR")) {
          dimension = inputFile.findDimension(ParameterNames.BEAR);
          if (dimension == null) {
            logger.error("[dimensions] Mandatory dimension 'BEAR' not found.");
            hasErrors = true;
          }

          dimension = inputFile.findDimension(ParameterNames.RNGE);
          if (dimension == null) {
            logger.error("[dimensions] Mandatory dimension 'RNGE' not found.");
            hasErrors = true;
          }
        }
        else {
          if (sensorAttribute.getStringValue().toUpperCase().contains("WERA")) {
            dimension = inputFile.findDimension(ParameterNames.LATITUDE);
            if (dimension == null) {
              logger.error("[dimensions] Mandatory dimension 'LATITUDE' not found.");
              hasErrors = true;
            }

            dimension = inputFile.findDimension(ParameterNames.LONGITUDE);
            if (dimension == null) {
              logger.error("[dimensions] Mandatory dimension 'LONGITUDE' not found.");
              hasErrors = true;
            }
          }
          else {
            logger.error("[dimensions] 'sensor' global attribute value can't discriminate radial coordinates.");
            hasErrors = true;
          }
        }
      }
      else {
        logger.error("[dimensions] 'sensor' global attribute not found, can't discriminate radial coordinates.");
        hasErrors = true;
      }
    }

    // These three dimensions are required for both RADIAL and TOTAL files.
    dimension = inputFile.findDimension(ParameterNames.MAXSITE);
    if (dimension == null) {
      logger.error("[dimensions] Mandatory dimension 'MAXSITE' not found.");
      hasErrors = true;
    }

    dimension = inputFile.findDimension(ParameterNames.MAXINST);
    if (dimension == null) {
      logger.error("[dimensions] Mandatory dimension 'MAXINST' not found.");
      hasErrors = true;
    }

    dimension = inputFile.findDimension(ParameterNames.REFMAX);
    if (dimension == null) {
      logger.error("[dimensions] Mandatory dimension 'REFMAX' not found.");
      hasErrors = true;
    }
  }

  /**
   * Each SDN variable has its own try block, so an aborted check logs one line and the next
   * variable is still examined.
   */
  @Override
  protected void checkSpecificSDNVars() {
    // SDN:CF:CHAR:CRUISE (cruise)
    try {
      Variable var = this.checkVarPresenceAndType(ParameterNames.SDN_CRUISE,
              DataType.CHAR, CFModel.VAR_CATEGORY.SDN,
              Validator.PRESENCE.MANDATORY);

      checkVariableDimensions(var, new String[] { "STRING" });

      Attribute attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
              Validator.PRESENCE.MANDATORY);
      checkAttributeValueIsExpectedString(var, attr, "Grid grouping label");

      // Value must be the same as the "site_code" attribute
      if (this.siteCodeValue != null) {
        // Reads SDN_CRUISE data through the validation reader, which may throw IOException,
        // handled by the second catch. The comparison runs only when the global attribute pass
        // stored site_code, and a null read skips it.
        String SDNCruiseValue = this.getValidationReader().getFRadarSDNCruise();
        if ((SDNCruiseValue != null) && !SDNCruiseValue.equals(this.siteCodeValue)) {
          logger.error("[SDN_CRUISE] Value must be equal to site_code attribute.");
          hasErrors = true;
        }
      }
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + ParameterNames.SDN_CRUISE);
      hasErrors = true;
    }
    catch (IOException e) {
      logger.error("Check on variable aborted " + ParameterNames.SDN_CRUISE);
      hasErrors = true;
    }

    // SDN:CF:CHAR:STATION (station)
    try {
      Variable var = this.checkVarPresenceAndType(ParameterNames.SDN_STATION,
              DataType.CHAR, CFModel.VAR_CATEGORY.SDN,
              Validator.PRESENCE.MANDATORY);

      checkVariableDimensions(var, new String[] { "STRING" });

      Attribute attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
              Validator.PRESENCE.MANDATORY);
      checkAttributeValueIsExpectedString(var, attr, "Grid label");

      // Value must be the same as the "platform_code" attribute
      if (this.platformCodeValue != null) {
        // Exact, untrimmed comparison with the stored platform_code. It is skipped when
        // platform_code was blank or when the reader returns null.
        String SDNStationValue = this.getValidationReader().getFRadarSDNStation();
        if ((SDNStationValue != null) && !SDNStationValue.equals(this.platformCodeValue)) {
          logger.error("[SDN_STATION] Value must be equal to platform_code attribute.");
          hasErrors = true;
        }
      }
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + ParameterNames.SDN_STATION);
      hasErrors = true;
    }
    catch (IOException e) {
      logger.error("Check on variable aborted " + ParameterNames.SDN_STATION);
      hasErrors = true;
    }

    // SDN:CF:CHAR:LOCAL_CDI_ID (local_cdi_id)
    try {
      Variable var = this.checkVarPresenceAndType(ParameterNames.SDN_LOCAL_CDI_ID,
              DataType.CHAR, CFModel.VAR_CATEGORY.SDN,
              Validator.PRESENCE.MANDATORY);

      checkVariableDimensions(var, new String[] { "STRING" });

      Attribute attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
              Validator.PRESENCE.MANDATORY);
      // Only long_name is tested here; the identifier's content is not read.
      checkAttributeValueIsExpectedString(var, attr, "SeaDataNet CDI identifier");
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + ParameterNames.SDN_LOCAL_CDI_ID);
      hasErrors = true;
    }

    // SDN:CF:INT:EDMO_CODE (edmo_code)
    try {
      // Accepts either INT or SHORT, and the variable must be dimensioned by MAXINST alone.
      Variable var = this.checkVarPresenceAndTypes(ParameterNames.SDN_EDMO_CODE,
              new DataType[]{DataType.INT, DataType.SHORT}, CFModel.VAR_CATEGORY.SDN,
              Validator.PRESENCE.MANDATORY);

      checkVariableDimensions(var, new String[] { ParameterNames.MAXINST });

      Attribute attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
              Validator.PRESENCE.MANDATORY);
      checkAttributeStringNotEmpty(var, attr, Validator.PRESENCE.MANDATORY);
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + ParameterNames.SDN_EDMO_CODE);
      hasErrors = true;
    }

    // SDN:CF:CHAR:REFERENCE
    // SDN:CF:CHAR:XLINK
    detectReferencesType();

    // These flags are read after detectReferencesType runs. The reference variable takes
    // precedence, so when both flags are true only the reference variable is checked.
    if (this.model.hasSDNReferences()) {
      try {
        // Presence is OPTIONAL here because this branch is entered only when the model already
        // reports the variable.
        Variable var = this.checkVarPresenceAndType(
                this.inputFile.findVariable(ParameterNames.SDN_REFERENCE).getName(),
                DataType.CHAR, CFModel.VAR_CATEGORY.SDN,
                Validator.PRESENCE.OPTIONAL);

        checkVariableDimensions(var, new String[] { "STRING" });

        Attribute attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
                Validator.PRESENCE.MANDATORY);
        checkAttributeValueIsExpectedString(var, attr,
                "Usage metadata reference");
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.SDN_REFERENCE);
        hasErrors = true;
      }
    }
    else if (this.model.hasSDNXLinks()) {
      try {
        Variable var = this.checkVarPresenceAndType(
                this.inputFile.findVariable(ParameterNames.SDN_XLINK).getName(),
                DataType.CHAR, CFModel.VAR_CATEGORY.SDN,
                Validator.PRESENCE.OPTIONAL);

        // The xlink variable is two-dimensional over REFMAX and STRING, unlike the one-dimensional
        // reference variable.
        checkVariableDimensions(var, new String[] { ParameterNames.REFMAX, "STRING" });

        Attribute attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
                Validator.PRESENCE.MANDATORY);
        checkAttributeValueIsExpectedString(var, attr,
                "External resource linkages");
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.SDN_XLINK);
        hasErrors = true;
      }
    }
  }


  /**
   * Only radial files with the bearing/range layout (a CODAR sensor) get coordinate checks here;
   * TOTAL files and lat/lon radial files skip the method body. BEAR must be axis X and RNGE must
   * be axis Y, each one-dimensional over its own name. Either FLOAT or DOUBLE is accepted for
   * both.
   */
  @Override
  protected void checkSpecificCoordVars() {
    // BEAR (BEAR)
    if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL) {
      if (this.model.getHfradarDimensionsFormat() == CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE) {
        try {
          Variable var = this.checkVarPresenceAndTypes(ParameterNames.BEAR,
                  new DataType[]{DataType.FLOAT, DataType.DOUBLE}, CFModel.VAR_CATEGORY.COORD,
                  Validator.PRESENCE.MANDATORY);

          checkVariableDimensions(var, new String[]{ParameterNames.BEAR});

          Attribute attr = this.checkAttributePresence(var, ParameterNames.AXIS,
                  Validator.PRESENCE.MANDATORY);
          checkAttributeValueIsExpectedString(var, attr, "X");

          attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
                  Validator.PRESENCE.MANDATORY);
          // A mismatched long_name or units value is only a warning (Level.WARN). The axis and
          // ancillary_variables checks use the overload without a level.
          checkAttributeValueIsExpectedString(var, attr, "Bearing away from instrument", Level.WARN);

          attr = this.checkAttributePresence(var, ParameterNames.STANDARD_NAME,
                  Validator.PRESENCE.OPTIONAL_RECOMMENDED);
          // standard_name is only checked for presence. units is compared only when present,
          // because an OPTIONAL_RECOMMENDED lookup can return null.
          attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                  Validator.PRESENCE.OPTIONAL_RECOMMENDED);
          if (attr != null)
            checkAttributeValueIsExpectedString(var, attr, "degrees_true", Level.WARN);

          attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                  Validator.PRESENCE.MANDATORY);
          checkAttributeValueIsExpectedString(var, attr, "POSITION_SEADATANET_QC");

          // Fixed P01 parameter and P06 unit codes, each paired with its expected label.
          checkAttributesSDNParameterAndUomIsExpectedValues(var,
                  "SDN:P01::BEARRFTR",
                  "Bearing",
                  "SDN:P06::UABB",
                  "Degrees true");

          // Instrument attributes are checked against the 'L22' collection at OPTIONAL presence,
          // so files without them still pass.
          checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22",
                  ParameterNames.SDN_INSTRUMENT_URN,
                  ParameterNames.SDN_INSTRUMENT_NAME,
                  Validator.PRESENCE.OPTIONAL);
        }
        catch (ValidationException e) {
          logger.error("Check on variable aborted " + ParameterNames.BEAR);
          hasErrors = true;
        }

        // RNGE (RNGE)
        try {
          // Same sequence of checks as BEAR, with range-specific names, labels and codes.
          Variable var = this.checkVarPresenceAndTypes(ParameterNames.RNGE,
                  new DataType[]{DataType.FLOAT, DataType.DOUBLE}, CFModel.VAR_CATEGORY.COORD,
                  Validator.PRESENCE.MANDATORY);

          checkVariableDimensions(var, new String[]{ParameterNames.RNGE});

          Attribute attr = this.checkAttributePresence(var, ParameterNames.AXIS,
                  Validator.PRESENCE.MANDATORY);
          checkAttributeValueIsExpectedString(var, attr, "Y");

          attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME,
                  Validator.PRESENCE.MANDATORY);
          checkAttributeValueIsExpectedString(var, attr, "Range away from instrument", Level.WARN);

          attr = this.checkAttributePresence(var, ParameterNames.STANDARD_NAME,
                  Validator.PRESENCE.OPTIONAL_RECOMMENDED);
          attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                  Validator.PRESENCE.OPTIONAL_RECOMMENDED);
          if (attr != null)
            checkAttributeValueIsExpectedString(var, attr, "m", Level.WARN);

          attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                  Validator.PRESENCE.MANDATORY);
          checkAttributeValueIsExpectedString(var, attr, "POSITION_SEADATANET_QC");

          checkAttributesSDNParameterAndUomIsExpectedValues(var,
                  "SDN:P01::RIFNAX01",
                  "Range (from fixed reference point) by unspecified GPS system",
                  "SDN:P06::ULKM",
                  "Kilometres");

          checkAttributesSDNParameterAndUomIsBODCCompliant(var, "L22",
                  ParameterNames.SDN_INSTRUMENT_URN,
                  ParameterNames.SDN_INSTRUMENT_NAME,
                  Validator.PRESENCE.OPTIONAL);
        }
        catch (ValidationException e) {
          logger.error("Check on variable aborted " + ParameterNames.RNGE);
          hasErrors = true;
        }
      }
    }
  }


  /**
   * EWCT and NSCT are required in both formats. TOTAL files add EWCS, NSCS and GDOP, and RADIAL
   * files add RDVA and DRVA. Each block runs checkHfRadarDataVar, the dimension check and a units
   * value check. Every block except GDOP also checks fixed SDN parameter and unit codes.
   */
  @Override
  protected void checkSpecificGeophysicalVars(String zVarName) {
    // EWCT (EWCT)
    try {
      Variable var = this.checkVarPresence(ParameterNames.HFR_EWCT,
              CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

      // checkHfRadarDataVar catches its own failures, so a missing attribute there does not skip
      // the dimension and units checks that follow.
      checkHfRadarDataVar(var);

      checkGeophysicalVariableDimensions(var);

      Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
              Validator.PRESENCE.MANDATORY);
      checkAttributeValueIsExpectedString(var, attr, "m s-1");

      checkAttributesSDNParameterAndUomIsExpectedValues(var,
              "SDN:P01::LCEWZZ01",
              "Eastward current velocity in the water body",
              "SDN:P06::UVAA",
              "Metres per second");

      // Presence only; no value is compared for ancillary_variables here.
      attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
              Validator.PRESENCE.MANDATORY);
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + ParameterNames.HFR_EWCT);
      hasErrors = true;
    }

    // NSCT (NSCT)
    try {
      Variable var = this.checkVarPresence(ParameterNames.HFR_NSCT,
              CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

      checkHfRadarDataVar(var);

      checkGeophysicalVariableDimensions(var);

      Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
              Validator.PRESENCE.MANDATORY);
      checkAttributeValueIsExpectedString(var, attr, "m s-1");

      checkAttributesSDNParameterAndUomIsExpectedValues(var,
              "SDN:P01::LCNSZZ01",
              "Northward current velocity in the water body",
              "SDN:P06::UVAA",
              "Metres per second");

      attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
              Validator.PRESENCE.MANDATORY);
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + ParameterNames.HFR_NSCT);
      hasErrors = true;
    }

    // EWCS (EWCS)
    if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) {
      try {
        Variable var = this.checkVarPresence(ParameterNames.HFR_EWCS,
                CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

        checkHfRadarDataVar(var);

        checkGeophysicalVariableDimensions(var);

        Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                Validator.PRESENCE.MANDATORY);
        checkAttributeValueIsExpectedString(var, attr, "m s-1");

        checkAttributesSDNParameterAndUomIsExpectedValues(var,
                "SDN:P01::SDEWZZZZ",
                "Eastward current velocity standard deviation in the water body",
                "SDN:P06::UVAA",
                "Metres per second");

        attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                Validator.PRESENCE.MANDATORY);
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.HFR_EWCS);
        hasErrors = true;
      }

      // NSCS (NSCS)
      try {
        Variable var = this.checkVarPresence(ParameterNames.HFR_NSCS,
                CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

        checkHfRadarDataVar(var);

        checkGeophysicalVariableDimensions(var);

        Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                Validator.PRESENCE.MANDATORY);
        checkAttributeValueIsExpectedString(var, attr, "m s-1");

        checkAttributesSDNParameterAndUomIsExpectedValues(var,
                "SDN:P01::SDNSZZZZ",
                "Northward current velocity standard deviation in the water body",
                "SDN:P06::UVAA",
                "Metres per second");

        attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                Validator.PRESENCE.MANDATORY);
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.HFR_NSCS);
        hasErrors = true;
      }


      // GDOP (GDOP)
      try {
        Variable var = this.checkVarPresence(ParameterNames.HFR_GDOP,
                CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

        checkHfRadarDataVar(var);

        checkGeophysicalVariableDimensions(var);

        Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                Validator.PRESENCE.MANDATORY);
        // GDOP is dimensionless, so units must be '1', and no SDN parameter codes are checked for
        // it.
        checkAttributeValueIsExpectedString(var, attr, "1");

        attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                Validator.PRESENCE.MANDATORY);
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.HFR_GDOP);
        hasErrors = true;
      }
    }

    // A separate if rather than an else: with no format set, neither the TOTAL nor the RADIAL
    // variables are checked.
    if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL) {
      // RDVA (RDVA)
      try {
        Variable var = this.checkVarPresence(ParameterNames.HFR_RDVA,
                CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

        checkHfRadarDataVar(var);

        checkGeophysicalVariableDimensions(var);

        Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                Validator.PRESENCE.MANDATORY);
        checkAttributeValueIsExpectedString(var, attr, "m s-1");

        checkAttributesSDNParameterAndUomIsExpectedValues(var,
                "SDN:P01::LCSAWVRD",
                "Speed of water current (Eulerian measurement) in the water body by directional range-gated radar",
                "SDN:P06::UVAA",
                "Metres per second");

        attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                Validator.PRESENCE.MANDATORY);
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.HFR_RDVA);
        hasErrors = true;
      }

      // DRVA (DRVA)
      try {
        Variable var = this.checkVarPresence(ParameterNames.HFR_DRVA,
                CFModel.VAR_CATEGORY.GEOPH, Validator.PRESENCE.MANDATORY);

        checkHfRadarDataVar(var);

        checkGeophysicalVariableDimensions(var);

        Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT,
                Validator.PRESENCE.MANDATORY);
        checkAttributeValueIsExpectedString(var, attr, "degrees_true");

        checkAttributesSDNParameterAndUomIsExpectedValues(var,
                "SDN:P01::LCDAWVRD",
                "Direction (towards) of water current (Eulerian measurement) in the water body by directional range-gated radar",
                "SDN:P06::UABB",
                "Degrees True");

        attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE,
                Validator.PRESENCE.MANDATORY);
      }
      catch (ValidationException e) {
        logger.error("Check on variable aborted " + ParameterNames.HFR_DRVA);
        hasErrors = true;
      }
    }
  }


  /**
   * Presence checks shared by the geophysical data variables: six mandatory attributes and four
   * recommended ones. Any exception is caught here and logged with the variable's short name, so
   * the caller continues with its own checks.
   */
  private void checkHfRadarDataVar(Variable var) {

    try {
      Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.FILLVALUE, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.COORDINATES, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.VALID_RANGE, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.ANCILLARY_VARIABLE, Validator.PRESENCE.MANDATORY);

      attr = this.checkAttributePresence(var, ParameterNames.STANDARD_NAME, Validator.PRESENCE.OPTIONAL_RECOMMENDED);
      attr = this.checkAttributePresence(var, ParameterNames.HFR_COMMENT, Validator.PRESENCE.OPTIONAL_RECOMMENDED);
      attr = this.checkAttributePresence(var, ParameterNames.HFR_ADD_OFFSET, Validator.PRESENCE.OPTIONAL_RECOMMENDED);
      attr = this.checkAttributePresence(var, ParameterNames.HFR_SCALE_FACTOR, Validator.PRESENCE.OPTIONAL_RECOMMENDED);
    }
    catch (Exception e) {
      logger.error("Check on variable aborted " + var.getShortName());
      hasErrors = true;
    }
  }


  /**
   * QC counterpart of checkHfRadarDataVar: five mandatory attributes, including flag values, and
   * no recommended ones. Exceptions are caught and logged in the same way.
   */
  private void checkHfRadarQCVar(Variable var) {

    try {
      Attribute attr = this.checkAttributePresence(var, ParameterNames.UNIT, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.FILLVALUE, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.VALID_RANGE, Validator.PRESENCE.MANDATORY);
      attr = this.checkAttributePresence(var, ParameterNames.FLAG_VALUE, Validator.PRESENCE.MANDATORY);
    }
    catch (Exception e) {
      logger.error("Check on variable aborted " + var.getShortName());
      hasErrors = true;
    }
  }


  /**
   * The VART, QCFLAG and CSPD QC variables apply to both formats; the rest depend on RADIAL or
   * TOTAL. Only the common three are checked when the format is unset.
   */
  @Override
  protected void checkSpecificGeophysicalQCVars() {
    checkQcVariable(ParameterNames.HFR_VART_QC);
    checkQcVariable(ParameterNames.HFR_QCFLAG);
    checkQcVariable(ParameterNames.HFR_CSPD_QC);
    if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL) {
      checkQcVariable(ParameterNames.HFR_OWTR_QC);
      checkQcVariable(ParameterNames.HFR_MDFL_QC);
      checkQcVariable(ParameterNames.HFR_AVRB_QC);
      checkQcVariable(ParameterNames.HFR_RDCT_QC);
    }

    if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_TOTAL) {
      checkQcVariable(ParameterNames.HFR_GDOP_QC);
      checkQcVariable(ParameterNames.HFR_DDNS_QC);
    }
  }


  /**
   * Repeats the five presence checks of checkHfRadarQCVar but without a catch, so any exception
   * raised here propagates to checkQcVariable.
   */
  private void checkAncillaryVariablesForQCVar(Variable var) {
    checkAttributePresence(var, ParameterNames.UNIT, Validator.PRESENCE.MANDATORY);
    checkAttributePresence(var, ParameterNames.LONG_NAME, Validator.PRESENCE.MANDATORY);
    checkAttributePresence(var, ParameterNames.FILLVALUE, Validator.PRESENCE.MANDATORY);
    checkAttributePresence(var, ParameterNames.VALID_RANGE, Validator.PRESENCE.MANDATORY);
    checkAttributePresence(var, ParameterNames.FLAG_VALUE, Validator.PRESENCE.MANDATORY);
  }


  /**
   * Every QC variable must be typed BYTE. The catch confines a failure to this variable, so the
   * next QC variable is still checked.
   */
  private void checkQcVariable(String paramName) {
    try {
      Variable var = this.checkVarPresenceAndType(paramName,
              DataType.BYTE, CFModel.VAR_CATEGORY.GEOPH,
              Validator.PRESENCE.MANDATORY);

      checkHfRadarQCVar(var);

      // Compared by reference (==). This matches because checkSpecificGeophysicalQCVars passes
      // these same constant fields, so callers must pass the constants themselves, not equal
      // strings built elsewhere. AVRB_QC and RDCT_QC must be one-dimensional over TIME; the others
      // use the geophysical dimensions.
      if (paramName == ParameterNames.HFR_AVRB_QC || paramName == ParameterNames.HFR_RDCT_QC) {
        checkVariableDimensions(var, new String[]{ParameterNames.TIME});
      }
      else {
        checkGeophysicalVariableDimensions(var);
      }

      checkAncillaryVariablesForQCVar(var);
    }
    catch (ValidationException e) {
      logger.error("Check on variable aborted " + paramName);
      hasErrors = true;
    }
  }


  /**
   * Decides the radial coordinate layout from sensor: a case-insensitive 'CODAR' gives
   * bearing/range, and 'WERA' gives lat/lon. TOTAL or unset formats skip sensor and return
   * lat/lon. An unmatched or missing sensor logs an error and also falls back to lat/lon, so
   * checkSpecificCoordVars then skips BEAR and RNGE.
   */
  private CFModel.HFRADAR_DIMENSIONS_FORMAT getHFRDimensions() {

    if (this.model.getHfradarFormat() == CFModel.HFRADAR_FORMAT.HFRADAR_RADIAL) {
      if (checkGlobalAttributePresentNotEmpty(ParameterNames.SENSOR)) {
        Attribute sensorAttribute = this.inputFile.findGlobalAttribute(ParameterNames.SENSOR);

        if (sensorAttribute.getStringValue().toUpperCase().contains("CODAR")) {
          return CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_BEARRNGE;
        }
        else {
          if (sensorAttribute.getStringValue().toUpperCase().contains("WERA")) {
            return CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_LATLON;
          }
          else {
            logger.error("[dimensions] 'sensor' global attribute value can't discriminate radial coordinates.");
            hasErrors = true;
          }
        }
      }
      else {
        logger.error("[dimensions] 'sensor' global attribute not found, can't discriminate radial coordinates.");
        hasErrors = true;
      }
    }

    // Default for every outcome that is not CODAR.
    return CFModel.HFRADAR_DIMENSIONS_FORMAT.HFRADAR_LATLON;
  }

}
