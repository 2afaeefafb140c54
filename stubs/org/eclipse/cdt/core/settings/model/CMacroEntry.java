/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.CMacroEntry: a macro (name and value) entry. */
package org.eclipse.cdt.core.settings.model;

public final class CMacroEntry extends ACSettingEntry implements ICLanguageSettingEntry {

	private final String value;

	public CMacroEntry(String name, String value, int flags) {
		super(name, flags);
		this.value = value != null ? value : "";
	}

	@Override
	public String getValue() {
		return value;
	}
}
