/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.ResourceConfiguration: a file with its own
 * build settings, i.e. its own copy of the tool that builds it. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

public class ResourceConfiguration extends BuildObject implements IResourceConfiguration {

	private final Configuration parent;
	private final List<ITool> tools = new ArrayList<>();

	ResourceConfiguration(Configuration parent, String fileName) {
		this.parent = parent;
		id = ManagedBuildManager.calculateChildId(parent.getId(), null);
		name = fileName;
		int dot = fileName.lastIndexOf('.');
		ITool tool = dot < 0 ? null : parent.getToolFromInputExtension(fileName.substring(dot + 1));
		if (tool != null) {
			tools.add(new Tool(this, (Tool) tool, ManagedBuildManager.calculateChildId(tool.getId(), null)));
		}
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public ITool[] getTools() {
		return tools.toArray(new ITool[0]);
	}

	/** The tool chain of the configuration the file belongs to. */
	public IToolChain getBaseToolChain() {
		return parent.getToolChain();
	}
}
