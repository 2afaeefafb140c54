/*
 * Finishes setting up a new managed-build CDT project from the values stored by
 * SetConfigWizardPage. run stores the cross prefix in the CDT shared defaults and adds the MCU
 * project nature. It then writes the prefix, path, MCU, board and instruction set into each build
 * configuration's toolchain options, plus the FPU and hard float ABI for an MCU with an FPU. After
 * saving the build info, it calls one of the two configure methods, chosen by whether a
 * configuration was found to build an executable; they add include paths and macros through the
 * CDT project description, with getDefines supplying the macros from FirmwarePopulateEngine. The
 * project field is assigned in run and must be set before those helpers are called.
 */
package fr.ac6.mcu.ide.process;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;
import fr.ac6.mcu.ide.utils.ProjectGeneratorUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.CIncludePathEntry;
import org.eclipse.cdt.core.settings.model.CMacroEntry;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Reads all of its inputs from the MBSCustomPageManager properties of SetConfigWizardPage rather
 * than from fields or constructor arguments.
 */
public class SetConfigOperation implements IRunnableWithProgress {

	private static final String PATH_SEPARATOR = "/";

	private static final String EXECUTABLE_EXTENSION = "elf";

	private static final String STATIC_LIB_EXTENSION = "a";

	private static final String DEFAULT_INSTRUCTION_SET_THUMBII_ID = "fr.ac6.managedbuild.option.gnu.cross.instructionSet.thumbII";

	private static final String FLOAT_ABI_HARD_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.hard";

	private static final String INCLUDE_FOLDER = "inc";

