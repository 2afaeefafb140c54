/* Stand-in for Eclipse's resource handle: a workspace path backed by a real file or folder. */
package org.eclipse.core.internal.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public abstract class Resource implements IResource {

	protected final Workspace workspace;
	protected final IPath path;

	protected Resource(Workspace workspace, IPath path) {
		this.workspace = workspace;
		this.path = path;
	}

	/** The file or folder backing this resource. */
	protected java.io.File file() {
		return new java.io.File(workspace.getLocation(), path.toString());
	}

	@Override
	public boolean exists() {
		return file().exists();
	}

	@Override
	public String getName() {
		return path.segmentCount() == 0 ? "" : path.lastSegment();
	}

	@Override
	public IPath getLocation() {
		return Path.fromOSString(file().getAbsolutePath());
	}

	@Override
	public IPath getFullPath() {
		return path;
	}

	@Override
	public void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException {
		// Resources are read from disk on each call; no state is cached, so nothing to refresh.
	}

	/**
	 * The force flag is ignored, so disk contents are removed even where Eclipse would refuse them
	 * as out of sync.
	 */
	@Override
	public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
		if (!exists())
			throw error("Resource '" + path + "' does not exist.", null);
		try (Stream<java.nio.file.Path> walk = Files.walk(file().toPath())) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) walk.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		} catch (IOException e) {
			throw error("Could not delete '" + path + "'.", e);
		}
	}

	protected static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, ResourcesPlugin.PI_RESOURCES, 0, message, cause));
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && ((Resource) obj).path.equals(path)
				&& ((Resource) obj).workspace == workspace;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	/**
	 * Prints the class name and path, such as "Project /p", where Eclipse prints a type letter, as
	 * "P/p".
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + path;
	}
}
