/*
 * Builds a CF point netCDF file in stages around one NetcdfFileWriter opened at construction.
 * Callers register variables with addSdnVariable, which also creates a QC ancillary for coordinate
 * and geophysical variables. The update methods then resize the string and REFMAX dimensions,
 * renaming them in the SdnDimensionManager and swapping them into the registered variables.
 * writeHeader turns the dimensions and the variables map into netCDF definitions and leaves define
 * mode, while setDataValue fills per-station Object arrays held in a caller's map.
 * writeDataToVariable copies one such array into the file, and finish flushes and closes it.
 */
package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.SdnDimensionManager.dim_ID;
import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.CFPointUtils;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.CoOrdinateVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnScalarVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnT;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnX;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnY;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnZ;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.Index0D;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

public class CFPointWriterManager {
	private static final Logger logger = LogManager.getLogger(CFPointWriterManager.class);
	/**
	 * Name given to NetcdfFileWriter.createNew in the constructor; setFileName only changes this
	 * field, not the writer already opened.
	 */
	private String outputFileName;
	/**
	 * Starts in define mode; writeHeader, or the first writeDataToVariable call, switches it to
	 * data mode through create().
	 */
	private NetcdfFileWriter writer;
	
	/** all variables of cfpoint file*/
	LinkedHashMap<String, ISdnVariable> variables;
	/**
	 * creator
	 * @param outputFileName
	 * @throws IOException
	 */
	public CFPointWriterManager(String outputFileName) throws IOException {
		this.outputFileName = outputFileName;
		// The false argument turns off prefilling with fill values, so writeDataToVariable
		// substitutes _FillValue itself where a value is null.
		this.writer = NetcdfFileWriter.createNew(this.outputFileName, false);	
		// Insertion order is kept because writeHeader defines the netCDF variables in this order.
		this.variables = new LinkedHashMap<String, ISdnVariable>();
	}	
	
	public String getFileName() {
		return this.outputFileName;
	}	
	public void setFileName(String fileName) {
		this.outputFileName = fileName;
	}
	public void addGlobalAttributes(SdnGlobalAttribute globalAttributes) {
		globalAttributes.write(this.writer);
	}
	/**
	 * Registers the variable under its name and copies its attributes. For coordinate and
	 * geophysical variables other than longitude, it also registers a QC ancillary named by
	 * getQCVariableName. Longitude is skipped because it shares the lat/long QC name with
	 * latitude, so latitude's call creates it. A new ancillary object is returned even when one
	 * with that name already exists; the map then keeps the earlier one.
	 */
	public ISdnVariable addSdnVariable(ISdnVariable cfpointVariable) {		
		ISdnVariable qcVar = null;
		String varName = cfpointVariable.getVarName();
		this.variables.put(varName, cfpointVariable);
		// Must follow the put above, since addSdnVariableAttributes looks the variable up in this
		// map by name.
		addSdnVariableAttributes(cfpointVariable);
		if((cfpointVariable instanceof CoOrdinateVariable || cfpointVariable instanceof GeophysicalVariable)
				&& !varName.equals(ParameterNames.LONGITUDE)) {
			String qcVariableName = getQCVariableName(cfpointVariable);
			List<Dimension> qcDims = new ArrayList<Dimension>();
			// Character dimensions are dropped so a text variable gets one QC flag per element,
			// not per character.
			for (Dimension d : cfpointVariable.getDims()) {
				if (!d.getName().equals(ParameterNames.STRING_DATA))
					qcDims.add(d);
			}
			qcVar = new AncillaryVariable(qcVariableName, qcDims);
			ISdnVariable currentVariable = this.variables.get(qcVariableName); 
			// A duplicate QC name, such as latitude after an earlier lat/long registration, leaves
			// the registered ancillary and its attributes untouched.
			if(currentVariable == null) {
				this.variables.put(qcVar.getVarName(), qcVar);
				addSdnVariableAttributes(qcVar);
			}
		}
		return qcVar;
	}	

