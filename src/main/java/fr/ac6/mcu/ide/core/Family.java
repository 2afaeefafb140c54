/*
 * Family models one node of a family tree whose parent link is familyId, looked up through
 * MCUIdeResources on each access, with an empty familyId marking a family without a parent.
 * Marketing status and debug interfaces are inherited from the nearest ancestor that sets them,
 * falling back to defaults past the root. getChildren gathers the Mcus beneath a family at any
 * depth. Identity, hashing and ordering use the id, unlike Board, which uses the name.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Family implements ITargetPart, Comparable<Family>{
	
	public static String ELEMENT_NAME = "family";
	public static String ELEMENT_ATTR = "id";
	
	public static String NAME = "name";
	public static String STATUS = "status";
	public static String FAMILY_ID = "familyId";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";
	public static String CDEFINES = "CDefines";
    public static String DBG_IF = "dbgIF";

	/**
	 * Extracts the part after the STM32 prefix for getShortName, e.g. " STM32F4 " gives "F4"; the
	 * suffix must be one run of non-space characters, so "STM32 F4" does not match.
	 */
	private static Pattern MCU_SERIE_PATTERN = Pattern.compile("^\\s*STM32(\\S+)\\s*$"); 

	private String id;
	private String name;
	/**
	 * Null means inherit from the nearest ancestor that has a status.
	 */
	private MarketingStatus status = null;
    private Set<DebugInterface> dbgIFSet;
		
	private Svd svd;
	
	private Device deviceSVD;
	
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();

	/**
	 * Parent family id; the empty default makes getParent return null.
	 */
	private String familyId = "";

	public Family() {
		super();
		this.dbgIFSet = new HashSet<DebugInterface>();
	}
	
	public Family(String familyId) {
		this();
		this.setId(familyId);
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}


	@Override
	public String getName() {
		return getName(false);
	}

	@Override
	public String getName(boolean applyMarketingStatusDecoration) {
		if ((applyMarketingStatusDecoration) && (getMarketingStatus() != null)) {
			return name + getMarketingStatus().getDecorationLabel();
		}
		return name;
	}
	
	/**
	 * Returns null when the name is null or does not match the pattern.
	 */
	public String getShortName() {
		if (getName()!=null) {
			Matcher m = MCU_SERIE_PATTERN.matcher(getName());
			if (m.find()) {
				return m.group(1);
			}
		}
		return null;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}


	@Override
	public Svd getSvd() {
		return svd;
	}

	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	
	@Override
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}

	@Override
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	@Override
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	@Override
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}



	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	public String getFamilyId() {
		return familyId;
	}

	public void setFamilyId(String subFamilyId) {
		this.familyId = subFamilyId;
	}

	/**
	 * Walks up while the next ancestor still has a parent, so it returns the family just below the
	 * root rather than the root itself: for a chain A to B to root C, A gives B. A family whose
	 * parent does not resolve returns itself.
	 */
	public Family getTopFamily() {
		Family currentFamily = Family.this;
		Family parentFamily = MCUIdeResources.getInstance().getFamilyFromId(currentFamily.getFamilyId()); 
		while (parentFamily!=null) {
			if (parentFamily.getParent() != null) {
				currentFamily = parentFamily;
				parentFamily = MCUIdeResources.getInstance().getFamilyFromId(currentFamily.getFamilyId());
			} else {
				break;
			}
		}
		return currentFamily;
	}

	@Override
	public Device getDevice() {
		return deviceSVD;
	}

	@Override
	public void setDevice(Device device) {
		this.deviceSVD = device;
	}

	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
	}
	
	@Override
	public String getParentId() {
		return this.getFamilyId();
	}
	
	public ITargetPart getParent() {
		if ((getParentId()==null) || (getParentId().isEmpty())) return null;
		return MCUIdeResources.getInstance().getFamilyFromId(getParentId());
	}
	
	
	@Override
	public String toString() {
		return "Family " + this.id + " - name : " + this.name + " - parent family : " + this.getFamilyId();
	}	
	
	@Override
	public boolean equals(Object target) {
		if (target==null) return false;
		if (target instanceof Family) {
			// Ids are compared as stored and case-sensitively; unlike Board ids, family ids are
			// not lowercased.
			return getId().equals(((Family)target).getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.getId().hashCode();
	}
	
	@Override
	public int compareTo(Family family) {
		if (this.getId().compareTo(family.getId())>0) {
			return 1;
		} else {
			if (this.getId().compareTo(family.getId())<0) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Scans every supported target part for those whose parent id is this family's id. A subfamily
	 * contributes its own children rather than itself and Mcus are added directly, so the result
	 * holds only Mcus at any depth; other part types are skipped.
	 */
	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {
		Set<ITargetPart> targetSet = new HashSet<ITargetPart>();
		for (ITargetPart target : MCUIdeResources.getInstance().getListSupportedTargetParts(includingObsoleteOnes)) {
			if (target.getParentId()==null) continue;
			if (target.getParentId().equals(this.getId())) {
				if (target instanceof Family) {
					targetSet.addAll(target.getChildren(includingObsoleteOnes));
				} else if ((target instanceof Mcu) &&
						   (target.getParentId().equals(this.getId()))) {
					targetSet.add(target);
				} 
			}
		}
		return targetSet;
	}
	
	@Override
	public void overwrites(ITargetPart target) {
		if (target instanceof Family) {
			this.setName(((Family)target).getName());
			this.setSvd(((Family)target).getSvd());
			this.setListPeripherals(((Family)target).getListPeripherals());
			this.setListFirmwares(((Family)target).getListFirmwares());
			this.setListCDefines(((Family)target).getListCDefines());
		}	
	}

	@Override
	public MarketingStatus getMarketingStatus() {
		// Reads each ancestor's status field rather than its getter, so each ancestor is checked
		// once and only explicit statuses count; when none is set up the chain, the default is
		// returned.
		if (status != null) return status;
		Family currentFamily = Family.this;
		Family parentFamily = MCUIdeResources.getInstance().getFamilyFromId(currentFamily.getFamilyId()); 
		while (parentFamily!=null) {
			currentFamily = parentFamily;
			if (currentFamily.status == null) {
				parentFamily = MCUIdeResources.getInstance().getFamilyFromId(currentFamily.getFamilyId());
			} else {
				return currentFamily.status;
			}
		}
		return MarketingStatus.getDefault();								
	}

	@Override
	public void setMarketingStatus(MarketingStatus status) {
		this.status = status;
	}

    @Override
    public DebugInterface getDbgIF() {

        // if the set contains only one debug IF, returns it
        if (getDbgIFSet().size()==1) return getDbgIFSet().iterator().next();

        // If no debug IF is set return null
        if (getDbgIFSet().isEmpty()) return null;

        // Get the default debug interface
        for (DebugInterface debugInterface : getDbgIFSet()) {
            if (debugInterface.isDefault()) return debugInterface;
        }

        // No default debug IF found, simply return first element of set
        return getDbgIFSet().iterator().next();
    }

    @Override
    public Set<DebugInterface> getDbgIFSet() {

        // An empty own set means inherit. The loop asks each ancestor's getDbgIFSet, which itself
        // resolves through that ancestor's parents, so the first ancestor reached answers with its
        // own or inherited set. When no parent resolves, a new set holding every DebugInterface
        // value is returned.
        if (this.dbgIFSet.isEmpty()==false) return dbgIFSet;

        Family currentFamily = this;
        Family parentFamily;

        while (true) {
            if ((parentFamily = MCUIdeResources.getInstance().getFamilyFromId(currentFamily.getFamilyId())) == null) {
                Set<DebugInterface> debugIFSet = new HashSet<DebugInterface>();
                debugIFSet.addAll(Arrays.asList(DebugInterface.values()));
                return debugIFSet;
            }
            currentFamily = parentFamily;
            if (currentFamily.getDbgIFSet().isEmpty()==false) return currentFamily.getDbgIFSet();
        }

    }

    @Override
    public void addDbgIF(DebugInterface dbgIF) {
        // Null is ignored, so passing it never turns an empty, inheriting set into an explicit
        // one.
        if (dbgIF != null) this.dbgIFSet.add(dbgIF);
    }

}
