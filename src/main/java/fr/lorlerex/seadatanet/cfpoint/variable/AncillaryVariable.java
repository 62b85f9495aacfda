/*
 * Describes a byte-typed quality-flag variable and exposes its flag attributes. The constructor
 * fills every flag field from ParameterValues constants. isSDNCompliant checks this class's fields
 * by reflection before deferring to SdnVariable. getAttributes starts from SdnVariable's map,
 * which holds only the long name, and appends one entry per instance field of this class. Fields
 * whose names contain an underscore stay out of both reflective passes, which keeps the shared
 * flag table out of them.
 */
package fr.lorlerex.seadatanet.cfpoint.variable;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayByte;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;

public class AncillaryVariable extends SdnVariable {

	private static Logger logger = Logger.getLogger(AncillaryVariable.class);
	// specific fields for cf conventions
	public String convention;
	/**
	 * As a primitive this field is boxed to a Byte when read by reflection, so it can never fail
	 * the null test in isSDNCompliant.
	 */
	public byte fillValue;
	public String sdnConventionsUrn;
	public ArrayByte.D1 flagValues;
	public String flagMeanings;
	// Working fields
	private static final String[] _flagValueString = new String[] {"48",
													"49",
													"50",
													"51",
													"52",
													"53",
													"54",
													"55",
													"56",
													"57",
													"65" };
	
	
	public AncillaryVariable(String varName, List<Dimension> dims) {
		super(varName, DataType.BYTE, dims, ParameterValues.ANCILLARY_LONG_NAME);
		this.varName = varName;
		this.convention =ParameterValues.ANCILLARY_CONVENTION;
		this.fillValue = 57;
		this.sdnConventionsUrn = ParameterValues.ANCILLARY_SDN_CONVENTIONS;
		// Array.makeArray parses each decimal string into a byte, giving each instance its own
		// eleven-element array in the order of the table.
		this.flagValues = (ArrayByte.D1)Array.makeArray(DataType.BYTE, _flagValueString);
		this.flagMeanings = 	ParameterValues.ANCILLARY_FlAG_MEANINGS;
			
	}

	@Override
	/**
	 * Test only fields that are declared in THIS class : not the superior ones!
	 */
	public boolean isSDNCompliant() {
		// Static fields are not skipped here, so the logger is checked too. A null in convention,
		// sdnConventionsUrn, flagValues or flagMeanings returns false before the inherited check
		// runs.
		Field[] allFields = AncillaryVariable.class.getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			// only considers this class field
			if ( ! fieldName.contains("_")) {
				// retrieve value			
				Object value = null;
				try {
					value = field.get(this);
				} catch (Exception e) {
					logger.debug(e.getMessage());
					return false;
				}
				if (value == null) {
					return false;
				}
			}
		}		
		return super.isSDNCompliant();
	}
	@SuppressWarnings("unchecked")
	@Override
	public LinkedHashMap<String,Object> getAttributes() {
		// The cast works because SdnVariable.getAttributes builds a LinkedHashMap. The long name
		// comes first, then the fields below in getDeclaredFields order, which the JVM does not
		// promise to match declaration order.
		LinkedHashMap<String,Object>allAttributes = (LinkedHashMap<String,Object>) super.getAttributes();

		Field[] allFields = AncillaryVariable.class.getDeclaredFields();
		for (Field field : allFields) {
			String fieldName = field.getName();
			// only considers this class not the superior ones
			if ( ! fieldName.contains("_") && ! Modifier.isStatic(field.getModifiers())) {
				// retrieve value			
				Object value = null;
				try {
					value = field.get(this);
					} catch (Exception e) {
					e.printStackTrace();
					}
					// If the read failed, value stays null and the entry is still put, under the
					// name ParameterNames maps the field name to.
					String attributeName = ParameterNames.getString(field.getName());
					allAttributes.put(attributeName, value);
			}
		}		
		return allAttributes;
	}
	
	
	// Setters / Getters ---------------------------------------------------------

	public String getConvention() {
		return convention;
	}

	public void setConvention(String convention) {
		this.convention = convention;
	}

	public byte getFillvalue() {
		return fillValue;
	}

	public void setFillvalue(byte fillValue) {
		this.fillValue = fillValue;
	}

	public String getSdnConvetionsUrn() {
		return sdnConventionsUrn;
	}

	public void setSdnConventionsUrn(String sdnConvetionsUrn) {
		this.sdnConventionsUrn = sdnConvetionsUrn;
	}

	/**
	 * @return the flag values of every QC variable: the characters '0' to '9' and 'A' as bytes
	 */
	public static ArrayByte.D1 getFlagValues() {
		// Built afresh on each call, so a caller may change the result without affecting any
		// instance.
		return (ArrayByte.D1)Array.makeArray(DataType.BYTE, _flagValueString);
	}

	/**
	 * @return the flag values as decimal strings, "48" to "57" and "65"
	 */
	public static String[] getFlagValueString() {
		return _flagValueString.clone();
	}

	public void setFlagValues(ArrayByte.D1 flagValues) {
		this.flagValues = flagValues;
	}

	/**
	 * @return the meanings of the flag values, space separated, in their order
	 */
	public static String getFlagMeanings() {
		return ParameterValues.ANCILLARY_FlAG_MEANINGS;
	}

	public void setFlagMeanings(String flagMeanings) {
		this.flagMeanings = flagMeanings;
	}

}
