package fr.ac6.mcu.ide.process.internal;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Firmware;

import java.io.File;
import java.io.IOException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Creates the workspace projects holding firmware: the static library projects and the imported
 * firmware packages.
 */
public class TargetLibrariesManager {

	/** The plug-in's static library project type (plugin.xml) */
	public static final String STATIC_LIB_PROJECT_TYPE = "fr.ac6.managedbuild.target.gnu.cross.lib"; //$NON-NLS-1$

	private static final String ZIP_EXTENSION = ".zip"; //$NON-NLS-1$

	/**
	 * Creates a managed static library project of the plug-in's cross tool chain, with its Debug and
	 * Release configurations (Debug being the default one).
	 */
	public static void createNewCDTProject(String projectName, IProgressMonitor monitor) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// Fails with a CoreException when the project already exists.
		project.create(monitor);
		project.open(monitor);

		IProjectType type = ManagedBuildManager.getExtensionProjectType(STATIC_LIB_PROJECT_TYPE);
		// The build info must exist before the managed project is attached to it.
		IManagedBuildInfo info = ManagedBuildManager.createBuildInfo(project);
		IManagedProject managedProject;
		try {
			managedProject = ManagedBuildManager.createManagedProject(project, type);
		} catch (BuildException e) {
			throw new CoreException(new Status(IStatus.ERROR, MCUIdePlugin.getUniqueIdentifier(), e.getMessage(), e));
		}
		for (IConfiguration parent : type.getConfigurations()) {
			// One configuration is made per configuration of the project type, each with a child
			// id derived from its parent's id.
			managedProject.createConfiguration(parent, ManagedBuildManager.calculateChildId(parent.getId(), null));
		}
		// The first configuration becomes the default, so the project type must define at least
		// one.
		info.setDefaultConfiguration(managedProject.getConfigurations()[0]);
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Imports the whole firmware package (zip archive or folder) as a plain workspace project named
	 * after the package (the archive name without ".zip", or the folder name). Nothing is done when
	 * no package is given or the project already exists.
	 */
	public static void createFirmwareProject(String firmwareLoc, Board board, Firmware.Type libType,
			IProgressMonitor monitor) {
		if (firmwareLoc == null || firmwareLoc.isEmpty()) {
			return;
		}
		String name = new File(firmwareLoc).getName();
		// The test ignores case, for example "Pack.ZIP" gives the project name "Pack".
		if (name.toLowerCase().endsWith(ZIP_EXTENSION)) {
			name = name.substring(0, name.length() - ZIP_EXTENSION.length());
		}
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is left as it is: its content is not copied again and it is not
		// refreshed.
		if (project.exists()) {
			return;
		}
		try {
			project.create(monitor);
			project.open(monitor);
			FirmwareScript.copy(firmwareLoc, "", project.getLocation().toFile()); //$NON-NLS-1$
			// Makes the copied files, written straight to disk, visible in the workspace.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException | IOException e) {
			// Errors are printed and not rethrown, so the caller cannot tell whether the import
			// happened.
			e.printStackTrace();
		}
	}
}
