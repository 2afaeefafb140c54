/*
 * Finishes setting up a new MCU project after the wizard has created it, using the settings the
 * wizard pages stored as strings in MBSCustomPageManager. run first ensures the src, inc and
 * startup folders exist as source folders. It then either fills the project from a firmware
 * package through FirmwarePopulateEngine or, for an empty project, writes or trims a minimal
 * skeleton. In the firmware path, library macros, source folders, exclusions, indexer scope and a
 * workspace refresh are applied in that order. Each step works on the project description it reads
 * itself, and each such step saves that description before the next one runs.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.MinimalProjectGenerator;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPage;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SetProjectStructureOperation implements IRunnableWithProgress {

	public static final String PATH_SEPARATOR ="/";

	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER";
	private static final String MACRO_HAL = "USE_HAL_DRIVER";

	public final static String SOURCES_DIR = "src"; //$NON-NLS-1$
	public final static String INCLUDES_DIR = "inc"; //$NON-NLS-1$
	public final static String STARTUP_DIR = "startup"; //$NON-NLS-1$

	/**
	 * Deleted from the project only when an empty project is built without startup files and no
	 * library type is set.
	 */
	private static String SYSMEM_FILE = "sysmem.c";

	/**
	 * Set from the wizard's project name at the start of run and used by the folder helpers.
	 */
	private IProject project;
	/**
	 * Library project reported by the engine after population. A null value makes the later steps
	 * target project itself.
	 */
	private IProject libProj;
	/**
	 * Looked up by the wizard's board name. A null board only skips the custom-board definition
	 * step.
	 */
	private Board board;

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		String projectName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_PROJECT_NAME);
		String prefix = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_COMMAND_PREFIX);
		String boardName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_BOARD);

		// Get all setting from page SetProjectStructureWizardPage
		String emptyPrj = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.EMPTY);
		String noStartup = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.WITHOUT_STARTUP);
		String firmImport = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.FIRMWARE_IMPORT);
		String driverLoc = (String)  MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.DRIVER);
		Firmware.Type libType = Firmware.Type.fromString((String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.LIB_TYPE)); 
		String listDrivers = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.LIST_DRIVERS);
		String listUtilities = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.LIST_UTILITIES);
		String firmwareLoc = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.FIRMWARE_LOC);

		board = MCUIdeResources.getInstance().getBoardFromDb(boardName);

		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// If the wizard did not create the project, nothing is done.
		if(!project.exists()) {
			return;
		}

		// Create default folders
		createProjectDefaultStructure(monitor);

		if (board != null) {
			if (board.isCustom()) {
				MinimalProjectGenerator.generateCustomBoardDefinition(project);
			}
		}

		// Additional library drivers list
		ArrayList<String> listAdditionals = new ArrayList<String>();
		if (listDrivers != null) {
			// Names are only taken from a colon-separated value, so "a:b" adds a and b, while a
			// single name with no colon adds nothing.
			if (listDrivers.contains(":")) {
				List<String> listAddDrivers = Arrays.asList(listDrivers.split(":"));
				if (listAddDrivers != null) {
					listAdditionals.addAll(listAddDrivers);
				}
			}
		}

		if (listUtilities != null) {
			if (listUtilities.contains(":")) {
				List<String> listAddUtilities = Arrays.asList(listUtilities.split(":"));
				if (listAddUtilities != null) {
					listAdditionals.addAll(listAddUtilities);
				}
			}
		}

		// There are firmware to import ?
		if (firmImport.equals("true")) {
			// Runs before the firmware population, whether or not the project is left empty.
			TargetLibrariesManager.createFirmwareProject(firmwareLoc, board, libType, monitor);
		}

		// The string "false" selects the populated project. Any other value takes the
		// empty-project branch.
		if(emptyPrj.equals("false")) {

			FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, libType ,listAdditionals, prefix);

			// Firmware as a static library or within the project
			if (driverLoc.equals(SetProjectStructureWizardPage.DRIVER_STATIC_LIB)) {
				// An empty firmware location is passed on as null, the same as a missing one.
				engine.launch(monitor, firmwareLoc == null ? null :(firmwareLoc.isEmpty() ? null : firmwareLoc));
			}
			// The two driver locations are checked separately. If driverLoc matches neither, the
			// engine does not launch, but the steps below still run.
			if (driverLoc.equals(SetProjectStructureWizardPage.DRIVER_IN_PROJECT)) {
				engine.launchWithinProject(monitor, firmwareLoc == null ? null : (firmwareLoc.isEmpty() ? null : firmwareLoc));
			}

			libProj = engine.getLibProject();

			// Configure symbols
			configureLibrarySymbols(project, board, libType);
			// The same library macros go into the project and, when there is one, into the library
			// project.
			if (libProj != null) {
				configureLibrarySymbols(libProj, board, libType);
			}
			engine.setExtraSymbols(project);
			if (libProj != null) {
				engine.setExtraSymbols(libProj);
			}

			// A custom board gets its own minimal files. A standard board gets an
			// incomplete-firmware skeleton only when the engine reports non-native firmware.
			if (board.isCustom()) {
				MinimalProjectGenerator.generateCustomMinimal(project);
			} else {
				if (!engine.isNativeFirmware()) {
					// Firmware is incomplete
					MinimalProjectGenerator.generateIncompleteFirmwareMinimal(project);
				}

				// A linker script already at the project root is kept. Otherwise one is generated
				// from the board and MCU that the project's target-parts manager resolves, which
				// may differ from the field looked up by name.
				IFile fileLD = project.getFile("LinkerScript.ld");
				if (!fileLD.exists()) {
					MCUIdeProjectTargetPartsManager projectTargetPartsManager = 
							new MCUIdeProjectTargetPartsManager(project, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
					Board board = projectTargetPartsManager.getBoard();
					Mcu mcu = projectTargetPartsManager.getMcu();

					MinimalProjectGenerator.generateLinker(project, board, mcu);
				}
			}

			// A failure on one folder is printed and the loop goes on to the next folder.
			for (IFolder ifolder : FirmwarePopulateEngine.getListSourceFolder(project)) {
				try {
					// Create all folders  to the project
					createSourceFolder(monitor, project, ifolder);
				} catch (WriteAccessException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			try {
				// Exclusions and private indexer scope go to the library project if there is one,
				// else to the project itself.
				if (libProj != null) {
					engine.setExcluded(project, libProj);
				} else {
					engine.setExcluded(project, project);
				}
				if (libProj != null) {
					setIndexerMode(libProj, IndexerPreferences.SCOPE_PROJECT_PRIVATE);
				} else {
					setIndexerMode(project, IndexerPreferences.SCOPE_PROJECT_PRIVATE);
				}
				// The refresh makes the workspace see files written straight to disk during
				// population.
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if (libProj != null) {
					libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				}
			} catch (CoreException e1) {
				e1.printStackTrace();
			}

		} else {
			// A null or "false" value means startup files are wanted, so a full minimal skeleton
			// is generated.
			if (noStartup != null && !noStartup.equals("false")) {
				// Without startup files, no sysmem file when no library is used
				if (libType == null || libType.toString().isEmpty()) {
					FileUtils.removeFileInProject(project, SYSMEM_FILE);
				}
			} else {
				MinimalProjectGenerator.generateMinimal(project);
			}
		}

	}
	/**
	 * Prepare default source folders in project 
	 * 
	 * @param monitor - the progress monitor 
	 */
	private void createProjectDefaultStructure(IProgressMonitor monitor) {
		// A folder is registered as a source entry only when it is created here, so existing
		// folders keep their settings. A CoreException stops the folders that remain.
		try {
			IFolder ifolder = project.getFolder(SOURCES_DIR);
			if(!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
			ifolder = project.getFolder(INCLUDES_DIR);
			if(!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
			ifolder = project.getFolder(STARTUP_DIR);
			if(!ifolder.exists()) {
				ifolder.create(true, true, monitor);
				createSourceFolder(monitor, project, ifolder);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	private void createSourceFolder(IProgressMonitor monitor, IProject projectHandle, IFolder folder) throws CoreException, WriteAccessException {
		// The new entry has no exclusion patterns and no flags.
		ICSourceEntry newEntry= new CSourceEntry(folder, null, 0);
		ICProjectDescription description= CCorePlugin.getDefault().getProjectDescription(projectHandle);

		ICConfigurationDescription[] configs= description.getConfigurations();
		for (int i= 0; i < configs.length; i++) {
			ICConfigurationDescription config= configs[i];
			ICSourceEntry[] entries= config.getSourceEntries();
			Set<ICSourceEntry> set= new HashSet<ICSourceEntry>();

			for (int j= 0; j < entries.length; j++) {
				// An entry whose value has exactly one path segment, such as "/proj", is dropped,
				// while "/proj/inc" is kept. The HashSet also drops an entry equal to the new one.
				if (new Path(entries[j].getValue()).segmentCount() != 1) { // Remove all base sub folders
					set.add(entries[j]);
				}
			}
			set.add(newEntry);
			// The order of the entries is lost because they pass through a HashSet.
			config.setSourceEntries(set.toArray(new ICSourceEntry[set.size()]));
		}

		// The description is saved once per call and covers every configuration.
		CCorePlugin.getDefault().setProjectDescription(projectHandle, description, false, monitor);
	}


	private void configureLibrarySymbols(IProject project, ITargetPart target, Firmware.Type libType) {
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);

		// Works on the root folder of each configuration, for every language setting in it.
		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			for (int idx = 0; idx < languageSettings.length; idx++) {
				ICLanguageSetting lang = languageSettings[idx];
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);

				// Only the STD_PERIPH_LIB and HAL_LIB types add a library macro. Other types add
				// none.
				String libMacro = "";
				if (libType.equals(Firmware.Type.STD_PERIPH_LIB)) {
					libMacro = MACRO_STDPERIPH;
				}
				if (libType.equals(Firmware.Type.HAL_LIB)) {
					libMacro = MACRO_HAL;
				}
				if (!libMacro.isEmpty()) {
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}

				ArrayList<String> listSymbols = new ArrayList<String>();

				listSymbols.addAll(getListFirmwareSymbols(target, libType));

				// Names already defined are taken out of the firmware list first. remove drops
				// only the first match, so a define listed twice that is already present still
				// gets added once.
				for (ICLanguageSettingEntry entry : listMacro) {
					listSymbols.remove(entry.getName());
				}

				for (String firmMacro : listSymbols) {
					// Each firmware define becomes a built-in, read-only macro with an empty
					// value.
					listMacro.add(new CMacroEntry(firmMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}

				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);

				// Macro file entries are cleared on every language setting, discarding whatever the
				// project had there before.
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<>());
			}
		}
		try {
			// All configurations are saved together after the loop.
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<String> getListFirmwareSymbols(ITargetPart target, Firmware.Type type) {
		ArrayList<String> listSymbols = new ArrayList<String>();
		// When no firmware matches the target and type, the list stays empty, so only the library
		// macro gets added.
		Firmware fw = FirmwareUtilities.getFirmware(target, type);
		if (fw == null) {
			return listSymbols;
		} else {
			for (CDefine cdef : fw.getListCDefines()) {
				// The define value is used as the macro name.
				listSymbols.add(cdef.getDefineValue());
			}
		}
		return listSymbols;
	}

	private void setIndexerMode(IProject project, int mode) {
		// Set indexer scope of the given project
		IndexerPreferences.setScope(project, mode);
		// For the project private scope, unused headers are also kept out of the index.
		if (mode == IndexerPreferences.SCOPE_PROJECT_PRIVATE) {
			Properties props = IndexerPreferences.getProperties(project);
			// Stored through setProperties under the same scope value that was passed in.
			props.setProperty("indexUnusedHeadersWithDefaultLang", "false"); 
			IndexerPreferences.setProperties(project, mode, props);

		}
	}

}