	/**
	 * Target project, looked up by name in run; configurePathAndSymbolsExe,
	 * configurePathAndSymbolsLib and getDefines all read it, so they only work after run has
	 * assigned it.
	 */
	private IProject project;

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		String projectName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_PROJECT_NAME);
		String prefix = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_COMMAND_PREFIX);
		String path = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_COMMAND_PATH);
		String mcuName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_MCU);
		String boardName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_BOARD);

		boolean isExec = false;
		// Placeholder values; both are replaced right away by the dialect strings
		// ProjectGeneratorUtils returns, and those strings later decide whether the dialect
		// options are rewritten.
		String isCDialectCProjectMustBeChanged = "";
		String isCPPDialectCPPProjectMustBeChanged = "";

		/* Test C and CPP dialect project */
		isCDialectCProjectMustBeChanged = ProjectGeneratorUtils.isCDialectCProjectMustBeChanged();
		isCPPDialectCPPProjectMustBeChanged = ProjectGeneratorUtils.isCPPDialectCPPProjectMustBeChanged();

		/* Set cross prefix in shared data */
		SharedDefaults.getInstance().getSharedDefaultsMap().put(SetConfigWizardPage.SHARED_DEFAULTS_PREFIX_KEY, prefix);
		// The prefix is pushed into the shared defaults before the project existence check, so it
		// is stored even when run returns early below.
		SharedDefaults.getInstance().updateShareDefaultsMap(SharedDefaults.getInstance().getSharedDefaultsMap());

		/* Get project */
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		
		// A missing project, or one without managed build info, ends the operation silently with
		// no nature, option or symbol changes.
		if (! project.exists()) {
			return;
		}

		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		
		if (buildInfo == null) {
			return;
		}
		
		monitor.subTask("Create new Ac6 MCU project ...");
		
		/* Add nature */
		try {
			IProjectDescription description = project.getDescription();
			
			String[] natures = description.getNatureIds();
			// The new nature is appended after the existing ones, and the description is written
			// only when the workspace accepts the extended set; otherwise the project keeps its
			// current natures.
			String[] newNatures = new String[natures.length + 1];
			
			System.arraycopy(natures, 0, newNatures, 0, natures.length);
			
			newNatures[natures.length] = "fr.ac6.mcu.ide.core.MCUProjectNature";
			
			IStatus status = ResourcesPlugin.getWorkspace().validateNatureSet(newNatures);
			
			/* check the status and decide what to do */
			if (status.getCode() == IStatus.OK) {
				description.setNatureIds(newNatures);
				project.setDescription(description, null);
			}
			
		} catch (CoreException e) {
			// A failure here is only printed, and toolchain setup still goes on.
			e.printStackTrace();
		}

		monitor.subTask("Setting up project toolchain ...");

		/* Init toolchain */
		for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {

			IToolChain toolchain = config.getToolChain();
			IOption option;

			// Each option is looked up by superclass id on the configuration's toolchain and set
			// through ManagedBuildManager, with the configuration and the toolchain as its holder.
			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.prefix");
			ManagedBuildManager.setOption(config, toolchain, option, prefix);

			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.path");
			ManagedBuildManager.setOption(config, toolchain, option, path);

			option = toolchain.getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_MCU_ID);
			ManagedBuildManager.setOption(config, toolchain, option, mcuName);

			option = toolchain.getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_BOARD_ID);
			ManagedBuildManager.setOption(config, toolchain, option, boardName);

			option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.instructionSet");
			ManagedBuildManager.setOption(config, toolchain, option, DEFAULT_INSTRUCTION_SET_THUMBII_ID);

			Mcu mcu = MCUIdeResources.getInstance().getMcu(mcuName);

			/* Set specific option only if the mcu is known and has an fpu */
			if ((mcu != null) && mcu.hasFpu()) {
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.fpu");
				ManagedBuildManager.setOption(config, toolchain, option, mcu.getFpuOptionValue());
				
				option = toolchain.getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross.floatabi");
				ManagedBuildManager.setOption(config, toolchain, option, FLOAT_ABI_HARD_ID);
			}
			
			// For every tool, options whose base id is the C or C++ standard-dialect id get their
			// default value replaced by the dialect strings read at the start of run; all other
			// options are left as they are.
			for (ITool tool : config.getTools()) {
				for (IOption optionItem : tool.getOptions()) {
					if (isCDialectCProjectMustBeChanged != "") {
						if (optionItem.getBaseId().equals("gnu.c.compiler.option.dialect.std")) {
							optionItem.setDefaultValue(isCDialectCProjectMustBeChanged);
						}
					}
					if (isCPPDialectCPPProjectMustBeChanged != "") {
						if (optionItem.getBaseId().equals("gnu.cpp.compiler.option.dialect.std")) {
							optionItem.setDefaultValue(isCPPDialectCPPProjectMustBeChanged);
						}
					}
				}
			}

			ProjectGeneratorUtils.setInfoParallelBuild(config);

			// The artefact type name is lower-cased and tested for "exe" before "static", so a
			// name containing both counts as executable. A type matching neither, or no type at
			// all, leaves both the extension and isExec as they were, so isExec ends up reflecting
			// the last configuration that matched.
			if (config.getBuildArtefactType() != null) {
				if (config.getBuildArtefactType().getName().toLowerCase().contains("exe")) {
					isExec = true;
					/* Keep elf as executable output extension */
					config.setArtifactExtension(EXECUTABLE_EXTENSION);
				} else if (config.getBuildArtefactType().getName().toLowerCase().contains("static")) {
					isExec = false;
					/* Keep libXXX.a as static library output extension */
					config.setArtifactExtension(STATIC_LIB_EXTENSION);
				}
			}

			/** Disable Scanner Profile detection */
			ICfgScannerConfigBuilderInfo2Set cbi = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(config);
			// Auto discovery is switched off and saved per context; a failed save is ignored so
			// that the remaining contexts and configurations are still processed.
			Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = cbi.getInfoMap();
			for(CfgInfoContext cfgInfoContext: map.keySet()) {
				IScannerConfigBuilderInfo2 bi = map.get(cfgInfoContext);
				bi.setAutoDiscoveryEnabled(false);
				try {
					bi.save();
				} catch (CoreException e) {
					/* ignore */
				}
			}
		}

		/** Save data */
		ManagedBuildManager.saveBuildInfo(project, true);
		
		// The build info is saved before the language settings are edited through the CDT project
		// description, so the option changes are written first.
		monitor.subTask("Add the target symbols ...");
		
		/* Set default symbols & path */
		try {
			// isExec picks the variant: the executable one also adds the inc include path, while
			// the library one only adds macros.
			if (isExec) {
				configurePathAndSymbolsExe();
			} else {
				configurePathAndSymbolsLib();
			}
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
		
		try {
			// Refreshes the whole project tree so the workspace matches what is on disk after
			// setup.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Executable variant: adds ${ProjDirPath}/inc as an include path and appends the
	 * platform macros. It adds DEBUG to configurations whose id contains "debug" and
	 * empties the macro file entries.
	 */
	private void configurePathAndSymbolsExe() throws CoreException {
		/* Get project description for write access */
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);

		/* Get platform specific defines */
		ICLanguageSettingEntry[] projectDefines = getDefines().toArray(new ICLanguageSettingEntry[0]);
		
		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();
			// One include entry per configuration, using the unresolved ${ProjDirPath} variable,
			// e.g. "${ProjDirPath}/inc"; the duplicate check below compares against this raw
			// string value.
			CIncludePathEntry entry = new CIncludePathEntry("${ProjDirPath}" + PATH_SEPARATOR + INCLUDE_FOLDER, ICSettingEntry.LOCAL);

			for (int idx = 0; idx < languageSettings.length; idx++) {

				ICLanguageSetting lang = languageSettings[idx];
				
				/** Add the new include path only if the require path is not already in the list */
				List<ICLanguageSettingEntry> projectIncludePaths = lang.getSettingEntriesList(ICLanguageSettingEntry.INCLUDE_PATH);
				boolean duplicated = false;
				for(ICLanguageSettingEntry path_entry: projectIncludePaths) {
					if(path_entry.getValue().equals(entry.getValue())) {
						duplicated = true;
						break;
					}
				}
				if(!duplicated) {
					projectIncludePaths.add(entry);
				}
				// The include list is written back even when nothing was added.
				lang.setSettingEntries(ICLanguageSettingEntry.INCLUDE_PATH, projectIncludePaths);

				// Platform macros are appended without checking for entries already in the list,
				// unlike the include path above.
				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);

				/* Set defines specific to platform */
				for (ICLanguageSettingEntry e : projectDefines) {
					listMacro.add(e);
				}

				// The test is case-sensitive on the configuration id: an id such as "x.debug.123"
				// gets DEBUG, while one containing only "Debug" does not.
				if (confDes.getId().contains("debug")) {
					listMacro.add(new CMacroEntry("DEBUG", "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}

				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);

				/* Clear the macro file entries */
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}
		}

		/* Write project description */
		CoreModel.getDefault().setProjectDescription(project, des, true, null);
	}

	/**
	 * Library variant of configurePathAndSymbolsExe: it adds the same platform macros, adds DEBUG
	 * for ids containing "debug" and clears the macro file entries, but adds no include path.
	 */
	private void configurePathAndSymbolsLib() throws CoreException {
		/* Get project description for write access */
		ICProjectDescription des = CoreModel.getDefault().getProjectDescription(project);

		/* Get platform specific defines */
		ICLanguageSettingEntry[] projectDefines = getDefines().toArray(new ICLanguageSettingEntry[0]);

		for (ICConfigurationDescription confDes : des.getConfigurations()) {
			ICFolderDescription folderDescription = confDes.getRootFolderDescription();
			ICLanguageSetting[] languageSettings = folderDescription.getLanguageSettings();

			for (int idx = 0; idx < languageSettings.length; idx++) {

				ICLanguageSetting lang = languageSettings[idx];

				List<ICLanguageSettingEntry> listMacro = lang.getSettingEntriesList(ICLanguageSettingEntry.MACRO);
				
				/* Set defines specific to platform */
				for (ICLanguageSettingEntry e : projectDefines) {
					listMacro.add(e);
				}

				if (confDes.getId().contains("debug")) {
					listMacro.add(new CMacroEntry("DEBUG", "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
				}

				lang.setSettingEntries(ICLanguageSettingEntry.MACRO, listMacro);

				/* Clear the macro file entries */
				lang.setSettingEntries(ICLanguageSettingEntry.MACRO_FILE, new ArrayList<ICLanguageSettingEntry>());
			}

		}

		/* Write project description */
		CoreModel.getDefault().setProjectDescription(project, des, true, null);
	}

	/**
	 * Builds macro entries from the symbol map that FirmwarePopulateEngine.getSymbols returns for
	 * the project. Each map value becomes the name of a built-in, read-only macro with an empty
	 * value, and the keys are not used. An empty map yields an empty list, so no platform macros
	 * are added.
	 */
	private ArrayList<ICLanguageSettingEntry> getDefines() {

		ArrayList<ICLanguageSettingEntry> listDefines = new ArrayList<ICLanguageSettingEntry>();
		
		Map<String, String> includeList = FirmwarePopulateEngine.getSymbols(project);
		
		Iterator<Map.Entry<String, String>> iter = includeList.entrySet().iterator();
		
		while (iter.hasNext()) {
			Map.Entry<String, String> def = iter.next();
			listDefines.add(new CMacroEntry(def.getValue(), "", ICSettingEntry.BUILTIN | ICSettingEntry.READONLY));
		}
		
		return listDefines;
	}
}
