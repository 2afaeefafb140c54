/*
 * Drives the board selection composite and its dialogs through real SWT widgets on the default
 * display. Controls are found by type and label, and Selection events are fired as a user's click
 * would fire them. Dialogs open modally, so each is driven from display timers set by whenOpen
 * before it opens: one runs a driver on the new shell, another closes it if it is still open after
 * 20 s. valid records the composite's last setValid call, and each test's shell is disposed after
 * it. Custom boards and filters change the shared board database and widget state, so later tests
 * can see boards added earlier.
 */
package fr.ac6.mcu.ide.ui.dialogs.board;

import static org.junit.jupiter.api.Assertions.*;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Board selection under a real display: widgets are driven the way a user would. */
@Timeout(60)
class BoardSelectionTest {

	static final String OK = IDialogConstants.OK_LABEL;
	@TempDir
	static Path tmp;
	static Display display;
	Shell shell;
	boolean valid;

	@BeforeAll
	static void setUpClass() {
		// Workspace and home point into tmp before the display and resources are first used;
		// custom boards are later saved under this home.
		System.setProperty("osgi.instance.area", tmp.resolve("ws").toString());
		System.setProperty("user.home", tmp.resolve("home").toString());
		display = Display.getDefault();
	}

	@AfterEach
	void tearDown() {
		// Disposing the shell after each test keeps its widgets from leaking into the next one.
		if (shell != null) shell.dispose();
	}

	SelectBoardCompositeAbstract composite() {
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		// The update hooks do nothing; only setValid is observed, through the valid field.
		return new SelectBoardCompositeAbstract(shell, false, true, null) {
			public void doOnFamilyUpdate() {}
			public void doOnMcuUpdate() {}
			public void doOnBoardUpdate() {}
			public void doOnSizeUpdate() {}
			public void setValid(boolean isValid) { valid = isValid; }
		};
	}

