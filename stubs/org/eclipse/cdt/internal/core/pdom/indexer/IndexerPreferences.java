/* Stand-in for CDT's org.eclipse.cdt.internal.core.pdom.indexer.IndexerPreferences: the indexer
 * scope and properties of each project, kept in memory; no indexer runs. */
package org.eclipse.cdt.internal.core.pdom.indexer;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.IProject;

public class IndexerPreferences {

	public static final int SCOPE_INSTANCE = 0;
	public static final int SCOPE_PROJECT_PRIVATE = 1;
	public static final int SCOPE_PROJECT_SHARED = 2;

	private static final Map<IProject, Integer> scopes = new HashMap<>();
	/** Properties by scope key: "" for the instance scope, else scope and project name. */
	private static final Map<String, Properties> properties = new HashMap<>();

	private IndexerPreferences() {
	}

	public static synchronized int setScope(IProject project, int scope) {
		scopes.put(project, scope);
		return scope;
	}

	/** A copy of the properties of the project's current scope. */
	public static synchronized Properties getProperties(IProject project) {
		Properties result = new Properties();
		Properties stored = properties.get(key(project, scopes.getOrDefault(project, SCOPE_INSTANCE)));
		if (stored != null)
			result.putAll(stored);
		return result;
	}

	public static synchronized void setProperties(IProject project, int scope, Properties props) {
		Properties copy = new Properties();
		copy.putAll(props);
		properties.put(key(project, scope), copy);
	}

	private static String key(IProject project, int scope) {
		return scope == SCOPE_INSTANCE ? "" : scope + ":" + project.getName();
	}
}
