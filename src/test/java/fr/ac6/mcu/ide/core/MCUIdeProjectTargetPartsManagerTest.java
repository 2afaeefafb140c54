/*
 * Checks how MCUIdeProjectTargetPartsManager finds a project's board and MCU. It reads them from
 * the board and MCU options of a configuration and from board definitions stored in the project
 * folder. Through applyBoard it also creates a missing board or asks for it in a dialog. Projects
 * come from TestMcuProjects in temporary folders set once for the class, so each test uses its own
 * project name.
 */
package fr.ac6.mcu.ide.core;

import static fr.ac6.mcu.ide.TestMcuProjects.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;

import java.io.File;
import java.nio.file.Path;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Bounds each test, since a test whose dialog no timed press closes would otherwise keep waiting.
 */
@Timeout(60)
class MCUIdeProjectTargetPartsManagerTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() {
		useTempFolders(tmp);
	}

	static MCUIdeProjectTargetPartsManager manager(IProject project, BoardUsageType usage) {
		return new MCUIdeProjectTargetPartsManager(project, usage);
	}

	@Test
	void configurationNamingABoardAndItsMcuGivesBoth() throws Exception {
		IProject project = create("disco");
		IConfiguration debug = configurations(project)[0];
		setTarget(debug, "STM32F4DISCOVERY", "STM32F407VGTx");
		for (BoardUsageType usage : BoardUsageType.values()) {
			// Every usage type resolves the same board and MCU from the Debug options.
			assertEquals("STM32F4DISCOVERY", manager(project, usage).getBoard(debug).getName(), usage.name());
			assertEquals("STM32F407VGTx", manager(project, usage).getMcu(debug).getName(), usage.name());
		}
		// Without a configuration argument the board comes from Debug, the default configuration
		// that create sets.
		assertEquals("STM32F4DISCOVERY", manager(project, BoardUsageType.PRJ_BUILD).getBoard().getName());
		// Release names nothing
		assertNull(manager(project, BoardUsageType.PRJ_BUILD).getBoard(configurations(project)[1]));
	}

	@Test
	void mcuOptionDisagreeingWithTheBoardsMcuGivesNoBoard() throws Exception {
		IProject project = create("mixed");
		IConfiguration debug = configurations(project)[0];
		setTarget(debug, "STM32F4DISCOVERY", "STM32F407IGHx");
		MCUIdeProjectTargetPartsManager manager = manager(project, BoardUsageType.PRJ_BUILD);
		// The MCU option, STM32F407IGHx, is not the board's STM32F407VGTx, so no board is resolved
		// or reported as existing.
		assertNull(manager.getBoard(debug));
		assertFalse(manager.hasExistingBoard(debug));
		// without a board to check it against, the MCU is the option's
		assertEquals("STM32F407IGHx", manager.getMcu(debug).getName());
	}

	@Test
	void boardKnownOnlyAsLocalDefinition() throws Exception {
		IProject project = create("local");
		Board custom = new Board("MyF4");
		custom.setName("MyF4");
		custom.setMcuId("stm32f407vgtx");
		custom.setCustom(true);
		custom.addDbgIF(DebugInterface.SWD);
		custom.addDbgDEV(DebugDevice.STLinkV2);
		// The generator writes both MyF4.xml and MyF4.cfg, named after the board, into the project
		// folder.
		new CustomBoardGenerator(custom, BoardUsageType.PRJ_DEBUG).addCustomBoardToProject(project);
		File definition = new File(project.getLocation().toFile(), "MyF4.xml");
		File script = new File(project.getLocation().toFile(), "MyF4.cfg");
		assertTrue(definition.exists() && script.exists());

		MCUIdeProjectTargetPartsManager manager = manager(project, BoardUsageType.PRJ_DEBUG);
		Board local = manager.getLocalBoard("MyF4");
		assertEquals("MyF4", local.getName());
		assertTrue(local.isCustom());
		// The MCU was set as stm32f407vgtx but is read back under its database name STM32F407VGTx.
		assertEquals("STM32F407VGTx", local.getMcu().getName());
		local.setName("Renamed");
		// Renaming the returned board changes nothing the manager gives next: a new lookup still
		// answers MyF4.
		assertEquals("MyF4", manager.getLocalBoard("MyF4").getName());
		// A board of the shipped data does not count as a local one.
		assertNull(manager.getLocalBoard("STM32F4DISCOVERY"));

		IConfiguration debug = configurations(project)[0];
		setTarget(debug, "MyF4", "STM32F407VGTx");
		assertEquals("MyF4", manager.getBoard(debug).getName());

		// Removing answers true and deletes both files, after which the lookup finds nothing.
		assertTrue(manager.removeLocalBoard(manager.getLocalBoard("MyF4")));
		assertFalse(definition.exists());
		assertFalse(script.exists());
		assertNull(manager.getLocalBoard("MyF4"));
	}

	@Test
	void applyBoardCreatesAMissingBoardOrAsksForIt() throws Exception {
		IProject project = create("apply");
		IConfiguration debug = configurations(project)[0];
		// The dialogs open over this shell, and pressLater needs that because it only searches
		// shells that have a parent. The finally block disposes the shell even when an assertion
		// fails.
		Shell shell = new Shell();
		try {
			// an unknown board on a known MCU is usable for building as it is: no dialog
			setTarget(debug, "NewBoard", "STM32F407VGTx");
			Board board = manager(project, BoardUsageType.PRJ_BUILD).applyBoard(debug, shell, false);
			assertEquals("NewBoard", board.getName());
			assertTrue(board.isCustom());
			assertTrue(new File(project.getLocation().toFile(), "NewBoard.xml").exists());
			assertEquals("NewBoard", option(debug, "board").getStringValue());

			// for debugging it lacks its probe: the board dialog opens, and Cancel applies nothing
			setTarget(debug, "OtherBoard", "STM32F407VGTx");
			// Cancel is queued before applyBoard, which blocks while the board dialog is open.
			pressLater(IDialogConstants.CANCEL_ID);
			assertNull(manager(project, BoardUsageType.PRJ_DEBUG).applyBoard(debug, shell, false));
			assertFalse(new File(project.getLocation().toFile(), "OtherBoard.xml").exists());
			// Cancelling leaves the board option as it was set.
			assertEquals("OtherBoard", option(debug, "board").getStringValue());
		} finally {
			shell.dispose();
		}
	}
}
