/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IHoldsOptions: a tool chain or tool with options. */
package org.eclipse.cdt.managedbuilder.core;

public interface IHoldsOptions extends IBuildObject {

	/** The options of this holder merged with those inherited from its super-class, ours first. */
	IOption[] getOptions();

	IOption getOptionById(String id);

	/** The option whose id, or the id of one of its super-classes, is the given id. */
	IOption getOptionBySuperClassId(String id);
}
