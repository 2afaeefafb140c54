/*
 * Checks the linker script and startup files that MinimalProjectGenerator writes, first for the F4
 * Discovery board, then for a small F0 MCU whose memory list the test replaces. Each memory's
 * origin and length are expected in the MEMORY lines, the end of RAM becomes _estack, and the
 * minimum stack size depends on how much RAM there is.
 */
package fr.ac6.mcu.ide.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.TestMcuProjects;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Memory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinimalProjectGeneratorTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() {
		TestMcuProjects.useTempFolders(tmp);
	}

	/**
	 * Reads the project's LinkerScript.ld and fails if any "$(" template placeholder is left, so
	 * each caller gets a fully expanded script.
	 */
	static String linkerScript(IProject project) throws Exception {
		String ld = Files.readString(project.getLocation().toFile().toPath().resolve("LinkerScript.ld"));
		assertFalse(ld.contains("$("));
		return ld;
	}

	@Test
	void minimalProjectGetsLinkerScriptStartupAndSysmem() throws Exception {
		IProject project = TestMcuProjects.create("minimal", "STM32F4DISCOVERY");
		// The startup folder is created before generating, because generateMinimal writes
		// startup_stm32.s and sysmem.c into it.
		project.getFolder("startup").create(true, true, null);
		MinimalProjectGenerator.generateMinimal(project);

		String ld = linkerScript(project);
		assertTrue(ld.contains("  RAM (xrw)\t\t: ORIGIN = 0x20000000, LENGTH = 128K\n"));
		assertTrue(ld.contains("  CCMRAM (xrw)\t\t: ORIGIN = 0x10000000, LENGTH = 64K\n"));
		assertTrue(ld.contains("  ROM (rx)\t\t: ORIGIN = 0x8000000, LENGTH = 1024K\n"));
		// _estack is the RAM origin plus its length: 0x20000000 + 128K (0x20000) = 0x20020000.
		assertTrue(ld.contains("_estack = 0x20020000;"));
		assertTrue(ld.contains("_Min_Stack_Size = 0x400;"));

		File startup = new File(project.getLocation().toFile(), "startup");
		assertTrue(Files.readString(new File(startup, "startup_stm32.s").toPath()).contains(".cpu cortex-m4\n"));
		assertTrue(new File(startup, "sysmem.c").exists());
	}

	@Test
	void ramOf2KBytesGetsTheSmallMinimalStack() throws Exception {
		// The MCU's memories are replaced in the shared database instance before the project is
		// made, so the generator sees 0x800 (2K) of RAM and 0x4000 (16K) of flash. The change
		// stays in place for any later test that uses this MCU.
		MCUIdeResources.getInstance().getMcu("STM32F030R8Tx").setListMemories(new ArrayList<>(List.of(
				new Memory("RAM", Memory.MEMORY_TYPE_RAM, "0x20000000", "0x800", "4"),
				new Memory("FLASH", Memory.MEMORY_TYPE_ROM, "0x8000000", "0x4000", "4"))));
		IProject project = TestMcuProjects.create("small", "NUCLEO-F030R8");
		MCUIdeProjectTargetPartsManager manager = new MCUIdeProjectTargetPartsManager(project, BoardUsageType.NEW_PRJ_SETUP);
		// Only the linker script is generated here, from the board and MCU the project's target
		// parts manager resolves.
		MinimalProjectGenerator.generateLinker(project, manager.getBoard(), manager.getMcu());

		String ld = linkerScript(project);
		assertTrue(ld.contains("  ROM (rx)\t\t: ORIGIN = 0x8000000, LENGTH = 16K\n"));
		// 0x20000000 + 0x800 gives 0x20000800, and with only 2K of RAM the minimum stack is 0x40
		// instead of the 0x400 seen on the F4.
		assertTrue(ld.contains("_estack = 0x20000800;"));
		assertTrue(ld.contains("_Min_Stack_Size = 0x40;"));
	}
}
