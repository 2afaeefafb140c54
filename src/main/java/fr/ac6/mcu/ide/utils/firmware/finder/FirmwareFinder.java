package fr.ac6.mcu.ide.utils.firmware.finder;

import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.utils.firmware.FirmwareUtilities;

import java.nio.file.Path;
import java.util.List;

/**
 * Looks for a local copy of the firmware package of one type for a target. Subclasses search the
 * given paths for the firmware the target uses.
 */
public abstract class FirmwareFinder {

	/** The target whose firmware is searched */
	protected ITargetObject target;
	/** Folders searched for firmware packages, in order */
	protected List<String> searchPathList;
	/**
	 * Set anew by each findFirmware call; subclasses poll it while walking the search paths.
	 */
	protected FirmwareFinderMonitor internalMonitor;

	private final Firmware.Type type;

	protected FirmwareFinder(Firmware.Type type) {
		this.type = type;
	}

	/**
	 * @return the folder of the package holding the given firmware, or null
	 */
	protected abstract Path find(Firmware firmware);

	/**
	 * Searches the given paths for the package of the target's firmware of this finder's type (the
	 * target's firmware merged with its parents').
	 *
	 * @return the package folder, or null when the target has no such firmware or none is found
	 */
	public Path findFirmware(ITargetObject target, List<String> searchPathList, FirmwareFinderMonitor monitor) {
		// The fields are set before find runs so subclasses read this call's target, paths and
		// monitor; two searches at once on one finder would overwrite each other's.
		this.target = target;
		this.searchPathList = searchPathList;
		this.internalMonitor = monitor;
		Firmware firmware = FirmwareUtilities.getFirmware(target, type);
		// This check means find is never given a null firmware.
		if (firmware == null) {
			return null;
		}
		return find(firmware);
	}
}
