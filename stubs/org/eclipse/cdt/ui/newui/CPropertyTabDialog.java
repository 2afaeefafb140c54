/* Stand-in host for a CDT property tab: a plain JFace dialog playing the part of CDT's project property
 * page (AbstractPage): a configuration selector, the tab, and Restore Defaults / Apply / OK / Cancel. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class CPropertyTabDialog extends Dialog implements ICPropertyProvider {

	private static final int DEFAULTS_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int APPLY_ID = IDialogConstants.CLIENT_ID + 2;

	private final IProject project;
	private final AbstractCPropertyTab tab;
	/** Working copy of the project's C settings, as shown. */
	private final ICProjectDescription prjd;
	private int cfgIndex;
	private Combo cfgCombo;

	public CPropertyTabDialog(Shell parentShell, IProject project, AbstractCPropertyTab tab) {
		super(parentShell);
		this.project = project;
		this.tab = tab;
		this.prjd = CoreModel.getDefault().getProjectDescription(project, true);
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public boolean isForProject() {
		// The answer is always true here because the dialog only opens on a project, while CDT's
		// property page answers false when it is opened on a file or folder.
		return true;
	}

	@Override
	public ICResourceDescription getResDesc() {
		return prjd.getConfigurations()[cfgIndex].getRootFolderDescription();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Properties for " + project.getName());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite top = new Composite(area, SWT.NONE);
		top.setLayout(new GridLayout(2, false));
		top.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(top, SWT.NONE).setText("Configuration:");
		// Only single configurations are listed here, while CDT's property page also offers
		// selector entries that cover all configurations or several at once.
		cfgCombo = new Combo(top, SWT.READ_ONLY | SWT.DROP_DOWN);
		for (ICConfigurationDescription cfgd : prjd.getConfigurations())
			cfgCombo.add(cfgd.getName());
		cfgCombo.select(cfgIndex);
		cfgCombo.addListener(SWT.Selection, e -> setConfiguration(cfgCombo.getSelectionIndex()));
		tab.createControls(area, this);
		tab.handleTabEvent(ICPropertyTab.VISIBLE, this);
		tab.handleTabEvent(ICPropertyTab.UPDATE, getResDesc());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, DEFAULTS_ID, "Restore &Defaults", false);
		createButton(parent, APPLY_ID, "&Apply", false);
		super.createButtonsForButtonBar(parent);
	}

	/**
	 * Cancel falls through to Dialog's own handling and sends the tab no event, while CDT's
	 * property page sends its tabs a CANCEL event.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == DEFAULTS_ID)
			performDefaults();
		else if (buttonId == APPLY_ID)
			performApply();
		else
			super.buttonPressed(buttonId);
	}

	@Override
	protected void okPressed() {
		performOk();
	}

	/** Shows the configuration of the given index in the tab. */
	public void setConfiguration(int index) {
		cfgIndex = index;
		if (cfgCombo != null && cfgCombo.getSelectionIndex() != index)
			cfgCombo.select(index);
		tab.handleTabEvent(ICPropertyTab.UPDATE, getResDesc());
	}

	public void performDefaults() {
		tab.handleTabEvent(ICPropertyTab.DEFAULTS, null);
	}

	/** The tab copies the shown configuration's settings into a fresh project description, which is saved. */
	public boolean performApply() {
		ICProjectDescription dstPrjd = CoreModel.getDefault().getProjectDescription(project, true);
		String cfgId = prjd.getConfigurations()[cfgIndex].getId();
		for (ICConfigurationDescription cfgd : dstPrjd.getConfigurations()) {
			if (cfgd.getId().equals(cfgId))
				tab.handleTabEvent(ICPropertyTab.APPLY, cfgd.getRootFolderDescription());
		}
		try {
			CoreModel.getDefault().setProjectDescription(project, dstPrjd);
			return true;
		} catch (CoreException e) {
			MessageDialog.openError(getShell(), "Properties", "Cannot save the settings: " + e.getMessage());
			return false;
		}
	}

	/** Applies and closes the dialog. */
	public boolean performOk() {
		if (!performApply())
			return false;
		setReturnCode(OK);
		return close();
	}
}
