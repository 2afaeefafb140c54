/* Stand-in for Eclipse's org.eclipse.ui.IWorkbench: only its display. */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench {

	Display getDisplay();
}
