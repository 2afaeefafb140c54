/* Stand-in for Eclipse's workspace root: the workspace folder; its members are the projects. */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class WorkspaceRoot extends Container implements IWorkspaceRoot {

	WorkspaceRoot(Workspace workspace) {
		super(workspace, Path.ROOT);
	}

	@Override
	protected java.io.File file() {
		return workspace.getLocation();
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public IResource[] members() throws CoreException {
		return file().isDirectory() ? super.members() : new IResource[0];
	}

	/**
	 * Any subfolder on disk counts as a project, whereas Eclipse lists only projects recorded in
	 * its workspace.
	 */
	@Override
	protected IResource newMember(java.io.File child) {
		return child.isDirectory() ? getProject(child.getName()) : null;
	}

	@Override
	public IProject getProject(String name) {
		return new Project(workspace, Path.ROOT.append(name));
	}

	@Override
	public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
		for (IResource project : members())
			project.delete(force, monitor);
	}
}
