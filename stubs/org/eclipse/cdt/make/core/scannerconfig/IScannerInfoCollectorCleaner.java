/* Stand-in for CDT's org.eclipse.cdt.make.core.scannerconfig.IScannerInfoCollectorCleaner. */
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.resources.IResource;

public interface IScannerInfoCollectorCleaner {

	/** Forgets all discovered information of the resource. */
	void deleteAll(IResource resource);
}
