/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICIncludePathEntry: an include path entry. */
package org.eclipse.cdt.core.settings.model;

public interface ICIncludePathEntry extends ICLanguageSettingEntry {
}
