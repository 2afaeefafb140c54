/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.ProjectType: a projectType of plugin.xml. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.internal.buildproperties.BuildPropertyValue;
import org.eclipse.core.internal.registry.PluginXml;
import org.w3c.dom.Element;

public class ProjectType extends BuildObject implements IProjectType {

	private final IBuildPropertyValue buildArtefactType;
	private final List<IConfiguration> configurations = new ArrayList<>();

	/**
	 * Only id, name, buildArtefactType and the configuration children are read here, while CDT's
	 * ProjectType also reads attributes such as superClass and isAbstract.
	 */
	public ProjectType(Element element, Map<String, BuildObject> registry) {
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		buildArtefactType = element.hasAttribute("buildArtefactType")
				? BuildPropertyValue.getArtefactType(element.getAttribute("buildArtefactType"))
				: null;
		registry.put(id, this);
		for (Element child : PluginXml.children(element, "configuration")) {
			configurations.add(new Configuration(this, child, registry));
		}
	}

	@Override
	public IConfiguration[] getConfigurations() {
		return configurations.toArray(new IConfiguration[0]);
	}

	@Override
	public IBuildPropertyValue getBuildArtefactType() {
		return buildArtefactType;
	}
}
