/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICResourceDescription: the C settings of a resource. */
package org.eclipse.cdt.core.settings.model;

public interface ICResourceDescription {

	ICConfigurationDescription getConfiguration();
}
