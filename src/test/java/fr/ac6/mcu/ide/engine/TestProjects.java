package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;

import java.nio.file.Path;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in workspace in temporary folders, and MCU projects created as CDT's new project wizard
 * does, their configuration targeting a board of the shipped data.
 */
final class TestProjects {

	/**
	 * Uses temporary workspace and home folders, and closes any dialog an error path opens so that
	 * a failing step cannot block the test.
	 */
	static void setUp(Path tmp) {
		System.setProperty("osgi.instance.area", tmp.resolve("workspace").toString());
		System.setProperty("user.home", tmp.resolve("home").toString());
		Display display = Display.getDefault();
		display.timerExec(500, new Runnable() {
			public void run() {
				display.timerExec(500, this);
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed()) {
						shell.close();
					}
				}
			}
		});
	}

	static IProject create(String name, String boardName) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectType type = ManagedBuildManager.getExtensionProjectType("fr.ac6.managedbuild.target.gnu.cross.exe");
		IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
		IManagedProject managedProject = ManagedBuildManager.createManagedProject(project, type);
		for (IConfiguration parent : type.getConfigurations()) {
			managedProject.createConfiguration(parent, ManagedBuildManager.calculateChildId(parent.getId(), null));
		}
		info.setDefaultConfiguration(managedProject.getConfigurations()[0]);
		new MCUIdeProjectTargetPartsManager(project, MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD)
				.setBuildConfigurationTarget(info.getDefaultConfiguration(),
						MCUIdeResources.getInstance().getBoardFromDb(boardName));
		return project;
	}
}
