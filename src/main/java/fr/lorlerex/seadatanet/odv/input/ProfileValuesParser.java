package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.medatlas.exceptions.ConverterException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to deal with reading data lines in a profile context of ODV format
 *
 */
public class ProfileValuesParser extends ValuesParser {

	/**
	 * Not every line carries metadata: with withMetadata false the map is empty. Errors are not
	 * wrapped per column as in the base class. parseValues has already checked the column count.
	 */
	@Override
	protected Map<String, Value> parseMatadataValues(String[] splitedLine, boolean withMetadata) throws ConverterException {
		
		Map<String, Value> mapValues = new HashMap<String, Value>();
		
		int valuePosition = 0;
		if (withMetadata) {
			// in profile, metadata are kept at one time for each line
			for (OdvColumn aColumn : ODVFile.COLUMNS_HEADER) {
				mapValues.put(aColumn.getName(), createMetadataValue(splitedLine[valuePosition].trim(), aColumn));
				valuePosition++;
			}
		}
		
		return mapValues;
	}
	
}
