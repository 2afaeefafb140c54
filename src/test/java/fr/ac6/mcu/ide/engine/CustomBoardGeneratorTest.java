/*
 * Checks that CustomBoardGenerator writes a board definition XML and an OpenOCD script into a
 * project for a custom board. It also checks that a script already on disk is left untouched, and
 * that a board unfit for debugging gets no script when added for debugging. Both tests share one
 * project created once in setUp over temporary folders, so files written by one test stay on disk
 * for the other.
 */
package fr.ac6.mcu.ide.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.TestMcuProjects;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomBoardGeneratorTest {

	@TempDir
	static Path tmp;
	static IProject project;
	static File dir;

	@BeforeAll
	static void setUp() throws Exception {
		TestMcuProjects.useTempFolders(tmp);
		project = TestMcuProjects.create("boards", "STM32F4DISCOVERY");
		// The project's file-system location, where the generated .xml and .cfg files are looked
		// up by board name.
		dir = project.getLocation().toFile();
	}

	/** A custom board on the MCU of the F4 Discovery board, debugged through SWD and ST-LinkV2-1. */
	static Board customF4Board(String name) {
		Board board = new Board(name);
		// The MCU is copied from the database's F4 Discovery board, which is why the parsed
		// definition below is expected to carry stm32f407vgtx.
		board.setMcuId(MCUIdeResources.getInstance().getBoardFromDb("STM32F4DISCOVERY").getMcuId());
		board.setCustom(true);
		board.addDbgIF(DebugInterface.SWD);
		board.addDbgDEV(DebugDevice.STLinkV21);
		return board;
	}

	@Test
	void customBoardGetsDefinitionAndOpenOCDScript() throws Exception {
		Board added = new CustomBoardGenerator(customF4Board("MyF4"), BoardUsageType.PRJ_DEBUG).addCustomBoardToProject(project);
		assertNotNull(added);

		TargetsParser parser = new TargetsParser(new File(dir, "MyF4.xml").getAbsolutePath());
		parser.parse();
		Board read = parser.getListBoards().get(0);
		// The board read back is flagged custom so that it can match the generated board, which
		// customF4Board marked custom, in the equals check below.
		read.setCustom(true);
		assertEquals("stm32f407vgtx", read.getMcuId());
		assertTrue(read.equals(added, BoardUsageType.PRJ_DEBUG));

		Path script = dir.toPath().resolve("MyF4.cfg");
		String cfg = Files.readString(script);
		for (String expected : new String[] { "MyF4 board with a single STM32F407VGTx chip",
				"source [find interface/stlink-v2-1.cfg]", "source [find target/stm32f4x.cfg]",
				"set _TRANSPORT \"hla_swd\"", "set WORKAREASIZE 0x20000", "set _CPUTAPID \"0x2ba01477\"" }) {
			// Passing expected as the message names the missing line when a check fails.
			assertTrue(cfg.contains(expected), expected);
		}
		// No "$(" left means every placeholder in the script template was filled in for this
		// board.
		assertFalse(cfg.contains("$("));

		// an existing script is kept as it is
		Files.writeString(script, "# edited");
		assertNotNull(new CustomBoardGenerator(customF4Board("MyF4"), BoardUsageType.PRJ_DEBUG).addCustomBoardToProject(project));
		assertEquals("# edited", Files.readString(script));
	}

	@Test
	void boardNotUsableForDebuggingGetsNoScript() {
		Board board = customF4Board("TwoProbes");
		board.addDbgDEV(DebugDevice.STLinkV2);
		// With a second debug device added, the board is refused for PRJ_DEBUG and null comes
		// back. NEW_PRJ_SETUP still adds it, writing the definition XML but no .cfg script.
		assertNull(new CustomBoardGenerator(board, BoardUsageType.PRJ_DEBUG).addCustomBoardToProject(project));

		assertNotNull(new CustomBoardGenerator(board, BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToProject(project));
		assertTrue(new File(dir, "TwoProbes.xml").exists());
		assertFalse(new File(dir, "TwoProbes.cfg").exists());
	}
}
