/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.FolderInfo: the settings of a folder in a
 * configuration; here the language-setting entries, per language and kind. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class FolderInfo extends BuildObject implements IFolderInfo {

	private final Configuration parent;
	private final Map<String, Map<Integer, List<ICLanguageSettingEntry>>> entries = new HashMap<>();

	/** The root folder of a configuration. */
	FolderInfo(Configuration parent) {
		this.parent = parent;
		id = parent.getId() + "/";
		name = "/";
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	/** The languages of the configuration's tools, in tool order. */
	public String[] getLanguageIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (ITool tool : parent.getTools()) {
			if (((Tool) tool).getLanguageId() != null) {
				ids.add(((Tool) tool).getLanguageId());
			}
		}
		return ids.toArray(new String[0]);
	}

	public List<ICLanguageSettingEntry> getEntries(String languageId, int kind) {
		return new ArrayList<>(entries.getOrDefault(languageId, Map.of()).getOrDefault(kind, List.of()));
	}

	/** A copy of the entries of the language, by kind. */
	public Map<Integer, List<ICLanguageSettingEntry>> getEntries(String languageId) {
		Map<Integer, List<ICLanguageSettingEntry>> copy = new HashMap<>();
		entries.getOrDefault(languageId, Map.of()).forEach((kind, list) -> copy.put(kind, new ArrayList<>(list)));
		return copy;
	}

	public void setEntries(String languageId, Map<Integer, List<ICLanguageSettingEntry>> byKind) {
		Map<Integer, List<ICLanguageSettingEntry>> copy = new HashMap<>();
		byKind.forEach((kind, list) -> copy.put(kind, new ArrayList<>(list)));
		entries.put(languageId, copy);
	}
}
