/*
 * Finds the directory of the HAL library package for the current target's MCU. It walks each
 * inherited search path with a FirmwarePackageRepository and returns the parent directory of the
 * first package whose family and version match. The version compared is the firmware's latest
 * version, and the family is the MCU's top family. It returns null when there is no MCU, no top
 * family, the family does not list the firmware, or no path holds a match.
 */
package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackage;
import fr.ac6.mcu.ide.utils.firmware.finder.packagefinder.FirmwarePackageRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class FirmwareHalFinder extends FirmwareFinder {

	public FirmwareHalFinder() {

		super(Firmware.Type.HAL_LIB);
	}

	@Override
	protected Path find(Firmware firmware) {

		var mcu = target.getMcu();
		if (mcu == null) {
			return null;
		}
		var family = mcu.getTopFamily();
		if (family == null) {
			return null;
		}

		return getFirmwarePackage(firmware, family);
	}

	private Path getFirmwarePackage(Firmware firmware, Family family) {

		if (family.getListFirmwares().contains(firmware)) {
			FirmwarePackage pack = null;
			try {
				// Paths are tried in list order and the first hit wins; an IOException from any
				// scan leaves the loop, so later paths are not tried and null is returned.
				for (var searchPath : searchPathList) {
					pack = new FirmwarePackageRepository(new File(searchPath).toPath(), family, firmware, internalMonitor)
							.getPackage(family, firmware);
					if (pack != null) {
						return pack.getParentDirectory();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
