/* Stand-in for Eclipse's org.eclipse.ui.dialogs.WizardNewProjectCreationPage: a JFace wizard page
 * with the project name field. */
package org.eclipse.ui.dialogs;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class WizardNewProjectCreationPage extends WizardPage {

	private String initialProjectFieldValue;
	private Text projectNameField;

	public WizardNewProjectCreationPage(String pageName) {
		super(pageName);
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		new Label(composite, SWT.NONE).setText("&Project name:");
		projectNameField = new Text(composite, SWT.BORDER);
		projectNameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (initialProjectFieldValue != null)
			projectNameField.setText(initialProjectFieldValue);
		projectNameField.addModifyListener(e -> setPageComplete(validatePage()));
		setPageComplete(validatePage());
		setErrorMessage(null);
		setMessage(null);
		setControl(composite);
	}

	public void setInitialProjectName(String name) {
		initialProjectFieldValue = name == null ? null : name.trim();
		if (projectNameField != null && initialProjectFieldValue != null)
			projectNameField.setText(initialProjectFieldValue);
	}

	public String getProjectName() {
		if (projectNameField == null)
			return initialProjectFieldValue == null ? "" : initialProjectFieldValue;
		return projectNameField.getText().trim();
	}

	/**
	 * Checks only for an empty or taken name; Eclipse also rejects names its workspace finds
	 * invalid and checks the location.
	 */
	protected boolean validatePage() {
		String name = getProjectName();
		if (name.isEmpty()) {
			setErrorMessage(null);
			setMessage("Project name must be specified");
			return false;
		}
		if (ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists()) {
			setErrorMessage("A project with that name already exists in the workspace.");
			return false;
		}
		setErrorMessage(null);
		setMessage(null);
		return true;
	}
}
