package fr.lorlerex.seadatanet.cfpoint;

import fr.lorlerex.seadatanet.cfpoint.util.ParameterNames;

import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Dimension;

/**
 * 
 * Seadatanet dimensions manager :
 * 
 * <li>dim_instance
 * <li>dim_maxZ
 * <li>dim_max_T
 * <li>dim_ref_max
 * <li>dim_string_metadata
 * <li>dim_string_data
 * <li>dim_string_ref
 * <li>dim_string_datetime_utc
 *
 */
public class SdnDimensionManager {
	
	/**
	 * Default character lengths for the string dimensions and the reference count. The constructor
	 * uses them; updateDimension can replace them later.
	 */
	public static final int STRING_DATA_DEFAULT_SIZE = 40 ;
	
	public static final int STRING_SDNREF_DEFAULT_SIZE = 100 ;
	
	public static final int STRING_METADATA_DEFAULT_SIZE = 80 ;
	
	public static final int MAXREF_DEFAULT_SIZE = 200 ;
	
	public static final int STRING_DATETIME_UTC_DEFAULT_SIZE = 15 ;
	
	public static final String STRING_DIM_PREFIX = "STRING";

	private Dimension dimInstance ;
	private Dimension dimMaxZ ;
	private Dimension dimMaxT ;
	
	private Dimension dimStringMetadata ;
	private Dimension dimStringData ;
	private Dimension dimStringSdnRef ;
	private Dimension dimRefMax ;

	public enum dim_ID {
		MAXZ,MAXT,REFMAX,STRING_DATA,STRING_METADATA,STRING_SDNREF,STRING_DATETIME_UTC
	}
	
	/**
	 * @param dimInstance the dimInstance to set
	 */
	public void setDimInstance(Dimension dimInstance) {
		this.dimInstance = dimInstance;
	}

	/**
	 * @param dimMaxZ the dimMaxZ to set
	 */
	public void setDimMaxZ(Dimension dimMaxZ) {
		this.dimMaxZ = dimMaxZ;
	}

	/**
	 * @param dimMaxT the dimMaxT to set
	 */
	public void setDimMaxT(Dimension dimMaxT) {
		this.dimMaxT = dimMaxT;
	}
	/**
	 * @param dimRefMax the dimRefMax to set
	 */
	public void setDimRefMax(Dimension dimRefMax) {
		this.dimRefMax = dimRefMax;
	}

	/**
	 * instance must not be null, because comparing it with 1 unboxes it. maxZ and maxT are
	 * optional.
	 */
	public SdnDimensionManager(Integer instance,Integer maxZ,Integer maxT){
		// init dimensions
		if (instance == 1) { 
			// The instance dimension is shared and unlimited, and not variable-length.
			this.dimInstance = new Dimension(ParameterNames.INSTANCE, instance, true, true, false);
		} else {
			this.dimInstance = new Dimension(ParameterNames.INSTANCE, instance, true, true, false);
		}
	
		// A null or non-positive size leaves the dimension unset. getDimensions then omits it, and
		// getDimMax falls back to the other one.
		if(maxZ != null && maxZ > 0)
			this.dimMaxZ = new Dimension(ParameterNames.MAXZ, maxZ);
		
		if(maxT != null && maxT > 0)
			this.dimMaxT = new Dimension(ParameterNames.MAXT, maxT);

		// The string and reference dimensions are always created, whatever sizes were passed in.
		this.dimStringMetadata = new Dimension(ParameterNames.STRING_METADATA,STRING_METADATA_DEFAULT_SIZE);
		this.dimStringData = new Dimension(ParameterNames.STRING_DATA,STRING_DATA_DEFAULT_SIZE);
		this.dimStringSdnRef = new Dimension(ParameterNames.STRING_SDNREF,STRING_SDNREF_DEFAULT_SIZE);
		this.dimRefMax = new Dimension(ParameterNames.REFMAX,MAXREF_DEFAULT_SIZE);
	}
	
	/**
	 * Give back all dimensions already initialized
	 * @return list of dimensions
	 */
	public List<Dimension> getDimensions() {
		// Builds a fresh list on each call. The order is instance, maxZ, maxT, metadata, data,
		// sdnref, refmax, skipping unset entries.
		List<Dimension> dimensions = new ArrayList<Dimension>() ;
		
		if(dimInstance != null)
			dimensions.add(dimInstance);
		if(dimMaxZ != null)
			dimensions.add(dimMaxZ);
		
		if(dimMaxT != null)
			dimensions.add(dimMaxT);
		
		if(dimStringMetadata != null)
			dimensions.add(dimStringMetadata);
		if(dimStringData != null)
			dimensions.add(dimStringData);
		if(dimStringSdnRef != null)
			dimensions.add(dimStringSdnRef);
		if(dimRefMax != null)
			dimensions.add(dimRefMax);
		
		return dimensions ;
	}
	
