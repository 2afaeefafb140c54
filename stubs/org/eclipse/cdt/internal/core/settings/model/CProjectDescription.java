/* Stand-in for Eclipse CDT's org.eclipse.cdt.internal.core.settings.model.CProjectDescription: a working copy of a
 * project's C settings, written back by CoreModel.setProjectDescription. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;

public class CProjectDescription implements ICProjectDescription {

	private final boolean readOnly;
	private final List<CConfigurationDescription> configurations = new ArrayList<>();

	public CProjectDescription(IManagedProject managedProject, boolean readOnly) {
		this.readOnly = readOnly;
		for (IConfiguration config : managedProject.getConfigurations()) {
			configurations.add(new CConfigurationDescription(this, (Configuration) config));
		}
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public ICConfigurationDescription[] getConfigurations() {
		return configurations.toArray(new ICConfigurationDescription[0]);
	}

	@Override
	public ICConfigurationDescription getConfigurationByName(String name) {
		for (CConfigurationDescription cfgDes : configurations) {
			if (cfgDes.getName().equals(name)) {
				return cfgDes;
			}
		}
		return null;
	}

	/** Writes the settings of this copy into the project's configurations. */
	public void apply() {
		for (CConfigurationDescription cfgDes : configurations) {
			cfgDes.apply();
		}
	}
}
