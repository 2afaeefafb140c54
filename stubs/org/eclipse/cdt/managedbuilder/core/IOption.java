/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.core.IOption: a build option and its value. */
package org.eclipse.cdt.managedbuilder.core;

public interface IOption extends IBuildObject {

	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int INCLUDE_PATH = 4;
	int PREPROCESSOR_SYMBOLS = 5;

	IOption getSuperClass();

	IHoldsOptions getOptionHolder();

	int getValueType() throws BuildException;

	/** The option's value, else its default value. */
	Object getValue();

	Object getDefaultValue();

	void setDefaultValue(Object v);

	String getStringValue() throws BuildException;

	boolean getBooleanValue() throws BuildException;

	void setValue(String value) throws BuildException;

	/** The id of the selected enumerated value. */
	String getSelectedEnum() throws BuildException;

	/** The command of the enumerated value with the given id. */
	String getCommand(String id) throws BuildException;

	/** The option's own command (string, boolean and list options). */
	String getCommand();

	/** The names of the enumerated values, in declaration order. */
	String[] getApplicableValues();

	IManagedOptionValueHandler getValueHandler();

	String getValueHandlerExtraArgument();
}
