/*
 * Board describes a development board tied to one MCU through its lowercased mcuId, which is
 * looked up through MCUIdeResources whenever the parent Mcu is needed. Values the board leaves
 * unset are inherited: marketing status and debug interfaces come from that Mcu, and debug devices
 * default to every DebugDevice value. Identity, hashing and ordering use only the board name.
 * equals with a BoardUsageType compares just what a build or debug use needs, and isUsageCompliant
 * checks that a board is complete enough for such a use.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Board implements ITargetObject, Comparable<Board> {

	public static String ELEMENT_NAME = "board";
	public static String ELEMENT_ATTR = "id";

	public static String NAME = "name";
	public static String STATUS = "status";
	public static String MCU_ID = "mcuId";
	public static String DBG_IF = "dbgIF";
    public static String DBG_DEV = "dbgDEV";
	public static String MEMORIES = "memories";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";
	public static String CDEFINES = "CDefines";

	private String id;
	private String name;
	/**
	 * Null means the status is inherited, see getMarketingStatus.
	 */
	private MarketingStatus status = null;

	/**
	 * These sets hold only explicitly added entries; the getters fall back when a set is empty, so
	 * empty here means inherit, not none.
	 */
	private Set<DebugInterface> dbgIFSet;
	private Set<DebugDevice> dbgDEVSet;

	private Device deviceSVD;
	private Svd svd;

	private ArrayList<Memory> listMemories = new ArrayList<Memory>();
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();

	private String mcuId;

	private boolean custom;
	private boolean tested;

	/**
	 * Every board starts as tested and not custom, with empty debug sets, so it inherits its debug
	 * settings until some are added.
	 */
	private Board(){
		this.dbgIFSet = new HashSet<DebugInterface>();
        this.dbgDEVSet = new HashSet<DebugDevice>();
		this.setTested(true);
		this.setCustom(false);
	}

	/**
	 * The debug sets are filled from the source's effective sets, so interfaces inherited from its
	 * Mcu and the all-devices fallback become explicit entries of the copy. The four lists are
	 * assigned by reference, so the copy and the source share them and a change through one shows
	 * in the other.
	 */
	public Board(Board board) {
		this();
		this.setId(board.getId());
		this.setName(board.getName());

		for (DebugDevice debugDevice : board.getDbgDEVSet()) {
            this.addDbgDEV(debugDevice);
        }

		for (DebugInterface debugInterface : board.getDbgIFSet()) {
			this.addDbgIF(debugInterface);
		}

		this.setCustom(board.isCustom());
		this.setMcuId(board.getMcuId());
		this.setMarketingStatus(board.getMarketingStatus());
		this.setSvd(board.getSvd());
		this.setTested(board.isTested());
		this.setDevice(board.getDevice());
		this.setListCDefines(board.getListCDefines());
		this.setListMemories(board.getListMemories());
		this.setListFirmwares(board.getListFirmwares());
		this.setListPeripherals(board.getListPeripherals());
	}

	/**
	 * The id is lowercased while the name keeps the given case, e.g. "MyBoard" gives id "myboard"
	 * and name "MyBoard".
	 */
	public Board(String boardId) {
		this();
		this.setId(boardId.toLowerCase());
		this.setName(boardId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id.toLowerCase();
	}

	public String getName() {
		return getName(false);
	}

	/**
	 * With the flag set, the label of the effective marketing status is appended, which may come
	 * from the Mcu or the default when the board has no status of its own.
	 */
	public String getName(boolean applyMarketingStatusDecoration) {
		if ((applyMarketingStatusDecoration) && (getMarketingStatus() != null)) {
			return name + getMarketingStatus().getDecorationLabel();
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Picks one interface from the effective set: the only one, null when there is none, else the
	 * first marked default, else whatever the set iterates first, which for a HashSet has no fixed
	 * order.
	 */
	public DebugInterface getDbgIF() {

		// if the set contains only one debug IF, returns it
		if (getDbgIFSet().size() == 1) return getDbgIFSet().iterator().next();

		// If no debug IF is set return null
		if (getDbgIFSet().isEmpty()) return null;

		// Get the default debug interface
		for (DebugInterface debugInterface : getDbgIFSet()) {
			if (debugInterface.isDefault()) return debugInterface;
		}

		// No default debug IF found, simply return first element of set
		return getDbgIFSet().iterator().next();
	}

	/**
	 * An empty own set falls back to the parent Mcu's set, so when nothing was added this depends
	 * on getMcu resolving.
	 */
	public Set<DebugInterface> getDbgIFSet() {
		if (dbgIFSet.isEmpty()==false) return dbgIFSet;
		return getMcu().getDbgIFSet();
	}

	public void addDbgIF(DebugInterface dbgIF) {
		if (dbgIF != null) dbgIFSet.add(dbgIF);
	}

    /**
     * Same selection order as getDbgIF, applied to the effective device set.
     */
    public DebugDevice getDbgDEV() {

        // if the set contains only one debug device, returns it
        if (getDbgDEVSet().size()==1) return getDbgDEVSet().iterator().next();

        // If no debug device is set return null
        if (getDbgDEVSet().isEmpty()) return null;

        // Get the default debug device
        for (DebugDevice debugDevice : getDbgDEVSet()) {
            if (debugDevice.isDefault()) return debugDevice;
        }

        // No default debug device found, simply return first element of set
        return getDbgDEVSet().iterator().next();
    }

    /**
     * Each call with no own devices builds a new set of all DebugDevice values, so changes made to
     * the returned set are not kept.
     */
    public Set<DebugDevice> getDbgDEVSet() {

        if (this.dbgDEVSet.isEmpty()==false) return dbgDEVSet;

        Set<DebugDevice> debugDeviceSet = new HashSet<DebugDevice>();
        debugDeviceSet.addAll(Arrays.asList(DebugDevice.values()));
        return debugDeviceSet;
    }

    public void addDbgDEV(DebugDevice debugDevice) {
        if (debugDevice != null) this.dbgDEVSet.add(debugDevice);
    }
	public Svd getSvd() {
		return svd;
	}

	public void setSvd(Svd svd) {
		this.svd = svd;
	}


	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}

	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}

	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}

	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	public String getMcuId() {
		return mcuId;
	}

	public void setMcuId(String mcuId) {
		this.mcuId = mcuId.toLowerCase();
	}

	public boolean isTested() {
		return tested;
	}

	public void setTested(boolean isTested) {
		this.tested = isTested;
	}

	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean isCustom) {
		this.custom = isCustom;
	}

	public Device getDevice() {
		return deviceSVD;
	}

	public void setDevice(Device device) {
		this.deviceSVD = device;
	}

	@Override
	public void parseCMSIS_SVD(File cmsisFile) {}

	@Override
	public String getCoreOption() {
		// Delegates to the parent Mcu; the cast expects getParent to yield an Mcu.
		return ((Mcu)getParent()).getCoreOption();
	}

	@Override
	public String getParentId() {
		return this.getMcuId();
	}

	/**
	 * Resolves mcuId through MCUIdeResources on every call; null when no mcuId is set, otherwise
	 * whatever that lookup returns.
	 */
	public ITargetPart getParent() {
		if ((getParentId()==null) || (getParentId().isEmpty())) return null;
		return MCUIdeResources.getInstance().getMcuFromId(getParentId());
	}

	@Override
	public Set<ITargetPart> getChildren(boolean includingObsoleteOnes) {
		// Boards are leaves here: this returns null, not an empty set, so callers must check for
		// null.
		return null;
	}

	@Override
	public String toString() {
		return "Board " + this.id + " - name : " + this.name + " - parent mcu : " + this.mcuId;
	}

	/**
	 * Only custom boards have a definition file: the custom board folder is scanned for an .xml
	 * file whose name, stripped by FileUtils.stripExtension, equals the board name, e.g. name
	 * MyBoard matches MyBoard.xml. The match is case-sensitive and the first hit in listing order
	 * wins.
	 */
	public File getDefFile() {
		if (this.custom) {
			File[] files = new File(MCUIdePlugin.getCustomBoardLocation()).listFiles();
			// A missing or unreadable custom board folder has no file.
			if (files == null) return null;
			for (File f : files) {
				if ((f.getName().endsWith(".xml")) && (FileUtils.stripExtension(f.getName()).equals(this.getName())))
					return f;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object target) {
		if (target==null) return false;
		if (target instanceof Board) {
			return getName().equals(((Board)target).getName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.getName().hashCode();
	}

	@Override
	public int compareTo(Board board) {
		// Orders by name, turning String.compareTo into exactly -1, 0 or 1.
		if (this.getName().compareTo(board.getName())>0) {
			return 1;
		} else {
			if (this.getName().compareTo(board.getName())<0) {
				return -1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * A null usageType falls back to plain name equality. Otherwise both names and both resolved
	 * Mcus must be non-null, else the result is false even for identical boards.
	 */
	public boolean equals(Board board, BoardUsageType usageType) {
	    if (usageType==null) return this.equals(board);

	    if ((this.getName()==null) || (board.getName()==null) ||
        		(this.getMcu()==null) || (board.getMcu()==null)) return false;

        if ((usageType.equals(BoardUsageType.PRJ_BUILD)) ||
        	(usageType.equals(BoardUsageType.NEW_PRJ_SETUP))){
        	    
        	if (
        			(this.isCustom() != board.isCustom()) ||
        			(!this.getName().equals(board.getName())) ||
        			(!this.getMcu().equals(board.getMcu()))
        		) {
        		// Project build type only cares about Board name, type and Mcu
        		return false;
        	}
        	return true;

        } else  if (usageType.equals(BoardUsageType.PRJ_DEBUG)) {

            // The two-way containsAll checks make the effective device and interface sets equal,
            // so inherited Mcu interfaces and the all-devices fallback count as well as explicit
            // entries.
            if (
            		(this.isCustom() != board.isCustom()) ||
                    (!this.getName().equals(board.getName())) ||
                    (!this.getMcu().equals(board.getMcu())) ||
                    (this.getDbgDEVSet().containsAll(board.getDbgDEVSet())==false) ||
                    (board.getDbgDEVSet().containsAll(this.getDbgDEVSet())==false) ||
                    (this.getDbgIFSet().containsAll(board.getDbgIFSet())==false) ||
                    (board.getDbgIFSet().containsAll(this.getDbgIFSet())==false)
                ) {
                // Project debug type also cares about debug devices and interfaces
                return false;
            }
            return true;
        }
        // Any other usage type never compares equal.
        return false;
	}

	@Override
	public void overwrites(ITargetPart target) {
		if (target instanceof Board) {
			this.setName(((Board)target).getName());
			this.dbgIFSet.clear();
			this.dbgIFSet.addAll(((Board) target).getDbgIFSet());
			this.dbgDEVSet.clear();
			this.dbgDEVSet.addAll(((Board) target).getDbgDEVSet());
			this.setSvd(((Board) target).getSvd());
			this.setListMemories(((Board)target).getListMemories());
			this.setListPeripherals(((Board)target).getListPeripherals());
			this.setListFirmwares(((Board)target).getListFirmwares());
			this.setListCDefines(((Board)target).getListCDefines());
			this.setTested(((Board) target).tested);
			this.setCustom(((Board) target).custom);
		}
	}
	
	@Override
	public Mcu getMcu() {
		return (Mcu)this.getParent();
	}

	@Override
	public MarketingStatus getMarketingStatus() {
		// Order of lookup: own status, then the parent Mcu's status, then
		// MarketingStatus.getDefault when no Mcu resolves.
		if (status != null) return status;
		Mcu mcu = this.getMcu();
		if (mcu != null) {
			return this.getMcu().getMarketingStatus();
		}
		return MarketingStatus.getDefault();
	}

	@Override
	public void setMarketingStatus(MarketingStatus status) {
		this.status = status;
	}

	/**
	 * Requires an mcuId that resolves to an Mcu and a non-empty name; build and project setup need
	 * nothing more. For debug, a standard board passes when a device and an interface can be
	 * chosen, inheritance included, while a custom board must hold exactly one explicitly added
	 * device and one interface. Other usage types fail.
	 */
	public boolean isUsageCompliant(BoardUsageType usageType) {
		if ((getMcuId()==null) || getMcuId().isEmpty()) {
			return false;
		}
		Mcu mcu = MCUIdeResources.getInstance().getMcuFromId(getMcuId());
		if (mcu==null) {
			return false;
		}

		if ((this.getName()==null) || this.getName().isEmpty()) {
			return false;
		}

		if (usageType.equals(BoardUsageType.PRJ_BUILD) ||
			usageType.equals(BoardUsageType.NEW_PRJ_SETUP)) {
			return true;
		} else if (usageType.equals(BoardUsageType.PRJ_DEBUG))  {
			if (this.isCustom()==false) {
				if ((this.getDbgDEV()!=null) &&
					(this.getDbgIF()!=null)) return true;
			} else {
				// Reads the raw fields, not the getters, so the Mcu fallback and the all-devices
				// fallback do not count for custom boards.
				if ((this.dbgDEVSet.size()==1) &&
					(this.dbgIFSet.size()==1)) return true;
			}
		}
		return false;
	}
}
