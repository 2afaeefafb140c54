/*
 * Tests FirmwareHalFinder.findFirmware. For a board taken from the MCUIdeResources board database
 * and a list of search folders, it should give the folder whose package.xml Release matches the
 * board's series and version, or null. The fixtures write minimal descriptors into the temporary
 * folder.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwareHalFinderTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() {
		System.setProperty("user.home", tmp.resolve("home").toString());
	}

	static Path pack(Path dir, String release) throws Exception {
		Files.createDirectories(dir);
		// Release reads FW.<series>.<version>, so an F4 package at version 1.27.0 is written as
		// FW.F4.1.27.0.
		Files.writeString(dir.resolve("package.xml"), "<Package><PackDescription Release=\"" + release + "\"/></Package>");
		return dir;
	}

	static Path find(String boardName, Path... searchPaths) {
		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		// Paths are passed as strings; the third argument is a callback that always answers false
		// here.
		return new FirmwareHalFinder().findFirmware(board, List.of(searchPaths).stream().map(Path::toString).toList(), () -> false);
	}

	@Test
	void findsThePackageOfTheBoardsSeriesAndVersion() throws Exception {
		Path packages = tmp.resolve("packages");
		Path f4 = pack(packages.resolve("STM32Cube_FW_F4_V1.27.0"), "FW.F4.1.27.0");
		Path f0 = pack(packages.resolve("STM32Cube_FW_F0_V1.11.0"), "FW.F0.1.11.0");
		// A descriptor that is not XML sits beside the valid ones; the search must still find
		// them.
		Files.writeString(Files.createDirectories(packages.resolve("broken")).resolve("package.xml"), "not a descriptor");
		Path none = Files.createDirectories(tmp.resolve("none"));

		// The empty folder yields nothing, so the F4 board's package comes from the second path;
		// the F0 board matches version 1.11.0.
		assertEquals(f4, find("STM32F4DISCOVERY", none, packages));
		assertEquals(f0, find("NUCLEO-F030R8", packages));
		assertNull(find("STM32F4DISCOVERY", none));
	}

	@Test
	void packageMustMatchSeriesAndVersionWithinTwoLevels() throws Exception {
		Path other = tmp.resolve("other");
		pack(other.resolve("F4_1.26.0"), "FW.F4.1.26.0");
		pack(other.resolve("F0_1.27.0"), "FW.F0.1.27.0");
		pack(other.resolve("deep/F4_1.27.0"), "FW.F4.1.27.0");
		// 1.26.0 has the wrong version and F0 the wrong series; the matching package two folders
		// below the search path is not found, though one folder below is.
		assertNull(find("STM32F4DISCOVERY", other));
		// the search path may itself be the package folder
		assertEquals(other.resolve("deep/F4_1.27.0"), find("STM32F4DISCOVERY", other.resolve("deep/F4_1.27.0")));
	}
}
