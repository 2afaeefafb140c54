package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.svd.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Microcontroller representation
 *
 */
public class Mcu implements ITargetObject, Comparable<Mcu>
{
	/*
	 * XML KEYS
	 */
	public static String ELEMENT_NAME = "mcu";
	public static String ELEMENT_ATTR = "id";
	public static String NAME = "name";
	public static String STATUS = "status";
	public static String DIE_ID = "dieId";
	public static String CORE = "core";
	public static String FPU = "fpu";
	public static String FAMILY_ID = "familyId";
	public static String PACKAGE = "package" ;
	public static String MEMORIES = "memories";
	public static String SVD = "svd";
	public static String PERIPHERALS = "peripherals";
	public static String FIRMWARES = "firmwares";
	public static String CDEFINES = "CDefines";
	public static String DBG_IF = "dbgIF";

	/**
	 * fpu option values are fpu ids concatenated with this prefix
	 */
	public static final String OPTION_FPU_PREFIX = "fr.ac6.managedbuild.option.gnu.cross.fpu.";

	/**
	 * the MCU unique ID
	 */
	private String id;

	/**
	 * the MCU name, used for display
	 */
	private String name;

	/**
	 * marketing status
	 */
	private ITargetPart.MarketingStatus status = null;

	/**
	 * list of interfaces which can be used for debugging it
	 */
	private Set<ITargetPart.DebugInterface> dbgIFSet;

	/**
	 * the CPUID value with which each built firmware can be directly identified
	 */
	private String dieId;

	/**
	 * the core/fpu ids are kept as such
	 */
	private String core;
	private String fpu;

	/**
	 * @see Family#svd
	 *
	 */
	private Svd svd;

	private String familyId;

	/**
	 * as family, an MCU can have an MCU package
	 */
    private String mcuPackage;

	/**
	 * @see ITargetPart#getListMemories()
	 */
	private ArrayList<Memory> listMemories = new ArrayList<Memory>();

	/**
	 * @see ITargetPart#getListPeripherals()
	 */
	private ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();

	/**
	 * @see ITargetPart#getListFirmwares()
	 */
	private ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();

	private ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();

	/**
	 * @see ITargetObject#getDevice()
	 */
	private Device deviceSVD;

	/**
	 * The debug interface set starts empty, so getDbgIFSet defers to the family until one is
	 * added.
	 */
	public Mcu() {
		this.dbgIFSet = new HashSet<ITargetPart.DebugInterface>();
	}

	/**
	 * @param mcuId
	 *            the MCU id
	 */
	public Mcu(final String mcuId)
	{
		this();
		setId(mcuId);
	}

	/**
	 * @see ITargetObject#getId()
	 */
	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * @see ITargetObject#setId(String)
	 */
	@Override
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @see ITargetObject#getName()
	 */
	@Override
	public String getName()
	{
		return getName(false);
	}

	/**
	 * @see ITargetObject#getName(boolean)
	 */
	@Override
	public String getName(boolean applyMarketingStatusDecoration) {
		if (applyMarketingStatusDecoration) {
			if (getMarketingStatus() != null) {
				return name + getMarketingStatus().getDecorationLabel();
			}
		}
		return this.name;
	}

	/**
	 * @see ITargetObject#setName(String)
	 */
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the MCU CPUID value with which each built firmware can be directly identified
	 */
	public String getDieId() {
		return dieId;
	}

	public void setDieId(String dieId) {
		this.dieId = dieId;
	}

	/**
	 * @see Mcu#fpu
	 */
	public String getFpu() {
		return fpu;
	}

	/**
	 * @see Mcu#fpu
	 */
	public void setFpu(String fpu) {
		this.fpu = fpu;
	}

	/**
	 * @see Mcu#core
	 */
	public String getCore() {
		return core;
	}

	/**
	 * @see Mcu#core
	 */
	public void setCore(String core) {
		this.core = core;
	}

	/**
	 * @see ITargetObject#getSvd()
	 */
	@Override
	public Svd getSvd() {
		return svd;
	}

	/**
	 * @see ITargetObject#setSvd(Svd)
	 */
	@Override
	public void setSvd(Svd svd) {
		this.svd = svd;
	}

