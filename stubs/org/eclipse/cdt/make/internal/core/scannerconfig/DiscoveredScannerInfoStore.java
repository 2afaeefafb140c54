/* Stand-in for CDT's org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore: the
 * saved discovered information of each context, kept in memory. */
package org.eclipse.cdt.make.internal.core.scannerconfig;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public final class DiscoveredScannerInfoStore {

	private static final DiscoveredScannerInfoStore INSTANCE = new DiscoveredScannerInfoStore();

	private final Map<InfoContext, DiscoveredPathInfo> states = new HashMap<>();

	private DiscoveredScannerInfoStore() {
	}

	public static DiscoveredScannerInfoStore getInstance() {
		return INSTANCE;
	}

	public synchronized void saveDiscoveredScannerInfoToState(IProject project, InfoContext context,
			DiscoveredPathInfo info) throws CoreException {
		states.put(context, info);
	}

	/** The saved information of the context, or an empty one. */
	public synchronized DiscoveredPathInfo loadDiscoveredScannerInfoFromState(IProject project, InfoContext context) {
		DiscoveredPathInfo info = states.get(context);
		return info != null ? info : new DiscoveredPathInfo(project);
	}

	public synchronized void removeDiscoveredScannerInfoFromState(IProject project, InfoContext context) {
		states.remove(context);
	}
}
