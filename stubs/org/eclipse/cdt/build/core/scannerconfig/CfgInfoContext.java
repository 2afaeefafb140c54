/* Stand-in for CDT's org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext: the configuration a
 * scanner discovery setting belongs to. */
package org.eclipse.cdt.build.core.scannerconfig;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

public final class CfgInfoContext {

	private final IConfiguration cfg;

	public CfgInfoContext(IConfiguration cfg) {
		this.cfg = cfg;
	}

	public IConfiguration getConfiguration() {
		return cfg;
	}

	public InfoContext toInfoContext() {
		return new InfoContext((IProject) cfg.getManagedProject().getOwner(), cfg.getId());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CfgInfoContext && ((CfgInfoContext) obj).cfg.equals(cfg);
	}

	@Override
	public int hashCode() {
		return cfg.hashCode();
	}
}
