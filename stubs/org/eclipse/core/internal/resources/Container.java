/* Stand-in for Eclipse's container resource: a real folder whose children are its members. */
package org.eclipse.core.internal.resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public abstract class Container extends Resource implements IContainer {

	protected Container(Workspace workspace, IPath path) {
		super(workspace, path);
	}

	@Override
	public boolean exists() {
		return file().isDirectory();
	}

	@Override
	public IResource[] members() throws CoreException {
		if (!exists())
			throw error("Resource '" + path + "' does not exist.", null);
		java.io.File[] children = file().listFiles();
		List<IResource> result = new ArrayList<>();
		if (children != null) {
			Arrays.sort(children);
			for (java.io.File child : children) {
				IResource member = newMember(child);
				if (member != null)
					result.add(member);
			}
		}
		return result.toArray(new IResource[0]);
	}

	/** The handle for a child file or folder, or null if it is no member. */
	protected IResource newMember(java.io.File child) {
		IPath childPath = path.append(child.getName());
		return child.isDirectory() ? new Folder(workspace, childPath) : new File(workspace, childPath);
	}
}
