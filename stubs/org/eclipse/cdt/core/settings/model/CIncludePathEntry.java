/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.CIncludePathEntry: an include path entry. */
package org.eclipse.cdt.core.settings.model;

public final class CIncludePathEntry extends ACSettingEntry implements ICIncludePathEntry {

	public CIncludePathEntry(String name, int flags) {
		super(name, flags);
	}
}
