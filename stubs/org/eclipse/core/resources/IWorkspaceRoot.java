/* Stand-in for Eclipse's org.eclipse.core.resources.IWorkspaceRoot: the workspace folder. */
package org.eclipse.core.resources;

public interface IWorkspaceRoot extends IContainer {

	IProject getProject(String name);
}
