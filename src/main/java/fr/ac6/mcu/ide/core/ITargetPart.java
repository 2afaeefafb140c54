/*
 * Contract for a node in a tree of target parts. A node has an id, a name, SVD and device data,
 * peripheral and firmware lists, a marketing status and a set of debug interfaces. It reaches its
 * parent through getParent and its children through getChildren. The three nested enums share one
 * pattern: each constant pairs a key, matched with fromXmlKey ignoring case, with a UiMessages
 * label returned by toString, and exactly one constant per enum is marked as the default.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public interface ITargetPart extends ICDefined {

	/**
	 * ACTIVE's label is the empty string, so it displays as nothing, while the other statuses
	 * display their UiMessages labels.
	 */
	public enum MarketingStatus {
		
		NEW			("New", 		UiMessages.TargetSelection_ComboItem_MarketingStatus_New_Label),
		/**
		 * This is the only constant given true, so getDefault returns ACTIVE.
		 */
		ACTIVE		("Active", 		"",													true),
		DEPRECATED	("Deprecated", 	UiMessages.TargetSelection_ComboItem_MarketingStatus_Deprecated_Label),
		OBSOLETE	("Obsolete", 	UiMessages.TargetSelection_ComboItem_MarketingStatus_Obsolete_Label);
		
		private final boolean isDefault;
		private final String xmlKey;
		private final String decorationLabel;
		
		MarketingStatus (String xmlKey, String decorationLabel, boolean isDefault) {
			this.isDefault = isDefault;
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
		}
		
		MarketingStatus (String xmlKey, String decorationLabel) {
			this (xmlKey, decorationLabel, false);
		}
		
		/**
		 * Scans in declaration order and returns the first flagged constant. It would return null
		 * only if no constant were flagged.
		 */
		public static MarketingStatus getDefault () {
			for (MarketingStatus status : MarketingStatus.values()) {
				if (status.isDefault)		
					return status;
			}
			return null;
		}
		
		
		public boolean isDefault () {
	    	return this.isDefault;
	    }
	    
	    /**
	     * "active" and "ACTIVE" both map to ACTIVE, and null or an unknown key gives null.
	     * toString returns the label rather than the key, so pass the stored key here, not the
	     * displayed text.
	     */
	    public static MarketingStatus fromXmlKey (String xmlKey) {
	        if (xmlKey != null) {
	            for (MarketingStatus status : MarketingStatus.values()) {
	                if (xmlKey.equalsIgnoreCase (status.xmlKey)) {
	                    return status;
	                }
	            }
	        }
	        return null;
	    }

	    public String getDecorationLabel () {
	    	return this.decorationLabel;
	    }
	    
	    public String toString () {
	    	return this.getDecorationLabel();
	    }
	};
		
	
	public String getId ();

	public void setId (String id);

	public String getName ();

	public String getName (boolean full);

	public void setName (String name);
	
	public Svd getSvd ();

	public void setSvd (Svd svd);
	
	public ArrayList<Peripheral> getListPeripherals ();

	public void setListPeripherals (final ArrayList<Peripheral> listPeripherals);
	
	public ArrayList<Firmware> getListFirmwares ();

	public void setListFirmwares (final ArrayList<Firmware> listFirmwares);
	
	public String getParentId ();
	
	public ITargetPart getParent ();
	
	public Set<ITargetPart> getChildren (boolean recursive);
	
	public String toString ();
	
	/**
	 * Redeclaring toString, equals and hashCode adds no obligation, because every implementing
	 * class inherits them from Object.
	 */
	public boolean equals (Object obj);
	
	public int hashCode ();
	
	public void overwrites (ITargetPart parent);
	
	public Device getDevice ();
	
	public void setDevice (final Device device);
	
	public void parseCMSIS_SVD (File xmlFile);
	
	public MarketingStatus getMarketingStatus ();
	
	public void setMarketingStatus (final MarketingStatus marketingStatus);
	
	public Set<DebugInterface> getDbgIFSet ();
	
	public void addDbgIF (final DebugInterface dbgIF);
	
	public DebugInterface getDbgIF ();
	
	/**
	 * Follows the same pattern as MarketingStatus but adds getXmlKey, so a value written out with
	 * getXmlKey can be read back with fromXmlKey. SWD is the default.
	 */
	public enum DebugInterface {
		
		JTAG ("JTAG", UiMessages.DebugInterfaceSelection_ComboItem_Jtag_Label),
		SWD	 ("SWD",  UiMessages.DebugInterfaceSelection_ComboItem_Swd_Label, true);
		
		private final boolean isDefault;
		private final String xmlKey;
		private final String decorationLabel;
		
		DebugInterface (String xmlKey, String decorationLabel, boolean isDefault) {
			this.isDefault = isDefault;
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
		}
		
		DebugInterface (String xmlKey, String decorationLabel) {
			this (xmlKey, decorationLabel, false);
		}
		
		/**
		 * With the current constants this always returns SWD, since JTAG uses the constructor that
		 * passes false.
		 */
		public static DebugInterface getDefault () {
			for (DebugInterface debugIf : DebugInterface.values()) {
				if (debugIf.isDefault)		
					return debugIf;
			}
			return null;
		}
		
		
		public boolean isDefault () {
	    	return this.isDefault;
	    }
	    
	    public static DebugInterface fromXmlKey (String xmlKey) {
	        if (xmlKey != null) {
	            for (DebugInterface debugIf : DebugInterface.values()) {
	                if (xmlKey.equalsIgnoreCase (debugIf.xmlKey)) {
	                    return debugIf;
	                }
	            }
	        }
	        return null;
	    }

	    public String getDecorationLabel () {
	    	return this.decorationLabel;
	    }
	    
	    public String getXmlKey () {
	    	return this.xmlKey;
	    }
	    
	    /**
	     * Returns the display label. Use getXmlKey for the value that fromXmlKey accepts.
	     */
	    public String toString () {
	    	return this.getDecorationLabel();
	    }
	    
	};

	
	/**
	 * Its keys differ from the constant names: fromXmlKey("st-linkv2-1") gives STLinkV21, while
	 * valueOf would need "STLinkV21". STLinkV21 is the default.
	 */
	public enum DebugDevice {
		
		STLinkV2	("ST-LinkV2", UiMessages.DebugDeviceSelection_ComboItem_STLinkV2_Label),
		STLinkV21	("ST-LinkV2-1", UiMessages.DebugDeviceSelection_ComboItem_STLinkV21_Label, true);
		
		private final boolean isDefault;
		private final String xmlKey;
		private final String decorationLabel;
		
		DebugDevice (String xmlKey, String decorationLabel, boolean isDefault) {
			this.isDefault = isDefault;
			this.xmlKey = xmlKey;
			this.decorationLabel = decorationLabel;
		}
		
		DebugDevice (String xmlKey, String decorationLabel) {
			this (xmlKey, decorationLabel, false);
		}
		
		public static DebugDevice getDefault () {
			for (DebugDevice debugDev : DebugDevice.values()) {
				if (debugDev.isDefault)		
					return debugDev;
			}
			return null;
		}
		
		
		public boolean isDefault () {
	    	return this.isDefault;
	    }
	    
	    /**
	     * Returns null for null or an unknown key, so callers that need a value can fall back to
	     * getDefault.
	     */
	    public static DebugDevice fromXmlKey (String xmlKey) {
	        if (xmlKey != null) {
	            for (DebugDevice debugDev : DebugDevice.values()) {
	                if (xmlKey.equalsIgnoreCase (debugDev.xmlKey)) {
	                    return debugDev;
	                }
	            }
	        }
	        return null;
	    }

	    public String getDecorationLabel () {
	    	return this.decorationLabel;
	    }
	    
	    public String getXmlKey () {
	    	return this.xmlKey;
	    }
	    
	    /**
	     * Shows the label in selection lists. Persist getXmlKey instead, because the label is not
	     * a key.
	     */
	    public String toString () {
	    	return this.getDecorationLabel();
	    }
	    
	};
	

}
