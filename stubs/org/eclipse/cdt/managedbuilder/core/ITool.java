/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.ITool: a build tool and its options. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface ITool extends IHoldsOptions {

	/** The tool chain holding the tool, or the resource configuration of a file built on its own. */
	IBuildObject getParent();

	String getToolCommand();

	String getCommandLinePattern();

	String getOutputFlag();

	String getOutputPrefix();

	IManagedCommandLineGenerator getCommandLineGenerator();

	/** The flags the tool's options and its language settings give for building one input file. */
	String[] getToolCommandFlags(IPath inputFileLocation, IPath outputFileLocation) throws BuildException;

	/** Whether the tool takes input files with the given extension. */
	boolean buildsFileType(String extension);
}
