/* Stand-in for Eclipse's org.eclipse.core.resources.IProjectDescription (kept in memory). */
package org.eclipse.core.resources;

public interface IProjectDescription {

	String[] getNatureIds();

	void setNatureIds(String[] natures);

	IProject[] getReferencedProjects();

	void setReferencedProjects(IProject[] projects);
}
