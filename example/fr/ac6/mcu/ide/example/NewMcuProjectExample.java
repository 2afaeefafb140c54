package fr.ac6.mcu.ide.example;

import fr.ac6.mcu.ide.ui.properties.TargetSelectionTab;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.cdt.ui.newui.CPropertyTabDialog;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Does the host's part for the plug-in: CDT's "New C Project" wizard for the plug-in's MCU executable project
 * type (argument "lib": static library type), the project's creation with the type's configurations, a build
 * that prints the compile command lines, and the project's C/C++ Build properties with the plug-in's Target
 * tab. With -Dexample.auto=true a timer does the person's part: project name (-Dexample.project, default
 * blinky), board (-Dexample.board, default STM32F4DISCOVERY), Next, Finish, OK.
 */
public class NewMcuProjectExample {

	/**
	 * Boolean.getBoolean reads the system property, so only -Dexample.auto=true (any case) turns
	 * auto mode on. Any other value or none leaves it off.
	 */
	private static final boolean AUTO = Boolean.getBoolean("example.auto");
	/**
	 * This falls back to 800 ms when the property is unset or not a decimal integer.
	 */
	private static final int AUTO_STEP_MS = Integer.getInteger("example.auto.step", 800);

	public static void main(String[] args) throws Exception {
		// Only a first argument of exactly "lib" picks the library type. Any other argument, or
		// none, gives the executable type.
		String projectType = "fr.ac6.managedbuild.target.gnu.cross." + (args.length > 0 && args[0].equals("lib") ? "lib" : "exe");
		Display display = PlatformUI.getWorkbench().getDisplay();
		System.out.println("Workspace: " + ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());

		// The wizard: the project name page, then the pages registered for the chosen project type
		MBSCustomPageManager.init();
		MBSCustomPageManager.loadExtensions();
		// The project type is recorded before the wizard asks for its custom pages and operations,
		// so they are the ones registered for that type.
		MBSCustomPageManager.addStockPageProperty(MBSCustomPageManager.PROJECT_TYPE, projectType);
		WizardNewProjectCreationPage namePage = new WizardNewProjectCreationPage("basicNewProjectPage");
		namePage.setTitle("C Project");
		namePage.setDescription("Create C project of type " + ManagedBuildManager.getExtensionProjectType(projectType).getName());
		// This is a one-element array because the anonymous wizard cannot assign a local. It stays
		// null unless createProject returned, and the check after open() relies on that.
		IProject[] created = new IProject[1];
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				addPage(namePage);
				for (IWizardPage page : MBSCustomPageManager.getCustomPages())
					addPage(page);
			}

