/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.CCorePlugin: the C core's access to project descriptions. */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CCorePlugin {

	private static final CCorePlugin plugin = new CCorePlugin();

	private CCorePlugin() {
	}

	public static CCorePlugin getDefault() {
		return plugin;
	}

	public ICProjectDescription getProjectDescription(IProject project) {
		return CoreModel.getDefault().getProjectDescription(project, true);
	}

	public void setProjectDescription(IProject project, ICProjectDescription des, boolean force,
			IProgressMonitor monitor) throws CoreException {
		CoreModel.getDefault().setProjectDescription(project, des, force, monitor);
	}
}
