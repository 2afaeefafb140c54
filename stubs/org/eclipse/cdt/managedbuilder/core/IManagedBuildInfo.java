/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo: a project's managed build data. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedBuildInfo {

	IManagedProject getManagedProject();

	/** The default configuration, else the first one. */
	IConfiguration getDefaultConfiguration();

	void setDefaultConfiguration(IConfiguration configuration);
}
