/*
 * Sets up firmware for an Eclipse CDT embedded project by finding a firmware script for the
 * project's board and library type. That script copies firmware files into a static library
 * project in the workspace, which is created or reused, or directly into the parent project. The
 * class then writes toolchain options, include paths, macros and project references. The
 * constructor resolves the board, MCU, library project name and script once. Each launch method
 * then runs a fixed sequence over the shared fields libProject, alreadyExists, firmwareScript and
 * listComponents. Static helpers walk the file system to find header and source directories, and
 * they resolve scripts through the target's parent chain.
 */
package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.utils.ProjectGeneratorUtils;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.build.core.scannerconfig.ScannerConfigBuilder;
import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICIncludePathEntry;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance;
import org.eclipse.cdt.make.internal.core.scannerconfig2.ScannerConfigProfileManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Handle the creation of firmware
 * 
 */

public class FirmwarePopulateEngine {
	/**
	 * Appended to the lower-cased board and type name to form the workspace project name. For
	 * example, board "MyBoard" with a type printing as "Hal" gives "myboard_hal_lib".
	 */
	private static String LIBNAME_SUFFIX = "_lib"; //$NON-NLS-1$

	/**
	 * Starts the workspace-absolute include paths "/<library project><relative dir>" written into
	 * the parent project.
	 */
	public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$
	/**
	 * Joins the formatted target name and the library type into the script name that is looked up.
	 * isNativeFirmware matches against the same name.
	 */
	public static final String SCRIPT_NAME_SEPARATOR = "_"; //$NON-NLS-1$

	/**
	 * The extension tests below use String.endsWith, so they are case sensitive and a ".H" file is
	 * not counted as a header.
	 */
	public static final String EXT_HEADER_FILE = ".h"; //$NON-NLS-1$
	public static final String EXT_SOURCE_C_FILE = ".c"; //$NON-NLS-1$
	public static final String EXT_SOURCE_CPP_FILE = ".cpp"; //$NON-NLS-1$
	/**
	 * Exactly one of these two driver macros is chosen from libType when the library project is
	 * first configured.
	 */
	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER"; //$NON-NLS-1$
	private static final String MACRO_HAL = "USE_HAL_DRIVER"; //$NON-NLS-1$
	/**
	 * Subfolder of the additional configuration directory that is searched first for scripts of
	 * untested boards.
	 */
	private static final String FIRMWARE_SCRIPTS_DIRECTORY = "firmware_scripts"; //$NON-NLS-1$

	/**
	 * CDT build variable put in front of relative include directories, so each entry resolves
	 * against the project that holds it.
	 */
	private static final String VAR_PROJECT_DIR = "${ProjDirPath}"; //$NON-NLS-1$

	/** Static Library Project (printed in workspace) */
	private IProject libProject;
	/** The parent project containing (or which will contain) the firmware */
	private IProject parentProject;
	/**
	 * board and mcu are resolved once from the parent project in the constructor. board names the
	 * library project and the scripts, and mcu supplies the MCU and FPU options.
	 */
	private Board board;
	private Mcu mcu;
	/** Toolchain prefix set on the library project */
	private String prefix;
	/**
	 * Project name without LIBNAME_SUFFIX; createStaticLibProject appends the suffix.
	 */
	private String libProjectName;
	/** Standard or HAL */
	private Firmware.Type libType;
	/**
	 * Result of the parent-chain cascade. Every populate method and setExtraSymbols dereference
	 * it, so they need a script to have been found.
	 */
	private FirmwareScript firmwareScript;

	/** a custom list of selected components to include in the firmware */
	private ArrayList<String> listComponents;

	/**
	 * Set to true by createStaticLibProject when the library project is already in the workspace.
	 * The launch methods then skip the first-time population and base configuration. It is never
	 * reset to false.
	 */
	private boolean alreadyExists = false;