	@Deprecated 
	public AncillaryVariable getAncillaryVariableFromSdnVariable(ISdnVariable cfpointVariable) {
		AncillaryVariable qcVar = null;
		if(cfpointVariable instanceof CoOrdinateVariable || cfpointVariable instanceof GeophysicalVariable) {
			String varName = cfpointVariable.getVarName();
			String qcVariableName;
			if (!ParameterNames.LONGITUDE.equals(varName) && !ParameterNames.LATITUDE.equals(varName))
				qcVariableName = varName+ParameterNames.SUFFIXE_QC;
			else qcVariableName = ParameterNames.LAT_LONG_PREFIXE+ParameterNames.SUFFIXE_QC;
			List<Dimension> qcDims = new ArrayList<Dimension>();
			for (Dimension d : cfpointVariable.getDims()) {
				if (!d.getName().equals(ParameterNames.STRING_DATA))
					qcDims.add(d);
			}
			qcVar = new AncillaryVariable(qcVariableName, qcDims);
		}
		return qcVar;
	}

	/**
	 * Returns null for any variable that is neither a coordinate nor a geophysical variable. Both
	 * latitude and longitude map to the single LAT_LONG_PREFIXE+SUFFIXE_QC name, and every other
	 * name just gains SUFFIXE_QC.
	 */
	public String getQCVariableName(ISdnVariable cfpointVariable) {
		String qcVariableName = null;
		if(cfpointVariable instanceof CoOrdinateVariable || cfpointVariable instanceof GeophysicalVariable) {
			if (!ParameterNames.LONGITUDE.equals(cfpointVariable.getVarName()) && !ParameterNames.LATITUDE.equals(cfpointVariable.getVarName()))
				qcVariableName = cfpointVariable.getVarName() + ParameterNames.SUFFIXE_QC;
			else qcVariableName = ParameterNames.LAT_LONG_PREFIXE + ParameterNames.SUFFIXE_QC;
		}
		return qcVariableName;
	}
	private void addSdnVariableAttributes(ISdnVariable cfpointVariable) {
		String varName = cfpointVariable.getVarName();
		// Optional attributes are merged after the mandatory ones, so an optional value with the
		// same key wins.
		LinkedHashMap<String, Object> allAttributes = new LinkedHashMap<String, Object>();
		allAttributes.putAll(cfpointVariable.getAttributes());
		allAttributes.putAll(cfpointVariable.getOptionalAttributes());
		for (Map.Entry<String, Object> entry : allAttributes.entrySet()) {
			this.variables.get(varName).addVariableAttribute(entry.getKey(), entry.getValue());
		}
	}
	/**
	 * Looks up the netCDF variable by name and does nothing if the writer has none. Otherwise it
	 * builds a zero-initialised Array of the variable's full shape, fills it from value by one of
	 * four layouts, and writes it whole. SDN_XLINK and record variables expect Object[][],
	 * per-instance variables Object[], and scalars a single object, as built by setDataValue.
	 */
	public void writeDataToVariable(SdnDimensionManager dims, ISdnVariable sdnVar, Object value) throws Exception {
		Variable currentVariable = this.writer.findVariable(sdnVar.getVarName());
		if (currentVariable != null) {
			Attribute fillValue = currentVariable.findAttribute(ParameterNames.FILLVALUE);
			int[] shape = currentVariable.getShape();
			Index index = Index.factory(shape);
			Array dataOut = Array.factory(currentVariable.getDataType(), shape);
			if(sdnVar.getVarName().equals(ParameterNames.SDN_XLINK)) {
				// Null station rows or links are skipped, leaving zero characters in the output.
				for(int i=0 ; i<((Object[][])value).length ; i++) {
					if(((Object[][])value)[i] != null) {
						for(int j=0 ; j<((Object[][])value)[i].length ; j++) {
							if(((Object[][])value)[i][j] != null) {
								// CHAR arrays carry a trailing string dimension, so the index is
								// (station, link, 0) and setString writes the string along that
								// last axis.
								index.set(i,j,0);
								((ArrayChar)dataOut).setString(index, (String)((Object[][])value)[i][j]);
							}
						}
					}
				}
			}
			else if(sdnVar.getDims().contains(dims.getDimMax())) {
				if (currentVariable.getDataType() == DataType.CHAR) {
					for(int i=0 ; i<((Object[][])value).length ; i++) {
						if(((Object[][])value)[i] != null) {
							for(int j=0 ; j<((Object[][])value)[i].length ; j++) {
								if(((Object[][])value)[i][j] != null) {
									index.set(i,j,0);
									((ArrayChar)dataOut).setString(index, (String)((Object[][])value)[i][j]);
								}
							}
						}
					}
				} else {
					// index.incr() walks row-major, so element [i][j] lands in the right cell only
					// if every row is as long as the second dimension. For shape [2,3],
					// value[1][0] is the fourth element written. incr runs even when nothing is
					// set, keeping later cells aligned.
					for(int i=0 ; i<((Object[][])value).length ; i++) {
						for(int j=0 ; j<((Object[][])value)[i].length ; j++) {
							if(((Object[][])value)[i][j] != null)
								dataOut.setObject(index, ((Object[][])value)[i][j]);
							else if (fillValue != null && fillValue.getValue(0) != null)
								dataOut.setObject(index, fillValue.getValue(0));
							// Increment the index to the next value
							index.incr();
						}
					}
				}
			}
			else if(sdnVar.getDims().contains(dims.getDimInstance())){
				if (currentVariable.getDataType() == DataType.CHAR) {
					for(int i=0 ; i<((Object[])value).length ; i++) {
						if(((Object[])value)[i] != null) {
							((ArrayChar)dataOut).setString(i, (String)((Object[])value)[i]); 
						}
					}
				} else {
					for(int i=0 ; i<((Object[])value).length ; i++) {
						if(((Object[])value)[i] != null)
							dataOut.setObject(i, ((Object[])value)[i]);
						else if (fillValue != null && fillValue.getValue(0) != null)
							dataOut.setObject(i, fillValue.getValue(0));
					}
				}
			}
			else if(sdnVar.getDims().size() == 0) {
				// A variable without dimensions gets a 0-D array holding the single value.
				index = Index.factory(shape);
				dataOut = Array.factory(currentVariable.getDataType(), shape);
				if(value != null) 
					dataOut.setObject(index, value);
				else if (fillValue != null && fillValue.getValue(0) != null)
					dataOut.setObject(index, fillValue.getValue(0));
			}
			else logger.error("unknown case");
			// Needed when writeHeader has not run yet; once created, no more dimensions or
			// variables can be defined.
			if (writer.isDefineMode()) 
				writer.create();
			this.writer.write(currentVariable.getFullNameEscaped(), dataOut);
		}
	}
	
	
    /**
     * Flush the file to disk and close.
     * @throws Exception
     */
	public void finish() throws Exception {
		// Flushes before closing so buffered data reaches disk; any failure is logged and
		// rethrown.
		try {
			this.writer.flush();
			this.writer.close();
		} catch (Exception e) {
			logger.error("error closing netcdf file "+e.getMessage());
			throw e;
		}
	}