	/**
	 * @return the Mcu family id
	 */
	public String getFamilyId() {
		return familyId;
	}

	/**
	 * @param familyId
	 */
	public void setFamilyId(final String familyId) {
		this.familyId = familyId;
	}

	/**
	 * @return the Mcu package
	 */
	public String getPackage() {
		return mcuPackage;
	}

	/**
	 * @param mcuPackage
	 *            the Mcu package
	 */
	public void setPackage(final String mcuPackage) {
		this.mcuPackage = mcuPackage;
	}

	public String getMcuPackage() {
		return this.mcuPackage;
	}

	/**
	 * Same field as setPackage, so both setters and both getters stay in step.
	 */
	public void setMcuPackage(final String mcuPackage) {
		this.mcuPackage = mcuPackage;
	}

	/**
	 * @see ITargetObject#getListMemories()
	 */
	@Override
	public ArrayList<Memory> getListMemories() {
		return listMemories;
	}

	/**
	 * @see ITargetObject#setListMemories(ArrayList)
	 */
	@Override
	public void setListMemories(ArrayList<Memory> listMemories) {
		this.listMemories = listMemories;
	}

	/**
	 * @see ITargetObject#getListPeripherals()
	 */
	@Override
	public ArrayList<Peripheral> getListPeripherals() {
		return listPeripherals;
	}

	/**
	 * @see ITargetObject#setListPeripherals(ArrayList)
	 */
	@Override
	public void setListPeripherals(ArrayList<Peripheral> listPeripherals) {
		this.listPeripherals = listPeripherals;
	}

	/**
	 * @see ITargetObject#getListFirmwares()
	 */
	@Override
	public ArrayList<Firmware> getListFirmwares() {
		return listFirmwares;
	}

	/**
	 * @see ITargetObject#setListFirmwares(ArrayList)
	 */
	@Override
	public void setListFirmwares(ArrayList<Firmware> listFirmwares) {
		this.listFirmwares = listFirmwares;
	}

	/**
	 * @see ITargetObject#getListCDefines()
	 */
	@Override
	public ArrayList<CDefine> getListCDefines() {
		return listCDefines;
	}

	/**
	 * @see ITargetObject#setListCDefines(ArrayList)
	 */
	@Override
	public void setListCDefines(ArrayList<CDefine> listCDefines) {
		this.listCDefines = listCDefines;
	}

	/**
	 * @see ITargetObject#getDevice()
	 */
	@Override
	public Device getDevice() {
		return this.deviceSVD;
	}

	/**
	 * @see ITargetObject#setDevice(Device)
	 */
	@Override
	public void setDevice(final Device device) {
		this.deviceSVD = device;
	}

	/**
	 * @see ITargetObject#parseCMSIS_SVD(File)
	 */
	@Override
	public void parseCMSIS_SVD(File cmsisFile) {
		// nothing to do at MCU level
	}

	@Override
	public String getCoreOption(){
		// Keeps the core id from the first "Cortex" onward, writes "+" as "plus" and lowercases
		// it, so "ARM Cortex-M0+" gives "cortex-m0plus". A core without "Cortex" makes indexOf
		// return -1 and substring throw, and a null core throws as well.
		return getCore().substring(getCore().indexOf("Cortex")).replace("+", "plus").toLowerCase().trim();
	}

	@Override
	public String getParentId() {
		return getFamilyId();
	}

	@Override
	public ITargetPart getParent() {
		// A null or empty family id means there is no parent instead of a failed lookup.
		if ((getParentId() != null) && (!getParentId().isEmpty())) {
			return MCUIdeResources.getInstance().getFamilyFromId(getParentId());
		}
		return null;
	}

	@Override
	public Set<ITargetPart> getChildren(final boolean includingObsoleteOnes) {
		final Set<ITargetPart> targetSet = new HashSet<ITargetPart>();
		for (final ITargetPart target:MCUIdeResources.getInstance().getSupportedBoardSet(includingObsoleteOnes)) {
			// Keeps the boards whose parent id is this MCU id. A board with a null parent id makes
			// this throw.
			if (target.getParentId().equals(this.getId())) {
				targetSet.add(target);
			}
		}
		return targetSet;
	}

