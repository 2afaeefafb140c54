/* Stand-in for CDT's org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager:
 * scanner discovery settings per configuration, kept in memory. Each call gives a working copy;
 * IScannerConfigBuilderInfo2.save() stores it. */
package org.eclipse.cdt.build.internal.core.scannerconfig2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.CoreException;

public class CfgScannerConfigProfileManager {

	/** Settings of one context. */
	private static final class Info implements IScannerConfigBuilderInfo2 {
		private final CfgInfoContext context;
		private boolean autoDiscoveryEnabled = true;
		private String selectedProfileId;
		private final Map<String, String> runCommands = new HashMap<>();

		Info(CfgInfoContext context) {
			this.context = context;
		}

		Info copy() {
			Info info = new Info(context);
			info.autoDiscoveryEnabled = autoDiscoveryEnabled;
			info.selectedProfileId = selectedProfileId;
			info.runCommands.putAll(runCommands);
			return info;
		}

		@Override
		public boolean isAutoDiscoveryEnabled() {
			return autoDiscoveryEnabled;
		}

		@Override
		public void setAutoDiscoveryEnabled(boolean enable) {
			autoDiscoveryEnabled = enable;
		}

		@Override
		public String getSelectedProfileId() {
			return selectedProfileId;
		}

		@Override
		public String getProviderRunCommand(String providerId) {
			return runCommands.get(providerId);
		}

		@Override
		public void setProviderRunCommand(String providerId, String command) {
			runCommands.put(providerId, command);
		}

		@Override
		public void save() throws CoreException {
			synchronized (saved) {
				saved.put(context, copy());
			}
		}
	}

	/**
	 * Saved settings live only in this static map for the life of the JVM; CDT stores them with
	 * the project's build settings instead.
	 */
	private static final Map<CfgInfoContext, Info> saved = new HashMap<>();

	public static ICfgScannerConfigBuilderInfo2Set getCfgScannerConfigBuildInfo(IConfiguration cfg) {
		CfgInfoContext context = new CfgInfoContext(cfg);
		Info info;
		synchronized (saved) {
			Info stored = saved.get(context);
			info = stored != null ? stored.copy() : new Info(context);
		}
		Map<CfgInfoContext, IScannerConfigBuilderInfo2> map = new HashMap<>();
		map.put(context, info);
		return new ICfgScannerConfigBuilderInfo2Set() {
			@Override
			public Map<CfgInfoContext, IScannerConfigBuilderInfo2> getInfoMap() {
				return map;
			}
		};
	}
}
