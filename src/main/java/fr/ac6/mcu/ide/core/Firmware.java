/*
 * Describes one firmware package: its name, library type, list of CDefine entries, and the file
 * names and MD5 strings of a release archive and an optional patch archive. Version queries first
 * try to read a version from the name and otherwise fall back to the release or patch file name.
 * The "latest" methods use the patch version when a patch is set and the release version
 * otherwise. Equality and hashing use only the type, the name and the two archive file names.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.utils.files.FileUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Firmware implements ICDefined {

	/* ============================================================================================================== */
	/* ==============================  													============================== */
	/* ============================== 	E N U M  			 								============================== */
	/* ==============================  													============================== */
	/* ============================================================================================================== */

	public enum Type {
		/**
		 * Each constant carries a lowercase key that toString returns and fromString matches, so
		 * fromString(t.toString()) gives back t.
		 */
		STD_PERIPH_LIB ("stdperiph"),
		HAL_LIB ("hal");

		private final String text;

	    Type(final String text) {
	        this.text = text;
	    }

	    @Override
	    public String toString() {
	        return text;
	    }

	    /**
	     * Matching ignores case, so "HAL" and "hal" both give HAL_LIB. Null, and any text that
	     * matches no key, give null instead of an exception, unlike valueOf.
	     */
	    public static Type fromString(String text) {
	        if (text != null) {
	            for (Type type : Type.values()) {
	                if (text.equalsIgnoreCase(type.text)) {
	                    return type;
	                }
	            }
	        }
	        return null;
	    }

	}

	/* ============================================================================================================== */
	/* ==============================  													============================== */
	/* ============================== 	S T A T I C   F I E L D S  			 				============================== */
	/* ==============================  													============================== */
	/* ============================================================================================================== */

	public static String ELEMENT_NAME = "firmware";

    public static String NAME = "name";
	public static String RELEASE_FILE = "url";
	public static String RELEASE_MD5 = "urlMd5";
	public static String PATCH_FILE = "patch"; 
	public static String PATCH_MD5 = "patchMd5";	
	public static String CDEFINES = "CDefines";
	public static String TYPE = "type";

	/* ============================================================================================================== */
	/* ==============================  													============================== */
	/* ============================== 	F I E L D S  			 			 				============================== */
	/* ==============================  													============================== */
	/* ============================================================================================================== */

	private String name;
	private Type type;
	/**
	 * The two constructors that reach Firmware() start this as a new empty list. The copy
	 * constructor instead takes the parent's list object.
	 */
	private ArrayList<CDefine> listCDefines;

	private String releaseZipFileName;
	private String releaseZipFileMd5;

	private String patchZipFileName;
	private String patchZipFileMd5;


	public Firmware () {
		super ();
		this.listCDefines = new ArrayList<> ();
	}

	public Firmware (String name, Type type) {
		this ();
		this.setName (name);
		this.setType(type);
	}

	/**
	 * This constructor does not chain to this(). The copy gets the name, the type, the release and
	 * patch file names, and the parent's own CDefine list object, so changes made through either
	 * firmware's list show in both. Both MD5 fields stay null.
	 */
	public Firmware (Firmware parent) {
		this.setName(parent.getName());
		this.setType(parent.getType());
		this.setRelease (parent.getRelease());
		this.setPatch (parent.getPatch());
		this.setListCDefines (parent.getListCDefines());
	}


	public String getName () {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}

	public Type getType () {
		return type;
	}

	public void setType (Type type) {
		this.type = type;
	}

	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}


	@Override
	public void setListCDefines (ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	public String getRelease () {
		return releaseZipFileName;
	}

	public void setRelease (String releaseFile) {
		this.releaseZipFileName = releaseFile;
	}

	public String getReleaseMd5 () {
		return releaseZipFileMd5;
	}

	public void setReleaseMd5 (String releaseMd5) {
		this.releaseZipFileMd5 = releaseMd5;
	}	

	public String getPatch () {
		return patchZipFileName;
	}

	public void setPatch (String patchFile) {
		this.patchZipFileName = patchFile;
	}

	/**
	 * Only null means no patch. An empty patch string still counts as a patch, although
	 * getPatchFileName then returns null.
	 */
	public boolean hasPatch () {
		return this.patchZipFileName != null;
	}

	public String getPatchMd5 () {
		return patchZipFileMd5;
	}

	public void setPatchMd5 (String patchMd5) {
		this.patchZipFileMd5 = patchMd5;
	}


	/**
	 * get firmware release file name
	 * 
	 * @return file name of the release path, or null
	 */
	public String getReleaseFileName () {
		// Null and empty both give null, so the version methods only need to test the result for
		// null.
		if (this.getRelease() == null || this.getRelease().isEmpty())
			return null;
		else 
			return FileUtils.getFileName (this.getRelease());

	}


	public String getPatchFileName () {
		if ( (this.getPatch () == null) || (this.getPatch().isEmpty()) )
			return null;
		else
			return FileUtils.getFileName (this.getPatch());

	}



	/**
	 * get release version from name field, or else from release file name
	 * 
	 * @return release version, or null
	 */
	public String getReleaseVersion() {
		//this.name = FW.F4.10.0.0.2"

		if (this.getName() != null && !this.getName().isEmpty()) {
			Matcher  mFw = Pattern.compile ("^\\s*FW\\.[^\\.]+\\.([\\.\\d]+)\\.(\\d+)\\s*$").matcher(this.getName());
			if (mFw.find()) {
				return mFw.group (1) + ".0";
			}
		}

		if (this.getReleaseFileName() != null) {
			// This fallback runs when the name does not match. The first digit becomes the major
			// part and the middle run of digits the minor part. The last digit is dropped and 0 is
			// used in its place, so "pack_V1210.zip" gives "1.21.0".
			Matcher  mVxyz  = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)\\d[^\\d]*\\s*$").matcher(this.getReleaseFileName());
			if (mVxyz.find())
				return mVxyz.group (1) + "." + mVxyz.group (2) + "." + "0";
		}
		return null;
	}

	/**
	 * get patch version from name field, or else from patch file name
	 * 
	 * @return patch version, or null
	 */
	public String getPatchVersion() {
		//this.name = FW.F4.10.0.0.2"
				

		if (this.getName() != null && !this.getName().isEmpty()) {
			Matcher  mFw = Pattern.compile ("^\\s*FW\\.[^\\.]+\\.([\\.\\d]+)\\s*$").matcher(this.getName());
			if (mFw.find()) {
				return mFw.group (1);
			}
		}

		if (this.getPatchFileName() != null) {
			// Works like the release fallback but keeps the last digit as the third part, so
			// "pack_V1212.zip" gives "1.21.2".
			Matcher  mVxyz  = Pattern.compile("^\\s*\\S+_[vV](\\d)(\\d+)(\\d)[^\\d]*\\s*$").matcher(this.getPatchFileName());
			if (mVxyz.find())
				return mVxyz.group (1) + "." + mVxyz.group (2) + "." + mVxyz.group(3);
		}
		return null;
	}
	
	/**
	 * The choice depends only on hasPatch. If a patch is set but no version can be read from it,
	 * the result is null, not the release version.
	 */
	public String getLatestVersion (){
		if (this.hasPatch())
			return this.getPatchVersion();
		else 
			return this.getReleaseVersion();
	}

	/** 
	 * Get firmware revision from firmware zip file
	 * example: return "V2.3.1" from "STM32_L4_System_Firmware_V2.3.1.u"
	 * 
	 * @return base firmware version number from firmware file name
	 */
	public String getFirmwareScriptBaseVersion () {
		if (this.getReleaseFileName() != null) {
			// The group keeps the leading V and needs a dot and an extension after it, so a name
			// without an extension gives null. Because the group may contain dots, "x_V2.3" gives
			// "V2", with "3" taken as the extension.
			Matcher	mFwVers = Pattern.compile("([vV][0-9][0-9.]*)\\.[^./]+$").matcher(this.getReleaseFileName());
			if (mFwVers.find())
				return mFwVers.group(1);
		}
		return null;
	}	

	/** 
	 * Get firmware revision from patch file name
	 * example: return "V2.3.1" from "STM32_L4_System_Patch_HAL_V2.3.1.u"
	 * 
	 * @return firmware patch version number from revision files name
	 */
	public String getFirmwareScriptPatchVersion () {
		if (this.getPatchFileName() != null) {
			Matcher	mFwPatchVers = Pattern.compile("([vV][0-9][0-9.]*)\\.[^./]+$").matcher(this.getPatchFileName());
			if (mFwPatchVers.find())
				return mFwPatchVers.group(1);
		}
		return null;
	}

	/** 
	 * Get latest firmware revision: the patch version if a patch is set,
	 * otherwise the base version
	 * 
	 * @return latest firmware version number from file names
	 */
	public String getFirmwareScriptLatestVersion() {
		// Unlike getLatestVersion, both branches return the text as written in the file name,
		// including the V, with no added ".0".
		if (this.hasPatch()) 
			return this.getFirmwareScriptPatchVersion();
		else
			return this.getFirmwareScriptBaseVersion();
	}	



	/* ============================================================================================================== */
	/* ==============================  													============================== */
	/* ============================== 	H A S H C O D E  /  E Q U A L S   				============================== */
	/* ==============================  													============================== */
	/* ============================================================================================================== */




	@Override
	public int hashCode() {
		// Same fields as equals, so equal firmwares get the same hash code.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((patchZipFileName == null) ? 0 : patchZipFileName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((releaseZipFileName == null) ? 0 : releaseZipFileName.hashCode());
		return result;
	}




	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof is used instead of a class comparison, so an object of a Firmware subclass
		// can equal a plain Firmware.
		if (!(obj instanceof Firmware))
			return false;
		Firmware other = (Firmware) obj;
		// == is enough here because Type values are enum constants. MD5 values and the CDefine
		// list are not compared, so two firmwares that differ only in those are equal and hash
		// alike.
		if (type != other.type)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;

		if (patchZipFileName == null) {
			if (other.patchZipFileName != null)
				return false;
		} else if (!patchZipFileName.equals(other.patchZipFileName))
			return false;

		if (releaseZipFileName == null) {
			if (other.releaseZipFileName != null)
				return false;
		} else if (!releaseZipFileName.equals(other.releaseZipFileName))
			return false;

		return true;
	}


}
