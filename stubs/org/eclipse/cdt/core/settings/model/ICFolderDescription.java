/* Stand-in for Eclipse CDT's org.eclipse.cdt.core.settings.model.ICFolderDescription: the C settings of a folder. */
package org.eclipse.cdt.core.settings.model;

public interface ICFolderDescription extends ICResourceDescription {

	ICLanguageSetting[] getLanguageSettings();
}
