/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICSettingEntry: a settings entry, its flags and kinds. */
package org.eclipse.cdt.core.settings.model;

public interface ICSettingEntry {

	int BUILTIN = 1;
	int READONLY = 1 << 1;
	int LOCAL = 1 << 2;
	int VALUE_WORKSPACE_PATH = 1 << 3;
	int RESOLVED = 1 << 4;

	int INCLUDE_PATH = 1;
	int MACRO = 1 << 2;
	int MACRO_FILE = 1 << 3;

	String getName();

	/** The name, except for a macro: its value. */
	String getValue();

	int getFlags();
}
