/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.buildproperties.BuildPropertyValue: a value of a
 * build property; the artefact types are those CDT declares. */
package org.eclipse.cdt.managedbuilder.internal.buildproperties;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;

public class BuildPropertyValue implements IBuildPropertyValue {

	private static final Map<String, String> ARTEFACT_TYPES = Map.of(
			"org.eclipse.cdt.build.core.buildArtefactType.exe", "Executable",
			"org.eclipse.cdt.build.core.buildArtefactType.staticLib", "Static Library",
			"org.eclipse.cdt.build.core.buildArtefactType.sharedLib", "Shared Library");

	private final String id;
	private final String name;

	public BuildPropertyValue(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The artefact type with this id; an id CDT does not declare is its own name. */
	public static BuildPropertyValue getArtefactType(String id) {
		return new BuildPropertyValue(id, ARTEFACT_TYPES.getOrDefault(id, id));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
}
