/* Stand-in for CDT's org.eclipse.cdt.make.core.scannerconfig.InfoContext: the project and the
 * instance (configuration) a piece of scanner discovery information belongs to. */
package org.eclipse.cdt.make.core.scannerconfig;

import java.util.Objects;

import org.eclipse.core.resources.IProject;

public final class InfoContext {

	private final IProject project;
	private final String instanceId;

	public InfoContext(IProject project) {
		this(project, null);
	}

	public InfoContext(IProject project, String instanceId) {
		this.project = project;
		this.instanceId = instanceId;
	}

	public IProject getProject() {
		return project;
	}

	public String getInstanceId() {
		return instanceId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof InfoContext && Objects.equals(project, ((InfoContext) obj).project)
				&& Objects.equals(instanceId, ((InfoContext) obj).instanceId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(project, instanceId);
	}
}
