/*
 * Provides a CDT build property tab that lets the user view and change the board of a build
 * configuration, shown only for projects with the MCU nature. The tab stacks two composites: a
 * warning with a define button when no target is known, and a board selector when one is;
 * setCurrentTargetVisible swaps them. updateData and performApply look up the configuration's
 * board and pass it to doCheckTarget, which shows it or asks the target parts manager to apply
 * one. When the selector reports, updateTmpResources writes the chosen board's MCU and board names
 * into the current configuration's toolchain options. createControls must run before updateData,
 * since doCheckTarget uses the widgets it builds.
 */
package fr.ac6.mcu.ide.ui.properties;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.ui.dialogs.board.SelectBoardCompositeAbstract;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Tab used to update or select the board. This tab is used to update the preference page with the
 * right options.
 */
public class TargetSelectionTab extends AbstractCBuildPropertyTab {

	/**
	 * Set only by updateData; doCheckTarget passes it to applyBoard, so pressing the define button
	 * before any updateData call passes null.
	 */
	private IConfiguration config;

	private SelectBoardCompositeAbstract selectBoardComposite;
	private Composite parent;
	private Composite validTargetComposite;
	private GridData validTargetGridData;
	private Composite invalidTargetComposite;
	private GridData invalidTargetGridData;
	/**
	 * Last board reported by the selector's doOnBoardUpdate; updateTmpResources does nothing while
	 * it is still null.
	 */
	private Board currentBoard = null;

	@Override
	public void createControls(Composite parent) {
		super.createControls(parent);
		// usercomp is the content area built by super.createControls, and both composites are
		// placed in it rather than in the argument.
		this.parent = usercomp;
		createTab();

	}

	private void createTab() {
		parent.setLayout(new GridLayout());
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Created before the valid composite so it comes first in the grid column; only one of the
		// two is shown at a time.
		createInvalidTargetComposite();
		createValidTargetComposite();

		// Start on the invalid-target view until updateData or the define button supplies a board.
		setCurrentTargetVisible(false);

	}

	private void createValidTargetComposite() {
		validTargetComposite = new Composite(parent, SWT.FILL);
		validTargetComposite.setLayout(new GridLayout());
		validTargetGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		validTargetComposite.setLayoutData(validTargetGridData);

		final Group targetGroup = setupGroup(validTargetComposite, UiMessages.BuildSettingsTargetDefinitionTab_Tab_Label, 1,
				GridData.FILL_HORIZONTAL);

		final Composite targetComposite = new Composite(targetGroup, SWT.FILL);
		targetComposite.setLayout(new GridLayout());
		targetComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Family and MCU changes need no action here; only board changes, size changes and
		// validity reports are handled.
		selectBoardComposite = new SelectBoardCompositeAbstract(targetComposite, null, true, true, page.getProject()) {
			@Override
			public void doOnFamilyUpdate() {
			}

			@Override
			public void doOnMcuUpdate() {
			}

			@Override
			public void doOnBoardUpdate() {
				// The board is only remembered here; it reaches the build options when the
				// selector next calls setValid.
				currentBoard = selectBoardComposite.getBoard();
			}

			@Override
			public void doOnSizeUpdate() {
				if (targetComposite != null) {
					targetComposite.layout(true);
				}
			}

			@Override
			public void setValid(boolean isValid) {
				// The flag is ignored: options are written on every report, valid or not, as long
				// as a board has been recorded.
				updateTmpResources();
			}
		};

		final Composite msgComposite = new Composite(validTargetComposite, SWT.NONE);
		msgComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		msgComposite.setLayout(new GridLayout(2, false));

		Label validTargetIcon = new Label(msgComposite, SWT.NONE);
		// Each image created for a label is disposed by the listener on the next line, since
		// disposing the label does not free its image.
		validTargetIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage());
		validTargetIcon.addDisposeListener(e -> ((Label) e.widget).getImage().dispose());
		final Text validTargetWarning = new Text(msgComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.TRANSPARENT);
		validTargetWarning.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		validTargetWarning.setText(UiMessages.BuildSettingsTargetDefinitionTab_UpdateTargetWarning_Text);

