/*
 * Populates the new project's firmware and library structure from the SetConfigWizardPage and
 * SetProjectStructureWizardPage properties. run copies a custom board's definition file and
 * OpenOCD script into the project, collects the extra driver and utility names, and builds a
 * FirmwarePopulateEngine. Unless the empty-project option is set, it has the engine lay out
 * drivers either as a static library project or inside the project. configureLibrarySymbols then
 * adds library and firmware macros to the project, and to the library project when the engine
 * returns one. The engine's extra symbols and a refresh of both projects follow.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPage;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class SetLibProjectStructureOperation implements IRunnableWithProgress {

	public static final String PATH_SEPARATOR = "/";

	private static final String MACRO_STDPERIPH = "USE_STDPERIPH_DRIVER";
	private static final String MACRO_HAL = "USE_HAL_DRIVER";

	/**
	 * board is looked up by name before the project checks, and libProj stays null unless the
	 * engine returns a library project; every later use of libProj checks for that.
	 */
	private IProject project;
	private IProject libProj;
	private Board board;

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		String projectName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_PROJECT_NAME);
		String prefix = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_COMMAND_PREFIX);
		String boardName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_BOARD);
		String emptyPrj = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.EMPTY);
		String firmImport = (String)MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.FIRMWARE_IMPORT);
		String driverLoc = (String)MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.DRIVER);
		Firmware.Type libType = Firmware.Type.fromString((String)MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.LIB_TYPE));
		String listDrivers = (String)MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.LIST_DRIVERS);
		String listUtilities = (String)MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.LIST_UTILITIES);
		String firmwareLoc = (String) MBSCustomPageManager.getPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.FIRMWARE_LOC);

		/* Get board */
		board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		
		/* Get project */
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);

		if (!project.exists()) {
			return;
		}

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		
		if (buildInfo == null) {
			return;
		}

		/* Import custom board definition file */
		try {
			/* If board is custom, copy the custom files into the project */
			if (board != null && board.isCustom()) {
				// Only custom boards copy files; a database board or an unknown name (null board)
				// adds nothing, and an IOException is printed without stopping the setup.
				FileUtils.copyFileIntoProject(board.getDefFile(), project);
				FileUtils.copyFileIntoProject(MCUIdeResources.getInstance().getOpenOCDScriptFile(project), project);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		ArrayList<String> listAdditionals = new ArrayList<String>();
		// Driver and utility lists are ':'-separated and are only split when they contain a ':'.
		// For example, "a:b" adds a and b, while a lone "a" adds nothing; both lists are merged
		// into listAdditionals.
		if ((listDrivers != null) && (listDrivers.contains(":"))) {
			List<String> listAddDrivers = Arrays.asList(listDrivers.split(":"));
			if (listAddDrivers != null) {
				listAdditionals.addAll(listAddDrivers);
			}
		}

		if ((listUtilities != null) && (listUtilities.contains(":"))) {
			List<String> listAddUtilities = Arrays.asList(listUtilities.split(":"));
			if (listAddUtilities != null) {
				listAdditionals.addAll(listAddUtilities);
			}
		}

		FirmwarePopulateEngine engine = new FirmwarePopulateEngine(project, libType, listAdditionals, prefix);

		/* Import firmware if necessary */
		if (firmImport.equals("true")) {
			TargetLibrariesManager.createFirmwareProject(firmwareLoc, board, libType, monitor);
		}

		if (emptyPrj.equals("false")) {

			// The two driver locations are checked independently, and an empty or null firmware
			// location is passed to the engine as null.
			if (driverLoc.equals(SetProjectStructureWizardPage.DRIVER_STATIC_LIB)) {
				engine.launchLib(monitor, (firmwareLoc == null) ? null : (firmwareLoc.isEmpty()) ? null : firmwareLoc);
			}

			if (driverLoc.equals(SetProjectStructureWizardPage.DRIVER_IN_PROJECT)) {
				engine.launchWithinLibProject(monitor, (firmwareLoc == null) ? null : (firmwareLoc.isEmpty()) ? null : firmwareLoc);
			}

			// The library project is read only after a launch and may be null, so the symbol,
			// extra-symbol and refresh steps each apply to the project first and to the library
			// project only when there is one.
			libProj = engine.getLibProject();

			/* Set lib symbols */
			configureLibrarySymbols(project, board, libType);
			if (libProj != null) {
				configureLibrarySymbols(libProj, board, libType);
			}

			/* Add extra symbols */
			engine.setExtraSymbols(project);
			
			if (libProj != null) {
				engine.setExtraSymbols(libProj);
			}

			try {
				/* Refresh project and library project */
				project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				if (libProj != null) {
					libProj.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
				}
			} catch (CoreException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Appends the library macro for STD_PERIPH_LIB or HAL_LIB, then the firmware defines that are
	 * not already present, to every language setting. It also clears the macro file entries.
	 */
	private void configureLibrarySymbols(IProject project, ITargetPart target, Firmware.Type libType) {

		/* Get project description for write access */
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);

		for (ICConfigurationDescription confDes : des.getConfigurations()) {

			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			for (int idx = 0; idx < languageSettings.length; idx++) {

				ICLanguageSetting lang = languageSettings[idx];

				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);

				// libMacro stays empty for any other library type, in which case no library macro
				// is added.
				String libMacro = "";

				/* Add library macro */
				if (libType.equals(Firmware.Type.STD_PERIPH_LIB)) {
					libMacro = MACRO_STDPERIPH;
				}

				if (libType.equals(Firmware.Type.HAL_LIB)) {
					libMacro = MACRO_HAL;
				}

				if (!libMacro.isEmpty()) {
					listMacro.add(new CMacroEntry(libMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}

				/* Add all the symbols linked to the firmware */
				ArrayList<String> listSymbols = new ArrayList<String>();
				// Firmware defines are deduplicated against the macro list, which already holds
				// the library macro: with firmware defines [USE_HAL_DRIVER, X] and a HAL library,
				// only X is appended. List.remove drops only one matching occurrence for each
				// existing entry.
				listSymbols.addAll(getListFirmwareSymbols(target, libType));

				/* remove symbols already added */
				for (ICLanguageSettingEntry entry : listMacro) {
					listSymbols.remove(entry.getName());
				}

				for (String firmMacro : listSymbols) {
					listMacro.add(new CMacroEntry(firmMacro, "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}

				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);

				/* Clear the macro file entries */
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}

		// A failed write of the description is only printed, and run carries on.
		try {
			/* Write project description */
			CoreModel.getDefault().setProjectDescription(project, des, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the define values of the firmware that FirmwareUtilities finds for the target and
	 * library type, in list order; when no firmware matches, the list is empty.
	 */
	private ArrayList<String> getListFirmwareSymbols(ITargetPart target, Firmware.Type type) {

		ArrayList<String> listSymbols = new ArrayList<String>();

		Firmware fw = FirmwareUtilities.getFirmware(target, type);

		if (fw != null) {
			for (CDefine cdef : fw.getListCDefines()) {
				listSymbols.add(cdef.getDefineValue());
			}
			
			return listSymbols;
		}

		return listSymbols;
	}

}