	/**
	 * Closes without an explicit flush, unlike finish.
	 */
	public void close() throws Exception {
		try {
			this.writer.close();
		} catch (Exception e) {
			logger.error("error closing netcdf file "+e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Lists the writer's description, then, only in data mode, reads each variable back and prints
	 * its values. Rank-two numeric variables print one row per line. CHAR rows print as quoted
	 * strings without their trailing NUL padding. Variables with no dimensions print only their
	 * name.
	 */
	public String printForDebug() {
		 StringBuffer buf = new StringBuffer();

	     buf.append(this.writer+"\n");
	     if (!this.writer.isDefineMode()) { // read data back out
	       buf.append("Data:\n");
	       for (Variable v : this.writer.getNetcdfFile().getVariables()) {
	         try {
				Array data = v.read();
				buf.append(" "+v.getName()+" =");
				
				// Multi-valued variables start their values on a new line.
				if (data.getSize() > 1L) buf.append("\n");
	 
				int[] shape = data.getShape();
				Index index = Index.factory(shape);
				// Index0D marks a scalar variable, which has no rows to loop over.
				if (!(index instanceof Index0D)) {
					for (int i=0; i<shape[0]; i++) {
						buf.append("  ");
						if (shape.length > 1) {
							if (v.getDataType() != DataType.CHAR) {
								for (int j=0; j<shape[1]; j++) {
									buf.append(data.getObject(index));
									buf.append(" ");
									index.incr();
								}
							} else {
								buf.append("\""); // add quotes for Strings
								for (int j=0; j<shape[1]; j++) {
									char value = data.getChar(index);
									if (value != 0) // skip null padding at end of Strings
										buf.append(value);
									index.incr();
								}
								buf.append("\"");
							}
						} else {
							buf.append(data.getObject(index));
							index.incr();
						}
						buf.append(",\n");
					}
				}
				buf.append(" ;\n");
	         } catch (IOException e) {
				logger.error(e.getMessage());
	         }
	       }
	     }    
	     return buf.toString();
	}
	
	
	/**
	 * Swaps in newDimension at the position of the dimension with the same name, for example a
	 * REFMAX whose length changed. Unknown variable names and unmatched dimension names leave the
	 * variable unchanged.
	 */
	public void updateVarDimension(String varName, Dimension newDimension) { 
		SdnVariable var = (SdnVariable) this.variables.get(varName);
		if(var != null) {
			List<Dimension> dims = var.getDims();
			List<Dimension> newDims = new ArrayList<Dimension>();
			for(Dimension d:dims) { 
				if(d.getName().equals(newDimension.getName())) {
					newDims.add(newDimension);
				}
				else {
					newDims.add(d);
				}
			}
			var.setDims(newDims);
		}	
	}
	
	/**
	 * Removes every dimension named oldDimensionName and appends newDimension last, so string
	 * dimensions stay the last, fastest-varying axis. The append happens even when nothing was
	 * removed.
	 */
	public void replaceVarDimension(String varName, String oldDimensionName, Dimension newDimension) { 
		SdnVariable var = (SdnVariable) this.variables.get(varName);
		if(var != null) {
			List<Dimension> dims = var.getDims();
			List<Dimension> newDims = new ArrayList<Dimension>();
			for(Dimension d:dims) { 
				if(!d.getName().equals(oldDimensionName)) {
					newDims.add(d);
				}
			}
			newDims.add(newDimension);
			var.setDims(newDims);
		}	
	}	
	

	/**
	 * Returns paramData untouched unless it is null, then allocates an Object array sized by the
	 * variable's non-string dimensions. For example, (INSTANCE 5, MAXT 100, STRING_DATA 20) gives
	 * Object[5][100], and a variable without dimensions gets a plain Object. Lengths are read by
	 * position, so the string dimensions must come after the others.
	 */
	public Object getParamDataObject(ISdnVariable var, Object paramData) {
		if(paramData == null) {
			int cpt = 0;
			int nbDims = var.getDims().size();
			int nbDimsWithoutString = 0;
			Dimension dim;
			Integer[] dimLength = new Integer[3];
			for(cpt=0; cpt<nbDims; cpt++) {
				dim = var.getDims().get(cpt);
				if(dim.getName().equals(ParameterNames.STRING_METADATA) || 
						dim.getName().equals(ParameterNames.STRING_DATA) ||
						dim.getName().equals(ParameterNames.STRING_SDNREF)) {
					dimLength[cpt] = 1;
				} else {
					dimLength[cpt] = dim.getLength();
					nbDimsWithoutString++;
				}
			}
			// The plain Object for a variable without dimensions is only a placeholder;
			// setDataValue replaces it with the converted value.
			if(nbDimsWithoutString == 0)
				paramData = new Object();
			else if(nbDimsWithoutString == 1)
				paramData = new Object[dimLength[0]];
			else if(nbDimsWithoutString == 2)
				paramData = new Object[dimLength[0]][dimLength[1]];
			else if(nbDimsWithoutString == 3)
				paramData = new Object[dimLength[0]][dimLength[1]][dimLength[2]];
			else logger.error("unrecognized dimensions ");
		}
		return paramData;
	}
	/**
	 * When link and metadata lengths are equal, SDN_XLINK reuses the STRING_METADATA dimension.
	 * Otherwise a positive length other than the current STRING_SDNREF length renames
	 * STRING_SDNREF, for example 36 gives "STRING36", and SDN_XLINK takes STRING_SDNREF. Any other
	 * length leaves it unchanged.
	 */
	public SdnDimensionManager updateStringSdnRefDimension(SdnDimensionManager dims, 
			int stringMetadataLength, int stringLinksLength) throws Exception {
		// SDN_XLINK's string dimension is the last one: STRING_SDNREF, or STRING_METADATA when an
		// earlier station had equal lengths
		ISdnVariable xlink = this.variables.get(ParameterNames.SDN_XLINK);
		// Without SDN_XLINK registered, the current STRING_SDNREF name is used instead.
		String old_STRING_SDNREF_Name = (xlink != null) ? xlink.getDims().get(xlink.getDims().size() - 1).getName()
				: dims.getDimension(dim_ID.STRING_SDNREF).getName();
		if(stringLinksLength == stringMetadataLength) {
			// If SDN_XLINK already ends with the metadata dimension, it is refreshed in place
			// here, then removed and appended again below, so it still appears once.
			updateVarDimension(ParameterNames.SDN_XLINK, dims.getDimension(dim_ID.STRING_METADATA));
			replaceVarDimension(ParameterNames.SDN_XLINK, old_STRING_SDNREF_Name, dims.getDimension(dim_ID.STRING_METADATA));
		}
		else if(stringLinksLength>0) {
			if (stringLinksLength != dims.getDimension(dim_ID.STRING_SDNREF).getLength())
				dims.updateDimension(dim_ID.STRING_SDNREF, "STRING"+stringLinksLength, stringLinksLength);
			replaceVarDimension(ParameterNames.SDN_XLINK, old_STRING_SDNREF_Name, dims.getDimension(dim_ID.STRING_SDNREF));
		}
		return dims;
	}

	/**
	 * Must run before updateStringDataDimension, which reads the STRING_METADATA dimension when
	 * text variables share its length.
	 */
	public SdnDimensionManager updateStringMetadataDimension(SdnDimensionManager dims, 
			int stringMetadataLength) throws Exception {
		/* --- STRING_METADATA ---*/
		String old_STRING_METADATA_Name = dims.getDimension(dim_ID.STRING_METADATA).getName();
		// A length of 0 or less, or the current one, keeps the current STRING_METADATA dimension.
		// Otherwise the three metadata text variables move to "STRING"+length.
		if(stringMetadataLength>0 && stringMetadataLength!=dims.getDimension(dim_ID.STRING_METADATA).getLength()) {
			// The old name is captured first because updateDimension renames the dimension, for
			// example to "STRING40" for a length of 40.
			dims.updateDimension(dim_ID.STRING_METADATA, "STRING"+stringMetadataLength, stringMetadataLength);
			replaceVarDimension(ParameterNames.SDN_CRUISE, old_STRING_METADATA_Name, dims.getDimension(dim_ID.STRING_METADATA));
			replaceVarDimension(ParameterNames.SDN_STATION, old_STRING_METADATA_Name, dims.getDimension(dim_ID.STRING_METADATA));
			replaceVarDimension(ParameterNames.SDN_LOCAL_CDI_ID, old_STRING_METADATA_Name, dims.getDimension(dim_ID.STRING_METADATA));
		}		
		return dims;
	}

	/**
	 * Keeps REFMAX's name and changes only its length, then refreshes SDN_XLINK's copy in place by
	 * that name. A count of 0 or less leaves REFMAX as it is.
	 */
	public SdnDimensionManager updateRefmaxDimension(SdnDimensionManager dims, int maxNbRefs) throws Exception {
		if(maxNbRefs>0) {
			dims.updateDimension(dim_ID.REFMAX, dims.getDimension(dim_ID.REFMAX).getName(), maxNbRefs);
			updateVarDimension(ParameterNames.SDN_XLINK, dims.getDimension(dim_ID.REFMAX));
		}
		return dims;		
	}
	
	/**
	 * Gives every text variable a string dimension of stringDataLength, reusing an existing
	 * dimension of equal length. With metadata 36 and links 64, a data length of 36 gives
	 * STRING_METADATA, 64 gives STRING_SDNREF, and 20 renames STRING_DATA to "STRING20". The
	 * metadata check runs first, so it wins when all three lengths match. The caller must run the
	 * metadata and SDNREF updates first.
	 */
	public SdnDimensionManager updateStringDataDimension(SdnDimensionManager dims, List<String> textVars, 
			int stringMetadataLength, int stringLinksLength, int stringDataLength) throws Exception {
		// Captured before any rename, since the text variables still refer to the old name.
		String old_STRING_DATA_Name = dims.getDimension(dim_ID.STRING_DATA).getName();
		/*--- STRING_DATA ---*/
		Dimension dimToUseForData = null;
		//using the same dim between all vars
		if(stringDataLength == stringMetadataLength)
			dimToUseForData = dims.getDimension(dim_ID.STRING_METADATA);
		else if(stringDataLength == stringLinksLength)
			dimToUseForData = dims.getDimension(dim_ID.STRING_SDNREF);
		else {
			// If stringDataLength == -1 it means we already have the selected STRING_DATA in dimensions
			if(stringDataLength != -1) {
				dims.updateDimension(dim_ID.STRING_DATA, "STRING"+stringDataLength, stringDataLength);
			}
			// This also runs for -1, moving the text variables onto the current STRING_DATA
			// without renaming it.
			for(int i=0; i<textVars.size(); i++) {
				replaceVarDimension(textVars.get(i), old_STRING_DATA_Name, dims.getDimension(dim_ID.STRING_DATA));
			}
		}	
		// On the shared-dimension path STRING_DATA itself is not renamed; only the text variables
		// change.
		if(dimToUseForData != null) {
			// We have to update every text variables -> put dimension from dimToUseForData for each
			for(int i=0; i<textVars.size(); i++) {
				replaceVarDimension(textVars.get(i), old_STRING_DATA_Name, dimToUseForData);
			}
		}
		return dims;		
	}
	/**
	 * Stores one converted value in the per-station buffer for variableName, allocating it through
	 * getParamDataObject on first use. Scalars take the whole value. SDN_XLINK takes one column
	 * per link in row indiceStation. Record variables take [indiceStation][indiceRecord], and the
	 * rest take [indiceStation]. The QC byte then goes to the matching ancillary buffer, and any
	 * failure is rethrown as a CFPointException.
	 */
	public void setDataValue(SdnDimensionManager dims, Map<String, ISdnVariable> mapVariables,
			Map<String, Object> stationData, String variableName, Object value,
			byte qualityValue, int indiceStation, int indiceRecord) throws CFPointException {
		ISdnVariable var = mapVariables.get(variableName);
		if(var ==  null) {
			logger.error("variable "+variableName+" is null, can not set value");
			throw new CFPointException("null variable ");
		}
		if(var instanceof GeophysicalVariable) {
			// Values and _FillValue are compared as text: with a fill of "-999", a value of 12.5
			// clears the all-default flag, while -999 leaves it.
			String fillValue = String.valueOf(((GeophysicalVariable) var).getOptionalAttributeValue(ParameterNames.FILLVALUE));
			if(value != null && !value.toString().equals(fillValue))
				((GeophysicalVariable) var).setAllValuesDefault(false);
		}
		Object paramData = stationData.get(var.getVarName());
		paramData = getParamDataObject(var, paramData);
		try {
			if(var instanceof SdnScalarVariable) {
				paramData = CFPointUtils.convertValue(var.getDataType(), value);
			}
			else if(var.getVarName().equals(ParameterNames.SDN_XLINK)) {
				int indiceLink = 0;
				// Links fill columns 0, 1, 2 and onward in list order within the station's row.
				ArrayList<SdnXLinkReference> links = (ArrayList<SdnXLinkReference>) value;
				for(SdnXLinkReference link : links){
					((Object[][])paramData)[indiceStation][indiceLink] = CFPointUtils.convertValue(var.getDataType(), link);
					indiceLink++;
				}
			}
			else if(var.getDims().contains(dims.getDimMax())) {
				((Object[][])paramData)[indiceStation][indiceRecord] = CFPointUtils.convertValue(var.getDataType(), value);
			}
			else {
				((Object[])paramData)[indiceStation] = CFPointUtils.convertValue(var.getDataType(), value);
			}

			// store station data
			stationData.put(variableName, paramData);
			// write SDN_QC variable for the data
			// if ancillary variable not null
			String ancillaryName = getAncillaryName(var);
			// A null name, as for scalar or ancillary variables, means no QC value is stored.
			if (ancillaryName != null) {
				// Record-level variables get a QC flag per record; the others get one per station.
				if(var.getDims().contains(dims.getDimMax())) {
					addAncillaryData(mapVariables, stationData, ancillaryName, qualityValue, indiceStation, indiceRecord);
				}
				else
					addAncillaryData(mapVariables, stationData, ancillaryName, qualityValue, indiceStation);
			}		
			
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw new CFPointException(e.getMessage());
		}		
	}

	
	
	/**
	 * Reads the ancillary name from coordinate or geophysical variables, and returns null for
	 * every other type.
	 */
	private String getAncillaryName(ISdnVariable var) {
		String ancillaryName = null;
		if (var instanceof CoOrdinateVariable) {
			ancillaryName = ((CoOrdinateVariable) var).getAncillaryVariables();
		} else if (var instanceof GeophysicalVariable) {
			ancillaryName = ((GeophysicalVariable) var).getAncillaryVariables();
		}
		return ancillaryName;
	}
	/**
	 * Writes the QC byte for one record into the ancillary's buffer in stationData, creating the
	 * buffer on first use. When qc is null, the ancillary's fill value is used instead. Since
	 * setDataValue passes a primitive byte, that call always supplies a value.
	 */
	private void addAncillaryData(Map<String, ISdnVariable> mapVariables,
			Map<String, Object> stationData, String ancillaryName, Byte qc,
			int indiceStation, int indexRecord) {
		Object paramData;
		paramData = stationData.get(ancillaryName);
		AncillaryVariable currentAncillary = (AncillaryVariable) mapVariables.get(ancillaryName);
		if(paramData == null && currentAncillary != null) {
			paramData = stationData.get(currentAncillary);
			paramData = getParamDataObject(currentAncillary, paramData);
		}
		if(currentAncillary != null) {
			// get ancillary variable position
			int qcIndexRecord = (currentAncillary.getDims().size() > 1)?indexRecord:0;
			if(qc != null)
				((Object[][])paramData)[indiceStation][qcIndexRecord] = qc;
			else ((Object[][])paramData)[indiceStation][qcIndexRecord] = currentAncillary.getFillvalue();
			stationData.put(ancillaryName, paramData);
		}
	}	
	/**
	 * Per-station form of the method above, storing one QC byte, or the fill value, at
	 * [indiceStation] of a one-dimensional buffer.
	 */
	private void addAncillaryData(Map<String, ISdnVariable> mapVariables,
			Map<String, Object> stationData, String ancillaryName, Byte qc,
			int indiceStation) {
		Object paramData;
		paramData = stationData.get(ancillaryName);
		AncillaryVariable currentAncillary = (AncillaryVariable) mapVariables.get(ancillaryName);
		if(paramData == null && currentAncillary != null) {
			paramData = stationData.get(currentAncillary);
			paramData = getParamDataObject(currentAncillary, paramData);
		}
		if(currentAncillary != null) {
			if(qc != null)
				((Object[])paramData)[indiceStation] = qc;
			else ((Object[])paramData)[indiceStation] = currentAncillary.getFillvalue();
			stationData.put(ancillaryName, paramData);
		}
	}	
	/**
	 * Joins the variable names in T, Z, Y, X order, each separated by a single space.
	 */
	public String getCoordinatesAttributeString(SdnX lon, SdnY lat, SdnZ z, SdnT t) {
		return t.getVarName()+" "+z.getVarName()+" "+lat.getVarName()+" "+lon.getVarName();
	}
	/**
	 * Drops the variable and its ancillary from the map so writeHeader defines neither. A null
	 * ancillary name matches no key.
	 */
	public void removeVariableWithAncillary(ISdnVariable var) throws IOException {
		if(variables.containsKey(var.getVarName()))
			variables.remove(var.getVarName());
		if(variables.containsKey(getAncillaryName(var)))
			variables.remove(getAncillaryName(var));
	}

	/**
	 * Defines every netCDF dimension and variable, then calls create(), so the header is fixed
	 * after this returns. INSTANCE and the record dimension are always added, and REFMAX is added
	 * unless its length is -1. String dimensions are pre-added only once the update methods have
	 * renamed them. Variables then reuse these by short name, and any dimension not yet seen is
	 * added at that point.
	 */
	public void writeHeader(SdnDimensionManager dims) throws IOException {
		//avoid dimension duplication
		HashMap<String, Dimension> varDimensions = new HashMap<String, Dimension>();
		Dimension dim = dims.getDimInstance();
		Dimension instance = writer.addDimension(dim.getShortName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
		varDimensions.put(dim.getShortName(), instance);
		dim = dims.getDimMax();	
		Dimension max = writer.addDimension(dim.getShortName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
		varDimensions.put(dim.getShortName(), max);
		
		dim = dims.getDimension(dim_ID.REFMAX);
		if(dim.getLength() != -1) {
			Dimension refmax = writer.addDimension(dim.getShortName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
			varDimensions.put(dim.getShortName(), refmax);
		}
		
		dim = dims.getDimension(dim_ID.STRING_METADATA);
		// A string dimension still under its default name is not pre-added, but the variable loop
		// below still defines it if some variable refers to it.
		if(!dim.getFullName().equals(ParameterNames.STRING_METADATA)) {
			Dimension metadata = writer.addDimension(dim.getShortName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
			varDimensions.put(dim.getShortName(), metadata);
		}
		
		dim = dims.getDimension(dim_ID.STRING_DATA);
		if(!dim.getFullName().equals(ParameterNames.STRING_DATA) && !varDimensions.containsKey(dim.getShortName())) {
			Dimension data = writer.addDimension(dim.getShortName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
			varDimensions.put(dim.getShortName(), data);
		}
		
		dim = dims.getDimension(dim_ID.STRING_SDNREF);
		if(!dim.getFullName().equals(ParameterNames.STRING_SDNREF) && !varDimensions.containsKey(dim.getShortName())) {
			Dimension sdnref = writer.addDimension(dim.getShortName(), dim.getLength(), dim.isUnlimited(), dim.isVariableLength());
			varDimensions.put(dim.getShortName(), sdnref);
		}
		
		for(ISdnVariable var : variables.values()) {
			List<Dimension> dimensions = new ArrayList<Dimension>();
			for(Dimension vardim :var.getDims()) {
				Dimension writerdim;
				// Each variable's dimension is swapped for the writer's own Dimension of that
				// name, since the writer needs its own definitions.
				if(varDimensions.containsKey(vardim.getShortName())) {
					writerdim = varDimensions.get(vardim.getShortName());
				} else {
					writerdim = writer.addDimension(vardim.getShortName(), vardim.getLength(), vardim.isUnlimited(), vardim.isVariableLength());
					varDimensions.put(vardim.getShortName(), writerdim);
				}
				dimensions.add(writerdim);
			}			
			writer.addVariable(var.getVarName(), var.getDataType(), dimensions);

			// Mandatory attributes go first and optional ones after; a null from createAttribute
			// is skipped.
			for(Map.Entry<String, Object> att : var.getAttributes().entrySet()) {
				Attribute attr = createAttribute(att);
				if (attr != null)
					writer.addVariableAttribute(var.getVarName(), attr);
			}
			
			for (Map.Entry<String, Object> att : var.getOptionalAttributes().entrySet()) {
				Attribute attr = createAttribute(att);
				if (attr != null)
					writer.addVariableAttribute(var.getVarName(), attr);
			}
		}

		try {
			// Ends define mode and writes the header, so later writeDataToVariable calls skip
			// their own create().
			writer.create();
		} catch (IOException e) {
			logger.error(e.getMessage());
			throw e;
		}
		
	}

	/**
	 * String, Array and Number values become attributes. A Logger value yields null, and is
	 * skipped; any other type is rejected.
	 */
	private Attribute createAttribute(Map.Entry<String, Object> entry) {
		Attribute attr = null;
		if(entry.getValue() instanceof String) {
			attr = new Attribute(entry.getKey(), (String) entry.getValue());								
		} else if(entry.getValue() instanceof Array) {
			attr = new Attribute(entry.getKey(), (Array) entry.getValue());
		} else if(entry.getValue() instanceof Number) {
			attr = new Attribute(entry.getKey(), (Number) entry.getValue());
		} else if(entry.getValue() instanceof Logger || entry.getValue() instanceof org.apache.log4j.Logger) {
		} else {
			// An unsupported value type aborts writeHeader with this exception.
			throw new IllegalArgumentException(" attribute value type must be Array, String or Number");
		}
		return attr;
	}
}
