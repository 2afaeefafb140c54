/*
 * Checks the target database that MCUIdeResources builds from the shipped definitions, a custom
 * board folder and target files added under the roaming location. The tests cover how boards
 * resolve to their MCU, core and series, what MCUs inherit from their series, how custom boards
 * are written and read back, and how added files are accepted, rejected or confirmed. Before each
 * test the workspace, home and custom board folders point into a new temporary folder. Tests that
 * add target files write them and queue timers to answer dialogs before they ask for the database.
 */
package fr.ac6.mcu.ide;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TargetDatabaseTest {

	@TempDir
	Path tmp;

	private MCUIdeResources db;

	@BeforeEach
	void setUp() throws Exception {
		System.setProperty("osgi.instance.area", Files.createDirectories(tmp.resolve("ws")).toString());
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		MCUIdeResources.setTestOrientedCustomBoardRepository(tmp.resolve("custom").toFile());
	}

	/**
	 * Maps each part to its name: a Board or an Mcu through its own getter, and anything else is
	 * cast to Family, so a set holding another type fails with a ClassCastException.
	 */
	private static Set<String> names(Set<? extends Object> parts) {
		return parts.stream().map(p -> p instanceof Board ? ((Board) p).getName()
				: p instanceof Mcu ? ((Mcu) p).getName() : ((Family) p).getName()).collect(Collectors.toSet());
	}

	@Test
	void boardResolvesToMcuCoreAndSeries() {
		db = MCUIdeResources.getInstance();
		Board board = db.getBoardFromDb("STM32F4DISCOVERY");
		assertEquals("STM32F407VGTx", board.getMcu().getName());
		assertEquals("cortex-m4", board.getCoreOption());
		assertEquals("F4", board.getMcu().getTopFamily().getShortName());
		// The boolean decides whether STM32F0308DISCOVERY is in the set: true includes it, false
		// leaves it out.
		assertTrue(names(db.getSupportedBoardSet(true)).contains("STM32F0308DISCOVERY"));
		assertFalse(names(db.getSupportedBoardSet(false)).contains("STM32F0308DISCOVERY"));
		// only series with a parent are shown, as their top family
		assertEquals(Set.of("STM32F0", "STM32F4"), names(db.getSupportedShowFamilySet(false)));
	}

	@Test
	void debugInterfacesInheritedFromSeries() {
		db = MCUIdeResources.getInstance();
		// The F030 MCU has SWD only, the F407 has both SWD and JTAG, and the STM3240G-EVAL board
		// reports SWD as its debug interface.
		assertEquals(Set.of(DebugInterface.SWD), db.getMcuFromId("stm32f030r8tx").getDbgIFSet());
		assertEquals(Set.of(DebugInterface.SWD, DebugInterface.JTAG), db.getMcuFromId("stm32f407vgtx").getDbgIFSet());
		assertEquals(DebugInterface.SWD, db.getBoardFromDb("STM3240G-EVAL").getDbgIF());
	}

	@Test
	void customBoardWrittenAndReadBack() throws Exception {
		db = MCUIdeResources.getInstance();
		Board board = new Board("My-F4-Board");
		board.setMcuId("STM32F407VGTx");
		board.addDbgIF(DebugInterface.SWD);
		board.addDbgIF(DebugInterface.JTAG);
		board.setCustom(true);
		// With NEW_PRJ_SETUP the generator writes the board into the custom repository chosen in
		// setUp, as My-F4-Board.xml. The database sees it only after forceRefreshCustomBoardSet.
		assertNotNull(new CustomBoardGenerator(board, BoardUsageType.NEW_PRJ_SETUP).addCustomBoardToDb());
		File def = tmp.resolve("custom").resolve("My-F4-Board.xml").toFile();
		assertTrue(TargetsParser.isTargetFile(def.getPath()));
		db.forceRefreshCustomBoardSet();

		Board read = db.getBoardFromDb("My-F4-Board");
		assertTrue(read.isCustom());
		assertEquals("STM32F407VGTx", read.getMcu().getName());
		assertEquals(Set.of(DebugInterface.SWD, DebugInterface.JTAG), read.getDbgIFSet());
		assertEquals(def, read.getDefFile());

		// the custom set follows the folder
		assertTrue(def.delete());
		db.forceRefreshCustomBoardSet();
		assertNull(db.getBoardFromDb("My-F4-Board"));
	}

	@Test
	void additionalTargetsAreUntestedAndNeedKnownMcu() throws Exception {
		Path add = Files.createDirectories(Path.of(MCUIdePlugin.getRoamingLocation(), "additional"));
		// The added file holds an obsolete STM32L0 series, an MCU of that series whose core is ARM
		// Cortex-M0+, a board on that MCU, and a board whose MCU id stm32x999 matches no MCU.
		Files.writeString(add.resolve("l0.xml"), "<targetDefinitions>"
				+ "<family id='STM32L0'><name>STM32L0</name><status>Obsolete</status><familyId>STM32</familyId></family>"
				+ "<mcu id='STM32L053R8Tx'><name>STM32L053R8Tx</name><core>ARM Cortex-M0+</core><familyId>STM32L0</familyId></mcu>"
				+ "<board id='nucleo-l053r8'><name>NUCLEO-L053R8</name><mcuId>STM32L053R8Tx</mcuId></board>"
				+ "<board id='b'><name>NO-MCU-BOARD</name><mcuId>stm32x999</mcuId></board></targetDefinitions>");
		// One-element arrays let the lambda count and reschedule itself, since captured locals
		// must be effectively final. Every 100 ms the closer closes each shell holding a JFace
		// Window, and it tries again until it has closed at least one. It is queued before
		// getInstance so that it fires while the load waits on its report.
		int[] closed = { 0 };
		Display display = Display.getDefault();
		Runnable[] closer = new Runnable[1];
		closer[0] = () -> {
			for (Shell s : display.getShells()) {
				if (s.getData() instanceof Window) {
					((Window) s.getData()).close();
					closed[0]++;
				}
			}
			if (closed[0] == 0) display.timerExec(100, closer[0]);
		};
		display.timerExec(100, closer[0]);
		db = MCUIdeResources.getInstance();

		assertEquals(1, closed[0], "the unknown MCU is reported once");
		assertNull(db.getBoardFromDb("NO-MCU-BOARD"));
		Board board = db.getBoardFromDb("NUCLEO-L053R8");
		assertFalse(board.isTested());
		assertEquals("cortex-m0plus", board.getCoreOption());
		// the obsolete status of the series is inherited by its MCU and board
		assertFalse(db.getSupportedMcuSet(false).contains(board.getMcu()));
		assertFalse(db.getSupportedBoardSet(false).contains(board));
		assertTrue(db.getSupportedBoardSet(false).contains(db.getBoardFromDb("NUCLEO-F030R8")));
	}

	@Test
	void additionalTargetsOverwriteLoadedOnesOnceConfirmed() throws Exception {
		Path add = Files.createDirectories(Path.of(MCUIdePlugin.getRoamingLocation(), "additional"));
		// The added file redefines the shipped MCU stm32f030r8tx, now with die id 0x444, and the
		// NUCLEO-F030R8 board on it.
		Files.writeString(add.resolve("f0.xml"), "<targetDefinitions>"
				+ "<mcu id='stm32f030r8tx'><name>STM32F030R8Tx</name><dieId>0x444</dieId><core>ARM Cortex-M0</core>"
				+ "<familyId>STM32F0</familyId></mcu>"
				+ "<board id='nucleo-f030r8'><name>NUCLEO-F030R8</name><mcuId>stm32f030r8tx</mcuId></board></targetDefinitions>");
		// Two OK presses are queued before the database is fetched, so each one can answer a
		// dialog the load opens and waits on. A press gives up after ten seconds if no dialog
		// shows.
		TestMcuProjects.pressLater(IDialogConstants.OK_ID);
		TestMcuProjects.pressLater(IDialogConstants.OK_ID);
		db = MCUIdeResources.getInstance();

		assertEquals("0x444", db.getMcuFromId("stm32f030r8tx").getDieId());
		// Once confirmed, the added definitions replace the shipped ones: the MCU takes the new
		// die id, and the board, now read from an added file, is untested.
		assertFalse(db.getBoardFromDb("NUCLEO-F030R8").isTested());
	}

	/** The next test class builds the database anew, without this class's additional targets. */
	@AfterAll
	static void forgetDatabase() {
		MCUIdeResources.setTestOrientedCustomBoardRepository(null);
	}
}
