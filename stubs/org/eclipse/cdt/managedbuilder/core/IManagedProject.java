/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IManagedProject: a project's managed build model. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;

public interface IManagedProject extends IBuildObject {

	IResource getOwner();

	IConfiguration[] getConfigurations();

	/** Creates a configuration of this project from a configuration of its project type. */
	IConfiguration createConfiguration(IConfiguration parent, String id);
}
