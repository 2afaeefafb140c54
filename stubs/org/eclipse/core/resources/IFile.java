/* Stand-in for Eclipse's org.eclipse.core.resources.IFile: a real file of the workspace. */
package org.eclipse.core.resources;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFile extends IResource {

	/** Writes the stream to a new file; a null stream makes an empty file. */
	void create(InputStream source, boolean force, IProgressMonitor monitor) throws CoreException;
}
