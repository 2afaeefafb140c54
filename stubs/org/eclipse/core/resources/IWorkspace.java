/* Stand-in for Eclipse's org.eclipse.core.resources.IWorkspace: a plain folder. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IStatus;

public interface IWorkspace {

	IWorkspaceRoot getRoot();

	IProjectDescription newProjectDescription(String projectName);

	IStatus validateNatureSet(String[] natureIds);
}
