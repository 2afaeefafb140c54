/* Stand-in for CDT's org.eclipse.cdt.ui.newui.ICPropertyTab: a tab of a C/C++ property page and the
 * events the page sends it. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.swt.widgets.Composite;

public interface ICPropertyTab {

	int APPLY = 1;
	int DEFAULTS = 3;
	int UPDATE = 4;
	int VISIBLE = 5;

	void createControls(Composite parent, ICPropertyProvider provider);

	void handleTabEvent(int kind, Object data);

	boolean canBeVisible();
}
