/* Stand-in for Eclipse's org.eclipse.core.resources.IResource: a file, folder, project or the
 * workspace root, backed by a real file or folder under the workspace folder. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IResource {

	int DEPTH_ONE = 1;
	int DEPTH_INFINITE = 2;

	boolean exists();

	String getName();

	/** Absolute file system path. */
	IPath getLocation();

	/** Workspace path: "/project/relative/path". */
	IPath getFullPath();

	void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;

	void delete(boolean force, IProgressMonitor monitor) throws CoreException;
}
