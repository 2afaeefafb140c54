/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IManagedOptionValueHandler: an option's value handler. */
package org.eclipse.cdt.managedbuilder.core;

public interface IManagedOptionValueHandler {

	/** The event of a value being applied to an option */
	int EVENT_APPLY = 4;

	boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument,
			int event);

	boolean isEnumValueAppropriate(IBuildObject configuration, IHoldsOptions holder, IOption option,
			String extraArgument, String enumValue);
}
