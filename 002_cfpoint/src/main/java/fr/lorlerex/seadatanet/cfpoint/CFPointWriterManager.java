package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.exceptions.CFPointException;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.Utils;
import fr.lorlerex.seadatanet.cfpoint.variable.AncillaryVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.CoOrdinateVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.GeophysicalVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.ISdnVariable;
import fr.lorlerex.seadatanet.cfpoint.variable.SdnScalarVariable;
import fr.lorlerex.sismer_tools.seadatanet.SdnXLinkReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.Index0D;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

public class CFPointWriterManager
{
	private static Logger logger = Logger.getLogger(CFPointWriterManager.class);

	private String outputFileName;
	NetcdfFileWriteable ncfile;

	public CFPointWriterManager(String outputFileName)
        throws IOException
    {
        this.outputFileName = outputFileName;
        // The second argument turns off prefilling, so cells that are never written are not set to
        // a fill value by the library. This is why writeDataToVariable writes _FillValue itself
        // for null entries.
        this.ncfile = NetcdfFileWriteable.createNew(this.outputFileName, false);
    }

	/**
	 * 
	 * @return netCDF output file name
	 */
    public String getFileName()
    {
		return this.outputFileName;
	}
	
	/**
	 * 
	 * @param fileName netCDF output file name
	 */
	public void setFileName(String fileName)
	{
		// Only the stored name changes. ncfile keeps writing to the location that was given to the
		// constructor.
		this.outputFileName = fileName;
	}
	
