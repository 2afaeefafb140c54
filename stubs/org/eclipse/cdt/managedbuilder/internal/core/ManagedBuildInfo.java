/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo: a project's build data. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;

/**
 * Keeps a project's managed project and default configuration in memory; when no default is set,
 * the first configuration becomes it.
 */
public class ManagedBuildInfo implements IManagedBuildInfo {

	private IManagedProject managedProject;
	private IConfiguration defaultConfiguration;

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	public void setManagedProject(IManagedProject project) {
		managedProject = project;
	}

	@Override
	public IConfiguration getDefaultConfiguration() {
		if (defaultConfiguration == null && managedProject != null && managedProject.getConfigurations().length > 0) {
			defaultConfiguration = managedProject.getConfigurations()[0];
		}
		return defaultConfiguration;
	}

	@Override
	public void setDefaultConfiguration(IConfiguration configuration) {
		defaultConfiguration = configuration;
	}
}
