/*
 * Creates MCU projects the way the plug-in's wizard does and checks what their build produces: the
 * compile line for src/main.c, and which FPU values are offered or kept under a float ABI.
 * mcuProject creates an executable project, records the page properties the wizard page would
 * leave, then runs SetConfigOperation. compileMain and fpuChoices then query the configurations
 * through CDT's own line generator and value handler. The temporary folders are set once for the
 * class, so all tests share one workspace and each uses its own project names.
 */
package fr.ac6.mcu.ide.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ac6.mcu.ide.TestMcuProjects;
import fr.ac6.mcu.ide.process.SetConfigOperation;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Building an MCU project: the compile line the plug-in's generator makes, and the FPU / float ABI rules. */
class BuildMcuProjectTest {

	private static final String PAGE = "fr.ac6.mcu.ide.build.SetConfigWizardPage";
	/**
	 * The float ABI option id comes from this one by replacing "fpu" with "floatabi", giving
	 * fr.ac6.managedbuild.option.gnu.cross.floatabi. The FPU's no-unit value id is this id
	 * followed by ".no".
	 */
	private static final String FPU = "fr.ac6.managedbuild.option.gnu.cross.fpu";

	@TempDir
	static Path tmp;

	@BeforeAll
	static void folders() {
		TestMcuProjects.useTempFolders(tmp);
	}

	/** An executable project created as CDT does, then set up by the plug-in's SetConfigOperation. */
	private static IProject mcuProject(String name, String board, String mcu) throws Exception {
		IProject project = TestMcuProjects.create(name);
		// as SetConfigWizardPage leaves them
		MBSCustomPageManager.addPageProperty(PAGE, "crossProjectName", name);
		MBSCustomPageManager.addPageProperty(PAGE, "crossCommandPrefix", "arm-none-eabi-");
		MBSCustomPageManager.addPageProperty(PAGE, "crossCommandPath", "${openstm32_compiler_path}");
		MBSCustomPageManager.addPageProperty(PAGE, "targetMcu", mcu);
		MBSCustomPageManager.addPageProperty(PAGE, "targetBoard", board);
		// All page properties must be in place before run, which is handed only a progress
		// monitor.
		new SetConfigOperation().run(new NullProgressMonitor());
		return project;
	}

	private static IConfiguration debug(IProject project) {
		// The default configuration, which TestMcuProjects.create sets to the first one, Debug.
		return ManagedBuildManager.getBuildInfo(project).getDefaultConfiguration();
	}

	/** The command line compiling src/main.c, as the build's makefile generator asks for it. */
	private static String compileMain(ITool tool) throws BuildException {
		// Input and output paths are relative to the build folder, as a generated makefile has
		// them, so the line ends with -o "src/main.o" "../src/main.c".
		return tool.getCommandLineGenerator()
				.generateCommandLineInfo(tool, tool.getToolCommand(),
						tool.getToolCommandFlags(new org.eclipse.core.runtime.Path("../src/main.c"),
								new org.eclipse.core.runtime.Path("src/main.o")),
						tool.getOutputFlag(), tool.getOutputPrefix(), "src/main.o", new String[] { "../src/main.c" },
						tool.getCommandLinePattern())
				.getCommandLine();
	}

	/** The FPU values offered for the project, filtered by the option's value handler as CDT's tool settings do. */
	private static List<String> fpuChoices(IProject project) {
		IConfiguration cfg = debug(project);
		IOption fpu = cfg.getToolChain().getOptionBySuperClassId(FPU);
		// Keeps, in option order, the applicable values the handler accepts for the root folder of
		// the Debug configuration.
		return Arrays.stream(fpu.getApplicableValues()).filter(value -> fpu.getValueHandler()
				.isEnumValueAppropriate(cfg.getRootFolderInfo(), cfg.getToolChain(), fpu, null, value)).toList();
	}

	@Test
	void compilingMainTargetsTheBoardsMcu() throws Exception {
		IProject project = mcuProject("disco", "STM32F4DISCOVERY", "STM32F407VGTx");

		String line = compileMain(debug(project).getToolFromInputExtension("c"));

		// gcc follows the arm-none-eabi- prefix given as crossCommandPrefix. The F407 gets the
		// Cortex-M4 core with hard float and the fpv4-sp-d16 unit.
		assertTrue(line.startsWith("arm-none-eabi-gcc -mcpu=cortex-m4 -mthumb -mfloat-abi=hard -mfpu=fpv4-sp-d16 "),
				line);
		assertTrue(line.contains(" -DSTM32F407xx ") && line.contains(" -DDEBUG ") && line.contains(" -O0 -g3 "), line);
		assertTrue(line.endsWith(" -o \"src/main.o\" \"../src/main.c\""), line);
	}

	@Test
	void fpuChoicesFollowTheMcu() throws Exception {
		assertEquals(List.of("No unit", "fpv4-sp-d16"), fpuChoices(mcuProject("f4", "STM32F4DISCOVERY", "STM32F407VGTx")));
		assertEquals(List.of("No unit"), fpuChoices(mcuProject("f0", "NUCLEO-F030R8", "STM32F030R8Tx")));
		// An MCU name absent from the shipped data, with no board, is offered no unit, like the
		// Cortex-M0 F030.
		assertEquals(List.of("No unit"), fpuChoices(mcuProject("unknown", "", "STM32X999")));
	}

	@Test
	void softFloatAbiTurnsTheFpuOff() throws Exception {
		IConfiguration cfg = debug(mcuProject("soft", "STM32F4DISCOVERY", "STM32F407VGTx"));
		IToolChain toolChain = cfg.getToolChain();

		// Selecting the soft ABI alone must reset the FPU option to its no-unit value. -mfpu then
		// drops from the line, so -mfloat-abi=soft is followed directly by the first -D define.
		ManagedBuildManager.setOption(cfg, toolChain, toolChain.getOptionBySuperClassId(FPU.replace("fpu", "floatabi")),
				"fr.ac6.managedbuild.option.gnu.cross.floatabi.soft");

		assertEquals(FPU + ".no", toolChain.getOptionBySuperClassId(FPU).getSelectedEnum());
		assertTrue(compileMain(cfg.getToolFromInputExtension("c"))
				.startsWith("arm-none-eabi-gcc -mcpu=cortex-m4 -mthumb -mfloat-abi=soft -D"));
	}

	@Test
	void fileWithItsOwnSettingsTakesTheProjectsToolChain() throws Exception {
		IProject project = mcuProject("nucleo", "NUCLEO-F030R8", "STM32F030R8Tx");

		// A resource configuration for src/main.c has its own tools, and its first tool must still
		// compile for the project's Cortex-M0 with soft float.
		ITool tool = debug(project).createResourceConfiguration(project.getFile("src/main.c")).getTools()[0];

		assertTrue(compileMain(tool).startsWith("arm-none-eabi-gcc -mcpu=cortex-m0 -mthumb -mfloat-abi=soft -D"),
				compileMain(tool));
	}
}
