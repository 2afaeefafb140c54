package fr.ac6.mcu.ide.ui.dialogs.board;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog defining a custom board: its name, MCU, debug interface and debug probe. The board it
 * returns is custom and usable for debugging; the callers write it to the board database and to
 * the project.
 * <p>
 * The callers use open() as a boolean, so this class wraps a JFace dialog instead of being one.
 */
public class NewBoardDialog {

	private final Shell shell;

	/** Board to update, null when a new board is created */
	private final Board boardToUpdate;

	private final boolean doPresentObsoleteTargets;
	private final boolean isFamilyChoiceEnabled;
	private final boolean isMcuChoiceEnabled;

	private Family defaultFamily;
	private Mcu defaultMcu;

	/** Board built when OK is pressed */
	private Board board;

	/**
	 * Updates a board that cannot be used as it is, starting from its settings. The callers have
	 * already set the board's MCU to the one of the build configuration and refuse any other, so
	 * the MCU can only be chosen when the board has none.
	 */
	public NewBoardDialog(Shell shell, Board board, boolean doPresentObsoleteTargets, IProject project) {
		this.shell = shell;
		this.boardToUpdate = board;
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;

		Mcu mcu = board.getMcu();
		// Family and MCU are locked together: a board with an MCU keeps both.
		this.isFamilyChoiceEnabled = (mcu == null);
		this.isMcuChoiceEnabled = (mcu == null);
		if (mcu != null) {
			defaultMcu = mcu;
			// The MCU's top family is preselected so that the MCU is in the offered list.
			defaultFamily = mcu.getTopFamily();
		}
	}

	/**
	 * Creates a new board.
	 */
	public NewBoardDialog(Shell shell, boolean doPresentObsoleteTargets, boolean isFamilyChoiceEnabled, IProject project) {
		this.shell = shell;
		this.boardToUpdate = null;
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
		this.isFamilyChoiceEnabled = isFamilyChoiceEnabled;
		this.isMcuChoiceEnabled = true;
	}

	public void setDefaultFamily(Family family) {
		defaultFamily = family;
	}

	public void setDefaultMcu(Mcu mcu) {
		defaultMcu = mcu;
	}

	/**
	 * @return true if the user pressed OK; the board is then available from getBoard()
	 */
	public boolean open() {
		// Cleared so that a cancelled dialog does not return the board of an earlier open().
		board = null;
		return new BoardDialog(shell).open() == Window.OK;
	}

	/**
	 * @return the board defined by the user, or null if the dialog was cancelled
	 */
	public Board getBoard() {
		return board;
	}

	private class BoardDialog extends Dialog {

		private Label messageLabel;
		private Text nameText;
		private ComboViewer familyCombo;
		private ComboViewer mcuCombo;
		private ComboViewer dbgIFCombo;
		private ComboViewer dbgDEVCombo;

		BoardDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(boardToUpdate == null ? UiMessages.NewBoardDialog_Shell_Create_Title
					: UiMessages.NewBoardDialog_Shell_Update_Title);
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			// Runs once the OK button exists, since getButton() returns null while the dialog area
			// is built.
			validate();
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			messageLabel = new Label(area, SWT.WRAP);
			GridData messageLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// Fixed at 64 characters so that long messages wrap instead of widening the dialog.
			messageLayoutData.widthHint = convertWidthInCharsToPixels(64);
			messageLabel.setLayoutData(messageLayoutData);
			Composite composite = new Composite(area, SWT.NONE);
			composite.setLayout(new GridLayout(2, false));
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			new Label(composite, SWT.NONE).setText(UiMessages.NewBoardDialog_Name_Text_Label);
			nameText = new Text(composite, SWT.BORDER);
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			if (boardToUpdate != null && boardToUpdate.getName() != null) {
				// Set before the modify listener is added, so validate() never runs before
				// mcuCombo has an input.
				nameText.setText(boardToUpdate.getName());
			}
			nameText.addModifyListener(e -> validate());

			familyCombo = createCombo(composite, UiMessages.BoardTargetSelection_Composite_Serie_Combo_Label);
			familyCombo.setComparator(new ViewerComparator());
			mcuCombo = createCombo(composite, UiMessages.NewBoardDialog_Mcu_Combo_Label);
			mcuCombo.setComparator(new ViewerComparator());
			dbgIFCombo = createCombo(composite, UiMessages.NewBoardDialog_DebugInterface_Combo_Label);
			dbgDEVCombo = createCombo(composite, UiMessages.NewBoardDialog_DebugDevice_Combo_Label);

			Collection<Family> families = MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets);
			familyCombo.setInput(families);
			Family family = defaultFamily;
			if (family == null && !families.isEmpty()) {
				// First in the set's order, which may not be the first one shown, since the combo
				// sorts its entries.
				family = families.iterator().next();
			}
			if (family != null) {
				familyCombo.setSelection(new StructuredSelection(family));
			}
			familyCombo.getCombo().setEnabled(isFamilyChoiceEnabled);
			// The MCU list must be filled before the default MCU can be selected. A default MCU
			// outside the list stays unselected, which validate() reports.
			updateMcuList();
			if (defaultMcu != null) {
				mcuCombo.setSelection(new StructuredSelection(defaultMcu));
			}
			mcuCombo.getCombo().setEnabled(isMcuChoiceEnabled);