	/**
	 * Searches depth first over children in their listed order, so indexes such as get(0) or
	 * get(1) follow the order in which the widgets were created.
	 */
	static <T extends Widget> List<T> find(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Composite) found.addAll(find((Composite) c, type));
		}
		return found;
	}

	static Button button(Composite root, String text) {
		return find(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	static void select(Combo combo, String item) {
		// When the item is missing, indexOf gives -1, which Combo.select ignores, yet the
		// Selection event below is still sent.
		combo.select(Arrays.asList(combo.getItems()).indexOf(item));
		// Selecting through the API fires no event in SWT, so the Selection event is sent by hand,
		// as the combo's listeners would get it from a user.
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks like a user: a disabled button does nothing. */
	static void click(Button button) {
		if (!button.isEnabled()) return;
		// A check button toggles itself on a real click, so its selection is flipped before
		// listeners are told.
		if ((button.getStyle() & SWT.CHECK) != 0) button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	static List<String> items(Combo combo) {
		return Arrays.asList(combo.getItems());
	}

	/** Runs the driver on the next dialog opened; any dialog still open after 20 s is closed. */
	static Runnable whenOpen(Consumer<Shell> driver) {
		// The shells open now are remembered, so the dialog is recognized as the first shell not
		// among them.
		List<Shell> before = Arrays.asList(display.getShells());
		// After 300 ms, inside the modal loop that open runs, the driver receives the new shell.
		display.timerExec(300, () -> Arrays.stream(display.getShells()).filter(s -> !before.contains(s)).findFirst()
				.ifPresent(driver));
		Runnable closer = () -> Arrays.stream(display.getShells()).filter(s -> !before.contains(s)).forEach(Shell::close);
		display.timerExec(20000, closer);
		// The returned runnable cancels the 20 s closer, since timerExec with -1 cancels that
		// timer; callers run it once open has returned.
		return () -> display.timerExec(-1, closer);
	}

	@Test
	void chooseSeriesThenBoard() {
		SelectBoardCompositeAbstract c = composite();
		List<Combo> combos = find(c, Combo.class);
		// The test database has only these two series.
		assertEquals(List.of("STM32F0", "STM32F4"), items(combos.get(0)));
		select(combos.get(0), "STM32F4");
		assertEquals(List.of("STM3240G-EVAL", "STM32F4DISCOVERY"), items(combos.get(1)));
		// A series alone is not a valid choice; a board must be picked.
		assertFalse(valid);
		select(combos.get(1), "STM32F4DISCOVERY");
		assertTrue(valid);
		assertEquals("STM32F4DISCOVERY", c.getBoard().getName());
		// Column 1 of the first table row shows the selected board's MCU.
		assertEquals("STM32F407VGTx", find(c, Table.class).get(0).getItem(0).getText(1));
		// a filter that hides the board clears it and its MCU
		click(button(c, UiMessages.BoardTargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label));
		assertNull(c.getBoard());
		assertNull(c.getSelectedMcu());
	}

	@Test
	void newBoardButtonAddsCustomBoardAndSelectsIt() {
		SelectBoardCompositeAbstract c = composite();
		select(find(c, Combo.class).get(0), "STM32F0");
		// The driver is set up before the click, because the click opens the dialog modally and
		// returns only after it closes.
		Runnable done = whenOpen(dialog -> {
			find(dialog, Text.class).get(0).setText("MY-BOARD");
			select(find(dialog, Combo.class).get(1), "STM32F030R8Tx");
			click(button(dialog, OK));
		});
		click(button(c, UiMessages.BoardTargetSelection_Composite_NewCustomeBoard_PushButton_Label));
		done.run();
		Board board = c.getBoard();
		assertEquals("MY-BOARD", board.getName());
		// The new board is custom and usable for debugging, with SWD and ST-LinkV2-1 as its
		// defaults. It is added to the database and saved as XML under the home folder.
		assertTrue(board.isCustom() && board.isUsageCompliant(BoardUsageType.PRJ_DEBUG));
		assertEquals("stm32f030r8tx", board.getMcuId());
		assertEquals(DebugInterface.SWD, board.getDbgIF());
		assertEquals(DebugDevice.STLinkV21, board.getDbgDEV());
		assertEquals("stm32f030r8tx", MCUIdeResources.getInstance().getBoardFromDb("MY-BOARD").getMcuId());
		assertTrue(valid && new File(tmp.resolve("home").toFile(), "Ac6/SW4STM32/custom_boards/MY-BOARD.xml").exists());
	}

	@Test
	void newBoardRefusesEmptyName() {
		shell = new Shell(display);
		NewBoardDialog dialog = new NewBoardDialog(shell, false, true, null);
		dialog.setDefaultFamily(MCUIdeResources.getInstance().getFamily("STM32F4"));
		dialog.setDefaultMcu(MCUIdeResources.getInstance().getMcuFromId("stm32f407vgtx"));
		// Records whether OK is enabled at three points: on opening with no name, after a blank
		// name, and after "B".
		boolean[] okEnabled = new boolean[3];
		Runnable done = whenOpen(d -> {
			okEnabled[0] = button(d, OK).isEnabled();
			find(d, Text.class).get(0).setText("  ");
			// This is false only if OK is disabled and the empty-name error label is shown.
			okEnabled[1] = button(d, OK).isEnabled() || find(d, Label.class).stream()
					.noneMatch(l -> UiMessages.NewBoardDialog_EmptyName_Error.equals(l.getText()));
			find(d, Text.class).get(0).setText("B");
			okEnabled[2] = button(d, OK).isEnabled();
			click(button(d, IDialogConstants.CANCEL_LABEL));
		});
		// Cancel makes open return false, and the dialog then holds no board.
		assertFalse(dialog.open());
		done.run();
		assertArrayEquals(new boolean[] { false, false, true }, okEnabled);
		assertNull(dialog.getBoard());
	}

	@Test
	void updateKeepsTheBoardMcuAndMakesItDebuggable() {
		shell = new Shell(display);
		Board old = new Board("OLD-F4");
		old.setMcuId("stm32f407ighx");
		old.setCustom(true);
		old.addDbgIF(DebugInterface.JTAG);
		old.addDbgIF(DebugInterface.SWD);
		// Two interfaces and no debug device make the old board unusable for debugging.
		assertFalse(old.isUsageCompliant(BoardUsageType.PRJ_DEBUG));
		NewBoardDialog dialog = new NewBoardDialog(shell, old, false, null);
		boolean[] mcuLocked = new boolean[1];
		Runnable done = whenOpen(d -> {
			// The MCU combo is disabled when an existing board is being updated.
			mcuLocked[0] = !find(d, Combo.class).get(1).isEnabled();
			click(button(d, OK));
		});
		assertTrue(dialog.open());
		done.run();
		Board board = dialog.getBoard();
		assertTrue(mcuLocked[0] && board.isUsageCompliant(BoardUsageType.PRJ_DEBUG));
		// The update keeps the name and MCU and narrows the interfaces to SWD.
		assertEquals("OLD-F4 stm32f407ighx SWD", board.getName() + " " + board.getMcuId() + " " + board.getDbgIF());
	}

	@Test
	void selectBoardDialogReturnsChosenBoard() {
		shell = new Shell(display);
		SelectBoardDialog dialog = new SelectBoardDialog(shell, false, null);
		boolean[] okEnabled = new boolean[1];
		Runnable done = whenOpen(d -> {
			List<Combo> combos = find(d, Combo.class);
			select(combos.get(0), "STM32F0");
			okEnabled[0] = button(d, OK).isEnabled();
			select(combos.get(1), "NUCLEO-F030R8");
			click(button(d, OK));
		});
		assertTrue(dialog.open());
		done.run();
		// With only a series chosen, OK stays disabled.
		assertFalse(okEnabled[0]);
		assertEquals("NUCLEO-F030R8", dialog.getBoard().getName());
	}

	@Test
	void typeFiltersHideBoards() {
		SelectBoardCompositeAbstract c = composite();
		Combo series = find(c, Combo.class).get(0), boards = find(c, Combo.class).get(1);
		select(series, "STM32F4");
		// A checked filter hides its board type: Discovery leaves the eval board, and Eval then
		// leaves none.
		click(button(c, UiMessages.BoardTargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label));
		assertEquals(List.of("STM3240G-EVAL"), items(boards));
		click(button(c, UiMessages.BoardTargetSelection_Composite_EvalTypeFilter_CheckButton_Label));
		assertEquals(List.of(), items(boards));
		select(series, "STM32F0");
		// Choosing a series again rebuilds the list under the current filters; the Nucleo filter
		// then hides NUCLEO-F030R8.
		assertTrue(items(boards).contains("NUCLEO-F030R8"));
		click(button(c, UiMessages.BoardTargetSelection_Composite_NucleoTypeFilter_CheckButton_Label));
		assertFalse(items(boards).contains("NUCLEO-F030R8"));

		Board custom = new Board("MY-F0");
		custom.setMcuId("stm32f030r8tx");
		custom.setCustom(true);
		// The custom board is registered in the shared database and shows up once the series is
		// chosen again.
		MCUIdeResources.getInstance().addBoardToSupportedBoardSet(custom);
		select(series, "STM32F0");
		assertTrue(items(boards).contains("MY-F0"));
		click(button(c, UiMessages.BoardTargetSelection_Composite_CustomTypeFilter_CheckButton_Label));
		assertEquals(List.of(), items(boards));
		// A board hidden by the filters cannot be selected, and the shown series keeps its boards
		click(button(c, UiMessages.BoardTargetSelection_Composite_EvalTypeFilter_CheckButton_Label));
		select(series, "STM32F4");
		c.setCurrentBoard(custom);
		assertNull(c.getBoard());
		assertEquals(List.of("STM3240G-EVAL"), items(boards));
	}
}