	/**
	 * 
	 * @param dimensions object used to store dimensions
	 */
	public void addMandatoryDimensions(SdnDimensionManager dimensions)
	{
		// Dimensions can only be added in define mode, so this must run before any
		// writeDataToVariable call and before adding variables that use these dimensions.
		this.ncfile.addDimension(this.ncfile.getRootGroup(), dimensions.getDimInstance());
	    this.ncfile.addDimension(this.ncfile.getRootGroup(), dimensions.getDimMax());
	    this.ncfile.addDimension(this.ncfile.getRootGroup(), dimensions.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA));
	}
	
	/**
	 * 
	 * @param dimensions object used to store dimensions
	 */
	public void addSdnReferenceDimension(SdnDimensionManager dimensions)
	{
	    this.ncfile.addDimension(this.ncfile.getRootGroup(), dimensions.getDimension(SdnDimensionManager.dim_ID.REFMAX));
	    this.ncfile.addDimension(this.ncfile.getRootGroup(), dimensions.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF));
	}
	
	/**
	 * 
	 * @param dimensionName 
	 */
	public void removeDimension(String dimensionName)
	{
		this.ncfile.removeDimension(this.ncfile.getRootGroup(), dimensionName);
	}

	
	/**
	 * Add global Attributes (SeaDataNet specific)
	 * @param globalAttributes object used to store global attributes
	 * @return list of global attributes
	 */
	public List<Attribute> addGlobalAttributes(SdnGlobalAttribute globalAttributes) 
	{
		Map<String,Object> globalAttributesMap = globalAttributes.getGlobalAttributes();
		for (Map.Entry<String, Object> entry : globalAttributesMap.entrySet()) 
		{
			// A null value fails every instanceof test and ends in the IllegalArgumentException
			// below.
			if (entry.getValue() instanceof String) 
			{
				this.ncfile.addGlobalAttribute(entry.getKey(), (String) entry.getValue() );
			}
			else if (entry.getValue() instanceof Array) 
			{
				this.ncfile.addGlobalAttribute(entry.getKey(), (Array) entry.getValue() );
			}
			else if(entry.getValue() instanceof Number)
			{
				this.ncfile.addGlobalAttribute(entry.getKey(), (Number) entry.getValue());
			}
			else
			{
				throw new IllegalArgumentException("global attribute value type must be Array, String or Number");
			}
		}
		// This returns every root attribute, including ones added before this call.
		return this.ncfile.getRootGroup().getAttributes();
	}

	/**
	 * Add a SEADATANET variable to the netCDF, including its used-defined/optional attributes.
	 * @param cfpointVariable
	 * @return ISdnVariable The ancillary associated to the Coordinate or Geophysical variable, if any
	 */
	public ISdnVariable addSdnVariable(ISdnVariable cfpointVariable) 
	{
		ISdnVariable qcVar = null;
		String varName = cfpointVariable.getVarName();
		// add variable
		this.ncfile.addVariable(varName, cfpointVariable.getDataType(), cfpointVariable.getDims());
		// add its attributes (+ optional attributes of the variable, if any)
		this.addSdnVariableAttributes(cfpointVariable);
		
		// add ancillary if necessary
		if( (cfpointVariable instanceof CoOrdinateVariable || cfpointVariable instanceof GeophysicalVariable) &&
				varName.equals( ParameterNames.LONGITUDE) ==false )
		{
			// create ancillary name and dimensions
			String qcVariableName = getQCVariableName(cfpointVariable);
			// STRING_DATA is dropped because the QC holds one byte per value, not one per
			// character. For example, dims (instance, records, STRING_DATA) give QC dims
			// (instance, records).
			List<Dimension> qcDims = new ArrayList<Dimension>();
			for( Dimension d : cfpointVariable.getDims() )
			{
				if( d.getName().equals(ParameterNames.STRING_DATA) == false )
					qcDims.add(d);
			}

			// add ancillary variable
			qcVar = new AncillaryVariable( qcVariableName, qcDims );

			// The name may already exist, for example the shared lat/long QC. This check stops it
			// being added a second time.
			Variable currentVariable = this.ncfile.findVariable(qcVariableName) ;
			if( currentVariable == null )
			{
		 		this.ncfile.addVariable(qcVar.getVarName(), qcVar.getDataType(), qcVar.getDims());
				this.addSdnVariableAttributes( qcVar );
			}
		}
		
		return qcVar;
	}

	/**
	 * Get the AncillaryVariable associated to a Coordinate or Geophysical variable
	 * Note that the same ancillary is used for Longitude and Latitude (on the other hand each
	 * other variable has its own ancillary).
	 * @param cfpointVariable Coordinate or Geophysical variable
	 * @return AncillaryVariable associated to the variable
	 */
	@Deprecated
	public AncillaryVariable getAncillaryVariableFromSdnVariable(ISdnVariable cfpointVariable)
	{
		if(! (cfpointVariable instanceof CoOrdinateVariable || cfpointVariable instanceof GeophysicalVariable) )
			return null;
		
		// create ancillary name
		String varName = cfpointVariable.getVarName();
		String qcVariableName;
		// Longitude and latitude map to the one shared name LAT_LONG_PREFIXE + SUFFIXE_QC. Every
		// other variable gets its own name + SUFFIXE_QC.
		if(!ParameterNames.LONGITUDE.equals(varName) && !ParameterNames.LATITUDE.equals(varName))
			qcVariableName = varName + ParameterNames.SUFFIXE_QC;
		else
			qcVariableName = ParameterNames.LAT_LONG_PREFIXE + ParameterNames.SUFFIXE_QC;
		
		// create ancillary dimensions
		List<Dimension> qcDims = new ArrayList<Dimension>();
		for( Dimension d : cfpointVariable.getDims() )
		{
			if( d.getName().equals(ParameterNames.STRING_DATA) == false )
				qcDims.add(d);
		}
		// add ancillary variable
		return new AncillaryVariable( qcVariableName, qcDims );
	}

	/**
	 * Get the QC variable name of a Coordinate or Geophysical variable (shared by Longitude and Latitude)
	 * @param cfpointVariable
	 * @return QC variable name, or null for other variables
	 */
	public String getQCVariableName(ISdnVariable cfpointVariable)
	{
		String qcVariableName = null;
		if (cfpointVariable instanceof CoOrdinateVariable || cfpointVariable instanceof GeophysicalVariable)
		{
			if (!ParameterNames.LONGITUDE.equals(cfpointVariable.getVarName()) && !ParameterNames.LATITUDE.equals(cfpointVariable.getVarName())) 
			{
				qcVariableName = cfpointVariable.getVarName() + ParameterNames.SUFFIXE_QC;
			} 
			else
			{
				qcVariableName = ParameterNames.LAT_LONG_PREFIXE + ParameterNames.SUFFIXE_QC;
			}
		}
		return qcVariableName;
		
	}
	
	/**
	 * Add attributes associated to variable var
	 * @param var
	 */
	private void addSdnVariableAttributes( ISdnVariable var )
	{
		String varName = var.getVarName();
		// Note: is must be a LinkedHashMap to apply the sort order
		LinkedHashMap<String,Object> allAttributes = new LinkedHashMap<String, Object>();
		allAttributes.putAll(var.getAttributes());
		allAttributes.putAll(var.getOptionalAttributes());
		for (Map.Entry<String, Object> entry : allAttributes.entrySet()) 
		{
			if (entry.getValue() instanceof String) 
			{
				this.ncfile.addVariableAttribute(varName, entry.getKey(), (String) entry.getValue() );
			}
			else if (entry.getValue() instanceof Array) 
			{
				this.ncfile.addVariableAttribute(varName, entry.getKey(), (Array) entry.getValue() );
			}
			else if(entry.getValue() instanceof Number)
			{
				this.ncfile.addVariableAttribute(varName, entry.getKey(), (Number) entry.getValue());
			}
			else if(entry.getValue() instanceof Logger ) 
			{
				continue;
			}
			else
			{
				throw new IllegalArgumentException("variable "+ varName + " attribute value type must be Array, String or Number");
			}
		}
	}
	
	/**
	 * Add station data to variable without station data
	 * @param dims object used to store dimensions
	 * @param sdnVar
	 * @param value
	 * @throws Exception 
	 */
    public void writeDataToVariable(SdnDimensionManager dims, ISdnVariable sdnVar, Object value)
    throws Exception
    {
        Variable currentVariable = this.ncfile.findVariable(sdnVar.getVarName());
        
        if( currentVariable != null )
        {
        	Attribute fillValue = currentVariable.findAttribute( ParameterNames.FILLVALUE );
        	
        	int[] shape = currentVariable.getShape();
        	Index index = Index.factory(shape);

        	// The whole variable is written in one call, so every cell not set below is written
        	// with the array's initial value (zero).
        	Array dataOut = Array.factory(currentVariable.getDataType(), shape);
        	// SDN_XLINK variable
        	if( sdnVar.getVarName().equals(ParameterNames.SDN_XLINK) )
        	{
        		// For SDN_XLINK, value must be Object[][] indexed [instance][reference]. Each
        		// string fills the character dimension starting at (i, j, 0). Null rows and null
        		// cells stay zero.
        		for( int i=0 ; i<((Object[][])value).length ; i++)
        		{
        			if( ((Object[][])value)[i] != null)
        			{
        				for( int j=0 ; j<((Object[][])value)[i].length ; j++)
        				{
        					if( ((Object[][])value)[i][j] != null)
        					{
        						index.set(i, j, 0);
				            	logger.debug("char, d=instance x maxRecords " + currentVariable.getName()  +" index= " + index +
				            			" value= "+ ((Object[][])value)[i][j]);
				            	((ArrayChar)dataOut).setString(index, (String)((Object[][])value)[i][j]);
        					}
        				}
        			}
        		}
        	}
        	else if( sdnVar.getDims().contains(dims.getDimMax()) ){
        		if(currentVariable.getDataType() == DataType.CHAR) 
        		{
			        for (int i = 0; i < ((Object[][])value).length; i++) {
			        	if( ((Object[][])value)[i] != null)
		        		{
			            for (int j = 0; j < ((Object[][])value)[i].length; j++) {
			            	if( ((Object[][])value)[i][j] != null)
			        		{
			                    // write g=i h=value
			                    index.set(i,j,0);
			                    logger.debug("char, d=instance x maxRecords " + currentVariable.getName()  +" index= " + index +
			                    		" value= "+ ((Object[][])value)[i][j]);
			                    ((ArrayChar)dataOut).setString(index, (String)((Object[][])value)[i][j]);
			        		}
			                
			            }
		        		}
			        }
        		}
        		else
        		{
			        // This branch steps through the cells with index.incr() in row-major order.
			        // value must therefore have exactly shape[0] rows of shape[1] entries, with no
			        // null row, or values land in the wrong cells.
			        for (int i = 0; i < ((Object[][])value).length; i++) {
			            for (int j = 0; j < ((Object[][])value)[i].length; j++) {
			            	if( ((Object[][])value)[i][j] != null)
			        		{
			                    dataOut.setObject(index,((Object[][])value)[i][j]);
			        		}
			            	else
			        		{
			            		// A null cell gets the first value of _FillValue. If there is no
			            		// _FillValue, the cell stays zero.
			            		if( fillValue != null && fillValue.getValue(0) != null )
			            			dataOut.setObject(index,fillValue.getValue(0));
			        		}
			                
			                index.incr();
			            }
			        }
        		}
        	}
        	else if(sdnVar.getDims().contains(dims.getDimInstance())){
        		if(currentVariable.getDataType() == DataType.CHAR) 
        		{
			        // A CHAR variable on the instance dimension is (instance, string), so
			        // setString(i, ...) fills row i.
			        for (int i = 0; i < ((Object[])value).length; i++) {
			        	if( ((Object[])value)[i] != null)
		        		{
			                logger.debug("d=instance  " + currentVariable.getName()  +" index= " + i +" value= "+((Object[])value)[i]);
			                ((ArrayChar)dataOut).setString(i, (String)((Object[])value)[i]);
		        		}
			        }
        		}
        		else
        		{
			        // Null entries in this 1-D branch stay zero. They are not replaced by
			        // _FillValue.
			        for (int i = 0; i < ((Object[])value).length; i++) {
			        	if( ((Object[])value)[i] != null)
			        	{
			                logger.debug("d=instance  " + currentVariable.getName()  +" index= " + i +
			                		" value= "+((Object[])value)[i]);
			                dataOut.setObject(i, ((Object[])value)[i]);
			        	}
			        }
        		}
        	}
        	else if(sdnVar.getDims().size() == 0) {
        		// zero dim variable
        		index = Index.factory(shape);
            	dataOut = Array.factory(currentVariable.getDataType(), shape);
            	// A zero-dimension variable takes value as a single object, not as an array.
            	if( value != null )
            		dataOut.setObject(index, value);
            	else
            	{
            		if( fillValue != null && fillValue.getValue(0) != null )
            			dataOut.setObject(index,fillValue.getValue(0));
            	}
        	}
        	else {
        		// Nothing is set in this case, so an all-zero array is still written below.
        		logger.error("unknown case");
            }
        	
            if (this.ncfile.isDefineMode()) {
                this.ncfile.create();
            }
        	
        	this.ncfile.write(currentVariable.getNameEscaped(), dataOut);
        }
    }
    
    /**
     * Close the file (flush write, finish + close)
     * @throws Exception
     */
    public void finish()
    throws Exception
    {
        try {
    		// Data is flushed before finish and close. Any failure is logged and rethrown to the
    		// caller.
    		this.ncfile.flush();
            this.ncfile.finish();
            this.ncfile.close();
        } catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
    }

    /**
     * Print file for debug purpose
     * @return file header and, outside define mode, its data
     */
    public String printForDebug()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(this.ncfile+"\n");
        
        if (!this.ncfile.isDefineMode())
        {
        	// print data
        	
            buf.append("Data:\n");
            for (Variable v : this.ncfile.getRootGroup().getVariables())
            {
            	Array data;
				try {
					data = v.read();
					buf.append(" " + v.getName() + " =");
	            	// Only multi-value variables start their data on a new line.
	            	if( data.getSize() > 1 )
	            		buf.append("\n");
	            	int[] shape = data.getShape();
	            	Index index = Index.factory(shape);
	                // scalar variables have no data lines
	                if (!(index instanceof Index0D)) {
	                for (int i = 0; i < shape[0]; i++) {
	                    buf.append("  ");
	                    if (shape.length > 1)
	                    {
	                    	if(v.getDataType() != DataType.CHAR)
	                    	{
			                    for (int j = 0; j < shape[1]; j++) {
			                        buf.append(data.getObject(index));
			                        buf.append(" ");
			                        index.incr();
			                    }
	                    	}
	                    	else
	                    	{
		                        buf.append("\""); // display as a String
		                        for (int j = 0; j < shape[1]; j++) {
		                        	char value = data.getChar(index);
		                        	// NUL characters are padding after a shorter string, so they
		                        	// are left out of the printed text.
		                        	if (value != '\0') buf.append(value);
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
     * Replace the current dimension by a new one
     * @param oldDimensionName
     * @param newDimension
     * @throws Exception
     */
	public void replaceDimension(String oldDimensionName, Dimension newDimension ) 
	throws Exception {
		try {
			// replace dimension
			this.ncfile.removeDimension( this.ncfile.getRootGroup(), oldDimensionName );
			this.ncfile.addDimension( this.ncfile.getRootGroup(), newDimension );

		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Update the dimensions of an existing variable to reference a new dimension
	 * @param varName
	 * @param newDimension
	 */
	public void updateVarDimension(String varName, Dimension newDimension) {

		Variable var = this.ncfile.findVariable(varName);
		if (var != null) {
		    List<Dimension> dims = var.getDimensions();
		    List<Dimension> newDims = new ArrayList<Dimension>();
		    for (Dimension d : dims )
		    {
		    	// replace the dimension with the same name by the new one
		    	if( d.getName().equals(newDimension.getName()) )
		    		newDims.add(newDimension);
		    	else
		    		newDims.add(d);
		    }
		    var.setDimensions(newDims);
		}
	}
	
	/**
	 * Replace a variable's dimension by a new one
	 * @param varName
	 * @param oldDimensionName
	 * @param newDimension
	 */
	public void replaceVarDimension( String varName, String oldDimensionName, Dimension newDimension ) 
	{

		Variable var = this.ncfile.findVariable(varName);
		if (var != null) {
		    List<Dimension> dims = var.getDimensions();
		    List<Dimension> newDims = new ArrayList<Dimension>();
		    for (Dimension d : dims )
		    {
		    	// add all dimensions but the old one
		    	if( !d.getName().equals(oldDimensionName))
		    		newDims.add(d);
		    }
		    // add the new one
		    newDims.add(newDimension);			    
		    var.setDimensions(newDims);
		}
	}
	
	/**
	 * When paramData is null, this builds an empty holder shaped by the non-string dimensions.
	 * String dimensions are not counted. For example, dims (instance=5, records=10, STRING_DATA)
	 * give Object[5][10]. Zero non-string dims give a plain Object, and more than three log an
	 * error and return null.
	 */
	public Object getParamDataObject(ISdnVariable var, Object paramData)
	{
		if (paramData == null) {
			// create a new Java object corresponding to var dimensions
			// Get var number of dimensions
			int nbDims = var.getDims().size();
			int nbDimsWithoutString = 0;
			Integer[] dimLength = new Integer[3];
			for (int cpt = 0; cpt < nbDims; cpt++) 
			{
				Dimension dim = var.getDims().get(cpt);
				if (dim.getName().equals(ParameterNames.STRING_METADATA)
						|| dim.getName().equals(ParameterNames.STRING_DATA)
						|| dim.getName().equals(ParameterNames.STRING_SDNREF)) 
					{
						// Sizes are stored by dimension position, so the non-string dimensions
						// must come before the string ones.
						dimLength[cpt] = 1;
					}
					else 
					{
						dimLength[cpt] = dim.getLength();
						nbDimsWithoutString++;
					}
			}
			if (nbDimsWithoutString == 0) 
			{
				paramData = new Object();
			} 
			else if (nbDimsWithoutString == 1) {
				paramData = new Object[dimLength[0]];
			}
			else if (nbDimsWithoutString == 2) {
				paramData = new Object[dimLength[0]][dimLength[1]];
			}
			else if (nbDimsWithoutString == 3) {
				paramData = new Object[dimLength[0]][dimLength[1]][dimLength[2]];
			}
			else {
				logger.error("unrecognized dimensions ");
			}
		} 
		return paramData;
	}

	public SdnDimensionManager updateStringSdnRefDimension(SdnDimensionManager dims, int stringMetadataLength,
			int stringLinksLength ) 
	throws Exception
	{
		String old_STRING_SDNREF_Name = dims.getDimension( SdnDimensionManager.dim_ID.STRING_SDNREF ).getName();
		// When links and metadata strings have the same length, SDN_XLINK uses the STRING_METADATA
		// dimension and the SDNREF dimension is dropped.
		if (stringLinksLength == stringMetadataLength ) 
		{
			// STRING SDNREF should be replaced by STRING META DATA
			// update all vars associated to those dimensions SDN_XLINK
			this.updateVarDimension(ParameterNames.SDN_XLINK,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ) );
			// remove SDNREF dim	
			this.removeDimension(old_STRING_SDNREF_Name);
			// replace old SDNREF name by newSTRINGMETA
			this.replaceVarDimension(ParameterNames.SDN_XLINK, old_STRING_SDNREF_Name,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ) );

		}
		else if( stringLinksLength>0 && stringLinksLength != 100 )
		{
			dims.updateDimension(SdnDimensionManager.dim_ID.STRING_SDNREF, "STRING" + stringLinksLength, stringLinksLength);
			// replace old STRINGSDN name
			this.replaceDimension(old_STRING_SDNREF_Name, dims.getDimension( SdnDimensionManager.dim_ID.STRING_SDNREF ) );
			this.replaceVarDimension(ParameterNames.SDN_XLINK, old_STRING_SDNREF_Name,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_SDNREF ) );
		}
		return dims;
	}

	public SdnDimensionManager updateStringMetadataDimension(SdnDimensionManager dims, int stringMetadataLength ) 
	throws Exception
	{
		String old_STRING_METADATA_Name = dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ).getName();
		// Only a positive length other than 80 resizes the dimension, for example 64 gives
		// "STRING64". Only SDN_CRUISE, SDN_STATION and SDN_LOCAL_CDI_ID are moved to the new
		// dimension.
		if( stringMetadataLength>0 && stringMetadataLength != 80 )
		{
			dims.updateDimension(SdnDimensionManager.dim_ID.STRING_METADATA, "STRING" + stringMetadataLength, stringMetadataLength);
			// replace old STRINGMETADATA name
			this.replaceDimension(old_STRING_METADATA_Name,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ));
			this.replaceVarDimension(ParameterNames.SDN_CRUISE, old_STRING_METADATA_Name,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ) );
			this.replaceVarDimension(ParameterNames.SDN_STATION, old_STRING_METADATA_Name,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ) );
			this.replaceVarDimension(ParameterNames.SDN_LOCAL_CDI_ID, old_STRING_METADATA_Name,
					dims.getDimension( SdnDimensionManager.dim_ID.STRING_METADATA ) );
		}
		return dims;
	}

	public SdnDimensionManager updateRefmaxDimension(SdnDimensionManager dims, int maxNbRefs) 
	throws Exception
	{
		// A count of zero or less leaves REFMAX as it is. Otherwise the name is kept and only the
		// length changes, so updateVarDimension can match SDN_XLINK's dimension by name.
		if( maxNbRefs > 0 ) 
		{
			// define maximum number of references
			dims.updateDimension(SdnDimensionManager.dim_ID.REFMAX, dims.getDimension( SdnDimensionManager.dim_ID.REFMAX ).getName(), maxNbRefs);
			// update dimensions to new value
			this.replaceDimension(dims.getRefMax().getName(), dims.getRefMax());
			// update all vars associated to those dimensions
			this.updateVarDimension(ParameterNames.SDN_XLINK ,
					dims.getDimension( SdnDimensionManager.dim_ID.REFMAX ) );
		}
		return dims;
	}

	public SdnDimensionManager updateStringDataDimension(SdnDimensionManager dims, List<String> textVars,
												int stringMetadataLength, int stringLinksLength, int stringDataLength) 
	throws Exception
	{
        String old_STRING_DATA_Name = dims.getDimension(SdnDimensionManager.dim_ID.STRING_DATA).getName();
		Dimension dimToUseForData = null;
		// The metadata length is checked before the links length. When both are equal to the data
		// length, the text variables share STRING_METADATA.
		if(stringDataLength == stringMetadataLength) {
			// STRING DATA should be replaced by STRING META DATA
			dimToUseForData = dims.getDimension(SdnDimensionManager.dim_ID.STRING_METADATA);
        } else if(stringDataLength == stringLinksLength) {
			// STRING DATA should be replaced by STRING LINKS
			dimToUseForData = dims.getDimension(SdnDimensionManager.dim_ID.STRING_SDNREF);
		} else {
			// A value of -1 keeps the current STRING_DATA dimension. The text variables are still
			// passed through replaceVarDimension below, which moves that dimension to the last
			// position.
			if (stringDataLength != -1) {
				// define number of characters in StringChar
				dims.updateDimension(SdnDimensionManager.dim_ID.STRING_DATA, "STRING" + stringDataLength, stringDataLength);
	            // replace old STRINGDATA name
	            this.replaceDimension(old_STRING_DATA_Name, dims.getDimension(SdnDimensionManager.dim_ID.STRING_DATA));
	        }

	        for (int i = 0; i < textVars.size(); i++) {
	            this.replaceVarDimension(textVars.get(i), old_STRING_DATA_Name,
	                    dims.getDimension(SdnDimensionManager.dim_ID.STRING_DATA));
	        }
		}

		// When a shared dimension is reused, the text variables are switched to it first, and only
		// then is the unused STRING_DATA dimension removed.
		if(dimToUseForData != null) {
			// update all vars associated to STRING DATA dim
			for (int i = 0; i < textVars.size(); i++) {
	            this.replaceVarDimension(textVars.get(i), old_STRING_DATA_Name, dimToUseForData);
			}
			this.removeDimension(old_STRING_DATA_Name);
		}

		return dims;

	}

	/**
	 * Set data value to referenced variable (variableName) : manage both Scalar and XLink datatypes
	 * Manage associated ancillary data so they are written in the same loop
	 * @param dims
	 * @param mapVariables
	 * @param stationData
	 * @param variableName The variable name to be dealt with, 
	 * 			value and qc are linked with this variable name
	 * @param value 
	 * @param qualityValue  
	 * @param indiceStation The loop index related to the current station
	 * @param indiceRecord The loop index for that variable related to the stationIndex in the station
	 * @throws CFPointException
	 */
	public void setDataValue(SdnDimensionManager dims, Map<String, ISdnVariable> mapVariables,
							 Map<String, Object> stationData, String variableName,
							 Object value, byte qualityValue,
							 int indiceStation, int indiceRecord)
	throws CFPointException
	{
		ISdnVariable var = mapVariables.get(variableName);
		if ( var == null ) {
			throw new CFPointException("variable " + variableName + " is null");
		}
		// get the current variable data object from the global map
		Object paramData = stationData.get( var.getVarName() );
		// if no data set for this variable in this station, initialize the param Java Object 
		// containing all records for this station's variable
		paramData = getParamDataObject( var, paramData );

		// SetData depends on the case:
		try {
			// scalar data is associate to one observation for this variable for this station
			// set scalar data as first object of paramData
			if( var instanceof SdnScalarVariable )
			{
				// A scalar variable replaces the whole holder with the single converted value.
				paramData = Utils.convertValue(var.getDataType(), value);
			}
			else if( var.getVarName().equals(ParameterNames.SDN_XLINK) )
			{
				int indiceLink = 0;
				// value must be a list of SdnXLinkReference, filled into row indiceStation from
				// column 0. More links than that row has columns throw, and the error is rethrown
				// as a CFPointException.
				ArrayList<SdnXLinkReference> links = (ArrayList<SdnXLinkReference>)value;
				for(SdnXLinkReference link : links )
				{
					// convert Link Object
					((Object[][])paramData)[indiceStation][indiceLink] = Utils.convertValue(var.getDataType(),link);
					indiceLink++;
				}
			}
			// variable has instance and record dimensions
			else if( var.getDims().contains(dims.getDimMax()) )
			{
				((Object[][])paramData)[indiceStation][indiceRecord] = Utils.convertValue(var.getDataType(),value);
			}
			// here is the case : variable 1D + string dimension 
			else
			{
				((Object[])paramData)[indiceStation] = Utils.convertValue(var.getDataType(),value);
			}
			
			// update all data for this variable about the dataObject (2dims or 3dims) for this variable name
			stationData.put( variableName, paramData );
			
			// find if there is ancillary name for this variable
			String ancillaryName = getAncillaryName(var);
			// if there is, add also ancillary data to the set
			if(ancillaryName != null ) {
				// addData for this ancillary variable
				// retrieve current Object Java for this ancillary name
				if( var.getDims().contains(dims.getDimMax()) )
				{
					// Variables on the max-records dimension store QC in a 2-D holder at
					// [station][record]. All others store it in a 1-D holder at [station].
					addAncillaryData(mapVariables, stationData, ancillaryName, Byte.valueOf(qualityValue),
							indiceStation, indiceRecord);
				}
				else {
					addAncillaryData(mapVariables, stationData, ancillaryName, Byte.valueOf(qualityValue), indiceStation);
				} 
			}
		}
		// let's be a little careful about Java instantiation problems
		catch (Exception e) {
			logger.error(e.getMessage());
			// Only the message is kept in the CFPointException, not the original exception.
			throw new CFPointException(e.getMessage());
		}
	}			

	/**
	 * Get the ancillary variable name of a Coordinate or Geophysical variable
	 * @param var
	 * @return ancillary variable name, or null
	 */
	private String getAncillaryName(ISdnVariable var)
	{
		String ancillaryName = null;
		if( var instanceof CoOrdinateVariable ) 
			ancillaryName = ((CoOrdinateVariable)var).getAncillaryVariables();
		else if( var instanceof GeophysicalVariable ) 
			ancillaryName = ((GeophysicalVariable)var).getAncillaryVariables();
		return ancillaryName;		
	}

	/**
	 * Add Ancillary data (QC Byte) coming along with Measure (CoOrdinate or Geophysical) data
	 * @param mapVariables
	 * @param stationData
	 * @param ancillaryName
	 * @param qc
	 * @param indiceStation
	 * @param indexRecord
	 */
	private void addAncillaryData(Map<String, ISdnVariable> mapVariables, Map<String, Object> stationData,
			String ancillaryName, Byte qc, int indiceStation, int indexRecord)
	{
		Object paramData = stationData.get(ancillaryName);
		// find the corresponding variable
		AncillaryVariable currentAncillary = (AncillaryVariable) mapVariables.get(ancillaryName);
		// On the first QC value for this ancillary, a holder is built from the ancillary's own
		// dimensions.
		if (paramData == null) {
			paramData =  stationData.get(currentAncillary);
			paramData = getParamDataObject(currentAncillary, paramData);
		}

		// add data
		if( currentAncillary != null)
		{
			// use the record index only if the ancillary has more than one dimension
			int qcIndexRecord = currentAncillary.getDims().size() > 1 ? indexRecord : 0;
			if( qc != null )
			{
				((Object[][])paramData)[indiceStation][qcIndexRecord] = qc;
			}
			else {
				// use the ancillary fill value
				((Object[][])paramData)[indiceStation][qcIndexRecord] = currentAncillary.getFillvalue();
			}
			stationData.put(ancillaryName, paramData);
		}

	}
		
		/**
		 * overload with no indexRecord for data on the instance dimension only
		 */
		private void addAncillaryData(Map<String, ISdnVariable> mapVariables, Map<String, Object> stationData,
									  String ancillaryName, Byte qc, int indiceStation)
		{
			Object paramData = stationData.get(ancillaryName);
			// find the corresponding variable
			AncillaryVariable currentAncillary = (AncillaryVariable) mapVariables.get(ancillaryName);
			if (paramData == null)
			{
				paramData = stationData.get(currentAncillary);
				paramData = getParamDataObject(currentAncillary, paramData);
			}

			// add data
			if( currentAncillary != null) {
				if (qc != null) {
					((Object[])paramData)[indiceStation] = qc;
				} else {
					// use the ancillary fill value
					((Object[])paramData)[indiceStation] = currentAncillary.getFillvalue();
				}
				stationData.put(ancillaryName, paramData);
			}
		}

}
