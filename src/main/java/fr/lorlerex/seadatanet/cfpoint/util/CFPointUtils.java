package fr.lorlerex.seadatanet.cfpoint.util;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.DataType;

/**
 * Utility class to perform different common tasks in cfpoint.
 *
 */
public class CFPointUtils {

    /**
     * The logger you can use in this conversion.
     */
    private static final Logger logger = LogManager.getLogger(CFPointUtils.class);

    /**
     * Read-only list: add or remove throws UnsupportedOperationException.
     */
    public static final List<String> ADCP2DVARS = Collections.unmodifiableList(Arrays.asList(
            "ENS_DUR", "DATE_TIME_UTC", "USHIP", "VSHIP", "TR_TEMP", "HEADING", "PITCH", "ROLL", 
            "NB_PINGS_PER_ENS", "U_BOTTOM", "V_BOTTOM", "W_BOTTOM", "BOTTOM_DEPTH", "BATHY", 
            "UTIDE", "VTIDE"
          ));	

    /**
     * Convert value, given the type provided
     * @param type
     *            type of the value
     * @param value
     *            value, as object
     * @return casted value
     * @throws CFPointException
     */
    public static Object convertValue(final DataType type, final Object value) throws CFPointException {
        // Empty input and unlisted types both give null. FLOAT and DOUBLE give a Double, INT gives
        // an Integer, CHAR gives the whole string, and BYTE gives the first byte of the
        // default-charset encoding ("12" gives 49).
        final Object result;

        // This check runs before any parse, so null or an empty toString() yields null instead of
        // a NumberFormatException. It also guarantees that index 0 exists in the BYTE branch.
        if (value == null || value.toString().length() <= 0) {
            // No more date to add, because all data is null/empty
            result = null;
        } else {
            if (type == DataType.FLOAT) {
                // FLOAT values are returned as Double, not Float.
                result = Double.valueOf(value.toString()).doubleValue();
            } else if (type == DataType.DOUBLE) {
                result = Double.valueOf(value.toString()).doubleValue();
            } else if (type == DataType.INT) {
                try {
                    // TODO check: sometimes, string have a format like "1.0" ...
                    result = Integer.valueOf(value.toString()).intValue();
                } catch (Exception e ) {
                    // Any text Integer.valueOf rejects ends in an exception. The error is logged
                    // only when the text parses as a double outside the int range, e.g.
                    // "3000000000". Text that is not a number at all makes Double.valueOf throw
                    // NumberFormatException here instead.
                    if (Double.valueOf(value.toString()) > Integer.MAX_VALUE) {
                        logger.error("Value "+ value.toString() +" is too big to be converted as integer. This value is not supported in netCDF-3");
                    } else if (Double.valueOf(value.toString()) < Integer.MIN_VALUE ) {
                        logger.error("Value "+ value.toString() +" is too big to be converted as integer. This value is not supported in netCDF-3");
                    }
                    throw new CFPointException("value "+ value.toString() + " is too big to be converted as integer. This value is not supported in netCDF-3");
                }
            } else if (type == DataType.BYTE) {
                // sometimes, string can be longer than 1. Only the first char must be transmitted
                result = value.toString().getBytes()[0];
            } else if (type == DataType.CHAR) {
                result = value.toString();
            } else {
                result = null;
            }
        }
        return result;
    }

}
