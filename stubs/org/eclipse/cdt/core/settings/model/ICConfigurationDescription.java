/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICConfigurationDescription: the C settings of a
 * configuration. */
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;

public interface ICConfigurationDescription {

	String getId();

	String getName();

	ICFolderDescription getRootFolderDescription();

	ICSourceEntry[] getSourceEntries();

	void setSourceEntries(ICSourceEntry[] entries) throws CoreException, WriteAccessException;

	/** The referenced configurations: project name to configuration id (a copy). */
	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> refs) throws WriteAccessException;
}
