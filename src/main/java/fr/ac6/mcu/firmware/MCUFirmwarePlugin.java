package fr.ac6.mcu.firmware;

import fr.ac6.mcu.firmware.core.FirmwareScript;
import fr.ac6.mcu.ide.MCUIdePlugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Gives the firmware scripts: built-in ones ship in the plug-in's firmware_scripts resource folder.
 */
public class MCUFirmwarePlugin {

	public static final String FIRMWARE_SCRIPTS_DIR = "firmware_scripts"; //$NON-NLS-1$
	public static final String SCRIPT_EXTENSION = ".xml"; //$NON-NLS-1$

	/**
	 * @return the built-in script of that name for that firmware version, see getFirmwareScriptFrom
	 */
	public static FirmwareScript getFirmwareScript(String scriptName, String version) {
		try {
			// A read error is printed, and the caller gets null as for a missing script.
			return getFirmwareScriptFrom(new File(MCUIdePlugin.getResourceLocation(), FIRMWARE_SCRIPTS_DIR), scriptName,
					version);
		} catch (URISyntaxException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The script file dir/name_version.xml when a version is given and that file exists, else
	 * dir/name.xml (a script for any version).
	 *
	 * @return the script, or null when there is no such file or it cannot be read
	 */
	public static FirmwareScript getFirmwareScriptFrom(File dir, String scriptName, String version) {
		File file = new File(dir, scriptName + "_" + version + SCRIPT_EXTENSION); //$NON-NLS-1$
		// With a null version the versioned name would end in "_null". Testing version first keeps
		// such a file from ever being chosen. For example, name "f4" and version "1.2" use
		// f4_1.2.xml when it exists, else f4.xml.
		if (version == null || !file.isFile()) {
			file = new File(dir, scriptName + SCRIPT_EXTENSION);
		}
		if (!file.isFile()) {
			return null;
		}
		try {
			return new FirmwareScript(file);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