	/**
	 * Constructor of this class. This instance is ready for use.
	 * 
	 * @param parentProject: the parent project containing the firmware
	 * @param libType: the type of firmware to use (STANDARD_PERIPH LIB, HAL Lib, or other type)
	 * @param listComponents: the specific components (firmware options) to include in the firmware
	 *          project (for STANDARD_PERIPH LIB, these option are for example 'ADC', 'GPIO', etc...)
	 * @param prefix (this prefix will be used to modify default compilation variables) :
	 *          prefix is used when the toolchain binary is called differently than the
	 *          default GCC MCU toolchain.
	 */
	public FirmwarePopulateEngine(IProject parentProject,
			Firmware.Type libType, ArrayList<String> listComponents,
			String prefix) {
		// The constructor needs a board, because board.getName() is called below without a null
		// check.
		this.parentProject = parentProject;
		MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(
				parentProject,
				MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
		board = projectTargetPartsManager.getBoard();
		mcu = projectTargetPartsManager.getMcu();
		this.prefix = prefix;
		this.listComponents = listComponents;
		this.libType = libType;
		// Set required project names
		libProjectName = board.getName() + "_" + libType.toString();
		libProjectName = libProjectName.toLowerCase();
		// Set required scripts
		firmwareScript = getFirmwareScript(board, this.libType);
	}

	/**
	 * This engine is using firmware script to populate firmware into the given parent project and to
	 * configure the built options and properties. Run this method to run the engine.
	 *
	 * @param monitor
	 * @param firmwareLoc the location in the FS of the packed firmware {ex: path/to/stm32f...zip}
	 */
	public void launch(IProgressMonitor monitor, String firmwareLoc) {
		// Create library project before exporting files and configuring properties
		createStaticLibProject(libProjectName, monitor);
		// A newly created library receives the automatic firmware content and the toolchain,
		// board, MCU, dialect and scanner settings. A reused library keeps the configuration it
		// already has.
		if (!alreadyExists){
			populateAutoLib(monitor, firmwareLoc);
			// A CoreException is only printed, and the remaining steps still run.
			try {
				addOptionsToLibProject(monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// Runs on every launch, so the selected components can be added to an existing library.
		// The next call then adds only the include directories that are not yet listed.
		populateAddLib(monitor, firmwareLoc);
		try {
			addLibOptionsToLibProject(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		// Copies the project-level firmware files into the parent. The parent then gets a
		// reference to the library and include paths to it.
		populateProject(monitor, firmwareLoc);
		addOptionToParentProject(monitor);		
	}

	/**
	 * Same sequence as launch, except that no project-level files are copied into the parent.
	 */
	public void launchLib(IProgressMonitor monitor, String firmwareLoc) {
		// Create library project before exporting files and configuring properties
		createStaticLibProject(libProjectName, monitor);
		if (!alreadyExists){
			populateAutoLib(monitor, firmwareLoc);
			try {
				addOptionsToLibProject(monitor);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		populateAddLib(monitor, firmwareLoc);
		try {
			addLibOptionsToLibProject(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		addOptionToParentProject(monitor);		
	}
	
	public void launchBareProject(IProgressMonitor monitor, String firmwareLoc) {
		// Only copies bare project files into the parent. No library project is created, so
		// libProject stays null.
		populateBareProject(monitor, firmwareLoc);
	}
	
	public void launchWithinProject(IProgressMonitor monitor, String firmwareLoc) {
		// The firmware library goes into the parent project itself rather than a separate project.
		// Because of that, only parent-relative include directories are added.
		populateLibIntoProject(monitor, firmwareLoc);
		populateProject(monitor, firmwareLoc);
		addOptionToFullProject(monitor);
	}
	
	public void launchWithinLibProject(IProgressMonitor monitor, String firmwareLoc) {
		// Same as launchWithinProject but without copying the project-level files.
		populateLibIntoProject(monitor, firmwareLoc);
		addOptionToFullProject(monitor);
	}

	public IProject getLibProject() {
		// Null until createStaticLibProject has run through launch or launchLib.
		return libProject;
	}

	private void createStaticLibProject(String projectName, IProgressMonitor monitor) {
		// getProject returns a handle whether or not the project exists. If creation fails, the
		// exception is printed and the handle's exists() stays false, which
		// addOptionToParentProject checks.
		libProject = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName + LIBNAME_SUFFIX);
		if ( !libProject.exists()) {
			try {
				TargetLibrariesManager.createNewCDTProject(projectName + LIBNAME_SUFFIX, monitor);
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
		} else alreadyExists = true;
	}
		
	/**
	 * Runs only for a newly created library. For each managed configuration it sets the toolchain
	 * options and rewrites the scanner discovery command, then saves the build info. After that it
	 * runs the scanner builder and writes includes and macros into the CDT description.
	 */
	private void addOptionsToLibProject(IProgressMonitor monitor) throws CoreException{
		monitor.subTask("Configure library option");

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(libProject);
		// If the library has no managed build info, nothing is configured.
		if (buildInfo == null) return;

		/* Set the C Dialect from the App values or by default */
		String isCDialectCProjectMustBeChanged = "";
		String isCPPDialectCPPProjectMustBeChanged = "";

		/* Set the C Dialect from preference */
		isCDialectCProjectMustBeChanged = ProjectGeneratorUtils.isCDialectCProjectMustBeChanged();
		/* Set the C++ Dialect from preference */
		isCPPDialectCPPProjectMustBeChanged = ProjectGeneratorUtils.isCPPDialectCPPProjectMustBeChanged();

		IConfiguration[] configs = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			IToolChain toolchain = config.getToolChain();
			/* Set the selected prefix to the project compiler */
			IOption option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix"); //$NON-NLS-1$
			// The cross prefix is the same value that is later put in front of the specsFile
			// discovery command.
			ManagedBuildManager.setOption(config, toolchain, option, prefix);
			/* Set the board to the project compiler */
			option = toolchain.getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_BOARD_ID);
			ManagedBuildManager.setOption(config, toolchain, option, board.getName());
			// Set the mcu option
			option = toolchain.getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_MCU_ID);
			ManagedBuildManager.setOption(config, toolchain, option, mcu.getName());
			// The FPU option and the hard float ABI are set only when the MCU reports an FPU.
			// Otherwise the toolchain keeps its float defaults.
			if (mcu.hasFpu()) {
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu"); //$NON-NLS-1$
				ManagedBuildManager.setOption(config, toolchain, option, mcu.getFpuOptionValue());
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.floatabi"); //$NON-NLS-1$
				ManagedBuildManager.setOption(config, toolchain, option,"fr.ac6.managedbuild.option.gnu.cross.floatabi.hard"); //$NON-NLS-1$
			}
			/* Set the dialect to the selected in preference page */
			for (ITool tool : config.getTools()) {
				for (IOption toolOption : tool.getOptions()) {
					if ((isCDialectCProjectMustBeChanged != "")
							&& (toolOption.getBaseId().equals("gnu.c.compiler.option.dialect.std")
									))
						toolOption.setDefaultValue(isCDialectCProjectMustBeChanged);
					if ((isCPPDialectCPPProjectMustBeChanged != "")
							&& (toolOption.getBaseId().equals("gnu.cpp.compiler.option.dialect.std")
									))
						toolOption.setDefaultValue(isCPPDialectCPPProjectMustBeChanged);

				}

			}

			/* set the parrallel build */
			ProjectGeneratorUtils.setInfoParallelBuild(config);

			/* set the SC Profile prefix */
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			// One scanner builder info per configuration context. Each one has its discovery
			// command adjusted and its discovered state reset.
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map =  cbi.getInfoMap();

			for (CfgInfoContext cfgInfoContext : map.keySet()) {
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
				String providerId = "specsFile";
				String runCommand = bi.getProviderRunCommand(providerId);
				// A command that is missing or already contains the prefix is left alone.
				// Otherwise everything before the last '-' is dropped and the prefix is put in
				// front. For example, "cc-gcc" with prefix "my" becomes "-gcc" and then "my-gcc",
				// while "gcc" becomes "mygcc".
				if ( !((runCommand == null) || runCommand.contains(prefix)) ) {
					if ( runCommand.contains("-") ) {
						runCommand = runCommand.substring(runCommand.lastIndexOf("-"));
					}
					bi.setProviderRunCommand(providerId, prefix+runCommand);
				}

				try {
					bi.save();
				}catch (CoreException e) {
				}
				//On créé un nouveau fichier de préférence
				DiscoveredPathInfo pathInfo =  new DiscoveredPathInfo(libProject);
				InfoContext infoContext = cfgInfoContext.toInfoContext();
				DiscoveredScannerInfoStore dsiStore = DiscoveredScannerInfoStore.getInstance();

				try {
					dsiStore.saveDiscoveredScannerInfoToState(libProject, infoContext, pathInfo);
				} catch (CoreException e) {
					e.printStackTrace();
				}
				CfgDiscoveredPathManager cdpManager = CfgDiscoveredPathManager.getInstance();

				cdpManager.removeDiscoveredInfo(libProject,cfgInfoContext);
				IScannerConfigBuilderInfo2 boi = map.get(cfgInfoContext);
				if ( boi != null ) {

					ScannerConfigProfileManager scpManager = ScannerConfigProfileManager.getInstance();
					String selectedProfileId = boi.getSelectedProfileId();
					SCProfileInstance profileInstance = scpManager.getSCProfileInstance(libProject, infoContext, selectedProfileId);
					IScannerInfoCollector collector = profileInstance.getScannerInfoCollector();
					// Only collectors that implement IScannerInfoCollectorCleaner can be cleared;
					// other collectors are left as they are.
					if(collector instanceof IScannerInfoCollectorCleaner)
						((IScannerInfoCollectorCleaner)collector).deleteAll(libProject);
					boi = null;
				}
			}
		}
	
		// The build info is saved before the scanner builder runs, so the builder sees the new
		// options.
		ManagedBuildManager.saveBuildInfo(libProject, true);
		
		// Set Symbols
		
		for (IConfiguration config : configs) {
			// PERFORM_CORE_UPDATE pushes the discovered scanner info into the CDT core model
			// before the description is read below.
			ScannerConfigBuilder.build(config, ScannerConfigBuilder.PERFORM_CORE_UPDATE, new NullProgressMonitor());
		}
		
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(libProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// The defines come from the board or MCU lineage of the library project. The includes
			// are every directory under the library root that directly holds a header file.
			ICLanguageSettingEntry[] projectDefines = getDefines(libProject).toArray(new ICLanguageSettingEntry[0]);
			ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<>();
			for (String incl : getLibraryIncludes()) {
				includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, ICSettingEntry.LOCAL));
			}
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
				// Entries are appended without a duplicate check here. This path runs only for a
				// newly created library, before addLibOptionsToLibProject adds its de-duplicated
				// entries.
				for (ICIncludePathEntry entry : includeEntries) {
					projectIncludePaths.add(entry);
				}
				lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);
				for (ICLanguageSettingEntry e : projectDefines) {
					listMacro.add(e);
				}
				String libMacro = "";
				// Only the standard peripheral and HAL types select a driver macro name.
				if (libType.equals(Firmware.Type.STD_PERIPH_LIB)) {
					libMacro = MACRO_STDPERIPH;
				} 
				if (libType.equals(Firmware.Type.HAL_LIB)) {
					libMacro = MACRO_HAL;
				}
				listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);
				// Clears the macro files for each language setting, so only the explicit macro
				// entries apply.
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<>());
			}
		}
		// All configurations are edited on one description object and written back in a single
		// call.
		CoreModel.getDefault().setProjectDescription(libProject, cdesc, true, null);
	}
	
	private ArrayList<ICLanguageSettingEntry> getDefines(IProject project) {
		// Each entry takes the map's value as the macro name and gets an empty macro value.
		ArrayList<ICLanguageSettingEntry> listDefines = new ArrayList<>();
		Map<String, String> includeList = getSymbols(project);
		Iterator<Entry<String, String>> iter = includeList.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> def = iter.next();
			listDefines.add(new CMacroEntry(def.getValue(), "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
		}
		return listDefines;
	}
	
	public static Map<String, String> getSymbols(IProject project) {
		// Builds a map keyed by define name from the board's lineage, or from the MCU's lineage
		// when there is no board. With neither, the map is empty. Because getListSymbols lists
		// parents first, a child's define with the same name overwrites its parent's.
		Map<String, String> symbolsMap = new HashMap<>();
		MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(project, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
		Board board = projectTargetPartsManager.getBoard();
		Mcu mcu = projectTargetPartsManager.getMcu();
		ITargetPart target = null;
		if (board != null) {
			target = board;
		} else if (mcu != null) {
			target = mcu;
		}
		if (target != null) {
			for (CDefine cdef : getListSymbols(target)) {
				symbolsMap.put(cdef.getcDefine(), cdef.getDefineValue());
			}
			return symbolsMap;
		}
		return symbolsMap;
	}

	/** Return the full list of all C-Defines provided by the lineage of children-Parent Item of ItBoard/Mcu */
	private static ArrayList<CDefine> getListSymbols(ITargetPart target) {
		// Recurses to the root first, so the result is ordered from ancestors to the target. For
		// example, a parent with [A] and a target with [C] give [A, C].
		ArrayList<CDefine> listSymbols = new ArrayList<>();
		
		if (target.getParent() != null) {
			listSymbols.addAll(getListSymbols(target.getParent()));
		}
		listSymbols.addAll(target.getListCDefines());
		return listSymbols;
	}
	
	/**
	 * Runs on every launch and library launch, after the components have been added. It rescans
	 * the library for header directories and adds only the include paths whose value is not
	 * already present.
	 */
	private void addLibOptionsToLibProject(IProgressMonitor monitor)
			throws CoreException {
		monitor.subTask("Configure library option");

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(libProject);
		if (buildInfo == null) return;
		
		// Set Include Path
		ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(libProject);
		for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
			ICFolderDescription folderDescription = conf.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
				ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<>();
				for (String incl : getLibraryIncludes()) {
					includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, ICSettingEntry.LOCAL));
				}
				for (ICIncludePathEntry entry : includeEntries) {
					// Duplicates are detected by comparing path value strings only; entry flags
					// are not compared.
					boolean duplicated = false;
					for (ICLanguageSettingEntry path_entry : projectIncludePaths) {
						if (path_entry.getValue().equals(entry.getValue())) {
							duplicated = true;
							break;
						}
					}
					if ( !duplicated) {
						projectIncludePaths.add(entry);
					}
				}
				lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
			}
		}
		CoreModel.getDefault().setProjectDescription(libProject, cdesc, true, null);
	}

	private void addOptionToParentProject(IProgressMonitor monitor) {
		// Skipped entirely when the library project does not exist, for example after a failed
		// creation.
		if (libProject.exists()) { try {
			// Add reference to library into parent project
			IProjectDescription desc = parentProject.getDescription();
			IProject[] refList = desc.getReferencedProjects();
			// The library is appended after the existing references.
			IProject[] newRefList = insertIntoArray(refList, libProject);
			desc.setReferencedProjects(newRefList);
			parentProject.setDescription(desc, monitor);

			// Add library configuration references and include paths to parent project
				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
				for (ICConfigurationDescription conf : cdesc.getConfigurations()) {

					Map<String, String> map = conf.getReferenceInfo();
					ICProjectDescription libProjDesc = CoreModel.getDefault().getProjectDescription(libProject);
					// Points this parent configuration at the library configuration with the same
					// name. The library therefore needs a configuration matching each parent
					// configuration name.
					map.put(libProject.getName(), libProjDesc.getConfigurationByName(conf.getName()).getId());
					ICFolderDescription folderDescription = conf.getRootFolderDescription();
					ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
					ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<>();
					for (String incl : getLibraryIncludes()) {
						// Library header directories are given as workspace paths "/<library
						// project><dir>", so the parent can resolve them outside its own folder.
						includeEntries.add(new CIncludePathEntry(PATH_SEPARATOR + libProject.getName() + incl, -1));
					}
					// Header directories found in the parent itself are also added, relative to
					// the parent with ${ProjDirPath}.
					for (String incl : getLibraryWithinProjectIncludes()) {
						includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, ICSettingEntry.LOCAL));
					}
					for (int idx = 0; idx < languageSettings.length; idx++) {
						ICLanguageSetting lang = languageSettings[idx];
						List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
						for (ICIncludePathEntry entry : includeEntries) {
							boolean duplicated = false;
							for (ICLanguageSettingEntry path_entry : projectIncludePaths) {
								if (path_entry.getValue().equals(entry.getValue())) {
									duplicated = true;
									break;
								}
							}
							if ( !duplicated) {
								projectIncludePaths.add(entry);
							}
						}
						lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
					}
					// The reference map is written back after the include paths have been updated
					// for this configuration.
					conf.setReferenceInfo(map);
				}
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used when the firmware lives in the parent. It adds the parent's own header directories as
	 * ${ProjDirPath} includes, skipping any value already listed.
	 */
	private void addOptionToFullProject(IProgressMonitor monitor) {
		if (parentProject.exists()) {
			try {
				ICProjectDescription cdesc = CoreModel.getDefault().getProjectDescription(parentProject);
				for (ICConfigurationDescription conf : cdesc.getConfigurations()) {
	
					ICFolderDescription folderDescription = conf.getRootFolderDescription();
					ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
					ArrayList<ICIncludePathEntry> includeEntries = new ArrayList<>();
					for (String incl : getLibraryWithinProjectIncludes()) {
						includeEntries.add(new CIncludePathEntry(VAR_PROJECT_DIR + incl, ICSettingEntry.LOCAL));
					}
					for (int idx = 0; idx < languageSettings.length; idx++) {
						ICLanguageSetting lang = languageSettings[idx];
						List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
						for (ICIncludePathEntry entry : includeEntries) {
							boolean duplicated = false;
							for (ICLanguageSettingEntry path_entry : projectIncludePaths) {
								if (path_entry.getValue().equals(entry.getValue())) {
									duplicated = true;
									break;
								}
							}
							if ( !duplicated) {
								projectIncludePaths.add(entry);
							}
						}
						lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);
					}
				}
				CoreModel.getDefault().setProjectDescription(parentProject, cdesc, true, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	private void populateAutoLib(IProgressMonitor monitor, String firmwareLoc) {
		// When additional configuration is installed, its "builtin" subfolder is passed as an
		// extra location; otherwise null is passed. A null firmwareLoc makes this and the four
		// populate methods below do nothing.
		if (MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = { new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			if (firmwareLoc != null) 
				firmwareScript.populateAutoLibrary(firmwareLoc, additionnalLoc, libProject);
		} else {
			if (firmwareLoc != null) 
				firmwareScript.populateAutoLibrary(firmwareLoc, null, libProject);
		}
	}

	private void populateAddLib(IProgressMonitor monitor, String firmwareLoc) {
		// Copies the selected components into the library project.
		if (MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = { new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			if (firmwareLoc != null) 
				firmwareScript.populateAddLibrary(firmwareLoc, additionnalLoc, listComponents, libProject);
		} else {
			if (firmwareLoc != null) 
				firmwareScript.populateAddLibrary(firmwareLoc, null, listComponents, libProject);
		}
	}
	
	private void populateLibIntoProject(IProgressMonitor monitor, String firmwareLoc) {
		// Copies the library with the selected components into the parent project instead of a
		// separate library project.
		if (MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = { new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			if (firmwareLoc != null) 
				firmwareScript.populateLibrary(firmwareLoc, additionnalLoc, listComponents, parentProject);
		} else {
			if (firmwareLoc != null) 
				firmwareScript.populateLibrary(firmwareLoc, null, listComponents, parentProject);
		}
	}
	
	private void populateProject(IProgressMonitor monitor, String firmwareLoc) {
		// Copies the project-level files for the selected components into the parent.
		if (MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = { new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			if (firmwareLoc != null) 
				firmwareScript.populateProject(firmwareLoc, additionnalLoc, listComponents, parentProject);
		} else {
			if (firmwareLoc != null) 
				firmwareScript.populateProject(firmwareLoc, null, listComponents, parentProject);
		}
	}
	
	private void populateBareProject(IProgressMonitor monitor, String firmwareLoc) {
		// Copies bare project files into the parent without a component list.
		if (MCUIdePlugin.hasAdditional()) {
			String[] additionnalLoc = { new File(MCUIdePlugin.getAdditionalFile(), "builtin").getAbsolutePath()};
			if (firmwareLoc != null) 
				firmwareScript.populateBareProject(firmwareLoc, additionnalLoc, parentProject);
		} else {
			if (firmwareLoc != null) 
				firmwareScript.populateBareProject(firmwareLoc, null, parentProject);
		}
	}
	
	/**Get relative include paths for the library */
	private ArrayList<String> getLibraryIncludes() {
		// Scans the library project's folder on disk. For example, headers in <lib>/inc give
		// "/inc", which the callers turn into "${ProjDirPath}/inc" or "/<lib name>/inc".
		return getListIncludeRelativePath(new File(libProject.getLocation().toString()));
	}
	
	/**Get relative include paths for the library mapped within the parent project */
	private ArrayList<String> getLibraryWithinProjectIncludes() {
		// Same scan over the parent project's folder on disk.
		return getListIncludeRelativePath(new File(parentProject.getLocation().toString()));
	}

	public void setExtraSymbols(IProject project) {
		// For each language setting, this adds the script's automatic symbols and component
		// symbols that are not already defined there. They are added as built-in, read-only macros
		// with empty values, and the macro files are cleared.
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);
		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);
				ArrayList<String> listSymbols = new ArrayList<>();
				listSymbols.addAll(firmwareScript.getListAutoSymbols());
				listSymbols.addAll(firmwareScript.getListCompSymbols(listComponents));
				for (ICLanguageSettingEntry entry : listMacro) {
					// ArrayList.remove drops one occurrence per existing macro. A name listed
					// twice by the script and already present once is therefore still added once.
					listSymbols.remove(entry.getName());
				}
				for (String libMacro : listSymbols) {
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY)); //$NON-NLS-1$
				}
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);
					lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<>());
				
			}
		}
		try {
			// The edits to every configuration are written in a single call, and a failure is only
			// printed.
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public boolean exists() {
		// False before a launch has set libProject, and also when the project failed to be
		// created.
		if ((libProject != null) && (libProject.exists())) {
			return true;
		}

		return false;
	}

	/**
	 *
	 * @return the absolute stringPath to the template (currently using zip file)
	 */
	private static String getTemplate() {
		try {
			// Builds "<resource location>/<templates dir>/static_lib/template_static_lib.zip" with
			// the platform separator. It returns null if the resource location cannot be resolved.
			return  MCUIdePlugin.getResourceLocation() + File.separatorChar + MCUIdeResources.TEMPLATES_DIR  + File.separatorChar +  "static_lib" + File.separatorChar + "template_static_lib.zip"; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static IProject[] insertIntoArray(IProject[] tab, IProject element){
		// Returns a new array one element longer with element appended last. For example, [A, B]
		// plus C gives [A, B, C]. tab must not be null.
		int length = tab.length;
		IProject[] dest = new IProject[length+1];
		System.arraycopy(tab, 0, dest, 0, length);
		dest[length] = element;
		return dest;
	}

	/**
	 * Get each directory directly containing a header file
	 * 
	 * @param libFile (root)
	 * @return
	 */
	private static ArrayList<File> getListIncludeFile(File libFile) {
		// Depth-first walk that adds a directory once, at its first header file, and appends its
		// subdirectories' results as they are met. Order follows listFiles, which is unspecified.
		ArrayList<File> listIncludes = new ArrayList<>();
		// listFiles returns null for a path that is not a readable directory, so the root must be
		// an existing, readable directory.
		File[] files = libFile.listFiles();

		for (File f : files) {

			if (f.isFile() && f.getName().endsWith(EXT_HEADER_FILE) && ! listIncludes.contains(libFile)) {

				listIncludes.add(libFile);
			}

			if (f.isDirectory()) {

				listIncludes.addAll(getListIncludeFile(f));
			}
		}
		return listIncludes;
	}
	
	/**
	 * Get all directory containing source files (.c or .cpp)
	 * 
	 * @param libFile
	 * @return
	 */
	private static ArrayList<File> getListSourceFolder(File libFile) {
		// Only the root's direct subdirectories are candidates. A subdirectory qualifies when any
		// file below it, at any depth, is a .c or .cpp file, and files sitting directly in the
		// root are ignored.
		ArrayList<File> listIncludes = new ArrayList<>();
		File[] files = libFile.listFiles();

		for (File f : files) {

			if (f.isDirectory() && isSourceFolder(f)) {
				listIncludes.add(f);
			}
		}
		return listIncludes;
	}
	
	/**
	 * Check if the appointed directory contains a source file (.c or .cpp)
	 * 
	 * @param folder
	 * @return
	 */
	private static boolean isSourceFolder(File folder) {
		// Stops at the first child subtree that holds a source file.
		if (folder.isDirectory()) {
			boolean containsSrc = false;
			for (File f : folder.listFiles()) {
				containsSrc |= containsSourceFile(f);
				if (containsSrc) {
					break;
				}
			}
			return (containsSrc);
		}
		return false;
	}
	
	/**
	 * Check if the appointed file or directory has child recursively containing a file with
	 * .c or .cpp extension
	 * 
	 * @param file
	 * @return
	 */
	private static boolean containsSourceFile(File file) {
		// A file counts on its own extension. A directory is searched recursively and the search
		// stops at the first match.
		if (file.isFile() && (file.getName().endsWith(EXT_SOURCE_C_FILE) || file.getName().endsWith(EXT_SOURCE_CPP_FILE))) {
			return true;
		}
		if (file.isDirectory()) {
			boolean containsSrc = false;
			for (File f : file.listFiles()) {
				containsSrc |= containsSourceFile(f);
				if (containsSrc) {
					break;
				}
			}
			return (containsSrc);
		}
		return false;
	}
	
	private static ArrayList<String> getListIncludeRelativePath(File rootFile) {
		ArrayList<String> listIncludesPath = new ArrayList<>();

		for(File f : getListIncludeFile(rootFile)) {
			// Removes the root's absolute path and turns backslashes into slashes. For example,
			// root C:\ws\lib and dir C:\ws\lib\Drivers\inc give "/Drivers/inc", and the root
			// itself gives "".
			listIncludesPath.add(f.getAbsolutePath().replace(rootFile.getAbsolutePath(), "").replace("\\", "/")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return listIncludesPath;
	}
	
	/**
	 * Get relative source folder of a project
	 * For example: project -> src, system, Libraries, .etc
	 * 
	 * @param proj
	 * @return
	 */
	public static ArrayList<IFolder> getListSourceFolder(IProject proj) {
		// Maps each qualifying top-level directory name to an IFolder handle of the project, such
		// as src or system.
		ArrayList<IFolder> listSrcFolder = new ArrayList<>();
		ArrayList<File> listFiles = getListSourceFolder(new File(proj.getLocation().toOSString()));
		for (File f : listFiles) {
			listSrcFolder.add(proj.getFolder(f.getName()));
		}
		return listSrcFolder;
	}
	
	/**
	 * Cascade firmware scripts management. For untested boards, first look in additional
	 * configuration files. Then search into built-in firmware scripts, and finally fall back
	 * to the parent target.
	 * 
	 * @param target
	 * @param libType
	 * @return
	 */
	public static FirmwareScript getFirmwareScript(ITargetPart target, Firmware.Type libType) {
		// A null target ends the parent recursion, so the method returns null when no ancestor has
		// a script.
		if (target == null || libType == null) {
			return null;
		}
		Firmware firmware = FirmwareUtilities.getFirmware(target, libType);
		String version = null;
		FirmwareScript fs = null;
		if (firmware != null) {
			// The version is the latest script version of the target's firmware of this type.
			// Without such firmware it stays null.
			version = firmware.getFirmwareScriptLatestVersion();
		}
		// Only untested boards look in the additional firmware_scripts directory first. For
		// example, board "B" searches there for formattedStr("B")+"_"+type before looking in the
		// built-in scripts.
		if (target instanceof Board 
				&& !((Board)target).isTested()) {
			fs = MCUFirmwarePlugin.getFirmwareScriptFrom(new File(MCUIdePlugin.getAdditionalFile().getAbsolutePath(), FIRMWARE_SCRIPTS_DIRECTORY),
					MCUIdeResources.formattedStr(target.getName()) + SCRIPT_NAME_SEPARATOR + libType.toString(), version);
		}
		if (fs == null) {
			fs = MCUFirmwarePlugin.getFirmwareScript(MCUIdeResources.formattedStr(target.getName()) + SCRIPT_NAME_SEPARATOR + libType.toString(), version);
		}
		

		if (fs != null) {
			return fs;
		}
		// Repeats the whole lookup on the parent, so the version is recomputed from the parent's
		// own firmware.
		return getFirmwareScript(target.getParent(), libType);
		
	}
	
	public static Firmware unionFirmware(Firmware topFirmware, Firmware botFirmware) {
		// botFirmware is the base. topFirmware overrides its name, release and defines only where
		// they are non-empty, and only when both have the same type. If the types differ,
		// botFirmware is returned unchanged. If botFirmware is null, topFirmware is returned,
		// which may also be null.
		Firmware firmware = null;
		System.out.println("TOP = " + (topFirmware == null ? "" : topFirmware.getRelease()) + " ---> BOTTOM = " + (botFirmware == null ? "" : botFirmware.getRelease()));
		if (botFirmware != null ) {
			if (topFirmware == null || !topFirmware.getType().equals(botFirmware.getType())) {
				return botFirmware;
			}
			// The result is a new Firmware built from botFirmware, so the changes below are made
			// on it rather than on botFirmware.
			firmware = new Firmware(botFirmware);
			if ((topFirmware.getName() != null) && !topFirmware.getName().isEmpty()) {
				firmware.setName(topFirmware.getName());
			}
			if ((topFirmware.getRelease() != null) && !topFirmware.getRelease().isEmpty()) {
				firmware.setRelease(topFirmware.getRelease());
			}
			if ((topFirmware.getListCDefines() != null) && (topFirmware.getListCDefines().size() > 0)) {
				firmware.setListCDefines(topFirmware.getListCDefines());
			}
		} else {
			return topFirmware;
		}
		return firmware;
	}
	
	public static Firmware getElementFirmware(ITargetPart target, Firmware.Type type) {
		if (target != null) {
			// Looks only at the target's own list and returns the first firmware of the type. It
			// does not walk up the parents.
			for (Firmware firmware : target.getListFirmwares()) {
				if (firmware.getType().equals(type)) {
					return (firmware);
				}
			}
			
		}
		return null;
	}

	public static boolean firmwareScriptExists(ITargetPart target, Firmware.Type libType) {
		// Runs the full cascade, including parents, so a script inherited from an ancestor also
		// counts.
		if (getFirmwareScript(target, libType) != null) {
			return true;
		}
		return false;
	}

	public void setExcluded(IProject proj, IProject libProj) throws CoreException {
		// The script's map is expected to hold entries for both proj and libProj.
		Map<IProject, ArrayList<IResource>> mapExclude = firmwareScript.getExcluded(proj, libProj, listComponents);
		for (IResource resource : mapExclude.get(proj)) {
			excludeBuild(resource, proj);
		}
		for (IResource resource : mapExclude.get(libProj)) {
			excludeBuild(resource, libProj);
		}
	}
	
	private void excludeBuild(IResource resource, IProject project) throws CoreException {
		// Each resource is excluded from the build in every configuration, through a writable
		// description that is saved once per resource.
		ICProjectDescription projectDesc = CoreModel.getDefault().getProjectDescription(project, true);
		for (ICConfigurationDescription config : projectDesc.getConfigurations()) {
			ICSourceEntry[] newEntries = CDataUtil.setExcluded(resource.getFullPath(),
					resource instanceof IFolder, true, config.getSourceEntries());
			config.setSourceEntries(newEntries);
		}
		CoreModel.getDefault().setProjectDescription(project, projectDesc);
	}
	
	public boolean isNativeFirmware() {
		// True when the script's file name without its extension contains "<formatted
		// board>_<type>". For example, board "b1" with type "T" matches a script file named b1_T,
		// but not one found through a parent such as p_T.
		return FileUtils.stripExtension(firmwareScript.getFile().getName()).contains(MCUIdeResources.formattedStr(board.getName()) + SCRIPT_NAME_SEPARATOR + libType.toString());
	}

}
