/*
 * Exercises how OpenOCDScriptGenerator resolves the target script, CPU TAP id and transport from
 * MappingResources, and the order in which a project's script file is searched. Keys are
 * "device:family:interface" strings in lower case. A missing or empty entry falls back to the
 * parent family, a device without an entry falls back to the "default" device, and an entry
 * missing everywhere leaves a placeholder or an empty value in the script. The tests edit the
 * singleton's maps directly, so their changes persist for later tests in the same run.
 */
package fr.ac6.mcu.ide.engine;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.TestMcuProjects;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.engine.OpenOCDScriptGenerator.MappingResources;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenOCDScriptsTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void setUp() {
		TestMcuProjects.useTempFolders(tmp);
	}

	static String generate(String mcuName, DebugDevice dev, DebugInterface dbgIF) throws Exception {
		// The board name joins MCU, device and interface, giving each combination its own script
		// file in tmp; generate returns the file it wrote, which is read back as text.
		Board board = new Board(mcuName + dev + dbgIF);
		board.setMcuId(MCUIdeResources.getInstance().getMcu(mcuName).getId());
		board.addDbgDEV(dev);
		board.addDbgIF(dbgIF);
		return Files.readString(OpenOCDScriptGenerator.generate(board, tmp.toString()).toPath());
	}

	@Test
	void lookupsWalkUpToTheParentFamily() throws Exception {
		MappingResources maps = MappingResources.getInstance();
		// The family-level target entry is removed, so the lookup has to climb from stm32f4 to
		// stm32 to find stm32_any.cfg.
		maps.mapTargetScript.remove("st-linkv2:stm32f4:jtag");
		maps.mapTargetScript.put("st-linkv2:stm32:jtag", "stm32_any.cfg");
		// an empty value counts as missing
		maps.mapCputapid.put("st-linkv2:stm32f4:jtag", "");
		// The stm32f4 TAP id is empty and therefore skipped, so the value comes from the stm32
		// entry.
		maps.mapCputapid.put("st-linkv2:stm32:jtag", "0x12345678");

		String cfg = generate("STM32F407VGTx", DebugDevice.STLinkV2, DebugInterface.JTAG);
		assertTrue(cfg.contains("source [find target/stm32_any.cfg]"));
		assertTrue(cfg.contains("set _CPUTAPID \"0x12345678\""));
		// The transport is still found in its own map for ST-LinkV2 over JTAG.
		assertTrue(cfg.contains("set _TRANSPORT \"hla_jtag\""));
	}

	@Test
	void missingEntriesLeaveTheTargetToTheUser() throws Exception {
		// no JTAG on STM32F0: neither target script nor CPU TAP id is mapped
		String cfg = generate("STM32F030R8Tx", DebugDevice.STLinkV21, DebugInterface.JTAG);
		// An unmapped target script is left as the literal $(SCRIPT_FAMILY) placeholder, while an
		// unmapped TAP id becomes an empty string.
		assertTrue(cfg.contains("source [find target/$(SCRIPT_FAMILY)]"));
		assertTrue(cfg.contains("set _CPUTAPID \"\""));

		// Removing the transport entry empties _TRANSPORT but leaves the SWD target script lookup
		// working.
		MappingResources.getInstance().mapTransport.remove("st-linkv2-1:swd");
		cfg = generate("STM32F030R8Tx", DebugDevice.STLinkV21, DebugInterface.SWD);
		assertTrue(cfg.contains("set _TRANSPORT \"\""));
		assertTrue(cfg.contains("source [find target/stm32f0x.cfg]"));

		// a device with no entry of its own takes the "Default" device's
		MappingResources.getInstance().mapTargetScript.put("default:stm32f0:jtag", "stm32f0_any.cfg");
		cfg = generate("STM32F030R8Tx", DebugDevice.STLinkV2, DebugInterface.JTAG);
		// The default entry is removed as soon as the script is generated, so later tests do not
		// see it.
		MappingResources.getInstance().mapTargetScript.remove("default:stm32f0:jtag");
		assertTrue(cfg.contains("source [find target/stm32f0_any.cfg]"));
	}

	@Test
	void mappingLinesWithoutSeparatorAreSkipped() throws Exception {
		// Mapping files are written under the additional-files location. A new MappingResources is
		// then built through its declared constructor so these files are read fresh, rather than
		// reusing the instance getInstance returns.
		Path extra = Files.createDirectories(Path.of(MCUIdePlugin.getAdditionalFile().getPath(), "openocd"));
		Files.writeString(extra.resolve("debug_devices"), "J-Link\n");
		// The blank first line has no separator and is skipped, and the "::" line maps the key
		// j-link:stm32f4:swd to stm32f4x.cfg.
		Files.writeString(extra.resolve("scripts_mapping"), "\nj-link:stm32f4:swd::stm32f4x.cfg\n");
		Constructor<MappingResources> load = MappingResources.class.getDeclaredConstructor();
		load.setAccessible(true);
		MappingResources maps = load.newInstance();
		assertEquals("stm32f4x.cfg", maps.mapTargetScript.get("j-link:stm32f4:swd"));
		// The "J-Link" line in debug_devices has no separator, so it adds no supported device.
		assertFalse(maps.mapSupportedDebugDev.containsKey("J-Link"));
	}

	@Test
	void projectScriptComesBeforeTheGlobalOnes() throws Exception {
		IProject project = TestMcuProjects.create("debug", "STM32F4DISCOVERY");
		MCUIdeResources resources = MCUIdeResources.getInstance();
		// No script exists yet in any searched location, so the lookup gives null.
		assertNull(resources.getOpenOCDScriptFile(project));

		// OpenOCD's generic board folder, matched by normalized name
		File generic = new File(MCUIdePlugin.getRoamingLocation(), "board/stm32f4_discovery.cfg");
		generic.getParentFile().mkdirs();
		generic.createNewFile();
		// The board name STM32F4DISCOVERY is matched in its normalized form,
		// stm32f4_discovery.cfg.
		assertEquals(generic, resources.getOpenOCDScriptFile(project));

		File global = new File(MCUIdePlugin.getRoamingLocation(), "st_board/STM32F4DISCOVERY.cfg");
		global.getParentFile().mkdirs();
		global.createNewFile();
		// A st_board file named exactly as the board outranks the generic board folder.
		assertEquals(global, resources.getOpenOCDScriptFile(project));

		File local = new File(project.getLocation().toFile(), "STM32F4DISCOVERY.cfg");
		local.createNewFile();
		// A .cfg named after the board inside the project outranks both global locations.
		assertEquals(local, resources.getOpenOCDScriptFile(project));
	}
}
