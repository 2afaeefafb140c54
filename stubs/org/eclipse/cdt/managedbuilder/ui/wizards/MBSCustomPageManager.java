/* Stand-in for CDT's org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager: the custom wizard
 * pages registered in /plugin.xml (extension point org.eclipse.cdt.managedbuilder.ui.newWizardPages),
 * their operations, and the page property store. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.registry.PluginXml;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.w3c.dom.Element;

public final class MBSCustomPageManager {

	/** Page id of the wizard's stock pages, under which the stock properties are kept. */
	public static final String PAGE_ID = "org.eclipse.cdt.managedbuilder.ui.wizard.platformPage";

	/** Stock property: id of the project type chosen in the wizard. */
	public static final String PROJECT_TYPE = "projectType";

	private static final String EXTENSION_POINT_ID = "org.eclipse.cdt.managedbuilder.ui.newWizardPages";

	/** A registered page. */
	private static final class PageData {
		final IWizardPage page;
		final IRunnableWithProgress operation;
		final Set<String> projectTypes = new HashSet<>();

		PageData(IWizardPage page, IRunnableWithProgress operation) {
			this.page = page;
			this.operation = operation;
		}
	}

	private static final Map<String, PageData> pages = new LinkedHashMap<>();
	private static final Map<String, Map<String, Object>> pageProperties = new HashMap<>();

	private MBSCustomPageManager() {
	}

	/** Forgets all pages and properties. */
	public static synchronized void init() {
		pages.clear();
		pageProperties.clear();
	}

	/** Reads the registered pages and creates each page and its operation. */
	public static synchronized void loadExtensions() {
		for (Element ext : PluginXml.getExtensions(EXTENSION_POINT_ID)) {
			for (Element element : PluginXml.children(ext, "wizardPage")) {
				String id = element.getAttribute("ID");
				String operationClass = element.getAttribute("operationClass");
				try {
					IWizardPage page = (IWizardPage) PluginXml.createInstance(element.getAttribute("pageClass"));
					IRunnableWithProgress operation = operationClass.isEmpty() ? null
							: (IRunnableWithProgress) PluginXml.createInstance(operationClass);
					PageData data = new PageData(page, operation);
					for (Element type : PluginXml.children(element, "projectType"))
						data.projectTypes.add(type.getAttribute("projectTypeID"));
					pages.put(id, data);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot create wizard page " + id, e);
				}
			}
		}
	}

	public static synchronized void addStockPageProperty(String key, Object value) {
		addPageProperty(PAGE_ID, key, value);
	}

	/** A page is visible when it names no project type or names the chosen one. */
	public static synchronized boolean isPageVisible(String pageID) {
		PageData data = pages.get(pageID);
		return data != null
				&& (data.projectTypes.isEmpty() || data.projectTypes.contains(getPageProperty(PAGE_ID, PROJECT_TYPE)));
	}

	/** The pages visible for the chosen project type, in registration order. */
	public static synchronized IWizardPage[] getCustomPages() {
		List<IWizardPage> result = new ArrayList<>();
		for (Map.Entry<String, PageData> entry : pages.entrySet()) {
			if (isPageVisible(entry.getKey()))
				result.add(entry.getValue().page);
		}
		return result.toArray(new IWizardPage[0]);
	}

	/** The operations of the visible pages, in page order. */
	public static synchronized IRunnableWithProgress[] getOperations() {
		List<IRunnableWithProgress> result = new ArrayList<>();
		for (Map.Entry<String, PageData> entry : pages.entrySet()) {
			if (isPageVisible(entry.getKey()) && entry.getValue().operation != null)
				result.add(entry.getValue().operation);
		}
		return result.toArray(new IRunnableWithProgress[0]);
	}

	public static synchronized void addPageProperty(String pageID, String key, Object data) {
		pageProperties.computeIfAbsent(pageID, id -> new HashMap<>()).put(key, data);
	}

	public static synchronized Object getPageProperty(String pageID, String key) {
		Map<String, Object> properties = pageProperties.get(pageID);
		return properties == null ? null : properties.get(key);
	}
}
