/* Stand-in for CDT's org.eclipse.cdt.ui.newui.AbstractCPropertyTab: base of the tabs of C/C++ property
 * pages; the page (ICPropertyProvider) drives it through handleTabEvent. */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICResourceDescription;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public abstract class AbstractCPropertyTab implements ICPropertyTab {

	/** The tab's own area, made by createControls(Composite). */
	protected Composite usercomp;

	public ICPropertyProvider page;

	@Override
	public void createControls(Composite parent, ICPropertyProvider provider) {
		page = provider;
		createControls(parent);
	}

	protected void createControls(Composite parent) {
		usercomp = new Composite(parent, SWT.NONE);
		usercomp.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	protected Group setupGroup(Composite comp, String name, int cols, int mode) {
		Group group = new Group(comp, SWT.NONE);
		group.setText(name);
		group.setLayout(new GridLayout(cols, false));
		if (mode != SWT.NONE)
			group.setLayoutData(new GridData(mode));
		return group;
	}

	@Override
	public void handleTabEvent(int kind, Object data) {
		switch (kind) {
		case ICPropertyTab.APPLY:
			if (canBeVisible())
				performApply(getResDesc(), (ICResourceDescription) data);
			break;
		case ICPropertyTab.DEFAULTS:
			if (canBeVisible())
				performDefaults();
			break;
		case ICPropertyTab.UPDATE:
			if (canBeVisible())
				updateData((ICResourceDescription) data);
			break;
		case ICPropertyTab.VISIBLE:
			setVisible(canBeVisible() && data != null);
			break;
		// Other event kinds are ignored here, while CDT's tab also acts on kinds such as OK,
		// CANCEL and DISPOSE.
		default:
			break;
		}
	}

	public void setVisible(boolean visible) {
		usercomp.setVisible(visible);
	}

	@Override
	public boolean canBeVisible() {
		return true;
	}

	protected ICResourceDescription getResDesc() {
		return page.getResDesc();
	}

	protected abstract void performApply(ICResourceDescription src, ICResourceDescription dst);

	protected abstract void performDefaults();

	protected abstract void updateData(ICResourceDescription cfg);

	protected abstract void updateButtons();
}
