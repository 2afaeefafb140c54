/*
 * Reacts to changes of the float-ABI option: when the soft-float value is selected, it sets the
 * FPU option in the same holder to its no-FPU value. Every float-ABI enum value is reported as
 * appropriate.
 */
package fr.ac6.mcu.ide.build.options;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;

public class FloatAbiValueHandler extends ManagedOptionValueHandler {
	
	private final String OPTION_FLOATABI_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi";
	private final String OPTION_FLOATABI_VALUE_SOFT_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.soft";
	private final String OPTION_FLOATABI_VALUE_SOFTFP_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.softfp";
	private final String OPTION_FLOATABI_VALUE_HARD_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi.hard";
	private final String OPTION_FLOATABI_VALUE_SOFT_NAME = "soft";
	/**
	 * The FPU option is found by superclass id in the same holder, and its no-FPU enum id is the
	 * value written into it.
	 */
	private final String OPTION_FPU_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu";
	private final String OPTION_FPU_VALUE_NO_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu.no";
	
	
	/**
	 * @see ManagedOptionValueHandler
	 */
	@Override
	public boolean handleValue(IBuildObject configuration, IHoldsOptions holder, IOption option, String extraArgument, int event) {
		
		// Neither event nor extraArgument is inspected, so the reset runs for any event whenever
		// the selected value is soft.
		try {
			// If "Soft Float Library" is selected, set Fpu to none, as it is not used in this mode 
			if (option.getSelectedEnum().equals(OPTION_FLOATABI_VALUE_SOFT_ID)) {
				
				IOption fpuOpt = holder.getOptionBySuperClassId(OPTION_FPU_ID);
				if (fpuOpt != null) {
					// Writes the enum id, not its display name, into the FPU option.
					fpuOpt.setValue(OPTION_FPU_VALUE_NO_ID);
				}
			}
		} catch (BuildException e) {
			// A BuildException is only printed, and the handler still returns true.
			e.printStackTrace();
		}

		return true;
	}
	
	/**
	 * @see ManagedOptionValueHandler
	 */
	@Override
	public boolean isEnumValueAppropriate(IBuildObject configuration,
			IHoldsOptions holder, IOption option, String extraArgument,
			String enumValue) {
			// No value is filtered out, so every float-ABI choice is offered whatever the MCU.
			return true;
	}

}