			DebugInterface dbgIF = null;
			// The board's own interface is kept only when the board already has an MCU.
			if (boardToUpdate != null && boardToUpdate.getMcu() != null) {
				dbgIF = boardToUpdate.getDbgIF();
			}
			updateDebugInterfaceList(dbgIF);

			dbgDEVCombo.setInput(DebugDevice.values());
			DebugDevice dbgDEV = (boardToUpdate != null) ? boardToUpdate.getDbgDEV() : DebugDevice.getDefault();
			// A board without a debug device gets the default one.
			dbgDEVCombo.setSelection(new StructuredSelection(dbgDEV != null ? dbgDEV : DebugDevice.getDefault()));

			// Programmatic setSelection() also notifies listeners, so the listeners are added only
			// after the initial selections.
			familyCombo.addSelectionChangedListener(e -> {
				updateMcuList();
				// The current interface is kept when the new MCU has it.
				updateDebugInterfaceList(getSelected(dbgIFCombo, DebugInterface.class));
				validate();
			});
			mcuCombo.addSelectionChangedListener(e -> {
				updateDebugInterfaceList(getSelected(dbgIFCombo, DebugInterface.class));
				validate();
			});
			return area;
		}

		private ComboViewer createCombo(Composite parent, String label) {
			new Label(parent, SWT.NONE).setText(label);
			ComboViewer combo = new ComboViewer(parent, SWT.BORDER | SWT.READ_ONLY);
			combo.setContentProvider(ArrayContentProvider.getInstance());
			combo.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof ITargetPart) {
						// Target parts show getName(true), and the other entries show toString().
						return ((ITargetPart) element).getName(true);
					}
					return element.toString();
				}
			});
			combo.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			return combo;
		}

		/**
		 * Offers the MCUs of the selected series.
		 */
		private void updateMcuList() {
			List<Mcu> mcuList = new ArrayList<Mcu>();
			Family family = getSelected(familyCombo, Family.class);
			if (family != null) {
				for (ITargetPart target : family.getChildren(doPresentObsoleteTargets)) {
					// Only MCUs are offered, even though a family may hold other kinds of child.
					if (target instanceof Mcu) {
						mcuList.add((Mcu) target);
					}
				}
			}
			mcuCombo.setInput(mcuList);
		}

		/**
		 * Offers the debug interfaces of the selected MCU (all of them while no MCU is selected),
		 * keeping the given one if the MCU has it, else the MCU's default.
		 */
		private void updateDebugInterfaceList(DebugInterface preferred) {
			Mcu mcu = getSelected(mcuCombo, Mcu.class);
			// Copied into an ArrayList because the list from Arrays.asList cannot remove elements
			// in retainAll.
			List<DebugInterface> dbgIFList = new ArrayList<DebugInterface>(Arrays.asList(DebugInterface.values()));
			DebugInterface dbgIF = DebugInterface.getDefault();
			if (mcu != null) {
				dbgIFList.retainAll(mcu.getDbgIFSet());
				dbgIF = mcu.getDbgIF();
			}
			if (preferred != null && dbgIFList.contains(preferred)) {
				dbgIF = preferred;
			}
			dbgIFCombo.setInput(dbgIFList);
			dbgIFCombo.setSelection(new StructuredSelection(dbgIF));
		}

		private <T> T getSelected(ComboViewer combo, Class<T> type) {
			Object element = ((IStructuredSelection) combo.getSelection()).getFirstElement();
			// Null for an empty selection or an element of another type.
			return type.isInstance(element) ? type.cast(element) : null;
		}

		/**
		 * Shows why the board cannot be built yet and enables OK only when it can.
		 */
		private void validate() {
			String error = null;
			if (nameText.getText().trim().isEmpty()) {
				error = UiMessages.NewBoardDialog_EmptyName_Error;
			} else if (((List<?>) mcuCombo.getInput()).isEmpty()) {
				error = UiMessages.NewBoardDialog_NoMcu_Error;
			} else if (getSelected(mcuCombo, Mcu.class) == null) {
				error = UiMessages.NewBoardDialog_McuNotSelected_Error;
			}
			if (error != null) {
				messageLabel.setText(error);
			} else {
				messageLabel.setText(boardToUpdate == null ? UiMessages.NewBoardDialog_Create_Message
						: UiMessages.NewBoardDialog_Update_Message);
			}
			// Laid out again because the message's line count changes with its text.
			messageLabel.getParent().layout();
			Button okButton = getButton(IDialogConstants.OK_ID);
			// Null while the button bar is not created yet.
			if (okButton != null) {
				okButton.setEnabled(error == null);
			}
		}

		@Override
		protected void okPressed() {
			// A custom board usable for debugging has exactly one debug interface and one debug
			// device of its own.
			Board newBoard = new Board(nameText.getText().trim());
			// Never null here, as OK is enabled only while an MCU is selected.
			newBoard.setMcuId(getSelected(mcuCombo, Mcu.class).getId());
			newBoard.addDbgIF(getSelected(dbgIFCombo, DebugInterface.class));
			newBoard.addDbgDEV(getSelected(dbgDEVCombo, DebugDevice.class));
			newBoard.setCustom(true);
			board = newBoard;
			super.okPressed();
		}
	}
}
