/*
 * Tests the Target tab by opening it, without blocking, in a CDT property dialog on projects built
 * with the TestMcuProjects helpers. Each test makes a project whose first configuration already
 * targets a board and MCU, then opens the dialog. It finds widgets by walking the shell's control
 * tree and drives them by setting their state and firing SWT.Selection by hand. The checks cover
 * three things: the tab's visibility follows the project's nature; a chosen board and its MCU are
 * written to the configuration's options and copied over by performApply; and a configuration with
 * no board leads to the define-target button. The dialog field set by open is closed after each
 * test.
 */
package fr.ac6.mcu.ide.ui.properties;

import static fr.ac6.mcu.ide.TestMcuProjects.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.ui.UiMessages;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.ui.newui.CPropertyTabDialog;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The Target tab in the project's properties, hosted by the stand-in property dialog. */
@Timeout(60)
class TargetSelectionTabTest {

	@TempDir
	static Path tmp;
	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh tab.
	 */
	TargetSelectionTab tab = new TargetSelectionTab();
	CPropertyTabDialog dialog;

	@BeforeAll
	static void setUp() {
		useTempFolders(tmp);
	}

	@AfterEach
	void close() {
		// dialog is only set by open, so a test that fails before opening leaves it null.
		if (dialog != null)
			dialog.close();
	}

	static void addMcuNature(IProject project) throws Exception {
		IProjectDescription description = project.getDescription();
		// setNatureIds replaces the whole list, so the project ends up with this one nature id.
		description.setNatureIds(new String[] { "fr.ac6.mcu.ide.core.MCUProjectNature" });
		project.setDescription(description, null);
	}

	/** A project whose Debug configuration targets the F4 Discovery board. */
	static IProject mcuProject(String name, boolean withNature) throws Exception {
		IProject project = create(name);
		// Only the first configuration gets a target; the second stays without a board unless a
		// test sets it.
		setTarget(configurations(project)[0], "STM32F4DISCOVERY", "STM32F407VGTx");
		if (withNature)
			addMcuNature(project);
		return project;
	}

	void open(IProject project) {
		dialog = new CPropertyTabDialog(null, project, tab);
		// Without this, open() would run its own event loop until the dialog closed, and the test
		// would never reach its next line.
		dialog.setBlockOnOpen(false);
		dialog.open();
	}

	<T extends Control> List<T> find(Class<T> type, Control control, List<T> found) {
		// Depth-first, and the root itself is included: for a shell holding a composite that holds
		// a button, asking for Button.class gives [button].
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren())
				find(type, child, found);
		}
		return found;
	}

	Button defineTargetButton() {
		// get() throws when no button carries the label, so the button must exist even while
		// hidden; the tests only check isVisible.
		return find(Button.class, dialog.getShell(), new ArrayList<>()).stream()
				.filter(b -> UiMessages.BuildSettingsTargetDefinitionTab_TargetDefinition_PushButton_Label.equals(b.getText()))
				.findFirst().get();
	}

	static int indexOf(Combo combo, String board) {
		// Matches by prefix because an item may carry more text after the board name; with items
		// ["NUCLEO-F030R8 ...", "STM32F4DISCOVERY ..."], "STM32F4DISCOVERY" gives 1, and an
		// unknown board gives -1.
		return IntStream.range(0, combo.getItemCount()).filter(i -> combo.getItem(i).startsWith(board)).findFirst().orElse(-1);
	}

	/** The board list, where the given board is offered. */
	Combo boardCombo(String board) {
		// Picks the first combo in the shell that offers the board; get() fails the test when none
		// does.
		return find(Combo.class, dialog.getShell(), new ArrayList<>()).stream().filter(c -> indexOf(c, board) >= 0).findFirst().get();
	}

	@Test
	void shownOnlyForProjectsWithTheMcuNature() throws Exception {
		IProject project = mcuProject("plain", false);
		open(project);
		assertFalse(tab.canBeVisible());
		// The nature is added after the dialog opened, and the next line expects the tab to become
		// visible without reopening.
		addMcuNature(project);
		assertTrue(tab.canBeVisible());
	}

	@Test
	void showsTheBoardAndWritesAnotherOne() throws Exception {
		IProject project = mcuProject("mcu", true);
		IConfiguration[] configs = configurations(project);
		// Both configurations start on the same board, so a change seen in configs[1] can only
		// come from performApply.
		setTarget(configs[1], "STM32F4DISCOVERY", "STM32F407VGTx");
		open(project);
		assertTrue(boardCombo("STM32F4DISCOVERY").getText().startsWith("STM32F4DISCOVERY"));
		// The button stays hidden while the shown configuration has a valid board.
		assertFalse(defineTargetButton().isVisible());

		Combo boards = boardCombo("STM3240G-EVAL");
		boards.select(indexOf(boards, "STM3240G-EVAL"));
		// select() does not run selection listeners, so the event is sent by hand to make the tab
		// react as it would to a user's choice.
		boards.notifyListeners(SWT.Selection, new Event());
		// The choice reaches the configuration's options at once, before any apply, and the MCU
		// follows the board: STM3240G-EVAL gives STM32F407IGHx.
		assertEquals("STM3240G-EVAL", option(configs[0], "board").getStringValue());
		assertEquals("STM32F407IGHx", option(configs[0], "mcu").getStringValue());

		// Apply copies the board and MCU of the shown configuration (Debug) into the applied one (Release)
		ICConfigurationDescription[] descriptions = CoreModel.getDefault().getProjectDescription(project, true).getConfigurations();
		tab.performApply(descriptions[0].getRootFolderDescription(), descriptions[1].getRootFolderDescription());
		assertEquals("STM3240G-EVAL", option(configs[1], "board").getStringValue());
		assertEquals("STM32F407IGHx", option(configs[1], "mcu").getStringValue());
	}

	@Test
	void configurationWithoutValidBoardShowsTheWarning() throws Exception {
		IProject project = mcuProject("release", true);
		open(project);
		assertFalse(defineTargetButton().isVisible());

		// Release has no board: the tab asks for one at once; cancelled, it offers to define the target
		pressLater(IDialogConstants.CANCEL_ID);
		// The cancel is queued before the switch because the prompt appears during this call.
		dialog.setConfiguration(1);
		assertTrue(defineTargetButton().isVisible());
		// After the cancel, the board option stays an empty string.
		assertEquals("", option(configurations(project)[1], "board").getStringValue());
	}
}
