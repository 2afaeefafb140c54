/* Stand-in for Eclipse's org.eclipse.ui.PlatformUI: the workbench is the SWT default display. */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public final class PlatformUI {

	private static final IWorkbench WORKBENCH = Display::getDefault;

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return WORKBENCH;
	}
}
