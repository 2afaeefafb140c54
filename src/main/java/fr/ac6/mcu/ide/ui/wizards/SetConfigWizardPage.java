package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.ui.dialogs.board.SelectBoardCompositeAbstract;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * This class provides a custom page for the new project.<br>
 * A custom page enables the user to add more arguments to a project creation.
 */
public class SetConfigWizardPage extends MBSCustomPage {
    /** Unique name of this custom page */
    public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetConfigWizardPage"; //$NON-NLS-1$

    /** Page's name (never displayed) */
    public static final String PAGE_NAME = "SetConfigWizardPage"; //$NON-NLS-1$

    /** Page's title */
    public static final String PAGE_TITLE = "MCU Configuration"; //$NON-NLS-1$

    /** Description label for the page */
    public static final String PAGE_DESCRIPTION = "Select the board and configurations"; //$NON-NLS-1$

    /**
     * Keys for values stored with MBSCustomPageManager under PAGE_ID. Other pages and the project
     * setup read them back by these names.
     */
    public static final String CROSS_PROJECT_NAME = "crossProjectName"; //$NON-NLS-1$
    public static final String CROSS_COMMAND_PREFIX = "crossCommandPrefix"; //$NON-NLS-1$
    public static final String CROSS_COMMAND_PATH = "crossCommandPath"; //$NON-NLS-1$

    public static final String TARGET_FAMILY = "targetFamily"; //$NON-NLS-1$
    public static final String TARGET_MCU = "targetMcu"; //$NON-NLS-1$
    public static final String TARGET_BOARD = "targetBoard"; //$NON-NLS-1$

    public static final String FIRMWARE_LOC = "firmwareLoc"; //$NON-NLS-1$

    /** The composite that is the root of the page */
    private Composite rootComposite;

    /** The scrolledcomposite that is the root of the page */
    private ScrolledComposite scrolledComposite;

    /** The composite that contains all content for target selection. */
    private SelectBoardCompositeAbstract selectBoardComposite;

    /*
     * This flag allows specifying if the current state of the
     * wizard page is valid or not.
     */
    private boolean isValid = false;

    /**
     * Key used to store/retrieve prefix of cross compiler within global shared defaults
     */
    public static final String SHARED_DEFAULTS_PREFIX_KEY = "prefix";

    /**
     * Key used to store/retrieve path of cross compiler within global shared defaults
     */
    public static final String SHARED_DEFAULTS_PATH_KEY = "path";

