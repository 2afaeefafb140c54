/*
 * Collects the plugin's shared constants: identifiers built from the plugin's unique id, directory
 * and file names that are joined into relative tool paths, downloader defaults, and title/message
 * pairs for error and confirmation dialogs. Path constants are composed from one another with the
 * platform File.separatorChar, so FLASHER_WIN_x86_BIN becomes windows\flasher\ac6_stm32flash.exe
 * on Windows and windows/flasher/ac6_stm32flash.exe elsewhere. Interface fields are initialized
 * when the interface is first used, and PLUGIN_ID calls into MCUIdePlugin at that moment, so every
 * derived id depends on that call.
 */
package fr.ac6.mcu.ide;

import java.io.File;

/**
 * All constants used in project.
 */
public interface IMCUIdeConstants {

	/**
	 * Computed once, when the interface initializes, from MCUIdePlugin.getUniqueIdentifier(); it
	 * does not change afterwards.
	 */
	public static final String PLUGIN_ID = MCUIdePlugin.getUniqueIdentifier();
	/**
	 * PLUGIN_ID with a dot appended, so qualified keys can be built as PREFIX + name.
	 */
	public static final String PREFIX = PLUGIN_ID + "."; //$NON-NLS-1$

	public static final String TOOLS_DIRECTORY = "tools"; //$NON-NLS-1$
	public static final String RESOURCES_DIRECTORY = "resources"; //$NON-NLS-1$
	public static final String FIRMWARES_DIRECTORY = "firmwares"; //$NON-NLS-1$
	/**
	 * Two segments joined by the platform separator, giving Ac6/SW4STM32 on Linux or Ac6\SW4STM32
	 * on Windows.
	 */
	public static final String ROAMING_DIRECTORY = "Ac6" + File.separatorChar //$NON-NLS-1$
			+ "SW4STM32"; //$NON-NLS-1$

	/**
	 * The default thread count and the maximum are both 4, so by default the downloader already
	 * runs at its cap.
	 */
	public static final int DOWNLOADER_THREAD_COUNT = 4; // default value
	public static final int DOWNLOADER_MAX_THREAD_COUNT = 4; // default value

	/**
	 * Both timeouts below are in milliseconds, matching their 15s and 30s notes, and the
	 * connection timeout is twice the read timeout.
	 */
	public static final int FIRMWARES_DOWNLOADER_MAX_ATTEMPT_COUNT = 3; // default value
	public static final boolean FIRMWARES_DOWNLOADER_PERFORMANCE_MODE = false; // default value
	public static final int FIRMWARES_DOWNLOADER_HTTP_READ_TIMEOUT = 15000; // default value (15s)
	public static final int FIRMWARES_DOWNLOADER_HTTP_CONNECTION_TIMEOUT = 30000; // default value (30s)

	/**
	 * Per-OS subdirectory names under the tools tree; only WINDOWS_TOOLS_DIR is built into longer
	 * paths in this interface.
	 */
	public static final String WINDOWS_TOOLS_DIR = "windows"; //$NON-NLS-1$
	public static final String LINUX_TOOLS_DIR = "linux"; //$NON-NLS-1$
	public static final String MAC_TOOLS_DIR = "mac"; //$NON-NLS-1$

	/**
	 * Resolves to windows, compiler and bin joined by the separator, for example
	 * windows\compiler\bin on Windows.
	 */
	public static final String COMPILER_WIN_x86_DIR = WINDOWS_TOOLS_DIR + File.separatorChar + "compiler" + File.separatorChar + "bin"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public static final String FLASHER_WIN_x86_DIR = WINDOWS_TOOLS_DIR + File.separatorChar + "flasher"; //$NON-NLS-1$
	/**
	 * Built on FLASHER_WIN_x86_DIR, so changing that directory also moves this executable path and
	 * FLASHER_ALGO_WIN_x86_DIR.
	 */
	public static final String FLASHER_WIN_x86_BIN = FLASHER_WIN_x86_DIR + File.separatorChar + "ac6_stm32flash.exe"; //$NON-NLS-1$
	public static final String FLASHER_ALGO_WIN_x86_DIR = FLASHER_WIN_x86_DIR + File.separatorChar + "algo"; //$NON-NLS-1$

	public static final String LOCAL_FIRMWARE_LIST_FILE = "local_firmwares"; //$NON-NLS-1$

