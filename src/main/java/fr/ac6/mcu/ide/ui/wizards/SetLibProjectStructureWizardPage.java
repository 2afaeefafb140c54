package fr.ac6.mcu.ide.ui.wizards;

/**
 * Custom page of the static library wizard choosing the firmware the library is built with.<br>
 * It is the project structure page without what a library has no use for: a library always has a
 * firmware (SetLibProjectStructureOperation needs its type), its drivers are put in the library
 * project itself ("in_project") and it has no startup files. The choices are stored under
 * SetProjectStructureWizardPage.PAGE_ID, where SetLibProjectStructureOperation reads them.
 */
public class SetLibProjectStructureWizardPage extends SetProjectStructureWizardPage {
	/** Unique name of this custom page */
	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetLibProjectStructureWizardPage"; //$NON-NLS-1$

	/** Page's name (never displayed) */
	public static final String PAGE_NAME = "SetLibProjectStructureWizardPage"; //$NON-NLS-1$

	public SetLibProjectStructureWizardPage() {
		// Uses this page's own id, but the parent stores the choices under
		// SetProjectStructureWizardPage.PAGE_ID, which its code names directly.
		super(PAGE_ID, true);
	}

	@Override
	public String getName() {
		return PAGE_NAME;
	}
}