    /**
     * Constructor of the new project wizard page.
     */
    public SetConfigWizardPage() {
        super();

        // The page properties below are stored under this id, so it must be set before they are
        // added.
        pageID = PAGE_ID;

        // Sets page variables to default values
        MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PATH, "${openstm32_compiler_path}");
        MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PREFIX, "arm-none-eabi-");
        MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, "");

    }

    @Override
    protected boolean isCustomPageComplete() {
        // The project name is copied on every completeness check, so the property follows later
        // edits on the standard project page.
        updateProjectNameProperty();

        // False until the board composite reports a valid selection through its setValid callback.
        return isValid;
    }

    @Override
    public String getName() {
        return PAGE_NAME;
    }

    @Override
    public void createControl(Composite parent) {

        rootComposite = new Composite(parent, SWT.NONE);
        rootComposite.setLayout(GridLayoutFactory.fillDefaults().create());

        // Create the main composite
        scrolledComposite = new ScrolledComposite(rootComposite, SWT.H_SCROLL | SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        final Composite composite = new Composite(scrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout());
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Create board selection section
        selectBoardComposite = new SelectBoardCompositeAbstract(composite, null, false, true, null) {
            @Override
            public void doOnFamilyUpdate() {
                updateFamilyProperty();
            }

            @Override
            public void doOnMcuUpdate() {
                updateMcuProperty();

            }

            @Override
            public void doOnBoardUpdate() {
                updateBoardProperty();

            }

            @Override
            public void doOnSizeUpdate() {
                if (scrolledComposite != null && composite != null) {
                    // The minimum size is recomputed so that scroll bars appear when the selection
                    // content grows or shrinks.
                    scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
                }

            }

            @Override
            public void setValid(boolean isValid) {
                SetConfigWizardPage.this.setValid(isValid);
                // Lets the wizard re-query isCustomPageComplete and enable or disable Next/Finish.
                getWizard().getContainer().updateButtons();

            }
        };

        // The content must be set before the minimum size is computed. The shell is then packed so
        // the page fits its content.
        scrolledComposite.setContent(composite);
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        rootComposite.pack();
        parent.getShell().pack();
    }

    /**
     * Set the current state of the wizard page.
     * @param complete <code> true </code> if valid else <code> false </code>;
     */
    private void setValid(boolean complete) {
        isValid = complete;

    }

    @Override
    public Control getControl() {
        // The root composite is returned, not the scrolled one, because the root is the control
        // placed in the wizard's parent.
        return rootComposite;
    }

    @Override
    public String getDescription() {
        return PAGE_DESCRIPTION;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public Image getImage() {
        return wizard.getDefaultPageImage();
    }

    @Override
    public String getMessage() {
        return null;
    }

    @Override
    public String getTitle() {
        return PAGE_TITLE;
    }

    @Override
    public void performHelp() {
    }

    @Override
    public void setDescription(String description) {
        // Unused
    }

    @Override
    public void setImageDescriptor(ImageDescriptor image) {
        // Unused
    }

    @Override
    public void setTitle(String title) {
        // Unused
    }

    @Override
    public void setVisible(boolean visible) {
        // Only the root composite is toggled. The superclass behaviour is not invoked.
        rootComposite.setVisible(visible);
    }

    @Override
    public void dispose() {
    }

    /**
     * Updates the TARGET_FAMILY property based on the family of the selected MCU.
     */
    private void updateFamilyProperty() {
        if (selectBoardComposite != null) {
            if (selectBoardComposite.getSelectedMcu() != null) {
                MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_FAMILY,
                        selectBoardComposite.getSelectedMcu().getParent().getName());
            } else {
                // An empty string replaces the previous family, so a cleared selection leaves no
                // old value behind.
                MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_FAMILY, "");
            }
        }
    }

    /**
     * Updates the TARGET_MCU property based on the selected MCU.
     */
    private void updateMcuProperty() {
        if (selectBoardComposite != null) {
            if (selectBoardComposite.getSelectedMcu() != null) {
                MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_MCU, selectBoardComposite.getSelectedMcu().getName());
            } else {
                // An empty string clears the MCU property when no MCU is selected.
                MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_MCU, "");
            }
        }
    }

    /**
     * Updates the TARGET_BOARD property based on the slected board.
     */
    private void updateBoardProperty() {
        if (selectBoardComposite != null) {
            Board board = selectBoardComposite.getBoard();
            if (board != null) {
                MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, selectBoardComposite.getBoard().getName());
            } else {
                MBSCustomPageManager.addPageProperty(PAGE_ID, TARGET_BOARD, "");
            }

            // The following structure page is told about the new board only if it has already been
            // created (exists()). Otherwise it has nothing to refresh yet.
            IWizardPage wizardPage = getNextPage();
            if (wizardPage != null) {
                if (wizardPage instanceof SetProjectStructureWizardPage && ((SetProjectStructureWizardPage) wizardPage).exists()) {
                    ((SetProjectStructureWizardPage) wizardPage).updateBoard();
                }

                if (wizardPage instanceof SetLibProjectStructureWizardPage
                        && ((SetLibProjectStructureWizardPage) wizardPage).exists()) {
                    ((SetLibProjectStructureWizardPage) wizardPage).updateBoard();
                }
            }
        }
    }

    /*
     * Updates the project name property with the data from the standard new project page.
     */
    private void updateProjectNameProperty() {

        // Find standard page
        for (IWizardPage wizardPage : getWizard().getPages()) {
            // Only the first standard new-project page found is used.
            if (wizardPage instanceof WizardNewProjectCreationPage) {
                MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_PROJECT_NAME,
                        ((WizardNewProjectCreationPage) wizardPage).getProjectName());
                break;
            }
        }
    }

    /**
     * selectBoardComposite is set only in createControl, so this must not be called before the
     * page's control is created.
     */
    public Board getBoard() {
        return selectBoardComposite.getBoard();
    }
}
