/* Stand-in for Eclipse's project resource: a sub-folder of the workspace folder; its description
 * and nature instances are kept in memory by the workspace. */
package org.eclipse.core.internal.resources;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.registry.PluginXml;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Projects count as open from creation, unlike Eclipse, which creates them closed and needs open
 * before reading the description; open here only checks existence. The description lives in memory
 * and is never written to a .project file, so it is lost with the workspace object.
 */
public class Project extends Container implements IProject {

	Project(Workspace workspace, IPath path) {
		super(workspace, path);
	}

	@Override
	public void create(IProgressMonitor monitor) throws CoreException {
		if (file().exists())
			throw error("Resource '" + path + "' already exists.", null);
		if (!file().mkdirs())
			throw error("Could not create project folder '" + file() + "'.", null);
		workspace.forgetProject(getName());
	}

	@Override
	public void create(IProjectDescription description, IProgressMonitor monitor) throws CoreException {
		create(monitor);
		setDescription(description, monitor);
	}

	@Override
	public void open(IProgressMonitor monitor) throws CoreException {
		checkExists();
	}

	@Override
	public void delete(boolean force, IProgressMonitor monitor) throws CoreException {
		super.delete(force, monitor);
		workspace.forgetProject(getName());
	}

	@Override
	public IFile getFile(String name) {
		return new File(workspace, path.append(name));
	}

	@Override
	public IFolder getFolder(String name) {
		return new Folder(workspace, path.append(name));
	}

	@Override
	public IProjectDescription getDescription() throws CoreException {
		checkExists();
		return workspace.getProjectInfo(getName()).description.copy();
	}

	/** Stores the natures and references; natures newly added are configured, removed ones deconfigured. */
	@Override
	public void setDescription(IProjectDescription description, IProgressMonitor monitor) throws CoreException {
		checkExists();
		Workspace.ProjectInfo info = workspace.getProjectInfo(getName());
		List<String> oldIds = Arrays.asList(info.description.getNatureIds());
		List<String> newIds = Arrays.asList(description.getNatureIds());
		for (String id : oldIds) {
			if (!newIds.contains(id)) {
				IProjectNature nature = getNature(id);
				if (nature != null)
					nature.deconfigure();
				info.natures.remove(id);
			}
		}
		info.description.setNatureIds(description.getNatureIds());
		info.description.setReferencedProjects(description.getReferencedProjects());
		for (String id : newIds) {
			if (!oldIds.contains(id)) {
				IProjectNature nature = getNature(id);
				if (nature != null)
					nature.configure();
			}
		}
	}

	@Override
	public IProjectNature getNature(String natureId) throws CoreException {
		checkExists();
		Workspace.ProjectInfo info = workspace.getProjectInfo(getName());
		IProjectNature nature = info.natures.get(natureId);
		if (nature != null)
			return nature;
		Map<String, String> registered = workspace.getNatureClasses();
		if (!Arrays.asList(info.description.getNatureIds()).contains(natureId) || !registered.containsKey(natureId))
			return null;
		try {
			nature = (IProjectNature) PluginXml.createInstance(registered.get(natureId));
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw error("Could not create project nature " + natureId + ".", e);
		}
		nature.setProject(this);
		info.natures.put(natureId, nature);
		return nature;
	}

	private void checkExists() throws CoreException {
		if (!exists())
			throw error("Project '" + getName() + "' does not exist.", null);
	}
}
