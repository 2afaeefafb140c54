/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue: a build property value (artefact type). */
package org.eclipse.cdt.managedbuilder.buildproperties;

public interface IBuildPropertyValue {

	String getId();

	String getName();
}
