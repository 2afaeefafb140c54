/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICProjectDescription: a project's C settings. */
package org.eclipse.cdt.core.settings.model;

public interface ICProjectDescription {

	ICConfigurationDescription[] getConfigurations();

	/** The configuration with this name, or null. */
	ICConfigurationDescription getConfigurationByName(String name);
}
