/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage: base of the custom pages
 * added to the new C project wizard. The IDialogPage methods are left to the subclass, as in CDT. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

public abstract class MBSCustomPage implements IWizardPage {

	protected String pageID;
	protected IWizard wizard;
	private IWizardPage previousPage;

	public MBSCustomPage() {
	}

	@Override
	public IWizard getWizard() {
		return wizard;
	}

	@Override
	public void setWizard(IWizard newWizard) {
		wizard = newWizard;
	}

	/** The page after this one in the wizard. */
	@Override
	public IWizardPage getNextPage() {
		return wizard == null ? null : wizard.getNextPage(this);
	}

	@Override
	public IWizardPage getPreviousPage() {
		if (previousPage != null)
			return previousPage;
		return wizard == null ? null : wizard.getPreviousPage(this);
	}

	@Override
	public void setPreviousPage(IWizardPage page) {
		previousPage = page;
	}

	@Override
	public boolean canFlipToNextPage() {
		return isPageComplete() && getNextPage() != null;
	}

	@Override
	public boolean isPageComplete() {
		return isCustomPageComplete();
	}

	protected abstract boolean isCustomPageComplete();
}
