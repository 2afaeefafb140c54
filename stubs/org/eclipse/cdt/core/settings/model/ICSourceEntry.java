/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICSourceEntry: a source folder and its exclusions. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public interface ICSourceEntry extends ICSettingEntry {

	/** Paths, relative to the entry, excluded from the build. */
	IPath[] getExclusionPatterns();
}
