/*
 * Checks that SVD device descriptions load for MCUs in the shipped database, and that SVDParser
 * refuses a device whose name is blank.
 */
package fr.ac6.mcu.ide.parser;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SVDParserTest {

	@TempDir
	Path tmp;

	@Test
	void loadsDeviceOfShippedMcu() throws Exception {
		// The workspace and home properties point into this test's temp folder and are set before
		// the resources singleton is obtained.
		System.setProperty("osgi.instance.area", Files.createDirectories(tmp.resolve("ws")).toString());
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		MCUIdeResources db = MCUIdeResources.getInstance();
		assertEquals("STM32F407", db.loadCMSISDevice(db.getMcuFromId("stm32f407vgtx")).getName());
		assertEquals("STM32F0x0", db.loadCMSISDevice(db.getMcuFromId("stm32f030r8tx")).getName());
	}

	@Test
	void emptyDeviceNameIsRejected() throws Exception {
		File svd = Files.writeString(tmp.resolve("bad.svd"),
				"<device><name> </name><version>1.0</version><peripherals/></device>").toFile();
		// A name made of a single space counts as empty, so parseIntoDevice throws
		// SVDEmptyElementException.
		assertThrows(SVDEmptyElementException.class, () -> new SVDParser(new File[] { svd }).parseIntoDevice());
	}
}
