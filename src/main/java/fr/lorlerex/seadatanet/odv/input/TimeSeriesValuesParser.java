package fr.lorlerex.seadatanet.odv.input;

import fr.lorlerex.seadatanet.odv.input.model.Value;
import fr.lorlerex.medatlas.exceptions.ConverterException;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is to deal with reading data lines in a time-series context of ODV format
 *
 */
public class TimeSeriesValuesParser extends ValuesParser {

	/**
	 * Metadata are read only when requested
	 */
	@Override
	protected Map<String,Value> parseMatadataValues(String[] splitedLine, boolean readFlag) throws ConverterException {
		
		Map<String,Value> mapValues = new HashMap<String,Value>();
		
		int valuePosition = 0;
		// With readFlag false no metadata is read and only data values come back. The column count
		// is checked beforehand in parseValues.
		if (readFlag) {
			for (OdvColumn aColumn : ODVFile.COLUMNS_HEADER) {
				mapValues.put(aColumn.getName(), createMetadataValue(splitedLine[valuePosition].trim(), aColumn));
				valuePosition++;
			}
		}
		
		return mapValues;
	}
	
}
