/* Stand-in for Eclipse's org.eclipse.core.resources.IProject: a sub-folder of the workspace folder;
 * its description and natures are kept in memory. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProject extends IContainer {

	void create(IProgressMonitor monitor) throws CoreException;

	void create(IProjectDescription description, IProgressMonitor monitor) throws CoreException;

	void open(IProgressMonitor monitor) throws CoreException;

	IFile getFile(String name);

	IFolder getFolder(String name);

	IProjectDescription getDescription() throws CoreException;

	void setDescription(IProjectDescription description, IProgressMonitor monitor) throws CoreException;

	IProjectNature getNature(String natureId) throws CoreException;
}
