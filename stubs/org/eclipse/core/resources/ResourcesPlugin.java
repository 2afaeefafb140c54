/* Stand-in for Eclipse's org.eclipse.core.resources.ResourcesPlugin: gives the plain-folder workspace. */
package org.eclipse.core.resources;

import org.eclipse.core.internal.resources.Workspace;

public final class ResourcesPlugin {

	public static final String PI_RESOURCES = "org.eclipse.core.resources";

	private static Workspace workspace;

	private ResourcesPlugin() {
	}

	public static synchronized IWorkspace getWorkspace() {
		// Made on first use; Eclipse throws when closed.
		if (workspace == null)
			workspace = new Workspace();
		return workspace;
	}
}
