/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.util.CDataUtil: source entry exclusions. */
package org.eclipse.cdt.core.settings.model.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CDataUtil {

	private CDataUtil() {
	}

	/**
	 * Excludes the workspace path from (or includes it back into) the entries containing it: its
	 * path relative to the entry is added to (removed from) the entry's exclusion patterns. Excluding
	 * a source folder itself removes its entry. Files and folders are excluded alike.
	 */
	public static ICSourceEntry[] setExcluded(IPath path, boolean isFolder, boolean excluded, ICSourceEntry[] entries)
			throws CoreException {
		List<ICSourceEntry> result = new ArrayList<>();
		for (ICSourceEntry entry : entries) {
			IPath entryPath = new Path(entry.getValue());
			if (!entryPath.isPrefixOf(path)) {
				result.add(entry);
			} else if (entryPath.equals(path)) {
				if (!excluded) {
					result.add(entry);
				}
			} else {
				IPath relative = path.removeFirstSegments(entryPath.segmentCount());
				List<IPath> patterns = new ArrayList<>(Arrays.asList(entry.getExclusionPatterns()));
				boolean changed = excluded ? !patterns.contains(relative) && patterns.add(relative)
						: patterns.remove(relative);
				result.add(changed ? new CSourceEntry(entry.getValue(), patterns.toArray(new IPath[0]), entry.getFlags())
						: entry);
			}
		}
		return result.toArray(new ICSourceEntry[0]);
	}

	/** Whether the workspace path is in no entry, or excluded by the entry containing it. */
	public static boolean isExcluded(IPath path, ICSourceEntry[] entries) {
		for (ICSourceEntry entry : entries) {
			IPath entryPath = new Path(entry.getValue());
			if (entryPath.isPrefixOf(path)) {
				IPath relative = path.removeFirstSegments(entryPath.segmentCount());
				return Arrays.stream(entry.getExclusionPatterns()).anyMatch(pattern -> pattern.isPrefixOf(relative));
			}
		}
		return true;
	}
}
