/*
 * Holds the mandatory global attributes of a NetCDF file (conventions, feature type, title, update
 * date) plus a map of extra attributes, and writes them all through a NetcdfFileWriter.
 * Constructors fill the mandatory fields, addGlobalAttribute collects extras, isSDNCompliant
 * checks the mandatory fields for null, and write emits the four mandatory attributes first, then
 * the extras.
 */
package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;
import fr.lorlerex.seadatanet.cfpoint.util.ParameterValues;
import fr.lorlerex.sismer_tools.DateTools;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ucar.nc2.NetcdfFileWriter;

public class SdnGlobalAttribute {
	
	private static final Logger logger = LogManager.getLogger(SdnGlobalAttribute.class);
	
	/*
	 * Mandatory Global attributes
	 */
	protected String conventions;
	protected String featureType;
	protected String title;
	protected String dateUpdate;
	
	protected Map<String, Object> _attributes = new HashMap<String, Object>();
	
	public SdnGlobalAttribute(String FeatureType,String title) {
		this.conventions = ParameterValues.GLOBAL_ATTR_CONVENTIONS; //default value
		this.featureType = FeatureType;
		this.title = title;
		// The update date is the creation time, formatted as a timestamp with its UTC offset, as
		// in "...T10:15:00+01:00".
		this.dateUpdate = DateTools.getLocaleDateAsString("yyyy-MM-dd'T'HH:mm:ssXXX", new Date());  // When created 
	}
	
	public SdnGlobalAttribute(String Conventions,String FeatureType,String title,String datetimeStr) {
		this.conventions = Conventions;
		this.featureType = FeatureType;
		this.title = title;
		this.dateUpdate = datetimeStr ;
	}
	
	public SdnGlobalAttribute(String FeatureType,String title,String datetimeStr) {
		this.conventions = ParameterValues.GLOBAL_ATTR_CONVENTIONS; //default value
		this.featureType = FeatureType;
		this.title = title;
		this.dateUpdate = datetimeStr ;
	}
	
	public boolean isSDNCompliant(){
				
		// Reflection reads every field declared here; a field whose name contains an underscore,
		// such as the extras map, is skipped. Any null field, or a field that cannot be read,
		// makes the result false.
		for(Field field : SdnGlobalAttribute.class.getDeclaredFields()){
			// avoid to check Map attribute
			if(!field.getName().contains("_")){
				Object value = null;
				try {
					value = field.get(this) ;
				} catch (Exception e) {
					logger.error(e.getMessage());
					return false ;
				}
			
				if(value == null )
					return false ;
			}
		}
		return true ;
	}
	
	public String getFeatureType() {
		return featureType;
	}
	  
	/**
	 * Add a new global attribute
	 * @param key
	 * @param attribute
	 */
	public void addGlobalAttribute(String key,Object attribute){
		// A repeated key replaces the earlier value. Values must be Strings, because write casts
		// each one.
		this._attributes.put(key, attribute);
	}
	
	
	/**
	 * Write global attributes to NetCDF File
	 * @param ncfile
	 */
	public void write(NetcdfFileWriter ncfile){
		
		ncfile.addGlobalAttribute(ParameterNames.TITLE, this.title);
		ncfile.addGlobalAttribute(ParameterNames.CONVENTIONS, this.conventions);
		ncfile.addGlobalAttribute(ParameterNames.FEATURE_TYPE, this.featureType);
		ncfile.addGlobalAttribute(ParameterNames.DATE_UPDATE, this.dateUpdate);
		
		 // All remaining attributes
		for(Map.Entry<String, Object> entry : _attributes.entrySet()){
			String key = entry.getKey() ;
			String value = (String) entry.getValue() ;
			ncfile.addGlobalAttribute(key, value);
		}
	}

	/**
	 * Gives only the four mandatory attributes, each as "name;value"; extras are left out.
	 */
	public String[] writeToDebug() {
		String[] res = new String[4];
		res[0] = ParameterNames.TITLE + ";" + this.title;
		res[1] = ParameterNames.CONVENTIONS + ";" + this.conventions;
		res[2] = ParameterNames.FEATURE_TYPE + ";" + this.featureType;
		res[3] = ParameterNames.DATE_UPDATE + ";" + this.dateUpdate;
		return res;
	}
	
	
}
