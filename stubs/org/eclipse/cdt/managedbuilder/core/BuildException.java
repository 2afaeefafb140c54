/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.BuildException: a checked build model error. */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public BuildException(String msg) {
		super(msg);
	}
}
