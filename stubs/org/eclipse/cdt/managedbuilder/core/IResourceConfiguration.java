/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IResourceConfiguration: the build settings of one file. */
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceConfiguration extends IBuildObject {

	IConfiguration getParent();

	ITool[] getTools();
}
