/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry: an entry of a language setting. */
package org.eclipse.cdt.core.settings.model;

public interface ICLanguageSettingEntry extends ICSettingEntry {
}
