/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICLanguageSetting: the entries of one language. */
package org.eclipse.cdt.core.settings.model;

import java.util.List;

public interface ICLanguageSetting {

	/** The entries of the given kind (a new list). */
	List<ICLanguageSettingEntry> getSettingEntriesList(int kind);

	void setSettingEntries(int kind, List<ICLanguageSettingEntry> entries);
}
