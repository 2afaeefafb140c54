/* Stand-in for Eclipse's org.eclipse.core.resources.IFolder: a real folder of the workspace. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFolder extends IContainer {

	void create(boolean force, boolean local, IProgressMonitor monitor) throws CoreException;
}
