/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.CSourceEntry: a source folder entry. */
package org.eclipse.cdt.core.settings.model;

import java.util.Arrays;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IPath;

public final class CSourceEntry extends ACSettingEntry implements ICSourceEntry {

	private final IPath[] exclusionPatterns;

	/** An entry for a folder: its workspace path. */
	public CSourceEntry(IFolder rc, IPath[] exclusionPatterns, int flags) {
		this(rc.getFullPath().toString(), exclusionPatterns, flags | VALUE_WORKSPACE_PATH | RESOLVED);
	}

	public CSourceEntry(String value, IPath[] exclusionPatterns, int flags) {
		super(value, flags);
		this.exclusionPatterns = exclusionPatterns != null ? exclusionPatterns.clone() : new IPath[0];
	}

	@Override
	public IPath[] getExclusionPatterns() {
		return exclusionPatterns.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Arrays.equals(exclusionPatterns, ((CSourceEntry) obj).exclusionPatterns);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Arrays.hashCode(exclusionPatterns);
	}
}
