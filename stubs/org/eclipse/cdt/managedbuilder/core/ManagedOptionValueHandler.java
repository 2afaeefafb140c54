/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler: the default value handler. */
package org.eclipse.cdt.managedbuilder.core;

public class ManagedOptionValueHandler implements IManagedOptionValueHandler {

	private static ManagedOptionValueHandler handler;

	public ManagedOptionValueHandler() {
	}

	public static ManagedOptionValueHandler getManagedOptionValueHandler() {
		if (handler == null) {
			handler = new ManagedOptionValueHandler();
		}
		return handler;
	}

	/** The default handler does nothing, so the event is reported as not handled. */
	@Override
	public boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, int event) {
		return false;
	}

	/** By default every enumerated value is offered. */
	@Override
	public boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, String enumValue) {
		return true;
	}
}
