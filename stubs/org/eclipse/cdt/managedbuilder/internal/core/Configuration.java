/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.Configuration: a configuration read from
 * plugin.xml, or a project's configuration created from one, with its C settings (source entries, references). */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.CSourceEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.internal.registry.PluginXml;
import org.eclipse.core.resources.IFile;
import org.w3c.dom.Element;

/**
 * Holds one configuration in memory, either read from plugin.xml or copied for a project from such
 * a configuration with a new tool chain whose id gets a random suffix. CDT's Configuration also
 * saves itself with the project's settings, which this stub does not.
 */
public class Configuration extends BuildObject implements IConfiguration {

	private final ProjectType projectType;
	private final ManagedProject managedProject;
	private final ToolChain toolChain;
	private final FolderInfo rootFolderInfo;
	private final Map<String, ResourceConfiguration> resourceConfigurations = new LinkedHashMap<>();
	private String artifactExtension;
	private boolean parallelDef;
	private ICSourceEntry[] sourceEntries;
	private Map<String, String> referenceInfo = new LinkedHashMap<>();

	/** Reads a configuration element of a project type in plugin.xml. */
	Configuration(ProjectType projectType, Element element, Map<String, BuildObject> registry) {
		this.projectType = projectType;
		managedProject = null;
		id = element.getAttribute("id");
		name = element.getAttribute("name");
		artifactExtension = element.hasAttribute("artifactExtension") ? element.getAttribute("artifactExtension") : null;
		registry.put(id, this);
		toolChain = new ToolChain(PluginXml.children(element, "toolChain").get(0), registry);
		// A configuration read from plugin.xml gets no root folder info in this stub, whereas in
		// CDT every configuration has one.
		rootFolderInfo = null;
	}

	/** A project's configuration created from a configuration of its project type. */
	Configuration(ManagedProject managedProject, Configuration parent, String id) {
		this.managedProject = managedProject;
		this.projectType = parent.projectType;
		this.id = id;
		name = parent.getName();
		artifactExtension = parent.getArtifactExtension();
		toolChain = new ToolChain(this, parent.toolChain, ManagedBuildManager.calculateChildId(parent.toolChain.getId(), null));
		rootFolderInfo = new FolderInfo(this);
		// As CDT: one source entry, the whole project
		sourceEntries = new ICSourceEntry[] { new CSourceEntry(managedProject.getOwner().getFullPath().toString(), null,
				ICSettingEntry.VALUE_WORKSPACE_PATH | ICSettingEntry.RESOLVED) };
	}

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	@Override
	public ITool[] getTools() {
		return toolChain.getTools();
	}

	@Override
	public ITool getToolFromInputExtension(String sourceExtension) {
		for (ITool tool : getTools()) {
			if (tool.buildsFileType(sourceExtension)) {
				return tool;
			}
		}
		return null;
	}

	@Override
	public IBuildPropertyValue getBuildArtefactType() {
		return projectType.getBuildArtefactType();
	}

	@Override
	public String getArtifactExtension() {
		return artifactExtension;
	}

	@Override
	public void setArtifactExtension(String extension) {
		artifactExtension = extension;
	}

	@Override
	public IFolderInfo getRootFolderInfo() {
		return rootFolderInfo;
	}

	@Override
	public IResourceConfiguration createResourceConfiguration(IFile file) {
		String path = file.getFullPath().removeFirstSegments(1).toString();
		ResourceConfiguration rc = new ResourceConfiguration(this, file.getName());
		resourceConfigurations.put(path, rc);
		return rc;
	}

	@Override
	public IResourceConfiguration getResourceConfiguration(String path) {
		return resourceConfigurations.get(path);
	}

	@Override
	public boolean getParallelDef() {
		return parallelDef;
	}

	@Override
	public void setParallelDef(boolean parallel) {
		parallelDef = parallel;
	}

	public ICSourceEntry[] getSourceEntries() {
		return sourceEntries.clone();
	}

	public void setSourceEntries(ICSourceEntry[] entries) {
		sourceEntries = entries.clone();
	}

	public Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<>(referenceInfo);
	}

	public void setReferenceInfo(Map<String, String> refs) {
		referenceInfo = new LinkedHashMap<>(refs);
	}
}
