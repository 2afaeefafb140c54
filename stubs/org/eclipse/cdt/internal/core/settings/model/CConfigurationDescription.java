/* Stand-in for Eclipse CDT's org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription: a working copy of
 * a configuration's C settings. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICFolderDescription;
import org.eclipse.cdt.core.settings.model.ICSourceEntry;
import org.eclipse.cdt.core.settings.model.WriteAccessException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.FolderInfo;

public class CConfigurationDescription implements ICConfigurationDescription {

	private final CProjectDescription projectDescription;
	private final Configuration configuration;
	private final CFolderDescription rootFolder;
	private ICSourceEntry[] sourceEntries;
	private Map<String, String> referenceInfo;

	CConfigurationDescription(CProjectDescription projectDescription, Configuration configuration) {
		this.projectDescription = projectDescription;
		this.configuration = configuration;
		sourceEntries = configuration.getSourceEntries();
		referenceInfo = configuration.getReferenceInfo();
		rootFolder = new CFolderDescription(this, (FolderInfo) configuration.getRootFolderInfo());
	}

	/** The build configuration these are the settings of. */
	public IConfiguration getBuildConfiguration() {
		return configuration;
	}

	void checkWritable() {
		if (projectDescription.isReadOnly()) {
			throw new WriteAccessException();
		}
	}

	@Override
	public String getId() {
		return configuration.getId();
	}

	@Override
	public String getName() {
		return configuration.getName();
	}

	@Override
	public ICFolderDescription getRootFolderDescription() {
		return rootFolder;
	}

	@Override
	public ICSourceEntry[] getSourceEntries() {
		return sourceEntries.clone();
	}

	@Override
	public void setSourceEntries(ICSourceEntry[] entries) throws WriteAccessException {
		checkWritable();
		sourceEntries = entries.clone();
	}

	@Override
	public Map<String, String> getReferenceInfo() {
		return new LinkedHashMap<>(referenceInfo);
	}

	@Override
	public void setReferenceInfo(Map<String, String> refs) throws WriteAccessException {
		checkWritable();
		referenceInfo = new LinkedHashMap<>(refs);
	}

	void apply() {
		configuration.setSourceEntries(sourceEntries);
		configuration.setReferenceInfo(referenceInfo);
		rootFolder.apply();
	}
}
