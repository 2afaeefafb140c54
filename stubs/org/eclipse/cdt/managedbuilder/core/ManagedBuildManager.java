/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.ManagedBuildManager: reads the build definitions of
 * /plugin.xml and keeps each project's managed build model in memory. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;
import org.eclipse.cdt.managedbuilder.internal.core.BuildObject;
import org.eclipse.cdt.managedbuilder.internal.core.HoldsOptions;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.core.Option;
import org.eclipse.cdt.managedbuilder.internal.core.ProjectType;
import org.eclipse.cdt.managedbuilder.internal.core.ToolChain;
import org.eclipse.core.internal.registry.PluginXml;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.w3c.dom.Element;

public class ManagedBuildManager {

	private static final String BUILD_DEFINITIONS = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";

	private static Map<String, BuildObject> extensionElements;
	/** Build information by project name. */
	private static final Map<String, ManagedBuildInfo> buildInfos = new HashMap<>();
	private static final Random random = new Random();

	private ManagedBuildManager() {
	}

	/** The project types, tool chains, tools and options declared in plugin.xml, by id. */
	private static synchronized Map<String, BuildObject> getExtensionElements() {
		if (extensionElements == null) {
			Map<String, BuildObject> registry = new LinkedHashMap<>();
			for (Element extension : PluginXml.getExtensions(BUILD_DEFINITIONS)) {
				for (Element toolChain : PluginXml.children(extension, "toolChain")) {
					new ToolChain(toolChain, registry);
				}
				for (Element projectType : PluginXml.children(extension, "projectType")) {
					new ProjectType(projectType, registry);
				}
			}
			for (BuildObject element : registry.values()) {
				if (element instanceof HoldsOptions) {
					((HoldsOptions) element).resolveReferences(registry);
				} else if (element instanceof Option) {
					((Option) element).resolveReferences(registry);
				}
			}
			extensionElements = registry;
		}
		return extensionElements;
	}

	public static IProjectType getExtensionProjectType(String id) {
		BuildObject element = getExtensionElements().get(id);
		return element instanceof IProjectType ? (IProjectType) element : null;
	}

	/** Gives the project new, empty build information. */
	public static IManagedBuildInfo createBuildInfo(IResource resource) {
		ManagedBuildInfo info = new ManagedBuildInfo();
		buildInfos.put(resource.getName(), info);
		return info;
	}

	/** The build information of the project, or null when it has none (or no longer exists). */
	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		ManagedBuildInfo info = buildInfos.get(resource.getName());
		if (info != null && !resource.exists()) {
			buildInfos.remove(resource.getName());
			return null;
		}
		return info;
	}

	/** Creates the project's managed project, of the given type, into its build information. */
	public static IManagedProject createManagedProject(IResource resource, IProjectType parent) throws BuildException {
		ManagedBuildInfo info = buildInfos.get(resource.getName());
		if (info == null) {
			throw new BuildException("No build information for " + resource.getName());
		}
		ManagedProject project = new ManagedProject(resource, parent);
		info.setManagedProject(project);
		return project;
	}

	/** The id of an element derived from the element with the given id. */
	public static String calculateChildId(String id, String suffix) {
		if (suffix == null) {
			suffix = Integer.toString(random.nextInt(Integer.MAX_VALUE));
		}
		// Unlike CDT, which moves a version suffix to the end, this stub appends after it:
		// "a_1.2.3" gives "a_1.2.3.<n>", whose getBaseId keeps the version.
		return id + "." + suffix;
	}

	/**
	 * Sets the option's value in the holder (an inherited option gets a child option of the holder)
	 * and lets the option's value handler apply it.
	 */
	public static IOption setOption(IConfiguration config, IHoldsOptions holder, IOption option, String value) {
		if (option == null) {
			return null;
		}
		try {
			IOption retOpt = option;
			if (!option.getStringValue().equals(value)) {
				retOpt = ((HoldsOptions) holder).getOptionToSet(option);
				retOpt.setValue(value);
			}
			retOpt.getValueHandler().handleValue(config, holder, retOpt, retOpt.getValueHandlerExtraArgument(),
					IManagedOptionValueHandler.EVENT_APPLY);
			return retOpt;
		} catch (BuildException e) {
			return null;
		}
	}

	/** The model lives in memory, so saving only tells whether the project has build information. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		return getBuildInfo(project) != null;
	}

	public static IConfiguration getConfigurationForDescription(ICConfigurationDescription cfgDes) {
		return cfgDes instanceof CConfigurationDescription
				? ((CConfigurationDescription) cfgDes).getBuildConfiguration()
				: null;
	}

	public static ICConfigurationDescription getDescriptionForConfiguration(IConfiguration cfg) {
		if (cfg.getManagedProject() == null) {
			return null;
		}
		ICProjectDescription des = CoreModel.getDefault()
				.getProjectDescription((IProject) cfg.getManagedProject().getOwner(), false);
		if (des != null) {
			for (ICConfigurationDescription cfgDes : des.getConfigurations()) {
				if (cfgDes.getId().equals(cfg.getId())) {
					return cfgDes;
				}
			}
		}
		return null;
	}
}
