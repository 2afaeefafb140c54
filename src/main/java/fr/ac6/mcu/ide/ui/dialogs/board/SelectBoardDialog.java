package fr.ac6.mcu.ide.ui.dialogs.board;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.UiMessages;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog choosing a board (or creating a custom one) with the board selection composite.
 * <p>
 * The callers use open() as a boolean, so this class wraps a JFace dialog instead of being one.
 */
public class SelectBoardDialog {

	private final Shell shell;
	private final boolean doPresentObsoleteTargets;
	private final IProject project;

	/** Board selected when OK is pressed */
	private Board board;

	public SelectBoardDialog(Shell shell, boolean doPresentObsoleteTargets, IProject project) {
		this.shell = shell;
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
		this.project = project;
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
	 * @return the selected board, or null if the dialog was cancelled
	 */
	public Board getBoard() {
		return board;
	}

	private class BoardDialog extends Dialog {

		private SelectBoardCompositeAbstract selectBoardComposite;

		/** Last validity reported by the composite, which may report it before OK exists */
		private boolean isBoardValid = false;

		BoardDialog(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(UiMessages.SelectBoardDialog_Shell_Title);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			new Label(area, SWT.NONE).setText(UiMessages.SelectBoardDialog_Message);
			// The dialog does not react to the family, MCU or board changes. It only follows
			// validity and size.
			selectBoardComposite = new SelectBoardCompositeAbstract(area, doPresentObsoleteTargets, true, project) {
				@Override
				public void doOnFamilyUpdate() {
				}

				@Override
				public void doOnMcuUpdate() {
				}

				@Override
				public void doOnBoardUpdate() {
				}

				@Override
				public void doOnSizeUpdate() {
					// The MCU information grows with the number of memories: the dialog grows
					// with it.
					Shell dialogShell = getShell();
					// Before the shell is shown, its size is left to the dialog's initial sizing.
					if (dialogShell != null && dialogShell.isVisible()) {
						Point wanted = dialogShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
						Point size = dialogShell.getSize();
						// The dialog only grows, never shrinks, so a size the user enlarged is
						// kept.
						if (wanted.x > size.x || wanted.y > size.y) {
							dialogShell.setSize(Math.max(wanted.x, size.x), Math.max(wanted.y, size.y));
						}
						dialogShell.layout(true, true);
					}
				}

				@Override
				public void setValid(boolean valid) {
					isBoardValid = valid;
					// Null before the button bar exists, and createButtonsForButtonBar then
					// applies the saved validity.
					Button okButton = getButton(IDialogConstants.OK_ID);
					if (okButton != null) {
						okButton.setEnabled(valid);
					}
				}
			};
			return area;
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			getButton(IDialogConstants.OK_ID).setEnabled(isBoardValid);
		}

		@Override
		protected void okPressed() {
			// Read here, as the composite is disposed once the dialog closes.
			board = selectBoardComposite.getBoard();
			super.okPressed();
		}
	}
}
