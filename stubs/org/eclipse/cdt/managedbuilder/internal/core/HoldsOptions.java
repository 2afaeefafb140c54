/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.HoldsOptions: options of a tool chain or tool,
 * inherited from its super-class until set. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.internal.registry.PluginXml;
import org.w3c.dom.Element;

public abstract class HoldsOptions extends BuildObject implements IHoldsOptions {

	protected String superClassId;
	protected HoldsOptions superClass;
	private final Map<String, Option> options = new LinkedHashMap<>();

	/** Reads the id, name, super-class and option children of a plugin.xml element. */
	protected void load(Element element, Map<String, BuildObject> registry) {
		id = element.getAttribute("id");
		name = element.hasAttribute("name") ? element.getAttribute("name") : null;
		superClassId = element.hasAttribute("superClass") ? element.getAttribute("superClass") : null;
		registry.put(id, this);
		for (Element child : PluginXml.children(element, "option")) {
			Option option = new Option(this, child);
			options.put(option.getId(), option);
			registry.put(option.getId(), option);
		}
	}

	public void resolveReferences(Map<String, BuildObject> registry) {
		if (superClassId != null) {
			superClass = (HoldsOptions) registry.get(superClassId);
		}
	}

	public HoldsOptions getSuperClass() {
		return superClass;
	}

	@Override
	public String getName() {
		return name == null && superClass != null ? superClass.getName() : name;
	}

	@Override
	public IOption[] getOptions() {
		List<IOption> inherited = superClass != null ? List.of(superClass.getOptions()) : List.of();
		return merge(inherited, new ArrayList<IOption>(options.values()), IOption::getSuperClass)
				.toArray(new IOption[0]);
	}

	/** The option of exactly this id: this holder's own, else the super-class's. */
	@Override
	public IOption getOptionById(String optionId) {
		IOption option = options.get(optionId);
		if (option == null && superClass != null) {
			option = superClass.getOptionById(optionId);
		}
		return option;
	}

	@Override
	public IOption getOptionBySuperClassId(String optionId) {
		if (optionId == null) {
			return null;
		}
		for (IOption target : getOptions()) {
			for (IOption option = target; option != null; option = option.getSuperClass()) {
				if (optionId.equals(option.getId())) {
					return target;
				}
			}
		}
		return null;
	}

	/** The option of this holder to write a value into: an inherited option gets a child option here. */
	public IOption getOptionToSet(IOption option) {
		if (option.getOptionHolder() == this) {
			return option;
		}
		for (IOption own : options.values()) {
			for (IOption s = own.getSuperClass(); s != null; s = s.getSuperClass()) {
				if (s == option) {
					return own;
				}
			}
		}
		Option child = new Option(this, (Option) option, ManagedBuildManager.calculateChildId(option.getId(), null));
		options.put(child.getId(), child);
		return child;
	}

	/**
	 * The inherited elements, each replaced by our own element derived from it; our other elements
	 * are appended.
	 */
	protected static <T extends IBuildObject> List<T> merge(List<T> inherited, Collection<T> own,
			UnaryOperator<T> superOf) {
		List<T> result = new ArrayList<>(inherited);
		for (T ours : own) {
			int at = -1;
			T sup = superOf.apply(ours);
			for (int i = 0; sup != null && at < 0 && i < result.size(); i++) {
				for (T s = result.get(i); s != null; s = superOf.apply(s)) {
					if (s.getId().equals(sup.getId())) {
						at = i;
						break;
					}
				}
			}
			if (at >= 0) {
				result.set(at, ours);
			} else {
				result.add(ours);
			}
		}
		return result;
	}
}
