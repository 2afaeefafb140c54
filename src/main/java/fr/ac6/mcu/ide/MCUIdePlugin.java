package fr.ac6.mcu.ide;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The plug-in's access to its id, its files, the user's roaming folders and the UI. The plug-in
 * root is found through the class path: its data is the class path resource "/resources".
 */
public class MCUIdePlugin {

	private static final String PLUGIN_ID = "fr.ac6.mcu.ide";

	private static final String RESOURCES = "/resources";
	private static final String CUSTOM_BOARD_DIR = "custom_boards";
	private static final String CUSTOM_BOARD_OPENOCD_DIR = "openocd";
	private static final String ADDITIONAL_DIR = "additional";

	/**
	 * System property holding comma-separated server URLs tried before the definitions' servers.
	 */
	public static final String TEST_SERVERS_PROPERTY = PLUGIN_ID + ".testServers";

	private MCUIdePlugin() {
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	/**
	 * @return the absolute path of the plug-in's resources folder
	 */
	public static String getResourceLocation() throws URISyntaxException, IOException {
		// The leading "/" makes the name absolute on the class path. new File(URI) only takes file
		// URIs, so the resources must be an unpacked folder, not a jar entry.
		URL url = MCUIdePlugin.class.getResource(RESOURCES);
		if (url == null) {
			throw new IOException("Plug-in resources not found on the class path");
		}
		return new File(url.toURI()).getAbsolutePath();
	}

	/**
	 * @return the user's folder of the plug-in, under the user's home folder
	 */
	public static String getRoamingLocation() {
		return System.getProperty("user.home") + File.separator + IMCUIdeConstants.ROAMING_DIRECTORY;
	}

	public static String getCustomBoardLocation() {
		// A test repository, when set, takes the place of the roaming folder.
		if (MCUIdeResources.testOrientedCustomBoardRepository != null) {
			return MCUIdeResources.testOrientedCustomBoardRepository.getAbsolutePath();
		}
		return getRoamingLocation() + File.separator + CUSTOM_BOARD_DIR;
	}

	public static String getCustomBoardOpenOCDScriptLocation() {
		return getCustomBoardLocation() + File.separator + CUSTOM_BOARD_OPENOCD_DIR;
	}

	/**
	 * @return the folder of additional (untested) target definitions and their firmware scripts
	 */
	public static File getAdditionalFile() {
		return new File(getRoamingLocation(), ADDITIONAL_DIR);
	}

	public static boolean hasAdditional() {
		return getAdditionalFile().isDirectory();
	}

	/**
	 * @return the URLs of system property {@link #TEST_SERVERS_PROPERTY}, or null when unset
	 */
	public static ArrayList<String> getTestServersUrl() {
		String servers = System.getProperty(TEST_SERVERS_PROPERTY);
		// An unset or blank property gives null, not an empty list. Entries are trimmed and blank
		// ones dropped: " a, ,b " gives [a, b].
		if (servers == null || servers.isBlank()) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for (String server : servers.split(",")) {
			if (!server.isBlank()) {
				list.add(server.trim());
			}
		}
		return list;
	}

	/**
	 * @return the active shell of the display, or a new shell when none is active
	 */
	public static Shell getShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		// A shell created here is not disposed by this class.
		return (shell != null) ? shell : new Shell(display);
	}

	public static Shell getActiveWorkbenchShell() {
		return getShell();
	}

	/**
	 * Shows the error in an error dialog and prints it to the standard error.
	 */
	public static void errorDialog(Shell shell, String title, String message, Throwable t) {
		System.err.println(title + ": " + message + ": " + t);
		// A null exception message becomes the text "null" in the status.
		IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, String.valueOf(t.getMessage()), t);
		ErrorDialog.openError(shell, title, message, status);
	}

	/**
	 * @param pluginRelativePath
	 *            for example "icons/info_icon.png"
	 */
	public static ImageDescriptor getImageDescriptor(String pluginRelativePath) {
		return ImageDescriptor.createFromURL(MCUIdePlugin.class.getResource("/" + pluginRelativePath));
	}
}
