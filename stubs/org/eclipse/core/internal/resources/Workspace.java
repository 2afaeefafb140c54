/* Stand-in for Eclipse's workspace: a plain folder (system property osgi.instance.area, else
 * <user.home>/workspace); project descriptions and nature instances are kept in memory. */
package org.eclipse.core.internal.resources;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.internal.registry.PluginXml;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

public class Workspace implements IWorkspace {

	/** Status code of an invalid nature set (IResourceStatus.INVALID_NATURE_SET). */
	private static final int INVALID_NATURE_SET = 35;

	/** In-memory state of one project. */
	static final class ProjectInfo {
		final ProjectDescription description;
		final Map<String, IProjectNature> natures = new HashMap<>();

		ProjectInfo(String name) {
			description = new ProjectDescription(name);
		}
	}

	private final java.io.File location;
	private final WorkspaceRoot root;
	private final Map<String, ProjectInfo> projects = new HashMap<>();
	private Map<String, String> natureClasses;

	public Workspace() {
		String area = System.getProperty("osgi.instance.area");
		if (area == null || area.isEmpty()) {
			location = new java.io.File(System.getProperty("user.home"), "workspace");
		} else {
			location = new java.io.File(area.startsWith("file:") ? area.substring("file:".length()) : area);
		}
		root = new WorkspaceRoot(this);
	}

	java.io.File getLocation() {
		return location.getAbsoluteFile();
	}

	@Override
	public IWorkspaceRoot getRoot() {
		return root;
	}

	@Override
	public IProjectDescription newProjectDescription(String projectName) {
		return new ProjectDescription(projectName);
	}

	/**
	 * Only checks that each nature is registered; Eclipse also checks prerequisites, one-of-nature
	 * sets and cycles.
	 */
	@Override
	public IStatus validateNatureSet(String[] natureIds) {
		for (String id : natureIds) {
			if (!getNatureClasses().containsKey(id))
				return new Status(IStatus.ERROR, ResourcesPlugin.PI_RESOURCES, INVALID_NATURE_SET,
						"Project nature " + id + " does not exist.", null);
		}
		return Status.OK_STATUS;
	}

	synchronized ProjectInfo getProjectInfo(String name) {
		return projects.computeIfAbsent(name, ProjectInfo::new);
	}

	synchronized void forgetProject(String name) {
		projects.remove(name);
	}

	/** Registered natures (full id to class name), read from the plug-in's plugin.xml. */
	synchronized Map<String, String> getNatureClasses() {
		if (natureClasses == null) {
			natureClasses = new LinkedHashMap<>();
			String pluginId = null;
			for (Element ext : PluginXml.getExtensions("org.eclipse.core.resources.natures")) {
				if (pluginId == null)
					pluginId = PluginXml.getPluginId();
				for (Element runtime : PluginXml.children(ext, "runtime")) {
					for (Element run : PluginXml.children(runtime, "run"))
						natureClasses.put(pluginId + "." + ext.getAttribute("id"), run.getAttribute("class"));
				}
			}
		}
		return natureClasses;
	}
}
