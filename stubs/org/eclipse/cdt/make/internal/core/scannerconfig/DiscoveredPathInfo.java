/* Stand-in for CDT's org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo: the
 * discovered information of a project (none: no discovery runs). */
package org.eclipse.cdt.make.internal.core.scannerconfig;

import org.eclipse.core.resources.IProject;

public class DiscoveredPathInfo {

	private final IProject project;

	public DiscoveredPathInfo(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}
}
