/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ACSettingEntry: name and flags of an entry; entries are
 * equal when of the same class with the same flags, name and value. */
package org.eclipse.cdt.core.settings.model;

import java.util.Objects;

public abstract class ACSettingEntry implements ICSettingEntry {

	private final String name;
	private final int flags;

	ACSettingEntry(String name, int flags) {
		this.name = name;
		this.flags = flags;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return name;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		ACSettingEntry other = (ACSettingEntry) obj;
		return flags == other.flags && Objects.equals(name, other.name) && Objects.equals(getValue(), other.getValue());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), name, flags, getValue());
	}

	@Override
	public String toString() {
		return name;
	}
}