			@Override
			public boolean performFinish() {
				try {
					// The project exists before the registered operations run. They then run in
					// the UI thread (fork false) and can be cancelled.
					created[0] = createProject(namePage.getProjectName(), projectType);
					for (IRunnableWithProgress operation : MBSCustomPageManager.getOperations())
						getContainer().run(false, true, operation);
					return true;
				} catch (CoreException | BuildException | InvocationTargetException | InterruptedException e) {
					e.printStackTrace();
					return false;
				}
			}
		};
		wizard.setWindowTitle("New C Project");
		WizardDialog dialog = new WizardDialog(null, wizard) {
			// These are pages where a board pick was already tried. A second visit to such a page
			// stops auto mode instead of retrying forever.
			private final Set<IWizardPage> boardChosen = new HashSet<>();

			@Override
			public void create() {
				super.create();
				// The dialog only grows to at least 640 x 720; a larger default size is kept.
				getShell().setSize(Math.max(getShell().getSize().x, 640), Math.max(getShell().getSize().y, 720));
				if (AUTO)
					display.timerExec(AUTO_STEP_MS, this::autoStep);
			}

			/** One action a step: name the project, else Next, else Finish, else pick the board (once a page). */
			private void autoStep() {
				// A pending timer can still fire after the dialog has closed.
				if (getShell() == null || getShell().isDisposed())
					return;
				IWizardPage page = getCurrentPage();
				Button next = getButton(IDialogConstants.NEXT_ID), finish = getButton(IDialogConstants.FINISH_ID);
				// Filling the name enables Next, which the following step presses. Next is
				// preferred over Finish so every page is shown.
				if (page == namePage && namePage.getProjectName().isEmpty())
					namePage.setInitialProjectName(freeProjectName(System.getProperty("example.project", "blinky")));
				else if (next.isEnabled())
					next.notifyListeners(SWT.Selection, new Event());
				else if (finish.isEnabled()) {
					// No timer is rescheduled, because Finish closes the dialog.
					finish.notifyListeners(SWT.Selection, new Event());
					return;
				} else if (!boardChosen.add(page)
						|| !chooseBoard((Composite) page.getControl(), System.getProperty("example.board", "STM32F4DISCOVERY"))) {
					System.out.println("Auto mode stops at page \"" + page.getTitle() + "\": "
							+ (page.getErrorMessage() != null ? page.getErrorMessage() : "incomplete"));
					// Cancel makes open() return CANCEL, so main reports that no project was
					// created.
					getButton(IDialogConstants.CANCEL_ID).notifyListeners(SWT.Selection, new Event());
					return;
				}
				display.timerExec(AUTO_STEP_MS, this::autoStep);
			}
		};
		if (dialog.open() != WizardDialog.OK || created[0] == null) {
			System.out.println("No project created.");
			return;
		}
		IProject project = created[0];
		System.out.println("Project:   " + project.getLocation().toOSString());
		build(project);

		// The project's C/C++ Build properties with the Target tab, showing the active configuration
		CPropertyTabDialog properties = new CPropertyTabDialog(null, project, new TargetSelectionTab());
		if (AUTO)
			display.timerExec(3 * AUTO_STEP_MS, properties::performOk);
		System.out.println("Properties: " + (properties.open() == CPropertyTabDialog.OK ? "applied" : "cancelled"));
		display.dispose();
	}

	/** Creates the workspace project and its managed build model as CDT's new project wizard does. */
	private static IProject createProject(String name, String projectTypeId) throws CoreException, BuildException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The name must be free, since IProject.create fails on an existing resource. Auto mode
		// gets such a name from freeProjectName.
		project.create(null);
		project.open(null);
		IProjectType type = ManagedBuildManager.getExtensionProjectType(projectTypeId);
		IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
		IManagedProject managedProject = ManagedBuildManager.createManagedProject(project, type);
		for (IConfiguration parent : type.getConfigurations())
			managedProject.createConfiguration(parent, ManagedBuildManager.calculateChildId(parent.getId(), null));
		// This needs the type to define at least one configuration.
		info.setDefaultConfiguration(managedProject.getConfigurations()[0]);
		ManagedBuildManager.saveBuildInfo(project, true);
		return project;
	}

	/**
	 * Prints, for each configuration, the command line compiling each C source that the configuration does not
	 * exclude from its build, as run from the configuration's folder.
	 */
	private static void build(IProject project) throws Exception {
		Path root = Path.of(project.getLocation().toOSString());
		List<String> sources;
		try (Stream<Path> files = Files.walk(root)) {
			// Backslashes become slashes so paths and sort order are the same on every host. The
			// sorting keeps the printed order stable.
			sources = files.filter(f -> f.toString().endsWith(".c")).map(f -> root.relativize(f).toString().replace('\\', '/'))
					.sorted().collect(Collectors.toList());
		}
		for (IConfiguration cfg : ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations()) {
			System.out.println("---- Build of configuration " + cfg.getName() + " for project " + project.getName() + " ----");
			ITool cc = cfg.getToolFromInputExtension("c");
			ICSourceEntry[] sourceEntries = ManagedBuildManager.getDescriptionForConfiguration(cfg).getSourceEntries();
			for (String source : sources) {
				// Source entries hold workspace paths, so the file is tested as
				// "/<project>/<source>".
				if (CDataUtil.isExcluded(new org.eclipse.core.runtime.Path(project.getName()).append(source).makeAbsolute(), sourceEntries))
					continue;
				// The ".c" is stripped, so "src/main.c" gives "src/main.o".
				String object = source.substring(0, source.length() - 2) + ".o";
				String[] flags = cc.getToolCommandFlags(new org.eclipse.core.runtime.Path(source), new org.eclipse.core.runtime.Path(object));
				System.out.println(cc.getCommandLineGenerator().generateCommandLineInfo(cc, cc.getToolCommand(), flags,
						cc.getOutputFlag(), cc.getOutputPrefix(), object, new String[] { "../" + source },
						cc.getCommandLinePattern()).getCommandLine());
			}
		}
	}

	private static String freeProjectName(String base) {
		String name = base;
		// Numbers start at 2: blinky, then blinky2, blinky3 and so on.
		for (int i = 2; ResourcesPlugin.getWorkspace().getRoot().getProject(name).exists(); i++)
			name = base + i;
		return name;
	}

	/** Selects the board in the page's lists, trying each series of the first list until the board is offered. */
	private static boolean chooseBoard(Composite page, String board) {
		List<Combo> combos = combos(page);
		// At i = -1 the board is looked for with the first list as it is. After that, each item of
		// the first list is selected in turn, which can refill the other lists. When the page has
		// no lists, this returns false.
		for (int i = -1; !combos.isEmpty() && i < combos.get(0).getItemCount(); i++) {
			if (i >= 0)
				select(combos.get(0), combos.get(0).getItem(i));
			if (combos.stream().anyMatch(combo -> select(combo, board)))
				return true;
		}
		return false;
	}

	/** Selects the first item starting with the text, as a click on it does. */
	private static boolean select(Combo combo, String text) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItem(i).startsWith(text)) {
				combo.select(i);
				// Combo.select sends no event, so Selection is sent as a click would, letting the
				// page refill dependent lists.
				combo.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		}
		return false;
	}

	private static List<Combo> combos(Control control) {
		if (control instanceof Combo)
			return List.of((Combo) control);
		if (!(control instanceof Composite))
			return List.of();
		// The search is depth first in child order, so the first combo of the list is the first
		// one in the widget tree.
		return Stream.of(((Composite) control).getChildren()).flatMap(c -> combos(c).stream()).collect(Collectors.toList());
	}
}
