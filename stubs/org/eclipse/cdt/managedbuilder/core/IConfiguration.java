/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IConfiguration: a build configuration (Debug, Release). */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.cdt.managedbuilder.buildproperties.IBuildPropertyValue;
import org.eclipse.core.resources.IFile;

public interface IConfiguration extends IBuildObject {

	IManagedProject getManagedProject();

	IToolChain getToolChain();

	ITool[] getTools();

	/** The first tool that builds files with the given extension, or null. */
	ITool getToolFromInputExtension(String sourceExtension);

	IBuildPropertyValue getBuildArtefactType();

	String getArtifactExtension();

	void setArtifactExtension(String extension);

	IFolderInfo getRootFolderInfo();

	/** Gives the file its own settings: a copy of the tool that builds it. */
	IResourceConfiguration createResourceConfiguration(IFile file);

	/** The resource configuration of the file with this project-relative path, or null. */
	IResourceConfiguration getResourceConfiguration(String path);

	boolean getParallelDef();

	void setParallelDef(boolean parallel);
}
