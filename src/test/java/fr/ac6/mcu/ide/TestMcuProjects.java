package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;

import java.nio.file.Path;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in workspace in temporary folders, executable MCU projects created as CDT's new project
 * wizard does, and the pressing of a button of a dialog the code under test opens.
 */
public final class TestMcuProjects {

	public static void useTempFolders(Path tmp) {
		System.setProperty("osgi.instance.area", tmp.resolve("workspace").toString());
		System.setProperty("user.home", tmp.resolve("home").toString());
		// Automated mode keeps error dialogs from opening and blocking the test.
		ErrorDialog.AUTOMATED_MODE = true;
	}

	public static IProject create(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectType type = ManagedBuildManager.getExtensionProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
		IManagedProject managedProject = ManagedBuildManager.createManagedProject(project, type);
		for (IConfiguration parent : type.getConfigurations()) {
			// calculateChildId gives each copied configuration a new id derived from its parent's.
			managedProject.createConfiguration(parent, ManagedBuildManager.calculateChildId(parent.getId(), null));
		}
		// The first configuration, Debug, becomes the default and so the active one.
		info.setDefaultConfiguration(managedProject.getConfigurations()[0]);
		return project;
	}

	/** An executable project whose active configuration targets the given board of the shipped data. */
	public static IProject create(String name, String boardName) throws Exception {
		IProject project = create(name);
		Board board = MCUIdeResources.getInstance().getBoardFromDb(boardName);
		// Only Debug gets the target; Release keeps the tool chain defaults. An unknown board name
		// leaves board null and makes this line throw NullPointerException.
		setTarget(configurations(project)[0], board.getName(), board.getMcu().getName());
		return project;
	}

	/** The project's configurations: Debug (the active one), then Release. */
	public static IConfiguration[] configurations(IProject project) {
		return ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
	}

	/** The tool chain option fr.ac6.managedbuild.option.gnu.cross.<name>. */
	public static IOption option(IConfiguration config, String name) {
		return config.getToolChain().getOptionBySuperClassId("fr.ac6.managedbuild.option.gnu.cross." + name);
	}

	/** Sets the board and MCU options of the configuration as the wizard's operation does. */
	public static void setTarget(IConfiguration config, String board, String mcu) {
		ManagedBuildManager.setOption(config, config.getToolChain(), option(config, "board"), board);
		ManagedBuildManager.setOption(config, config.getToolChain(), option(config, "mcu"), mcu);
	}

	/**
	 * Presses, once it shows, the button of the given JFace id in the dialog opened over another
	 * shell (tried every 200 ms, for 10 s at most).
	 */
	public static void pressLater(int buttonId) {
		Display display = Display.getDefault();
		Runnable[] step = new Runnable[1];
		// 50 tries of 200 ms give the 10 s limit.
		int[] tries = { 50 };
		step[0] = () -> {
			for (Shell shell : display.getShells()) {
				// A shell with a parent is a dialog over another window, so top-level shells are
				// skipped; hidden shells are skipped too.
				Button button = shell.getParent() != null && shell.isVisible() ? find(shell, buttonId) : null;
				if (button != null) {
					// Sends the selection straight to the listeners, with an empty Event, instead
					// of a real click.
					button.notifyListeners(SWT.Selection, new Event());
					// One call presses one button, then stops polling.
					return;
				}
			}
			// After the last try nothing is pressed and nothing reports it.
			if (--tries[0] > 0)
				display.timerExec(200, step[0]);
		};
		display.timerExec(200, step[0]);
	}

	private static Button find(Control control, int buttonId) {
		// JFace dialogs store each button's id as an Integer in its data.
		if (control instanceof Button && Integer.valueOf(buttonId).equals(control.getData()))
			return (Button) control;
		// Depth-first through composites; the first match wins.
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button button = find(child, buttonId);
				if (button != null)
					return button;
			}
		}
		return null;
	}
}