		validTargetIcon = new Label(msgComposite, SWT.NONE);
		validTargetIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/info_icon.png").createImage());
		validTargetIcon.addDisposeListener(e -> ((Label) e.widget).getImage().dispose());
		final Text validTargetInfo = new Text(msgComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.TRANSPARENT);
		validTargetInfo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		validTargetInfo.setText(UiMessages.BuildSettingsTargetDefinitionTab_UpdateTargetAdvice_Text);
	}

	private void createInvalidTargetComposite() {
		invalidTargetComposite = new Composite(parent, SWT.FILL);
		// Centered and not grabbing vertical space, so the warning and button sit in the middle of
		// the tab.
		invalidTargetGridData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		invalidTargetComposite.setLayoutData(invalidTargetGridData);
		invalidTargetComposite.setLayout(new GridLayout(2, false));

		Label invalidTargetIcon = new Label(invalidTargetComposite, SWT.NONE);
		invalidTargetIcon.setImage(MCUIdePlugin.getImageDescriptor("icons/warning_icon.png").createImage());
		invalidTargetIcon.addDisposeListener(e -> ((Label) e.widget).getImage().dispose());
		final Text invalidTargetWarning = new Text(invalidTargetComposite,
				SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.TRANSPARENT);
		invalidTargetWarning.setText(UiMessages.BuildSettingsTargetDefinitionTab_InvalidTarget_Text);

		final Button defineTargetBtn = new Button(invalidTargetComposite, SWT.PUSH);
		defineTargetBtn.setText(UiMessages.BuildSettingsTargetDefinitionTab_TargetDefinition_PushButton_Label);
		defineTargetBtn.setLayoutData(new GridData(SWT.CENTER, SWT.NONE, false, false, 2, 1));
		defineTargetBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Passing null makes doCheckTarget ask the manager to apply a board, using this
				// tab's shell as dialog parent; if none results the warning stays.
				doCheckTarget(null);
			}
		});

	}

	@Override
	public boolean canBeVisible() {
		if (page.isForProject()) {
			try {
				// A CoreException from this lookup is printed and the method falls through to
				// return false, hiding the tab.
				IProjectNature nature = page.getProject().getNature("fr.ac6.mcu.ide.core.MCUProjectNature");

				// Display the tab only on MCU project.
				if (nature != null) {
					return true;
				} else {
					return false;
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	protected void performApply(ICResourceDescription src, ICResourceDescription dst) {
		if (page.isForProject()) {
			// The view is refreshed from src's board, then the MCU and board option strings of src
			// are copied into dst's toolchain.
			IConfiguration cfg1 = getCfg(src.getConfiguration());
			IConfiguration cfg2 = getCfg(dst.getConfiguration());

			doCheckTarget(new MCUIdeProjectTargetPartsManager(page.getProject(),
					MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getBoard(cfg1));

			IOption mcuOpt = cfg1.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_MCU_ID);
			IOption boardOpt = cfg1.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_BOARD_ID);

			try {
				cfg2.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_MCU_ID)
						.setValue(mcuOpt.getStringValue());
				cfg2.getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_BOARD_ID)
						.setValue(boardOpt.getStringValue());

			} catch (BuildException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Update the MCU and board options according to the resources by comming from the
	 * SelectBoardComposite.
	 */
	private void updateTmpResources() {
		// Without a board from the selector there are no names to write.
		if (currentBoard == null)
			return;

		try {
			IOption mcuOpt = getCfg().getToolChain().getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_MCU_ID);
			IOption boardOpt = getCfg().getToolChain()
					.getOptionBySuperClassId(MCUIdeProjectTargetPartsManager.BUILD_OPTION_BOARD_ID);

			Mcu mcu = currentBoard.getMcu();
			Board board = currentBoard;

			if (mcu != null) {
				// The value is set only when it differs, so reporting the same selection again
				// leaves the option untouched.
				if (mcuOpt != null && !mcuOpt.getStringValue().equals(mcu.getName())) {
					mcuOpt.setValue(mcu.getName());
				}
			}

			if (board != null) {
				if (boardOpt != null && !boardOpt.getStringValue().equals(board.getName())) {
					boardOpt.setValue(board.getName());
				}
			}

		} catch (BuildException e) {
			e.printStackTrace();
		}

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.cdt.ui.newui.AbstractCPropertyTab#performDefaults()
	 */
	@Override
	protected void performDefaults() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.cdt.ui.newui.AbstractCPropertyTab#updateButtons()
	 */
	@Override
	protected void updateButtons() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.cdt.ui.newui.AbstractCPropertyTab#updateData(org.eclipse.cdt.core.settings.model.ICResourceDescription)
	 */
	@Override
	protected void updateData(ICResourceDescription cfgd) {
		if (cfgd == null)
			return;

		// Stored so a later define-button press applies the board to the configuration currently
		// shown.
		config = getCfg(cfgd.getConfiguration());
		doCheckTarget(new MCUIdeProjectTargetPartsManager(page.getProject(),
				MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getBoard(config));
	}

	/**
	 * Shows the given board. If no board is given, a board is applied to the configuration through
	 * the target parts manager; nothing is shown if none results.
	 *
	 * @param board the board supposed to be valid. Pass null to let the method apply one.
	 */
	private void doCheckTarget(Board board) {
		// Hiding first means every early return below leaves the invalid-target view showing.
		setCurrentTargetVisible(false);

		if (board == null) {
			Board appliedBoard = new MCUIdeProjectTargetPartsManager(page.getProject(),
					MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD)
					.applyBoard(config, parent.getShell(), true);

			if (appliedBoard == null)
				return;

			// The applied board replaces whatever the selector showed before.
			selectBoardComposite.setCurrentBoard(appliedBoard);

		} else {
			selectBoardComposite.setCurrentBoard(board);
		}

		setCurrentTargetVisible(true);
	}

	private void setCurrentTargetVisible(boolean visible) {
		validTargetComposite.setVisible(visible);
		// exclude drops the hidden composite from GridLayout sizing so the visible one takes its
		// space; for visible = true the selector shows and the warning is excluded, and
		// parent.layout applies it.
		validTargetGridData.exclude = !visible;
		invalidTargetComposite.setVisible(!visible);
		invalidTargetGridData.exclude = visible;
		parent.layout();

	}

}
