/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IToolChain: a configuration's tool chain. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {

	/** The configuration owning this tool chain (null for a tool chain declared in plugin.xml). */
	IConfiguration getParent();

	ITool[] getTools();
}
