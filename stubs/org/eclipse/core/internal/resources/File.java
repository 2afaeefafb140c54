/* Stand-in for Eclipse's file resource: a real file of the workspace. */
package org.eclipse.core.internal.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * exists reads the disk directly, unlike Eclipse, whose workspace tree sees disk changes only
 * after a refresh.
 */
public class File extends Resource implements IFile {

	File(Workspace workspace, IPath path) {
		super(workspace, path);
	}

	@Override
	public boolean exists() {
		return file().isFile();
	}

	@Override
	public void create(InputStream source, boolean force, IProgressMonitor monitor) throws CoreException {
		try (InputStream in = source) {
			if (file().exists())
				throw error("Resource '" + path + "' already exists.", null);
			if (!file().getParentFile().isDirectory())
				throw error("Parent of '" + path + "' does not exist.", null);
			if (in == null)
				Files.createFile(file().toPath());
			else
				Files.copy(in, file().toPath());
		} catch (IOException e) {
			throw error("Could not write '" + path + "'.", e);
		}
	}
}
