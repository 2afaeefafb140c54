/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.BuildObject: id and name of a build model element. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;

public abstract class BuildObject implements IBuildObject {

	protected String id;
	protected String name;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBaseId() {
		return id.replaceFirst("_\\d+\\.\\d+\\.\\d+$", "");
	}

	@Override
	public String toString() {
		return name != null ? name : id;
	}
}