	public static final String OPENOCD_DIR = "openocd"; //$NON-NLS-1$
	public static final String SCRIPTS_DIR = "scripts"; //$NON-NLS-1$

	/**
	 * Joins OPENOCD_DIR and SCRIPTS_DIR, for example openocd/scripts on Linux.
	 */
	public static final String OPENOCD_SCRIPTS_DIR = OPENOCD_DIR + File.separatorChar + SCRIPTS_DIR;

	/**
	 * Two separate board script folder names, board and st_board, each a single segment with no
	 * separator.
	 */
	public static final String OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR = "board"; //$NON-NLS-1$
	public static final String OPENOCD_SCRIPTS_BOARD_ST_DIR = "st_board"; //$NON-NLS-1$

	// Errors
	public static final String INTERNAL_ERROR_LOADING_BOARD = "Loading board definition error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD = "Loading additional board definition error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_BOARD_MSG = "Board definition not found"; //$NON-NLS-1$
	/**
	 * Shared title for the four numbered CMSIS messages below; MSG0 to MSG3 each describe a
	 * different failure, from a missing definition to an invalid one.
	 */
	public static final String INTERNAL_ERROR_LOADING_CMSIS = "Loadind board cmsis error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_CMSIS_MSG = "Cannot load board cmsis definition"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_CMSIS_MSG0 = "Board cmsis definition not found"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_CMSIS_MSG1 = "Cannot parse board cmsis definition"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_CMSIS_MSG2 = "Cmsis definition format is not correct"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_LOADING_CMSIS_MSG3 = "Cmsis definition is invalid"; //$NON-NLS-1$

	/**
	 * CrossCommandLineGenerator passes this title and message to MCUIdePlugin.errorDialog when a
	 * BuildException occurs while it forces toolchain flags.
	 */
	public static final String INTERNAL_ERROR_TOOLCHAIN_VALUE = "Auto-set toolchain value error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_TOOLCHAIN_VALUE_MSG = "Cannot set the toolchain default options"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_MAIN_TEMPLATE = "Creating main error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MAIN_TEMPLATE_MSG0 = "Add Main failure: cannot read main template source"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MAIN_TEMPLATE_MSG1 = "Add Main failure: cannot copy main template"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_SCRIPT_TEMPLATE = "Creating script error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG0 = "Create script failure: cannot read script template source"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG1 = "Create script failure: cannot copy script template"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE = "Creating minimal project error"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0 = "Create minimal project failure: cannot read template source"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1 = "Create minimal project failure: cannot copy template"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_DOWNLOAD_FIRMWARE = "Cannot download board firmware"; //$NON-NLS-1$
	/**
	 * MSG0 and MSG1 tell an invalid firmware URL apart from a proxy or link failure, while the
	 * extract messages cover a corrupted archive.
	 */
	public static final String INTERNAL_ERROR_DOWNLOAD_FIRMWARE_MSG0 = "Downloading firmware failure: firmware url invalid"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_DOWNLOAD_FIRMWARE_MSG1 = "Downloading firmware failure: proxy configuration or firmware link down"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_EXTRACT_FIRMWARE = "Cannot extract board firmware"; //$NON-NLS-1$
	public static final String INTERNAL_ERROR_EXTRACT_FIRMWARE_MSG0 = "Extracting firmware failure: firmware archive corrupted"; //$NON-NLS-1$

	public static final String INTERNAL_ERROR_PARENT_MCU_BOARD = "Not existing MCU"; //$NON-NLS-1$
	/**
	 * Ends with a colon and a space, so text concatenated after it reads as the value of a label.
	 */
	public static final String INTERNAL_ERROR_PARENT_MCU_BOARD_MSG = "The following board has an unknown MCU : "; //$NON-NLS-1$

	/**
	 * Confirmation pairs for an existing board, MCU and series; each message ends with a colon and
	 * no trailing space.
	 */
	public static final String INTERNAL_CONFIRM_DUPLICATED_BOARD = "This board already exists"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_BOARD_MSG = "Do you want to overwrite the board :"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_MCU = "This mcu already exists"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_MCU_MSG = "Do you want to overwrite the mcu :"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_FAMILY = "This serie already exists"; //$NON-NLS-1$
	public static final String INTERNAL_CONFIRM_DUPLICATED_FAMILY_MSG = "Do you want to overwrite the serie :"; //$NON-NLS-1$

}
