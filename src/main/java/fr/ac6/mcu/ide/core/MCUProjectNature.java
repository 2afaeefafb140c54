package fr.ac6.mcu.ide.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Marks a project as an MCU project (id fr.ac6.mcu.ide.core.MCUProjectNature): the Target tab of
 * the build settings is shown for such projects only. The CDT natures already bring the builders,
 * so adding or removing this nature changes nothing else in the project.
 */
public class MCUProjectNature implements IProjectNature {

	/**
	 * The platform sets this through setProject before configure or deconfigure runs.
	 */
	private IProject project;

	@Override
	public void configure() throws CoreException {
		// no builder of its own to add
	}

	@Override
	public void deconfigure() throws CoreException {
		// no builder of its own to remove
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
