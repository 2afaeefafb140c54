/* Stand-in for Eclipse's project description: natures and referenced projects, in memory. */
package org.eclipse.core.internal.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;

public class ProjectDescription implements IProjectDescription {

	private final String name;
	private String[] natureIds = new String[0];
	private IProject[] referencedProjects = new IProject[0];

	public ProjectDescription(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String[] getNatureIds() {
		return natureIds.clone();
	}

	@Override
	public void setNatureIds(String[] natures) {
		natureIds = natures.clone();
	}

	@Override
	public IProject[] getReferencedProjects() {
		return referencedProjects.clone();
	}

	/**
	 * Duplicates are kept here, whereas Eclipse drops repeated projects.
	 */
	@Override
	public void setReferencedProjects(IProject[] projects) {
		referencedProjects = projects.clone();
	}

	ProjectDescription copy() {
		ProjectDescription result = new ProjectDescription(name);
		result.natureIds = natureIds.clone();
		result.referencedProjects = referencedProjects.clone();
		return result;
	}
}
