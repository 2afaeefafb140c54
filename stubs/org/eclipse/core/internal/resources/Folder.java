/* Stand-in for Eclipse's folder resource: a real folder of the workspace. */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public class Folder extends Container implements IFolder {

	Folder(Workspace workspace, IPath path) {
		super(workspace, path);
	}

	@Override
	public void create(boolean force, boolean local, IProgressMonitor monitor) throws CoreException {
		if (file().exists())
			throw error("Resource '" + path + "' already exists.", null);
		// mkdirs makes missing parents; Eclipse fails when the parent is missing.
		if (!file().mkdirs())
			throw error("Could not create folder '" + path + "'.", null);
	}
}