	/**
	 * Get dimension using the identifier
	 * @param id
	 * @return
	 */
	public Dimension getDimension(dim_ID id) {
		Dimension res = null ;
		// STRING_DATETIME_UTC has no stored dimension, so it returns null. Use giveDateTimeUtc for
		// it.
		switch (id) {
		case MAXT:
			res = dimMaxT ;
			break;
		case MAXZ:
			res = dimMaxZ ;
			break;
		case REFMAX:
			res = dimRefMax ;
			break;
		case STRING_DATA:
			res = dimStringData ;
			break;
		case STRING_METADATA:
			res = dimStringMetadata ;
			break;
		case STRING_SDNREF:
			res = dimStringSdnRef ;
			break;
		default:
			break;
		}
		
		return res ;
	}

	/**
	 * Set dimension using the identifier
	 * @param id
	 * @param dim
	 */
	public void setDimension(dim_ID id,Dimension dim) {
		// STRING_DATETIME_UTC is not stored, so passing it does nothing.
		switch (id) {
		case MAXT:
			setDimMaxT(dim) ;
			break;
		case MAXZ:
			setDimMaxZ(dim) ;
			break;
		case REFMAX:
			setDimRefMax(dim) ;
			break;
		case STRING_DATA:
			this.dimStringData = dim ;
			break;
		case STRING_METADATA:
			this.dimStringMetadata = dim ;
			break;
		case STRING_SDNREF:
			this.dimStringSdnRef = dim ;
			break;
		default:
			break;
		}
		
	}

	/**
	 * Return true if all dimensions are SDN compliant (at least dim_maxT or dim_maxZ exists AND NOT dim_instance)
	 * @return
	 */
	public boolean isSDNCompliant(){
		// The constructor always creates the instance dimension. This returns true only after
		// setDimInstance(null), and only if maxZ or maxT is set.
		if((this.dimMaxT == null && this.dimMaxZ == null) || this.dimInstance != null)
			return false;
		else
			return true;
	}

	/**
	 * @return the dimInstance
	 */
	public Dimension getDimInstance() {
		return dimInstance;
	}

	/**
	 * @return the dimMaxZ
	 */
	public Dimension getDimMaxZ() {
		return dimMaxZ;
	}

	/**
	 * @return the dimMaxT
	 */
	public Dimension getDimMaxT() {
		return dimMaxT;
	}
	
	/**
	 * Get the max dimension (dim_maxZ first, otherwise dim_maxT)
	 * @return the dimension reference
	 */
	public Dimension getDimMax() {
		// The depth dimension takes priority: with both set, dimMaxZ is returned.
		if(this.dimMaxZ != null)
			return dimMaxZ;
		else if(this.dimMaxT != null)
			return dimMaxT;
		else 
			return null;
	}

	/**
	 * @return the dimRefMax
	 */
	public Dimension getRefMax() {
		return dimRefMax;
	}
	
	/**
	 * Update the length of a dimension
	 * @param id : the dimension identifier
	 * @param newLength 
	 */
	public void updateDimension(dim_ID id, int newLength) {
		
		// The target dimension must already be set, because its current name is kept. For example,
		// updateDimension(STRING_DATA, 64) replaces the 40-long string data dimension with one of
		// the same name and length 64.
		switch (id) {
		case MAXT:
			updateDimension(id, dimMaxT.getName(), newLength);
			break;
		case MAXZ:
			updateDimension(id, dimMaxZ.getName(), newLength);
			break;
		case REFMAX:
			updateDimension(id, dimRefMax.getName(), newLength);
			break;
		case STRING_DATA:
			updateDimension(id, dimStringData.getName(), newLength);
			break;
		case STRING_METADATA:
			updateDimension(id, dimStringMetadata.getName(), newLength);
			break;
		case STRING_SDNREF:
			updateDimension(id, dimStringSdnRef.getName(), newLength);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Replace a dimension with a new one of the given name and length
	 * @param id : the dimension identifier
	 * @param newName : the new dimension name
	 * @param newLength : the new dimension length
	 */
	public void updateDimension(dim_ID id, String newName,int newLength) {
		
		// This replaces the stored object rather than resizing it. A Dimension obtained earlier
		// keeps its old length. The new dimension is shared and of fixed length.
		switch (id) {
		
		case MAXT:
			dimMaxT = new Dimension(newName, newLength);
			break;
		case MAXZ:
			dimMaxZ = new Dimension(newName, newLength);
			break;
		case REFMAX:
			dimRefMax = new Dimension(newName, newLength);
			break;
		case STRING_DATA:
			dimStringData = new Dimension(newName, newLength);
			break;
		case STRING_METADATA:
			dimStringMetadata = new Dimension(newName, newLength);
			break;
		case STRING_SDNREF:
			dimStringSdnRef = new Dimension(newName, newLength);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Builds a new 15-character dimension on each call; it is not held by the manager.
	 */
	public Dimension giveDateTimeUtc() {
		return new Dimension(ParameterNames.STRINGUTC,STRING_DATETIME_UTC_DEFAULT_SIZE);
	}

}
