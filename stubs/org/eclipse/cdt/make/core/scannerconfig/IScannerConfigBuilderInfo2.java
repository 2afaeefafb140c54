/* Stand-in for CDT's org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2: the scanner
 * discovery settings of one context; they are kept, no discovery runs. */
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.runtime.CoreException;

public interface IScannerConfigBuilderInfo2 {

	boolean isAutoDiscoveryEnabled();

	void setAutoDiscoveryEnabled(boolean enable);

	String getSelectedProfileId();

	String getProviderRunCommand(String providerId);

	void setProviderRunCommand(String providerId, String command);

	/** Stores the settings, so later look-ups of this context see them. */
	void save() throws CoreException;
}
