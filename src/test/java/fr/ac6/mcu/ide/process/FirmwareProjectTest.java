/*
 * Tests how projects are populated from a firmware package: the library and executable wizard
 * operations, firmware scripts that copy and exclude files, and how a target's firmware entry is
 * merged with its family's. setUp writes a miniature unpacked package into the shared temp folder:
 * each stub source holds only a comment naming its path, and package.xml gives the release. zip()
 * packs the same tree for the import path. pages() sets the wizard page properties through
 * MBSCustomPageManager and runs SetConfigOperation, after which each test runs the structure
 * operation it is checking. Projects and the resources database are shared by all tests in the
 * class.
 */
package fr.ac6.mcu.ide.process;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.firmware.MCUFirmwarePlugin;
import fr.ac6.mcu.ide.TestMcuProjects;
import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.process.internal.TargetLibrariesManager;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareProjectTest {

	/**
	 * Prefixes shared by the stub file list and the later path checks.
	 */
	static final String HAL_SRC = "Drivers/STM32F4xx_HAL_Driver/Src/";
	static final String RTOS = "Middlewares/Third_Party/FreeRTOS/Source/";

	@TempDir
	static Path tmp;
	/** A small STM32CubeF4 package, unpacked */
	static Path pkg;

	@BeforeAll
	static void setUp() throws Exception {
		TestMcuProjects.useTempFolders(tmp);
		pkg = tmp.resolve("STM32Cube_FW_F4_V1.27.0");
		for (String f : List.of("Drivers/CMSIS/Include/core_cm4.h", "Drivers/CMSIS/Device/ST/STM32F4xx/Include/stm32f4xx.h",
				"Drivers/CMSIS/Device/ST/STM32F4xx/Source/Templates/gcc/startup_stm32f407xx.s",
				"Drivers/STM32F4xx_HAL_Driver/Inc/stm32f4xx_hal.h", "Drivers/STM32F4xx_HAL_Driver/Inc/stm32f4xx_hal_conf_template.h",
				HAL_SRC + "stm32f4xx_hal.c", HAL_SRC + "stm32f4xx_hal_msp_template.c",
				"Drivers/BSP/STM32F4-Discovery/stm32f4_discovery.c", "Drivers/BSP/Components/lis3dsh/lis3dsh.h",
				RTOS + "tasks.c", RTOS + "portable/IAR/ARM_CM4F/port.c", RTOS + "portable/MemMang/heap_1.c",
				RTOS + "portable/MemMang/heap_4.c", "Utilities/Fonts/fonts.h", "Utilities/CPU/cpu_utils.c",
				"Projects/STM32F4-Discovery/Templates/Src/main.c", "Projects/STM32F4-Discovery/Templates/Inc/main.h")) {
			Files.createDirectories(pkg.resolve(f).getParent());
			// Each stub's content is a comment naming its own path; only the existence and
			// placement of files are checked, apart from the patched HAL source.
			Files.writeString(pkg.resolve(f), "/* " + f + " */\n");
		}
		// The release attribute is the only content of package.xml.
		Files.writeString(pkg.resolve("package.xml"), "<Package><PackDescription Release=\"FW.F4.1.27.0\"/></Package>");
	}

	static Path zip() throws Exception {
		// Entries are relativized against tmp, so each one starts with the package folder's name.
		// Separators become '/' as zip entry names require.
		Path zip = tmp.resolve("stm32cube_fw_f4_v1270.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); var files = Files.walk(pkg)) {
			// The stream is adapted to an Iterable through its iterator so that putNextEntry and
			// write, which throw IOException, can run in a plain for loop.
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(tmp.relativize(p).toString().replace(File.separatorChar, '/')));
				out.write(Files.readAllBytes(p));
			}
		}
		return zip;
	}

	/**
	 * Collects one kind of entry from a language setting: the symbol name for macros, the value
	 * for other kinds such as include paths.
	 */
	static Set<String> values(ICLanguageSetting lang, int kind) {
		Set<String> values = new HashSet<>();
		for (ICLanguageSettingEntry e : lang.getSettingEntriesList(kind)) {
			values.add(kind == ICLanguageSettingEntry.MACRO ? e.getName() : e.getValue());
		}
		return values;
	}

	/** The wizard pages' properties for HAL on STM32F4DISCOVERY, then SetConfigOperation run on the project. */
	static void pages(String name, String firmwareImport, String driver, String utilities, String firmwareLoc) throws Exception {
		// Page ids are given as plain strings; SetConfigOperation reads the properties set under
		// them, so all of them are set before it runs.
		String config = "fr.ac6.mcu.ide.build.SetConfigWizardPage";
		String structure = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage";
		MBSCustomPageManager.addPageProperty(config, "crossProjectName", name);
		MBSCustomPageManager.addPageProperty(config, "crossCommandPrefix", "arm-none-eabi-");
		MBSCustomPageManager.addPageProperty(config, "crossCommandPath", "");
		MBSCustomPageManager.addPageProperty(config, "targetMcu", "STM32F407VGTx");
		MBSCustomPageManager.addPageProperty(config, "targetBoard", "STM32F4DISCOVERY");
		MBSCustomPageManager.addPageProperty(structure, "empty", "false");
		MBSCustomPageManager.addPageProperty(structure, "without_startup", "false");
		MBSCustomPageManager.addPageProperty(structure, "firmware_import", firmwareImport);
		MBSCustomPageManager.addPageProperty(structure, "driver", driver);
		MBSCustomPageManager.addPageProperty(structure, "lib_type", "hal");
		MBSCustomPageManager.addPageProperty(structure, "list_drivers", "");
		MBSCustomPageManager.addPageProperty(structure, "list_utilities", utilities);
		MBSCustomPageManager.addPageProperty(structure, "firmwareLoc", firmwareLoc);
		// The same configuration step runs for every test, before the library or structure
		// operation under test.
		new SetConfigOperation().run(new NullProgressMonitor());
	}

	@Test
	void staticLibraryWizardPopulatesTheLibraryProject() throws Exception {
		// The library project exists before the pages name it "mylib"; firmware_import false with
		// driver in_project copies HAL from the unpacked folder into the library itself.
		TargetLibrariesManager.createNewCDTProject("mylib", new NullProgressMonitor());
		pages("mylib", "false", "in_project", "", pkg.toString());
		new SetLibProjectStructureOperation().run(new NullProgressMonitor());

		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("mylib");
		assertTrue(lib.getFile("HAL_Driver/Src/stm32f4xx_hal.c").exists());
		// The library project gets sources but no main.c.
		assertFalse(lib.getFile("src/main.c").exists());
		for (ICConfigurationDescription conf : CoreModel.getDefault().getProjectDescription(lib).getConfigurations()) {
			// Only the first language setting of each configuration is checked here.
			ICLanguageSetting c = conf.getRootFolderDescription().getLanguageSettings()[0];
			assertTrue(values(c, ICLanguageSettingEntry.MACRO).containsAll(List.of("USE_HAL_DRIVER", "STM32F407xx")));
			assertTrue(values(c, ICLanguageSettingEntry.INCLUDE_PATH).contains("${ProjDirPath}/HAL_Driver/Inc"));
		}
	}

	@Test
	void halStaticLibraryThroughTheWizardOperations() throws Exception {
		// the host creates the project, CDT way
		IProject project = TestMcuProjects.create("blinky");

		// firmware_import true with a zip location imports the package as a project of its own,
		// and static_lib puts the drivers in a separate library project. "Fonts:" chooses only the
		// Fonts utility.
		pages("blinky", "true", "static_lib", "Fonts:", zip().toString());
		new SetProjectStructureOperation().run(new NullProgressMonitor());

		// the package imported as is, and the library project
		IProject imported = ResourcesPlugin.getWorkspace().getRoot().getProject("stm32cube_fw_f4_v1270");
		assertTrue(imported.getFile("Drivers/CMSIS/Include/core_cm4.h").exists());
		// The library project is named after the board and library type: stm32f4discovery_hal_lib.
		IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("stm32f4discovery_hal_lib");
		for (IConfiguration conf : ManagedBuildManager.getBuildInfo(lib).getManagedProject().getConfigurations()) {
			// Every configuration of the library has parallel build turned on.
			assertTrue(conf.getParallelDef());
		}
		File libDir = lib.getLocation().toFile();
		// Package paths are remapped in the library: CMSIS includes go to CMSIS/core, the HAL
		// driver folder to HAL_Driver, and BSP sources to Utilities. The conf template is copied
		// as stm32f4xx_hal_conf.h.
		for (String f : List.of("CMSIS/core/core_cm4.h", "HAL_Driver/Inc/stm32f4xx_hal_conf.h", "HAL_Driver/Src/stm32f4xx_hal.c",
				"Utilities/STM32F4-Discovery/stm32f4_discovery.c", "Utilities/Components/lis3dsh/lis3dsh.h", "Utilities/Fonts/fonts.h")) {
			assertTrue(new File(libDir, f).isFile(), f);
		}
		// The CPU utility was not chosen, so it is not copied, unlike Fonts.
		assertFalse(new File(libDir, "Utilities/CPU").exists());
		assertTrue(new File(project.getLocation().toFile(), "src/main.c").isFile());
		assertTrue(new File(project.getLocation().toFile(), "startup/startup_stm32f407xx.s").isFile());
		// The executable project references the library and nothing else.
		assertArrayEquals(new IProject[] { lib }, project.getDescription().getReferencedProjects());

		for (IProject p : List.of(lib, project)) {
			// The library reaches its headers relative to itself through ${ProjDirPath}, while the
			// executable reaches them through the workspace path /stm32f4discovery_hal_lib.
			String include = (p == lib ? "${ProjDirPath}" : "/" + lib.getName()) + "/HAL_Driver/Inc";
			for (ICConfigurationDescription conf : CoreModel.getDefault().getProjectDescription(p).getConfigurations()) {
				for (ICLanguageSetting lang : conf.getRootFolderDescription().getLanguageSettings()) {
					assertTrue(values(lang, ICLanguageSettingEntry.INCLUDE_PATH).contains(include), include);
					assertTrue(values(lang, ICLanguageSettingEntry.MACRO).containsAll(List.of("USE_HAL_DRIVER", "USE_STM32F4_DISCO")));
				}
				if (p == lib) {
					Set<String> excluded = new HashSet<>();
					for (ICSourceEntry entry : conf.getSourceEntries()) {
						for (var pattern : entry.getExclusionPatterns()) {
							excluded.add(pattern.toString());
						}
					}
					// Only the MSP template source is excluded from the library build.
					assertEquals(Set.of("HAL_Driver/Src/stm32f4xx_hal_msp_template.c"), excluded);
				}
			}
		}
	}

	@Test
	void scriptsFallBackToParentsAndAddTheChosenComponents() throws Exception {
		Board board = MCUIdeResources.getInstance().getBoardFromDb("STM3240G-EVAL");
		// No script exists for the standard peripheral library on this board, while HAL resolves
		// to the family script stm32f4_hal.xml.
		assertNull(FirmwarePopulateEngine.getFirmwareScript(board, Firmware.Type.STD_PERIPH_LIB));
		FirmwareScript script = FirmwarePopulateEngine.getFirmwareScript(board, Firmware.Type.HAL_LIB);
		assertEquals("stm32f4_hal.xml", script.getFile().getName());

		// firmware within the project: library, chosen components, files of the additional location over the package's
		Path builtin = tmp.resolve("builtin");
		Files.createDirectories(builtin.resolve(HAL_SRC));
		// builtin is passed as an additional location, and its patched HAL source must replace the
		// package's copy.
		Files.writeString(builtin.resolve(HAL_SRC + "stm32f4xx_hal.c"), "patched");
		IProject project = TestMcuProjects.create("inproject");
		// Of these names, only STM324xG_EVAL yields a compile symbol, and FreeRTOS brings its
		// sources into the project.
		ArrayList<String> components = new ArrayList<>(List.of("FreeRTOS", "STM324xG_EVAL", "unknown"));
		script.populateLibrary(pkg.toString(), new String[] { builtin.toString() }, components, project);
		File dir = project.getLocation().toFile();
		assertEquals("patched", Files.readString(dir.toPath().resolve("HAL_Driver/Src/stm32f4xx_hal.c")));
		assertTrue(new File(dir, "Middlewares/Third_Party/FreeRTOS/Source/tasks.c").isFile());
		// Fonts was not chosen, so no Utilities folder is created.
		assertFalse(new File(dir, "Utilities").exists());
		assertEquals(List.of("USE_STM324xG_EVAL"), script.getListCompSymbols(components));

		Set<String> excluded = new HashSet<>();
		for (IResource r : script.getExcluded(project, project, components).get(project)) {
			excluded.add(r.getFullPath().toString());
		}
		String rtos = "/inproject/Middlewares/Third_Party/FreeRTOS/Source/portable/";
		// Three entries are excluded: the MSP template, the IAR port folder and heap_1.c, so
		// heap_4.c and the remaining RTOS sources stay in the build.
		assertEquals(Set.of("/inproject/HAL_Driver/Src/stm32f4xx_hal_msp_template.c", rtos + "IAR", rtos + "MemMang/heap_1.c"), excluded);

		// a script for the firmware version in use comes before the one for any version
		Path scripts = Files.createDirectories(tmp.resolve("scripts"));
		Files.writeString(scripts.resolve("x_hal.xml"), "<firmwareScript/>");
		Files.writeString(scripts.resolve("x_hal_v1270.xml"), "<firmwareScript/>");
		// Version v1270 finds its own script, while v1260 has none and falls back to the
		// unversioned x_hal.xml.
		assertEquals("x_hal_v1270.xml", MCUFirmwarePlugin.getFirmwareScriptFrom(scripts.toFile(), "x_hal", "v1270").getFile().getName());
		assertEquals("x_hal.xml", MCUFirmwarePlugin.getFirmwareScriptFrom(scripts.toFile(), "x_hal", "v1260").getFile().getName());
	}

	@Test
	void targetFirmwareIsMergedWithItsParents() {
		Board board = MCUIdeResources.getInstance().getBoardFromDb("NUCLEO-F030R8");
		Firmware family = MCUIdeResources.getInstance().getFamilyFromId("STM32F0").getListFirmwares().get(0);
		// A board whose MCU has no firmware of its own gets the family's Firmware object itself.
		assertSame(family, FirmwareUtilities.getFirmware(board, Firmware.Type.HAL_LIB));

		Firmware own = new Firmware(null, Firmware.Type.HAL_LIB);
		own.setRelease("http://host/stm32cube_fw_f0_v1120.zip");
		own.setListCDefines(new ArrayList<>(List.of(new CDefine("USE_FULL_LL_DRIVER", "USE_FULL_LL_DRIVER"))));
		// The MCU's firmware list is replaced in the shared database, which changes later lookups
		// for this MCU.
		board.getMcu().setListFirmwares(new ArrayList<>(List.of(own)));
		Firmware merged = FirmwareUtilities.getFirmware(board, Firmware.Type.HAL_LIB);
		assertEquals(family.getName(), merged.getName());
		// The merged entry keeps the family's name and takes its version from the release file
		// name, v1120 giving 1.12.0, and its defines from the MCU's own entry.
		assertEquals("1.12.0", merged.getLatestVersion());
		assertEquals(own.getListCDefines(), merged.getListCDefines());
		// No level defines STD_PERIPH_LIB, so the lookup gives null.
		assertNull(FirmwareUtilities.getFirmware(board, Firmware.Type.STD_PERIPH_LIB));
	}
}
