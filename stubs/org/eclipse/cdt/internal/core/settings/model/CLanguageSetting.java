/* Stand-in for Eclipse CDT's org.eclipse.cdt.internal.core.settings.model.CLanguageSetting: a working copy of the
 * entries of one language in a folder, by kind. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.internal.core.FolderInfo;

public class CLanguageSetting implements ICLanguageSetting {

	private final CConfigurationDescription configuration;
	private final FolderInfo folderInfo;
	private final String languageId;
	private final Map<Integer, List<ICLanguageSettingEntry>> entries;

	CLanguageSetting(CConfigurationDescription configuration, FolderInfo folderInfo, String languageId) {
		this.configuration = configuration;
		this.folderInfo = folderInfo;
		this.languageId = languageId;
		entries = folderInfo.getEntries(languageId);
	}

	@Override
	public List<ICLanguageSettingEntry> getSettingEntriesList(int kind) {
		return new ArrayList<>(entries.getOrDefault(kind, List.of()));
	}

	@Override
	public void setSettingEntries(int kind, List<ICLanguageSettingEntry> list) {
		configuration.checkWritable();
		entries.put(kind, new ArrayList<>(list));
	}

	void apply() {
		folderInfo.setEntries(languageId, entries);
	}
}
