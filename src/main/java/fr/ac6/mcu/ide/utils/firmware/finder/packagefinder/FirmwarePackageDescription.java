package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

/**
 * What a firmware package descriptor says about its package: the MCU series it is for (e.g. "F4")
 * and its firmware version (e.g. "1.27.0").
 */
public class FirmwarePackageDescription {

	/**
	 * The series exactly as written in the release, e.g. "F4" for FW.F4.1.27.0.
	 */
	private final String mcuFamily;
	/**
	 * Kept as text: compared as strings, "1.9.0" sorts after "1.27.0".
	 */
	private final String firmwareVersion;

	public FirmwarePackageDescription(String mcuFamily, String firmwareVersion) {
		this.mcuFamily = mcuFamily;
		this.firmwareVersion = firmwareVersion;
	}

	public String getMcuFamily() {
		return mcuFamily;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}
}
