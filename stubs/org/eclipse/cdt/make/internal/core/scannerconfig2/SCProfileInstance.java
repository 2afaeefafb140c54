/* Stand-in for CDT's org.eclipse.cdt.make.internal.core.scannerconfig2.SCProfileInstance: a scanner
 * discovery profile bound to a project context, with its collector. */
package org.eclipse.cdt.make.internal.core.scannerconfig2;

import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollector;
import org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner;
import org.eclipse.cdt.make.core.scannerconfig.InfoContext;
import org.eclipse.cdt.make.internal.core.scannerconfig.DiscoveredScannerInfoStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class SCProfileInstance {

	/** Collector of the context; it collects nothing (no discovery runs) and cleans the saved state. */
	private static final class Collector implements IScannerInfoCollector, IScannerInfoCollectorCleaner {
		private final IProject project;
		private final InfoContext context;

		Collector(IProject project, InfoContext context) {
			this.project = project;
			this.context = context;
		}

		@Override
		public void deleteAll(IResource resource) {
			if (project.equals(resource))
				DiscoveredScannerInfoStore.getInstance().removeDiscoveredScannerInfoFromState(project, context);
		}
	}

	private final String profileId;
	private final IScannerInfoCollector collector;

	public SCProfileInstance(IProject project, InfoContext context, String profileId) {
		this.profileId = profileId;
		// Every profile id gets this same collector, unlike CDT, which makes the collector that
		// its profile declares.
		this.collector = new Collector(project, context);
	}

	public String getProfileId() {
		return profileId;
	}

	public IScannerInfoCollector getScannerInfoCollector() {
		return collector;
	}
}
