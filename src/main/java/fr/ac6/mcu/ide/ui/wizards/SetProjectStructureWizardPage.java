package fr.ac6.mcu.ide.ui.wizards;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;
import fr.ac6.mcu.ide.ui.UiMessages;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareHalFinder;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Custom page of the new project wizard choosing the firmware the project is built with: none,
 * StdPeriph or HAL (only those the board has a firmware script for), how its drivers are added, the
 * optional drivers and utilities, and where the firmware package is.<br>
 * The choices are stored as Strings with MBSCustomPageManager under PAGE_ID, where
 * SetProjectStructureOperation and SetLibProjectStructureOperation read them.
 */
public class SetProjectStructureWizardPage extends MBSCustomPage {
	/** Unique name of this custom page, also the id the choices are stored under */
	public static final String PAGE_ID = "fr.ac6.mcu.ide.build.SetProjectStructureWizardPage"; //$NON-NLS-1$

	/** Page's name (never displayed) */
	public static final String PAGE_NAME = "SetProjectStructureWizardPage"; //$NON-NLS-1$

	/** Keys of the values stored with MBSCustomPageManager under PAGE_ID. */
	public static final String EMPTY = "empty"; //$NON-NLS-1$
	public static final String WITHOUT_STARTUP = "without_startup"; //$NON-NLS-1$
	public static final String FIRMWARE_IMPORT = "firmware_import"; //$NON-NLS-1$
	public static final String DRIVER = "driver"; //$NON-NLS-1$
	public static final String LIB_TYPE = "lib_type"; //$NON-NLS-1$
	public static final String LIST_DRIVERS = "list_drivers"; //$NON-NLS-1$
	public static final String LIST_UTILITIES = "list_utilities"; //$NON-NLS-1$
	public static final String FIRMWARE_LOC = "firmwareLoc"; //$NON-NLS-1$

	/** Values of DRIVER */
	public static final String DRIVER_IN_PROJECT = "in_project"; //$NON-NLS-1$
	public static final String DRIVER_STATIC_LIB = "static_lib"; //$NON-NLS-1$

	/** Separator of the LIST_DRIVERS and LIST_UTILITIES names */
	public static final String LIST_SEPARATOR = ":"; //$NON-NLS-1$

	/** True for the static library wizard's page */
	private final boolean isLibrary;

	/** The composite that is the root of the page */
	private Composite rootComposite;

	private Button noFirmwareButton;
	private final Map<Firmware.Type, Button> firmwareButtons = new LinkedHashMap<Firmware.Type, Button>();
	private Button withoutStartupCheck;
	private Text firmwareLocText;
	private Button browseButton;
	private Group driverGroup;
	private Button inProjectButton;
	private Button staticLibButton;
	private Button firmwareImportCheck;
	private Table driversTable;
	private Table utilitiesTable;

	/** Board read from the SetConfigWizardPage properties, null if none is selected */
	private Board board;

	/** Firmware and board the optional drivers and utilities are listed for */
	private Firmware.Type listedType;
	private Board listedBoard;

	/** Firmware location last filled in by the firmware finder, null if none */
	private String foundFirmwareLoc;

	/**
	 * Constructor of the new project wizard page.
	 */
	public SetProjectStructureWizardPage() {
		this(PAGE_ID, false);
	}

