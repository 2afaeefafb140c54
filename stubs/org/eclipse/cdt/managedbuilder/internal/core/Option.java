/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.Option: an option read from plugin.xml, or a
 * configuration's own option whose unset attributes come from its super-class. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;
import org.eclipse.core.internal.registry.PluginXml;
import org.w3c.dom.Element;

/**
 * Each attribute left unset here (name, value type, value, default, command, enumerated values,
 * value handler and its argument) comes from the super-class chain. getValue then falls back to
 * the default value, and after that to false for a boolean option or an empty string for any
 * other.
 */
public class Option extends BuildObject implements IOption {

	private record EnumeratedValue(String id, String name, String command) {
	}

	private final IHoldsOptions holder;
	private String superClassId;
	private Option superClass;
	private String valueType;
	private Object defaultValue;
	private Object value;
	private String command;
	private String valueHandlerClass;
	private String valueHandlerExtraArgument;
	private IManagedOptionValueHandler valueHandler;
	private List<EnumeratedValue> enumValues;

	/** Reads an option element of plugin.xml. */
	Option(IHoldsOptions holder, Element element) {
		this.holder = holder;
		id = element.getAttribute("id");
		name = attribute(element, "name");
		superClassId = attribute(element, "superClass");
		valueType = attribute(element, "valueType");
		command = attribute(element, "command");
		valueHandlerClass = attribute(element, "valueHandler");
		valueHandlerExtraArgument = attribute(element, "valueHandlerExtraArgument");
		String defaultText = attribute(element, "defaultValue");
		defaultValue = "boolean".equals(valueType) && defaultText != null ? Boolean.valueOf(defaultText) : defaultText;
		List<Element> enumElements = PluginXml.children(element, "enumeratedOptionValue");
		if (!enumElements.isEmpty()) {
			enumValues = new ArrayList<>();
			for (Element e : enumElements) {
				enumValues.add(new EnumeratedValue(e.getAttribute("id"), e.getAttribute("name"), attribute(e, "command")));
				if (defaultValue == null && "true".equals(e.getAttribute("isDefault"))) {
					defaultValue = e.getAttribute("id");
				}
			}
		}
	}

	/** A child of the given option, held by a configuration's tool chain or tool. */
	Option(IHoldsOptions holder, Option superClass, String id) {
		this.holder = holder;
		this.superClass = superClass;
		this.id = id;
	}

	private static String attribute(Element element, String attributeName) {
		return element.hasAttribute(attributeName) ? element.getAttribute(attributeName) : null;
	}

	public void resolveReferences(Map<String, BuildObject> registry) {
		if (superClassId != null) {
			superClass = (Option) registry.get(superClassId);
		}
	}

	@Override
	public IOption getSuperClass() {
		return superClass;
	}

	@Override
	public IHoldsOptions getOptionHolder() {
		return holder;
	}

	@Override
	public String getName() {
		return name == null && superClass != null ? superClass.getName() : name;
	}

	private String valueTypeName() {
		return valueType == null && superClass != null ? superClass.valueTypeName() : valueType;
	}

	@Override
	public int getValueType() throws BuildException {
		String type = valueTypeName();
		if (type == null) {
			throw new BuildException("Option " + id + " has no value type");
		}
		switch (type) {
		case "boolean":
			return BOOLEAN;
		case "enumerated":
			return ENUMERATED;
		case "string":
			return STRING;
		case "includePath":
			return INCLUDE_PATH;
		case "definedSymbols":
			return PREPROCESSOR_SYMBOLS;
		// Only these five value types are read here, so CDT's other types, such as string lists,
		// libraries and user objects, throw a BuildException in this stub, whereas CDT supports
		// them.
		default:
			throw new BuildException("Option " + id + " has an unknown value type: " + type);
		}
	}

	private void checkType(int... types) throws BuildException {
		int type = getValueType();
		for (int t : types) {
			if (t == type) {
				return;
			}
		}
		throw new BuildException("Bad value type for option " + id);
	}

	private Object getRawValue() {
		return value == null && superClass != null ? superClass.getRawValue() : value;
	}

	@Override
	public Object getValue() {
		Object val = getRawValue();
		if (val == null) {
			val = getDefaultValue();
		}
		if (val == null) {
			val = "boolean".equals(valueTypeName()) ? Boolean.FALSE : "";
		}
		return val;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue == null && superClass != null ? superClass.getDefaultValue() : defaultValue;
	}

	@Override
	public void setDefaultValue(Object v) {
		defaultValue = v;
	}

	@Override
	public String getStringValue() throws BuildException {
		checkType(STRING, ENUMERATED);
		return (String) getValue();
	}

	@Override
	public boolean getBooleanValue() throws BuildException {
		checkType(BOOLEAN);
		return (Boolean) getValue();
	}

	@Override
	public void setValue(String newValue) throws BuildException {
		checkType(STRING, ENUMERATED);
		value = newValue;
	}

	@Override
	public String getSelectedEnum() throws BuildException {
		checkType(ENUMERATED);
		return getStringValue();
	}

	private List<EnumeratedValue> enumeratedValues() {
		if (enumValues == null) {
			return superClass != null ? superClass.enumeratedValues() : List.of();
		}
		return enumValues;
	}

	@Override
	public String getCommand(String enumId) throws BuildException {
		checkType(ENUMERATED);
		for (EnumeratedValue e : enumeratedValues()) {
			if (e.id().equals(enumId)) {
				return e.command() != null ? e.command() : "";
			}
		}
		return "";
	}

	@Override
	public String getCommand() {
		return command == null && superClass != null ? superClass.getCommand() : command;
	}

	@Override
	public String[] getApplicableValues() {
		return enumeratedValues().stream().map(EnumeratedValue::name).toArray(String[]::new);
	}

	private String valueHandlerClassName() {
		return valueHandlerClass == null && superClass != null ? superClass.valueHandlerClassName() : valueHandlerClass;
	}

	@Override
	public IManagedOptionValueHandler getValueHandler() {
		if (valueHandler == null) {
			String className = valueHandlerClassName();
			if (className == null) {
				valueHandler = ManagedOptionValueHandler.getManagedOptionValueHandler();
			} else {
				try {
					valueHandler = (IManagedOptionValueHandler) PluginXml.createInstance(className);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create the value handler " + className, e);
				}
			}
		}
		return valueHandler;
	}

	@Override
	public String getValueHandlerExtraArgument() {
		return valueHandlerExtraArgument == null && superClass != null ? superClass.getValueHandlerExtraArgument()
				: valueHandlerExtraArgument;
	}
}
