/* Stand-in for CDT's org.eclipse.cdt.build.core.scannerconfig.ScannerConfigBuilder: no discovery runs;
 * a build takes, for each context with discovery enabled, the information saved for it. */
package org.eclipse.cdt.build.core.scannerconfig;

import java.util.Map;

import org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class ScannerConfigBuilder {

	public static final int PERFORM_CORE_UPDATE = 1;

	/**
	 * In this stub flags is ignored and no discovery command runs; CDT's builder runs the enabled
	 * discovery providers.
	 */
	public static void build(IConfiguration cfg, int flags, IProgressMonitor monitor) {
		IProject project = (IProject) cfg.getManagedProject().getOwner();
		Map<CfgInfoContext, IScannerConfigBuilderInfo2> infos = CfgScannerConfigProfileManager
				.getCfgScannerConfigBuildInfo(cfg).getInfoMap();
		monitor.beginTask("Discovering scanner info", infos.size());
		for (Map.Entry<CfgInfoContext, IScannerConfigBuilderInfo2> entry : infos.entrySet()) {
			if (entry.getValue().isAutoDiscoveryEnabled())
				CfgDiscoveredPathManager.getInstance().getDiscoveredInfo(project, entry.getKey());
			monitor.worked(1);
		}
		monitor.done();
	}
}
