/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.model.CoreModel: access to the C settings of managed projects. */
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CoreModel {

	private static final CoreModel instance = new CoreModel();

	private CoreModel() {
	}

	public static CoreModel getDefault() {
		return instance;
	}

	/** A writable copy of the project's C settings, or null for a project that is not a managed C project. */
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	/** A copy of the project's C settings (read-only unless write), or null for a project that is not a managed C project. */
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null || info.getManagedProject() == null) {
			return null;
		}
		return new CProjectDescription(info.getManagedProject(), !write);
	}

	/** Makes the description's settings the project's settings. */
	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force,
			IProgressMonitor monitor) throws CoreException {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null || info.getManagedProject() == null) {
			throw new CoreException(
					new Status(IStatus.ERROR, "org.eclipse.cdt.core", "Not a C/C++ project: " + project.getName()));
		}
		((CProjectDescription) des).apply();
	}

	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		setProjectDescription(project, des, false, null);
	}
}
