/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IProjectType: a project type declared in plugin.xml. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;

public interface IProjectType extends IBuildObject {

	IConfiguration[] getConfigurations();

	IBuildPropertyValue getBuildArtefactType();
}
