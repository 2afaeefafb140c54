/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.Tool: a tool read from plugin.xml, or a
 * configuration's (or a file's) tool derived from one. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.core.settings.model.ICSettingEntry;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.internal.registry.PluginXml;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Element;

public class Tool extends HoldsOptions implements ITool {

	public static final String DEFAULT_PATTERN = "${COMMAND} ${FLAGS} ${OUTPUT_FLAG} ${OUTPUT_PREFIX}${OUTPUT} ${INPUTS}";

	private final IBuildObject parent;
	private String command;
	private String commandLinePattern;
	private String commandLineGeneratorClass;
	private IManagedCommandLineGenerator commandLineGenerator;
	private String outputFlag;
	private String outputPrefix;
	private List<String> sourceExtensions;
	private String languageId;

	/** Reads a tool element of plugin.xml (its inputType gives the sources and the language). */
	Tool(ToolChain parent, Element element, Map<String, BuildObject> registry) {
		this.parent = parent;
		load(element, registry);
		command = attribute(element, "command");
		commandLinePattern = attribute(element, "commandLinePattern");
		commandLineGeneratorClass = attribute(element, "commandLineGenerator");
		outputFlag = attribute(element, "outputFlag");
		outputPrefix = attribute(element, "outputPrefix");
		for (Element input : PluginXml.children(element, "inputType")) {
			if (sourceExtensions == null) {
				sourceExtensions = new ArrayList<>();
			}
			for (String ext : input.getAttribute("sources").split(",")) {
				sourceExtensions.add(ext.trim());
			}
			if (languageId == null) {
				languageId = attribute(input, "languageId");
			}
		}
	}

	/** A tool of a configuration's tool chain, or of a file's resource configuration. */
	Tool(IBuildObject parent, Tool superClass, String id) {
		this.parent = parent;
		this.superClass = superClass;
		this.id = id;
	}

	private static String attribute(Element element, String attributeName) {
		return element.hasAttribute(attributeName) ? element.getAttribute(attributeName) : null;
	}

	private Tool superTool() {
		return (Tool) superClass;
	}

	@Override
	public IBuildObject getParent() {
		return parent;
	}

	@Override
	public String getToolCommand() {
		String c = command == null && superClass != null ? superTool().getToolCommand() : command;
		return c != null ? c : "";
	}

	@Override
	public String getCommandLinePattern() {
		String p = commandLinePattern == null && superClass != null ? superTool().getCommandLinePattern()
				: commandLinePattern;
		return p != null ? p : DEFAULT_PATTERN;
	}

	@Override
	public String getOutputFlag() {
		String f = outputFlag == null && superClass != null ? superTool().getOutputFlag() : outputFlag;
		return f != null ? f : "";
	}

	@Override
	public String getOutputPrefix() {
		String p = outputPrefix == null && superClass != null ? superTool().getOutputPrefix() : outputPrefix;
		return p != null ? p : "";
	}

	private String generatorClassName() {
		return commandLineGeneratorClass == null && superClass != null ? superTool().generatorClassName()
				: commandLineGeneratorClass;
	}

	@Override
	public IManagedCommandLineGenerator getCommandLineGenerator() {
		if (commandLineGenerator == null) {
			String className = generatorClassName();
			if (className == null) {
				commandLineGenerator = ManagedCommandLineGenerator.getCommandLineGenerator();
			} else {
				try {
					commandLineGenerator = (IManagedCommandLineGenerator) PluginXml.createInstance(className);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create the command line generator " + className, e);
				}
			}
		}
		return commandLineGenerator;
	}

	private List<String> sources() {
		return sourceExtensions == null && superClass != null ? superTool().sources()
				: sourceExtensions != null ? sourceExtensions : List.of();
	}

	@Override
	public boolean buildsFileType(String extension) {
		// Only the extensions listed in an inputType's sources attribute count here, while CDT's
		// Tool also matches the source content types of its input types.
		return sources().contains(extension);
	}

	/** The language of the tool's sources, or null for a tool that takes no sources (linker). */
	public String getLanguageId() {
		return languageId == null && superClass != null ? superTool().getLanguageId() : languageId;
	}

	private Configuration getConfiguration() {
		if (parent instanceof ToolChain) {
			return (Configuration) ((ToolChain) parent).getParent();
		}
		if (parent instanceof ResourceConfiguration) {
			return (Configuration) ((ResourceConfiguration) parent).getParent();
		}
		return null;
	}

	/**
	 * For each option in order: a boolean gives its command when true; an enumerated option the
	 * command of its selected value; a string its value after its command; an include path or
	 * symbols option its command before each entry of that kind in the configuration's language
	 * settings for the tool's language.
	 */
	@Override
	public String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException {
		List<String> flags = new ArrayList<>();
		Configuration config = getConfiguration();
		for (IOption option : getOptions()) {
			String cmd = option.getCommand() != null ? option.getCommand() : "";
			// Only boolean, enumerated, string, include path and symbols options add flags here;
			// other kinds, such as libraries or string lists, add nothing, while CDT's Tool gives
			// them flags too.
			switch (option.getValueType()) {
			case IOption.BOOLEAN:
				// A false boolean adds nothing here, while CDT's Tool adds the option's
				// commandFalse when it has one.
				if (option.getBooleanValue() && !cmd.isEmpty()) {
					flags.add(cmd);
				}
				break;
			case IOption.ENUMERATED:
				String enumCommand = option.getCommand(option.getSelectedEnum());
				if (!enumCommand.isEmpty()) {
					flags.add(enumCommand);
				}
				break;
			case IOption.STRING:
				String value = option.getStringValue();
				if (!value.isEmpty()) {
					flags.add(cmd + value);
				}
				break;
			case IOption.INCLUDE_PATH:
			case IOption.PREPROCESSOR_SYMBOLS:
				if (config == null || getLanguageId() == null) {
					break;
				}
				boolean paths = option.getValueType() == IOption.INCLUDE_PATH;
				for (ICLanguageSettingEntry entry : ((FolderInfo) config.getRootFolderInfo()).getEntries(getLanguageId(),
						paths ? ICSettingEntry.INCLUDE_PATH : ICSettingEntry.MACRO)) {
					if (paths) {
						flags.add(cmd + resolve(config, entry));
					} else {
						flags.add(cmd + entry.getName() + (entry.getValue().isEmpty() ? "" : "=" + entry.getValue()));
					}
				}
				break;
			}
		}
		return flags.toArray(new String[0]);
	}

	/** The path of an include entry, with the project variables and workspace paths resolved. */
	private static String resolve(Configuration config, ICLanguageSettingEntry entry) {
		// Only ${ProjDirPath} and ${ProjName} are replaced here, so any other build macro stays in
		// the path as written, while CDT resolves its other build macros as well.
		IResource project = config.getManagedProject().getOwner();
		String path = entry.getValue();
		if (project.getLocation() != null) {
			path = path.replace("${ProjDirPath}", project.getLocation().toOSString());
		}
		path = path.replace("${ProjName}", project.getName());
		IPath root = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		if ((entry.getFlags() & ICSettingEntry.VALUE_WORKSPACE_PATH) != 0 && path.startsWith("/") && root != null) {
			path = root.append(path).toOSString();
		}
		return path;
	}
}
