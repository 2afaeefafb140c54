/*
 * Tests the project-structure wizard pages, which publish their choices as MBSCustomPageManager
 * page properties under PAGE_ID. properties() reads those properties back for KEYS. Each page
 * reads its board from the SetConfigWizardPage TARGET_BOARD property, which open sets before the
 * page builds its controls. Radios, tables and text fields are found by walking the shell and
 * driven with hand-fired events. Firmware lookup sees packages written under the redirected
 * user.home.
 */
package fr.ac6.mcu.ide.ui.wizards;

import static fr.ac6.mcu.ide.ui.wizards.SetProjectStructureWizardPage.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.ui.UiMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The structure pages built in a shell, read back through the properties the operations read. */
@Timeout(60)
class ProjectStructurePageTest {

	/**
	 * The order of KEYS is also the positional order map() uses, so map("true", "false") sets only
	 * EMPTY and WITHOUT_STARTUP.
	 */
	static final List<String> KEYS = List.of(EMPTY, WITHOUT_STARTUP, FIRMWARE_IMPORT, DRIVER, LIB_TYPE, LIST_DRIVERS,
			LIST_UTILITIES, FIRMWARE_LOC);
	@TempDir
	static Path tmp;
	Shell shell;

	@BeforeAll
	static void setUpClass() {
		// Set before any test; the first test writes a firmware package under
		// home/Ac6/SW4STM32/firmwares so the finder sees it.
		System.setProperty("osgi.instance.area", tmp.resolve("ws").toString());
		System.setProperty("user.home", tmp.resolve("home").toString());
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	static Map<String, Object> properties() {
		// A TreeMap keeps failure messages in key order; Map.equals ignores order either way.
		Map<String, Object> map = new TreeMap<>();
		KEYS.forEach(k -> map.put(k, MBSCustomPageManager.getPageProperty(PAGE_ID, k)));
		return map;
	}

	static Map<String, Object> map(String... values) {
		Map<String, Object> map = new TreeMap<>();
		// Fewer values than keys leave the later keys out of the map; more than eight values throw
		// IndexOutOfBoundsException.
		for (int i = 0; i < values.length; i++) map.put(KEYS.get(i), values[i]);
		return map;
	}

	<T extends SetProjectStructureWizardPage> T open(T page, String board) {
		// Set before createControl because the page reads the board while building its controls; a
		// later board change needs updateBoard.
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_BOARD, board);
		shell = new Shell(Display.getDefault());
		page.createControl(shell);
		return page;
	}

	Button button(String text) {
		// Matches the exact label; orElseThrow fails the test when no button has it.
		return find(shell, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/**
	 * Unlike a search that checks the root too, only descendants are collected, depth-first in
	 * creation order, so get(0) and get(1) on tables rely on the order the page creates them.
	 */
	static <T extends Widget> List<T> find(Composite root, Class<T> type) {
		List<T> found = new java.util.ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite) found.addAll(find((Composite) c, type));
		}
		return found;
	}

	void choose(Button radio) {
		for (Button b : find(radio.getParent(), Button.class)) {
			// setSelection on a radio neither clears its siblings nor notifies, so siblings under
			// the same parent are cleared here and the event is then sent to the chosen one.
			if ((b.getStyle() & SWT.RADIO) != 0) b.setSelection(b == radio);
		}
		radio.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void defaultsThenHalFirmwareOfTheBoard() throws Exception {
		// An installed HAL package of the F4 series, where the finder looks
		Path pack = Files.createDirectories(tmp.resolve("home/Ac6/SW4STM32/firmwares/STM32Cube_FW_F4_V1.27.0"));
		Files.writeString(pack.resolve("package.xml"), "<PackDescription Release=\"FW.F4.1.27.0\"/>");

		// Starts from empty page data, so properties from the other test do not leak in.
		MBSCustomPageManager.init();
		SetProjectStructureWizardPage page = new SetProjectStructureWizardPage();
		// The page publishes these values when it is constructed, before any control exists, and
		// the page is already complete.
		Map<String, Object> defaults = map("true", "false", "false", "in_project", "", "", "", "");
		assertEquals(defaults, properties());
		assertTrue(page.isPageComplete());

		open(page, "STM32F4DISCOVERY");
		assertEquals(defaults, properties());
		assertFalse(button(UiMessages.ProjectStructureWizardPage_StdPeriph_Radio_Label).isEnabled());

		choose(button(UiMessages.ProjectStructureWizardPage_Hal_Radio_Label));
		Table drivers = find(shell, Table.class).get(0), utilities = find(shell, Table.class).get(1);
		assertEquals(List.of("FreeRTOS"), Arrays.stream(drivers.getItems()).map(TableItem::getText).toList());
		assertEquals(List.of("Fonts", "CPU"), Arrays.stream(utilities.getItems()).map(TableItem::getText).toList());
		drivers.getItem(0).setChecked(true);
		// setChecked sends no event either, so the table is notified by hand.
		drivers.notifyListeners(SWT.Selection, new Event());
		choose(button(UiMessages.ProjectStructureWizardPage_StaticLib_Radio_Label));
		// Choosing HAL and then static library gives EMPTY "false", DRIVER "static_lib" and
		// LIB_TYPE "hal"; the one checked driver becomes "FreeRTOS:", and FIRMWARE_LOC is the
		// package found for the F4 board.
		assertEquals(map("false", "false", "false", "static_lib", "hal", "FreeRTOS:", "", pack.toString()), properties());
		assertTrue(page.isPageComplete());

		Text location = find(shell, Text.class).get(0);
		// Text.setText sends a Modify event, so the page checks the new path without a hand-fired
		// event; a missing folder gives the error and makes the page incomplete.
		location.setText(tmp.resolve("none").toString());
		assertEquals(UiMessages.ProjectStructureWizardPage_MissingFirmwareLoc_Error, page.getErrorMessage());
		assertFalse(page.isPageComplete());

		// Another board without a HAL package installed: the HAL choice stays, the found package goes
		location.setText(pack.toString());
		// The location is restored first, so the only change that remains is the board, read again
		// through updateBoard.
		MBSCustomPageManager.addPageProperty(SetConfigWizardPage.PAGE_ID, SetConfigWizardPage.TARGET_BOARD, "NUCLEO-F030R8");
		page.updateBoard();
		assertEquals(map("false", "false", "false", "static_lib", "hal", "", "", ""), properties());
	}

	@Test
	void libraryPageTakesTheBoardFirmware() {
		MBSCustomPageManager.init();
		SetLibProjectStructureWizardPage page = new SetLibProjectStructureWizardPage();
		// Unlike the project page, the library page is incomplete before its controls exist.
		assertFalse(page.isPageComplete());
		open(page, "NUCLEO-F030R8");
		// The library page starts with LIB_TYPE "hal"; no F0 package is installed, so the location
		// stays empty and the empty-location error shows.
		assertEquals(map("false", "false", "false", "in_project", "hal", "", "", ""), properties());
		assertEquals(UiMessages.ProjectStructureWizardPage_EmptyFirmwareLoc_Error, page.getErrorMessage());
		// The no-firmware radio exists but is hidden on this page.
		assertFalse(button(UiMessages.ProjectStructureWizardPage_NoFirmware_Radio_Label).isVisible());
	}
}
