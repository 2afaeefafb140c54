/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.ToolChain: a tool chain read from plugin.xml,
 * or a configuration's tool chain derived from one. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.internal.registry.PluginXml;
import org.w3c.dom.Element;

public class ToolChain extends HoldsOptions implements IToolChain {

	private final Configuration parent;
	private final List<ITool> tools = new ArrayList<>();

	/** Reads a toolChain element of plugin.xml. */
	public ToolChain(Element element, Map<String, BuildObject> registry) {
		parent = null;
		load(element, registry);
		for (Element child : PluginXml.children(element, "tool")) {
			tools.add(new Tool(this, child, registry));
		}
	}

	/** The tool chain of a new configuration: one tool of ours per tool of the super-class. */
	ToolChain(Configuration parent, ToolChain superClass, String id) {
		this.parent = parent;
		this.superClass = superClass;
		this.id = id;
		for (ITool tool : superClass.getTools()) {
			tools.add(new Tool(this, (Tool) tool, ManagedBuildManager.calculateChildId(tool.getId(), null)));
		}
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public ITool[] getTools() {
		List<ITool> inherited = superClass != null ? List.of(((ToolChain) superClass).getTools()) : List.of();
		return merge(inherited, tools, tool -> (ITool) ((Tool) tool).getSuperClass()).toArray(new ITool[0]);
	}
}