	/**
	 * @param pageId the id of the page
	 * @param isLibrary true for the static library wizard: a firmware is then required, and
	 *          neither the startup files nor the driver location can be chosen
	 */
	protected SetProjectStructureWizardPage(String pageId, boolean isLibrary) {
		super();
		// pageID identifies the page in the wizard. The choices are still stored under the PAGE_ID
		// constant, whatever pageId is.
		pageID = pageId;
		this.isLibrary = isLibrary;

		// Default values, used as they are if the page is never shown: a project without firmware,
		// with startup files. Both structure pages set the same ones, whichever is created last.
		MBSCustomPageManager.addPageProperty(PAGE_ID, EMPTY, "true");
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIB_TYPE, "");
		MBSCustomPageManager.addPageProperty(PAGE_ID, WITHOUT_STARTUP, "false");
		MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER, DRIVER_IN_PROJECT);
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_IMPORT, "false");
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_DRIVERS, "");
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_UTILITIES, "");
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_LOC, "");
	}

	@Override
	protected boolean isCustomPageComplete() {
		// Not created yet: the page has not been shown.
		if (!exists()) {
			// The defaults are complete for a project; a library needs a firmware chosen on the page.
			return !isLibrary;
		}
		return validate() == null;
	}

	/**
	 * @return true once the page's control has been created
	 */
	public boolean exists() {
		return rootComposite != null && !rootComposite.isDisposed();
	}

	@Override
	public String getName() {
		return PAGE_NAME;
	}

	@Override
	public void createControl(Composite parent) {
		rootComposite = new Composite(parent, SWT.NONE);
		rootComposite.setLayout(GridLayoutFactory.fillDefaults().create());

		// Firmware choice
		Group firmwareGroup = new Group(rootComposite, SWT.NONE);
		firmwareGroup.setText(UiMessages.ProjectStructureWizardPage_Firmware_Group_Label);
		firmwareGroup.setLayout(new GridLayout(3, false));
		firmwareGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		noFirmwareButton = createButton(firmwareGroup, SWT.RADIO, UiMessages.ProjectStructureWizardPage_NoFirmware_Radio_Label, 3);
		noFirmwareButton.setSelection(true);
		withoutStartupCheck = createButton(firmwareGroup, SWT.CHECK, UiMessages.ProjectStructureWizardPage_WithoutStartup_Check_Label, 3);
		((GridData) withoutStartupCheck.getLayoutData()).horizontalIndent = 20;
		// The insertion order, StdPeriph before HAL, decides the first available type in
		// updateBoard() and the order getSelectedType() checks.
		firmwareButtons.put(Firmware.Type.STD_PERIPH_LIB,
				createButton(firmwareGroup, SWT.RADIO, UiMessages.ProjectStructureWizardPage_StdPeriph_Radio_Label, 3));
		firmwareButtons.put(Firmware.Type.HAL_LIB,
				createButton(firmwareGroup, SWT.RADIO, UiMessages.ProjectStructureWizardPage_Hal_Radio_Label, 3));
		// Enabled by updateBoard() for the firmwares the board has
		for (Button button : firmwareButtons.values()) {
			button.setEnabled(false);
		}

		new Label(firmwareGroup, SWT.NONE).setText(UiMessages.ProjectStructureWizardPage_FirmwareLoc_Text_Label);
		firmwareLocText = new Text(firmwareGroup, SWT.BORDER);
		firmwareLocText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// SWT also sends modify events for setText() from code, so updatePage() sets the listed
		// type and board before changing this text, which ends the re-entry.
		firmwareLocText.addModifyListener(e -> updatePage());
		browseButton = createButton(firmwareGroup, SWT.PUSH, UiMessages.ProjectStructureWizardPage_Browse_PushButton_Label, 1);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dialog = new DirectoryDialog(rootComposite.getShell());
				// The directory dialog opens at the location already typed.
				dialog.setFilterPath(firmwareLocText.getText());
				String location = dialog.open();
				if (location != null) {
					firmwareLocText.setText(location);
				}
			}
		});

		// Drivers
		driverGroup = new Group(rootComposite, SWT.NONE);
		driverGroup.setText(UiMessages.ProjectStructureWizardPage_Driver_Group_Label);
		driverGroup.setLayout(new GridLayout());
		driverGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		inProjectButton = createButton(driverGroup, SWT.RADIO, UiMessages.ProjectStructureWizardPage_InProject_Radio_Label, 1);
		inProjectButton.setSelection(true);
		staticLibButton = createButton(driverGroup, SWT.RADIO, UiMessages.ProjectStructureWizardPage_StaticLib_Radio_Label, 1);

		firmwareImportCheck = createButton(rootComposite, SWT.CHECK, UiMessages.ProjectStructureWizardPage_FirmwareImport_Check_Label, 1);

		// Optional drivers and utilities
		Composite listsComposite = new Composite(rootComposite, SWT.NONE);
		listsComposite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(true).create());
		listsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new Label(listsComposite, SWT.NONE).setText(UiMessages.ProjectStructureWizardPage_Drivers_Table_Label);
		new Label(listsComposite, SWT.NONE).setText(UiMessages.ProjectStructureWizardPage_Utilities_Table_Label);
		driversTable = createTable(listsComposite);
		utilitiesTable = createTable(listsComposite);

		if (isLibrary) {
			// A library is always built with a firmware, put in the library project itself
			hide(noFirmwareButton);
			hide(withoutStartupCheck);
			hide(driverGroup);
		}

		// Needed even without a board: updateBoard() then returns at once and would leave the
		// states and properties unset.
		updatePage();
		updateBoard();
	}

	private Button createButton(Composite parent, int style, String text, int horizontalSpan) {
		Button button = new Button(parent, style);
		button.setText(text);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, horizontalSpan, 1));
		// Push buttons are left out. Check boxes and radio buttons update the page.
		if ((style & SWT.PUSH) == 0) {
			// A radio button reports its deselection too: only the selected one updates the page
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A radio change selects one button and deselects another, and only the
					// selection updates the page.
					if ((style & SWT.RADIO) == 0 || button.getSelection()) {
						updatePage();
					}
				}
			});
		}
		return button;
	}

	private Table createTable(Composite parent) {
		Table table = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// High enough for six rows.
		gridData.heightHint = table.getItemHeight() * 6;
		table.setLayoutData(gridData);
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Checking a row only stores the choices. The tables are not refilled, so the
				// checks stay.
				storeProperties();
			}
		});
		return table;
	}

	private static void hide(Control control) {
		// exclude needs the control's layout data to be GridData, as every hidden control here
		// has.
		control.setVisible(false);
		((GridData) control.getLayoutData()).exclude = true;
	}

	/**
	 * Reads the board chosen on the SetConfigWizardPage and offers only the firmwares it has a
	 * firmware script for.
	 */
	public void updateBoard() {
		String boardName = (String) MBSCustomPageManager.getPageProperty(SetConfigWizardPage.PAGE_ID,
				SetConfigWizardPage.TARGET_BOARD);
		Board newBoard = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		// Nothing changes for the same board: the SetConfigWizardPage tells both structure pages about
		// a new board, and the library page is one of them.
		if (newBoard == board) {
			return;
		}
		board = newBoard;

		// Read before any unavailable button is deselected below.
		Firmware.Type selectedType = getSelectedType();
		Firmware.Type firstAvailableType = null;
		for (Map.Entry<Firmware.Type, Button> entry : firmwareButtons.entrySet()) {
			boolean available = board != null && FirmwarePopulateEngine.firmwareScriptExists(board, entry.getKey());
			entry.getValue().setEnabled(available);
			if (available && firstAvailableType == null) {
				firstAvailableType = entry.getKey();
			}
			if (!available) {
				// In SWT, setSelection() on a radio button does not clear the others, so every
				// button is set explicitly and a disabled type never stays selected.
				entry.getValue().setSelection(false);
			}
		}
		// The type selected before may have just lost its script.
		if (selectedType != null && !firmwareButtons.get(selectedType).getEnabled()) {
			selectedType = null;
		}
		if (selectedType == null) {
			// A library takes the first firmware the board has
			if (isLibrary && firstAvailableType != null) {
				firmwareButtons.get(firstAvailableType).setSelection(true);
			}
			// A project falls back to "no firmware". A library selects the hidden "no firmware"
			// button only when the board has no firmware, which validate() then reports.
			noFirmwareButton.setSelection(!isLibrary || firstAvailableType == null);
		}
		updatePage();
	}

	/**
	 * Fits the page to the chosen firmware: its optional drivers and utilities, its package location
	 * and the choices that depend on having a firmware.
	 */
	private void updatePage() {
		Firmware.Type type = getSelectedType();
		// Refilled only when the type or board changes, so checks and the location survive other
		// updates such as typing.
		if (type != listedType || board != listedBoard) {
			listedType = type;
			listedBoard = board;
			FirmwareScript firmwareScript = (type == null) ? null : FirmwarePopulateEngine.getFirmwareScript(board, type);
			fillTable(driversTable, firmwareScript == null ? null : firmwareScript.getListDrivers());
			fillTable(utilitiesTable, firmwareScript == null ? null : firmwareScript.getListUtilities());

			// A location found for another board or firmware does not fit this one
			if (foundFirmwareLoc != null && foundFirmwareLoc.equals(firmwareLocText.getText())) {
				foundFirmwareLoc = null;
				firmwareLocText.setText("");
			}
			// Only HAL is searched for, and only when no location is given.
			if (type == Firmware.Type.HAL_LIB && firmwareLocText.getText().isEmpty()) {
				List<String> searchPathList = Arrays.asList(MCUIdePlugin.getRoamingLocation() + File.separator
						+ IMCUIdeConstants.FIRMWARES_DIRECTORY);
				Path location = new FirmwareHalFinder().findFirmware(board, searchPathList, () -> false);
				if (location != null) {
					foundFirmwareLoc = location.toString();
					firmwareLocText.setText(foundFirmwareLoc);
				}
			}
		}

		boolean hasFirmware = (type != null);
		// Startup files can be left out only for a project without firmware.
		withoutStartupCheck.setEnabled(!hasFirmware);
		firmwareLocText.setEnabled(hasFirmware);
		browseButton.setEnabled(hasFirmware);
		inProjectButton.setEnabled(hasFirmware);
		staticLibButton.setEnabled(hasFirmware);
		firmwareImportCheck.setEnabled(hasFirmware);
		driversTable.setEnabled(hasFirmware);
		utilitiesTable.setEnabled(hasFirmware);

		storeProperties();
		// There is no container before the page is added to a wizard.
		if (getWizard() != null && getWizard().getContainer() != null) {
			// Lets the wizard re-query isCustomPageComplete and the error message.
			getWizard().getContainer().updateButtons();
			getWizard().getContainer().updateMessage();
		}
	}

	private static void fillTable(Table table, List<String> names) {
		table.removeAll();
		if (names != null) {
			for (String name : names) {
				new TableItem(table, SWT.NONE).setText(name);
			}
		}
	}

	/**
	 * @return the names checked in the table, each followed by the separator, since the operations
	 *         only split a list that contains it
	 */
	private static String getCheckedNames(Table table) {
		StringBuilder names = new StringBuilder();
		for (TableItem item : table.getItems()) {
			if (item.getChecked()) {
				// For example, checked "a" and "b" give "a:b:", and nothing checked gives "".
				names.append(item.getText()).append(LIST_SEPARATOR);
			}
		}
		return names.toString();
	}

	private Firmware.Type getSelectedType() {
		for (Map.Entry<Firmware.Type, Button> entry : firmwareButtons.entrySet()) {
			if (entry.getValue().getSelection()) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Stores the page's choices under PAGE_ID. Without firmware, the firmware project import and the
	 * firmware location are not used.
	 */
	private void storeProperties() {
		Firmware.Type type = getSelectedType();
		MBSCustomPageManager.addPageProperty(PAGE_ID, EMPTY, Boolean.toString(type == null));
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIB_TYPE, type == null ? "" : type.toString());
		MBSCustomPageManager.addPageProperty(PAGE_ID, WITHOUT_STARTUP, Boolean.toString(withoutStartupCheck.getSelection()));
		MBSCustomPageManager.addPageProperty(PAGE_ID, DRIVER, staticLibButton.getSelection() ? DRIVER_STATIC_LIB : DRIVER_IN_PROJECT);
		// Stored as false whenever no firmware is chosen, whatever the check box shows.
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_IMPORT, Boolean.toString(type != null && firmwareImportCheck.getSelection()));
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_DRIVERS, getCheckedNames(driversTable));
		MBSCustomPageManager.addPageProperty(PAGE_ID, LIST_UTILITIES, getCheckedNames(utilitiesTable));
		// Trimmed here just as validate() trims it.
		MBSCustomPageManager.addPageProperty(PAGE_ID, FIRMWARE_LOC, type == null ? "" : firmwareLocText.getText().trim());
	}

	/**
	 * @return why the choices cannot be used, or null if they can
	 */
	private String validate() {
		if (getSelectedType() == null) {
			// No firmware is a valid choice for a project but not for a library.
			return isLibrary ? UiMessages.ProjectStructureWizardPage_NoFirmware_Error : null;
		}
		String location = firmwareLocText.getText().trim();
		if (location.isEmpty()) {
			return UiMessages.ProjectStructureWizardPage_EmptyFirmwareLoc_Error;
		}
		// A relative location is resolved against the current working directory.
		if (!new File(location).exists()) {
			return UiMessages.ProjectStructureWizardPage_MissingFirmwareLoc_Error;
		}
		return null;
	}

	@Override
	public Control getControl() {
		return rootComposite;
	}

	@Override
	public String getDescription() {
		return isLibrary ? UiMessages.ProjectStructureWizardPage_Lib_Description
				: UiMessages.ProjectStructureWizardPage_Description;
	}

	@Override
	public String getErrorMessage() {
		// No error is shown before the page is created.
		return exists() ? validate() : null;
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
		return UiMessages.ProjectStructureWizardPage_Title;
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
		rootComposite.setVisible(visible);
	}

	@Override
	public void dispose() {
	}
}
