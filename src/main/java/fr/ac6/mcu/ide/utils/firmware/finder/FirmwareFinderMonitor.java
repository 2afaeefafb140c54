package fr.ac6.mcu.ide.utils.firmware.finder;

/**
 * Lets the caller of a firmware search stop it: the package walk ends as soon as this answers true.
 */
public interface FirmwareFinderMonitor {

	/**
	 * Polled during the package walk; true stops it at the next poll.
	 */
	public boolean isCanceled();
}
