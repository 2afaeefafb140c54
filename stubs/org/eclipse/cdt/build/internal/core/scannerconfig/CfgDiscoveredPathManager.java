/* Stand-in for CDT's org.eclipse.cdt.build.internal.core.scannerconfig.CfgDiscoveredPathManager: the
 * cache of discovered information by context, filled from the saved state. */
package org.eclipse.cdt.build.internal.core.scannerconfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredPathInfo;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.core.resources.IProject;

public class CfgDiscoveredPathManager {

	private static final CfgDiscoveredPathManager INSTANCE = new CfgDiscoveredPathManager();

	private final Map<InfoContext, DiscoveredPathInfo> cache = new HashMap<>();

	public static CfgDiscoveredPathManager getInstance() {
		return INSTANCE;
	}

	public synchronized DiscoveredPathInfo getDiscoveredInfo(IProject project, CfgInfoContext context) {
		return cache.computeIfAbsent(context.toInfoContext(),
				ctx -> DiscoveredScannerInfoStore.getInstance().loadDiscoveredScannerInfoFromState(project, ctx));
	}

	public synchronized void removeDiscoveredInfo(IProject project, CfgInfoContext context) {
		cache.remove(context.toInfoContext());
	}
}
