/* Stand-in for CDT's org.eclipse.cdt.ui.newui.ICPropertyProvider: the property page hosting a tab. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.core.resources.IProject;

public interface ICPropertyProvider {

	IProject getProject();

	/** True when the page shows the properties of a project (not of a file or folder). */
	boolean isForProject();

	/** The resource description of the configuration shown. */
	ICResourceDescription getResDesc();
}
