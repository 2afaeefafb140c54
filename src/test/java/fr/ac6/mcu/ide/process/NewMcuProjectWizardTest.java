/*
 * Runs the new executable project wizard end to end without its UI. Page properties are set in
 * MBSCustomPageManager, the CDT project is created, then every operation registered with the
 * manager runs in turn. The tests check the build options, language settings, source folders and
 * generated startup and linker files, once with startup code and once without.
 */
package fr.ac6.mcu.ide.process;

import static fr.ac6.mcu.ide.TestMcuProjects.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.ui.wizards.SetConfigWizardPage;
import fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Finishing the new MCU executable project wizard: its pages' properties through the registered operations. */
@Timeout(60)
class NewMcuProjectWizardTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() {
		useTempFolders(tmp);
	}

	/** Creates the project, then runs the operations with the pages' defaults (no firmware) and the F4 Discovery board. */
	static IProject finish(String name, String withoutStartup) throws Exception {
		// init resets the manager's state before each finish, and loadExtensions fills the
		// operations that getOperations returns below.
		MBSCustomPageManager.init();
		MBSCustomPageManager.loadExtensions();
		// The project type chooses the cross executable toolchain whose options are read back in
		// the test.
		MBSCustomPageManager.addStockPageProperty(MBSCustomPageManager.PROJECT_TYPE, "fr.ac6.managedbuild.target.gnu.cross.exe");
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.CROSS_PROJECT_NAME, name);
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_BOARD, "STM32F4DISCOVERY");
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_MCU, "STM32F407VGTx");
		MBSCustomPageManager.addPageProperty(SetProjectStructureWizardPage.PAGE_ID, SetProjectStructureWizardPage.WITHOUT_STARTUP,
				withoutStartup);
		IProject project = create(name);
		// The operations run in the order the manager gives them, on the project just created
		// under the same name.
		for (IRunnableWithProgress operation : MBSCustomPageManager.getOperations())
			operation.run(new NullProgressMonitor());
		return project;
	}

	static List<String> names(ICLanguageSetting lang, int kind, boolean value) {
		// With value true the entry values are returned, such as include paths; with false the
		// names are returned, such as macro symbols.
		return lang.getSettingEntriesList(kind).stream().map(e -> value ? e.getValue() : e.getName()).collect(Collectors.toList());
	}

	@Test
	void blinkyWithStartupFiles() throws Exception {
		IProject project = finish("blinky", "false");
		assertNotNull(project.getNature("fr.ac6.mcu.ide.core.MCUProjectNature"));

		for (IConfiguration config : configurations(project)) {
			// The command prefix is not set by finish, so this is the page default.
			assertEquals("arm-none-eabi-", option(config, "prefix").getStringValue());
			assertEquals("STM32F4DISCOVERY", option(config, "board").getStringValue());
			assertEquals("STM32F407VGTx", option(config, "mcu").getStringValue());
			String enums = "fr.ac6.managedbuild.option.gnu.cross.";
			// For the STM32F407VGTx the Thumb-2 instruction set, the fpv4-sp-d16 FPU and the hard
			// float ABI are expected.
			assertEquals(enums + "instructionSet.thumbII", option(config, "instructionSet").getSelectedEnum());
			assertEquals(enums + "fpu.fpv4-sp-d16", option(config, "fpu").getSelectedEnum());
			assertEquals(enums + "floatabi.hard", option(config, "floatabi").getSelectedEnum());
			assertEquals("elf", config.getArtifactExtension());
		}

		for (ICConfigurationDescription config : CoreModel.getDefault().getProjectDescription(project).getConfigurations()) {
			for (ICLanguageSetting lang : config.getRootFolderDescription().getLanguageSettings()) {
				assertTrue(names(lang, ICSettingEntry.INCLUDE_PATH, true).contains("${ProjDirPath}/inc"));
				List<String> macros = names(lang, ICSettingEntry.MACRO, false);
				assertTrue(macros.containsAll(List.of("STM32", "STM32F4", "STM32F407xx", "STM32F4DISCOVERY")), macros::toString);
				// DEBUG must be defined in the Debug configuration and in no other; the
				// configuration name serves as the failure message.
				assertEquals(config.getName().equals("Debug"), macros.contains("DEBUG"), config.getName());
			}
			// The source entries are exactly the src, inc and startup folders.
			assertEquals(Set.of("/blinky/src", "/blinky/inc", "/blinky/startup"),
					Stream.of(config.getSourceEntries()).map(ICSettingEntry::getValue).collect(Collectors.toSet()));
		}

		File dir = project.getLocation().toFile();
		// The startup assembly names the MCU's core, cortex-m4.
		assertTrue(Files.readString(dir.toPath().resolve("startup/startup_stm32.s")).contains("cortex-m4"));
		assertTrue(new File(dir, "startup/sysmem.c").exists());
		assertTrue(new File(dir, "LinkerScript.ld").exists());
	}

	@Test
	void withoutStartupNoStartupFileIsWritten() throws Exception {
		File dir = finish("bare", "true").getLocation().toFile();
		// With without_startup true the startup folder is still created but stays empty, and no
		// linker script is written.
		assertTrue(new File(dir, "startup").isDirectory());
		assertFalse(new File(dir, "startup/startup_stm32.s").exists());
		assertFalse(new File(dir, "startup/sysmem.c").exists());
		assertFalse(new File(dir, "LinkerScript.ld").exists());
	}
}
