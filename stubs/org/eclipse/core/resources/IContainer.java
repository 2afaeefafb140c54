/* Stand-in for Eclipse's org.eclipse.core.resources.IContainer: a resource holding others. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IContainer extends IResource {

	IResource[] members() throws CoreException;
}