	/**
	 * @return true if the MCU has a Floating Point Unit
	 */
	public boolean hasFpu() {
		if (getFpu() != null) {
			return true;
		}
		return false;
	}

	/**
	 * @return the value of the fpu option for the MCU' Fpu
	 */
	public String getFpuOptionValue() {
		// Gives the prefix followed by "null" when the MCU has no FPU, so check hasFpu first.
		return OPTION_FPU_PREFIX + getFpu();
	}

	@Override
	public boolean equals(Object target)
	{
		if (target==null) return false;

		if (target instanceof Mcu)
		{
			// Equality, hashCode and compareTo all use only the id, and all throw if it is null,
			// so an Mcu must get its id before it goes into a hashed or sorted collection.
			return this.getId().equals(((Mcu) target).getId());
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		return this.getId().hashCode();
	}

	@Override
	public int compareTo(Mcu mcu)
	{
		// Only the sign of String.compareTo matters here, so the result is normalized to -1, 0 or
		// 1.
		if (this.getId().compareTo(mcu.getId())>0)
		{
			return 1;
		}
		else if (this.getId().compareTo(mcu.getId())<0)
		{
			return -1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Mcu "+this.id+" - name : "+this.name+" - parent family : "+this.familyId;
	}

	@Override
	public void overwrites(ITargetPart target) {
		// Copies everything except id, familyId, marketing status, debug interfaces and device.
		// The list references are shared with the target, not copied, so later edits on either
		// side show on both.
		if ( target instanceof Mcu ) {
			this.setName(((Mcu)target).getName());
			this.setDieId(((Mcu)target).getDieId());
			this.setFpu(((Mcu)target).getFpu());
			this.setCore(((Mcu)target).getCore());
			this.setSvd(((Mcu)target).getSvd());
			this.setPackage(((Mcu)target).getPackage());
			this.setListMemories(((Mcu)target).getListMemories());
			this.setListPeripherals(((Mcu)target).getListPeripherals());
			this.setListFirmwares(((Mcu)target).getListFirmwares());
			this.setListCDefines(((Mcu)target).getListCDefines());
		}
	}

	@Override
	public Mcu getMcu() {
		return this;
	}

	/**
	 * Throws if the family id is not registered, since getFamily then returns null.
	 */
	public Family getFamily() {
		return MCUIdeResources.getInstance().getFamilyFromId(getFamilyId());
	}

	public Family getTopFamily() {
		return getFamily().getTopFamily();
	}

	@Override
	public ITargetPart.MarketingStatus getMarketingStatus() {
		if ( status != null ) {
			return status;
		}
		// Without its own status the MCU takes the family's, so a null or unknown familyId makes
		// this throw. getName(true) reaches this too.
		return getFamily().getMarketingStatus();
	}

	@Override
	public void setMarketingStatus(final ITargetPart.MarketingStatus status) {
		this.status = status;
	}

	@Override
	public ITargetPart.DebugInterface getDbgIF() {
		if (getDbgIFSet().size()==1) {
			return getDbgIFSet().iterator().next();
		}
		if (getDbgIFSet().isEmpty()) {
			return null;
		}
		for(ITargetPart.DebugInterface dbgIF:getDbgIFSet()) {
			if (dbgIF.isDefault()) {
				return dbgIF;
			}
		}
		// With several interfaces and none marked default, the result depends on HashSet iteration
		// order and may differ between runs.
		return getDbgIFSet().iterator().next();
	}

	/**
	 * @return the MCU own debug interfaces, or the family ones if none is set
	 */
	@Override
	public Set<ITargetPart.DebugInterface> getDbgIFSet() {
		if (!dbgIFSet.isEmpty()) {
			return dbgIFSet;
		}
		// An empty own set falls back to the family set, so addDbgIF on an MCU with no interfaces
		// yet stops the inheritance for every later caller.
		return getFamily().getDbgIFSet();
	}

	@Override
	public void addDbgIF(final ITargetPart.DebugInterface dbgIF) {
		if (dbgIF!=null){
			this.dbgIFSet.add(dbgIF);
		}
	}

}
