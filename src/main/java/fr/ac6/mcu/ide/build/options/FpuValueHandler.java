/*
 * Filters the FPU option's enum choices by the project's MCU: No unit is always allowed, and the
 * MCU's own FPU name is allowed only when the MCU reports that it has one. Values are compared as
 * display names, not enum ids.
 */
package fr.ac6.mcu.ide.build.options;

import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedOptionValueHandler;

public class FpuValueHandler extends ManagedOptionValueHandler {
	
	private final String OPTION_FPU_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu";
	private final String OPTION_FPU_VALUE_NO_NAME = "No unit";
	
	/**
	 * @see ManagedOptionValueHandler
	 */
	@Override
	public boolean isEnumValueAppropriate(IBuildObject configuration,
			IHoldsOptions holder, IOption option, String extraArgument,
			String enumValue) {
				
		// The MCU is resolved from the configuration being edited, with PRJ_BUILD usage, rather
		// than from the project owner.
		Mcu mcu = 	new MCUIdeProjectTargetPartsManager(configuration,
				MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD).getMcu(configuration, false);
		// With no resolved MCU, only "No unit" is offered.
		if (mcu == null) {
			return enumValue.equals(OPTION_FPU_VALUE_NO_NAME);
		}
		if ((mcu != null) && (mcu.hasFpu() == true)) {
			
			// For an MCU whose FPU is X, the values X and No unit return true and every other
			// value returns false.
			if ((enumValue.equals(mcu.getFpu())) ||
				(enumValue.equals(OPTION_FPU_VALUE_NO_NAME))) {
				return true;
			}
			return false;
		} else {
			// An MCU without an FPU is treated like no MCU at all: only No unit is accepted.
			if (enumValue.equals(OPTION_FPU_VALUE_NO_NAME)) {
				return true;
			}
			return false;
		}
	}

}
