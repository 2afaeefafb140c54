/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.ManagedProject: a project's configurations. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.core.resources.IResource;

/**
 * Keeps a project's configurations in creation order; reusing an id replaces the earlier
 * configuration in its old place.
 */
public class ManagedProject extends BuildObject implements IManagedProject {

	private final IResource owner;
	private final Map<String, IConfiguration> configurations = new LinkedHashMap<>();

	public ManagedProject(IResource owner, IProjectType projectType) {
		this.owner = owner;
		id = owner.getName() + "." + projectType.getId();
		name = owner.getName();
	}

	@Override
	public IResource getOwner() {
		return owner;
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.values().toArray(new IConfiguration[0]);
	}

	@Override
	public IConfiguration createConfiguration(IConfiguration parent, String configurationId) {
		Configuration config = new Configuration(this, (Configuration) parent, configurationId);
		configurations.put(configurationId, config);
		return config;
	}
}
