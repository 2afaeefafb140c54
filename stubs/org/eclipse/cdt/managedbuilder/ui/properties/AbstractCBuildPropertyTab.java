/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.ui.properties.AbstractCBuildPropertyTab: a property
 * tab working on the managed-build configuration of the configuration shown. */
package org.eclipse.cdt.managedbuilder.ui.properties;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.ui.newui.AbstractCPropertyTab;

public abstract class AbstractCBuildPropertyTab extends AbstractCPropertyTab {

	public IConfiguration getCfg() {
		return getCfg(getResDesc().getConfiguration());
	}

	public static IConfiguration getCfg(ICConfigurationDescription cfgd) {
		return ManagedBuildManager.getConfigurationForDescription(cfgd);
	}
}
