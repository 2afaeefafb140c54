/* Stand-in for Eclipse CDT's org.eclipse.cdt.internal.core.settings.model.CFolderDescription: a working copy of a
 * folder's language settings, one per language of the configuration's tools. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSetting;
import org.eclipse.cdt.managedbuilder.internal.core.FolderInfo;

public class CFolderDescription implements ICFolderDescription {

	private final CConfigurationDescription configuration;
	private final List<CLanguageSetting> languageSettings = new ArrayList<>();

	CFolderDescription(CConfigurationDescription configuration, FolderInfo folderInfo) {
		this.configuration = configuration;
		for (String languageId : folderInfo.getLanguageIds()) {
			languageSettings.add(new CLanguageSetting(configuration, folderInfo, languageId));
		}
	}

	@Override
	public ICConfigurationDescription getConfiguration() {
		return configuration;
	}

	@Override
	public ICLanguageSetting[] getLanguageSettings() {
		return languageSettings.toArray(new ICLanguageSetting[0]);
	}

	void apply() {
		for (CLanguageSetting setting : languageSettings) {
			setting.apply();
		}
	}
}
