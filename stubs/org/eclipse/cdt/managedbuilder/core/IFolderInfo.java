/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IFolderInfo: the build settings of a folder in a configuration. */
package org.eclipse.cdt.managedbuilder.core;

public interface IFolderInfo extends IBuildObject {

	IConfiguration getParent();
}
