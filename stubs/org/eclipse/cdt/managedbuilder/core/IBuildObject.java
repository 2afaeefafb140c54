/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IBuildObject: an element of the managed build model. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {

	String getId();

	String getName();

	/** The id without its version suffix ("_major.minor.service"). */
	String getBaseId();
}
