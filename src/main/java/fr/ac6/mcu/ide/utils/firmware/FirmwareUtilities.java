package fr.ac6.mcu.ide.utils.firmware;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.process.internal.FirmwarePopulateEngine;

public class FirmwareUtilities {

	/**
	 * The firmware of the given type for a target: its own firmware of that type laid over the one
	 * merged from its parents (board, then MCU, then families).
	 *
	 * @return the merged firmware, or null when neither the target nor a parent has one
	 */
	public static Firmware getFirmware(ITargetPart target, Firmware.Type type) {
		// Ends the recursion above the topmost parent, whose getParent() gives null; a target with
		// no parent is merged with null.
		if (target == null) {
			return null;
		}
		return FirmwarePopulateEngine.unionFirmware(FirmwarePopulateEngine.getElementFirmware(target, type),
				getFirmware(target.getParent(), type));
	}
}
