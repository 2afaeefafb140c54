/*
 * Generates an OpenOCD configuration script for a board by filling a text template with values
 * taken from the board, its MCU and several plain-text mapping files. A lazily created singleton,
 * MappingResources, reads those mapping files once from the embedded resource folder and then from
 * an optional additional folder, so later entries override earlier ones for the same key. Each
 * generation call resolves the RAM size, interface script, target script, transport and CPU TAP
 * id, and expands them as macros in a temporary copy of the template. The result is written as
 * "<board name>.cfg" into the given directory, and an existing file of that name is reused without
 * regeneration.
 */
package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.swt.widgets.Shell;

public class OpenOCDScriptGenerator {
	private static String SCRIPT_EXT = ".cfg";
	private static String SCRIPT_TEMPLATE = "template_script_openocd";

	private static String TEMPLATE_VAR_BOARD_NAME = "BOARD_NAME";
	private static String TEMPLATE_VAR_MCU_NAME = "MCU_NAME";
	private static String TEMPLATE_VAR_FLASH_SIZE = "RAM_SIZE";
	private static String TEMPLATE_VAR_SCRIPT_DBGDEV = "SCRIPT_DBGDEV";
	private static String TEMPLATE_VAR_SCRIPT_FAMILY = "SCRIPT_FAMILY";
	private static String TEMPLATE_VAR_TRANSPORT = "TRANSPORT";
	private static String TEMPLATE_VAR_CPUTAPID = "CPUTAPID";

	private static String DEFAULT_DEV = "Default";

	private static String SUPPORTED_DEBUG_DEV_FILE = "debug_devices";
	private static String INTERFACE_MAPPING_FILE = "interface_mapping";
	private static String SCRIPTS_MAPPING_FILE = "scripts_mapping";
	private static String TRANSPORT_MAPPING_FILE = "transport_mapping";
	private static String CPUTAPID_MAPPING_FILE = "cputapid_mapping";

	private static String OPENOCD_DIRECTORY = "openocd";

	/**
	 * Holds every mapping read from disk; all lookups go through getInstance, so the files are
	 * read only on first use and the collections are shared by every caller afterwards.
	 */
	public final static class MappingResources {
		private static volatile MappingResources resource = null;
		public ArrayList<String> listSupportedDebugDev;
		public Map<String, ArrayList<String>> mapSupportedDebugDev;
		public Map<String, String> mapInterface;
		public Map<String, String> mapTargetScript;
		public Map<String, String> mapTransport;
		public Map<String, String> mapCputapid;
		
		private MappingResources() {
		 	listSupportedDebugDev = new ArrayList<String>();
		 	mapSupportedDebugDev = new HashMap<String, ArrayList<String>>();
			mapInterface = new HashMap<String, String>();
			mapTargetScript = new HashMap<String, String>();
			mapTransport = new HashMap<String, String>();
			mapCputapid = new HashMap<String, String>();
			loadMapping();
		}
		
		/**
		 * Double-checked lazy creation: the volatile field lets the unsynchronized first test see
		 * a fully built instance, and the second test inside the lock stops two threads from both
		 * loading the files.
		 */
		public static final MappingResources getInstance() {
			if (resource == null) {
	            synchronized (MCUIdeResources.class) {
	                if (resource == null) {
	                	resource = new MappingResources();
	                }
	            } 
			}
	        return resource;
		}
		
		/**
		 * Embedded files are loaded before the additional folder, so the additional folder wins on
		 * duplicate map keys and can only append new lines to the device list.
		 * initMapSupportedDebugDev must run after both loads, because it groups the combined list.
		 * If the resource location cannot be resolved, the exception is printed and every
		 * collection stays empty.
		 */
		private void loadMapping() {
			try {
				// load embedded mapping
				File OpenOCDResources = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + OPENOCD_DIRECTORY);
				loadSupportedDebugDev(new File(OpenOCDResources, SUPPORTED_DEBUG_DEV_FILE));
				loadInterface(new File(OpenOCDResources, INTERFACE_MAPPING_FILE));
				loadTargets(new File(OpenOCDResources, SCRIPTS_MAPPING_FILE));
				loadTransport(new File(OpenOCDResources, TRANSPORT_MAPPING_FILE));
				loadCputapid(new File(OpenOCDResources, CPUTAPID_MAPPING_FILE));
				
				// load additional folder (if applicable)
				if(MCUIdePlugin.hasAdditional()) {
					File OpenOCDExtraResources = new File(MCUIdePlugin.getAdditionalFile(), OPENOCD_DIRECTORY);
					if(OpenOCDExtraResources != null) {
						loadSupportedDebugDev(new File(OpenOCDExtraResources, SUPPORTED_DEBUG_DEV_FILE));
						loadInterface(new File(OpenOCDExtraResources, INTERFACE_MAPPING_FILE));
						loadTargets(new File(OpenOCDExtraResources, SCRIPTS_MAPPING_FILE));
						loadTransport(new File(OpenOCDExtraResources, TRANSPORT_MAPPING_FILE));
						loadCputapid(new File(OpenOCDExtraResources, CPUTAPID_MAPPING_FILE));
					}
				}
				
				initMapSupportedDebugDev();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		/**
		 * Keeps raw lines in first-seen order and drops blank lines and exact duplicates. Each
		 * line is later split into device and interface by initMapSupportedDebugDev. A missing
		 * file is ignored, so an absent additional file leaves the list unchanged.
		 */
		private void loadSupportedDebugDev(File file) {
			if((file == null) || !file.exists()) {
				return;
			}
			BufferedReader br = null;
			try {
				String sCurrentLine;
				br = new BufferedReader(new FileReader(file));
				while ((sCurrentLine = br.readLine()) != null) {
					if (sCurrentLine.isEmpty()) continue;
					if(!listSupportedDebugDev.contains(sCurrentLine)) {
						listSupportedDebugDev.add(sCurrentLine);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Groups interfaces by device. For example, lines "A::SWD" and "A::JTAG" give the key "A"
		 * with the list [SWD, JTAG]. Segments after the second one are ignored, and because the
		 * list holds no duplicate lines, no interface is added twice for the same device.
		 */
		private void initMapSupportedDebugDev() {
			for(String rawDevice : listSupportedDebugDev) {
				// Each line is "device::interface"; a line without "::" is skipped.
				String[] rawDevArray = rawDevice.split("::");
				if (rawDevArray.length < 2) continue;
				String debugDEV = rawDevArray[0];
				String debugIF = rawDevArray[1];
				if(!mapSupportedDebugDev.containsKey(debugDEV)) {
					mapSupportedDebugDev.put(debugDEV, new ArrayList<String>());
				}
				mapSupportedDebugDev.get(debugDEV).add(debugIF);
			}
		}
		
		private void loadTargets(File file) {
			if((file == null) || !file.exists()) {
				return;
			}
			BufferedReader br = null;
			try {
				String sCurrentLine;
				br = new BufferedReader(new FileReader(file));
				while ((sCurrentLine = br.readLine()) != null) {
					// Mapping lines are "key::value"; the key is lower-cased so lookups built from
					// lower-cased labels match. A later line, or the additional folder loaded
					// afterwards, overwrites an earlier value for the same key. A blank line or
					// one without "::" is skipped.
					String [] line = sCurrentLine.split("::");
					if (line.length < 2) continue;
					mapTargetScript.put(line[0].toLowerCase(), line[1]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Same "key::value" format and override rule as loadTargets. Keys are matched against the
		 * lower-cased text of the debug device.
		 */
		private void loadInterface(File file) {
			if((file == null) || !file.exists()) {
				return;
			}
			BufferedReader br = null;
			try {
				String sCurrentLine;
				br = new BufferedReader(new FileReader(file));
				while ((sCurrentLine = br.readLine()) != null) {
					String [] line = sCurrentLine.split("::");
					if (line.length < 2) continue;
					mapInterface.put(line[0].toLowerCase(),line[1]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Keys are expected in the form "device:interface", with single colons, matching the
		 * lookup string built in getTransport.
		 */
		private void loadTransport(File file) {
			if((file == null) || !file.exists()) {
				return;
			}
			BufferedReader br = null;
			try {
				String sCurrentLine;
				br = new BufferedReader(new FileReader(file));
				while ((sCurrentLine = br.readLine()) != null) {
					String [] line = sCurrentLine.split("::");
					if (line.length < 2) continue;
					mapTransport.put(line[0].toLowerCase(),line[1]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Keys are expected in the form "device:target:interface", matching getCputapid; the
		 * target part may be any ancestor name of the board.
		 */
		private void loadCputapid(File file) {
			if((file == null) || !file.exists()) {
				return;
			}
			BufferedReader br = null;
			try {
				String sCurrentLine;
				br = new BufferedReader(new FileReader(file));
				while ((sCurrentLine = br.readLine()) != null) {
					String [] line = sCurrentLine.split("::");
					if (line.length < 2) continue;
					mapCputapid.put(line[0].toLowerCase(),line[1]);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * A file already present for this board name is returned as-is, so changed mappings or a
	 * changed template take effect only after that file is removed. When the directory does not
	 * exist, nothing is written and null is returned.
	 */
	public static File generate(Board board, String location) {
		File scriptDir = new File(location);
		if(scriptDir.exists()) {
			// the script has already been generated
			File newScript = new File(scriptDir, board.getName() + SCRIPT_EXT);
			if((newScript != null) && newScript.exists()) {
				return newScript;
			}
		}

		String fileSourcePath = getScriptTemplateLocation();
		if((board == null) || (fileSourcePath == null)) {
			return null;
		}

		String boardName = board.getName();
		String mcuName = board.getParent().getName();
		String ramSize = getWorkAreaSize(board);
		String scriptIfc = getInterface(board);
		String scriptTgt = getTargetScript(board);
		String transport = getTransport(board);
		String cputapid = getCputapid(board);

		// Keys are macro names in the template; a null value, such as a missing RAM memory or
		// interface mapping, is passed on unchanged to the macro expansion.
		Map<String, String> mapRemplace = new HashMap<String,String>();
		mapRemplace.put(TEMPLATE_VAR_BOARD_NAME, boardName);
		mapRemplace.put(TEMPLATE_VAR_MCU_NAME, mcuName);
		mapRemplace.put(TEMPLATE_VAR_FLASH_SIZE, ramSize);
		mapRemplace.put(TEMPLATE_VAR_SCRIPT_DBGDEV,scriptIfc);
		mapRemplace.put(TEMPLATE_VAR_SCRIPT_FAMILY,scriptTgt);
		mapRemplace.put(TEMPLATE_VAR_TRANSPORT,transport);
		mapRemplace.put(TEMPLATE_VAR_CPUTAPID,cputapid);

		// generate the script
		if(scriptDir.exists()) {
			ByteArrayInputStream in = null;
			try {
				// The template is expanded from a temporary clone rather than from the resource
				// file itself, and the clone is read back through its URL.
				File templateFile = FileUtils.createTemporaryFileClone(new File(fileSourcePath));
				URL path = templateFile.toURI().toURL();

				String fileContents = ProcessHelper.readFromFile(path);
				// getReplaceKeys collects the macro names present in the template, and only those
				// are replaced with values from mapRemplace.
				fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, ProcessHelper.getReplaceKeys(fileContents),mapRemplace);
				in = new ByteArrayInputStream(fileContents.getBytes());
				File newScript = new File(scriptDir, board.getName() + SCRIPT_EXT);
				FileUtils.writeBytesToFile(in, newScript);
				// Grants read and write permission on the generated script after it is written.
				newScript.setReadable(true);
				newScript.setWritable(true);
				return newScript;
			} catch (FileNotFoundException e) {
				MCUIdePlugin.errorDialog(new Shell(),IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE,IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG1,e);
				e.printStackTrace();
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(new Shell(),IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE,IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG1,e);
				e.printStackTrace();
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
 		}
		return null;
	}

	/**
	 * Wraps an MCU and a debug device/interface pair in a throwaway custom board named ".custom",
	 * so the output file is always ".custom.cfg". An existing ".custom.cfg" in the directory is
	 * returned whatever device or interface is passed.
	 */
	public static File generate(Mcu mcu, ITargetPart.DebugDevice dbgDEV, ITargetPart.DebugInterface dbgIF, String location) {
		Board board = new Board("ac6_tmp_board");
		board.setName(".custom");
		board.setCustom(true);
		board.setMcuId(mcu.getId());
		board.addDbgDEV(dbgDEV);
		board.addDbgIF(dbgIF);

		return OpenOCDScriptGenerator.generate(board,location);
	}

	/**
	 * Builds the template path without checking that the file exists; a missing template surfaces
	 * later as an exception in generate. Resolution failures show a dialog and return null.
	 */
	private static String getScriptTemplateLocation() {
		try {
			File OpenOCDResources = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + OPENOCD_DIRECTORY);
			File scriptTemplate = new File(OpenOCDResources, SCRIPT_TEMPLATE);
	    	return scriptTemplate.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(new Shell(),IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE,IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG0,e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(new Shell(),IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE,IMCUIdeConstants.INTERNAL_ERROR_SCRIPT_TEMPLATE_MSG0,e);
		}
		return null;
	}

	/**
	 * The board's parent is cast to Mcu, so the board must sit directly under an MCU. The size of
	 * the first memory whose type is RAM is returned as its string form; null if there is none.
	 */
	private static String getWorkAreaSize(Board board) {
		// fetch MCU info from which we will get the RAM size
		Mcu mcu = (Mcu)board.getParent();

		for(Memory mem : mcu.getListMemories()) {
			if(mem.getType().equals(Memory.MEMORY_TYPE_RAM)) {
				return mem.getSize();
			}
		}
		return null;
	}

	/**
	 * Uses toString of the device, unlike the other lookups, which use its decoration label.
	 */
	private static String getInterface(Board board) {
		String dbgDEV = board.getDbgDEV().toString().toLowerCase();
		return MappingResources.getInstance().mapInterface.get(dbgDEV);
	}

	/**
	 * Starts from the board's grandparent (the MCU's parent). If no mapping is found for the real
	 * device anywhere up the parent chain, the whole search is repeated with the device label
	 * "default" and the same interface.
	 */
	private static String getTargetScript(Board board) {
		ITargetPart family = board.getParent().getParent();
		String dbgDEV = board.getDbgDEV().getDecorationLabel().toLowerCase();
		String dbgIF = board.getDbgIF().getDecorationLabel().toLowerCase();

		String targetScript = getTargetScript(family,dbgDEV,dbgIF);
		if (targetScript == null) {
			// fall back to the default dbgDEV
			return getTargetScript(family,DEFAULT_DEV.toLowerCase(),dbgIF);
		} else {
			return targetScript;
		}
	}

	/**
	 * Example: device label "ST-Link" and interface "SWD" give the key "st-link:swd". A missing or
	 * empty mapping yields "" so the template macro is still replaced.
	 */
	private static String getTransport(Board board) {
		String dbgDEV = board.getDbgDEV().getDecorationLabel().toLowerCase();
		String dbgIF = board.getDbgIF().getDecorationLabel().toLowerCase();

		String transport = MappingResources.getInstance().mapTransport.get(dbgDEV + ":" + dbgIF);
		if((transport == null) || transport.isEmpty())
			return "";
		return transport;
	}

	/**
	 * Unlike the target script, there is no retry with the default device; a miss anywhere up the
	 * chain yields "".
	 */
	private static String getCputapid(Board board) {
		String dbgDEV = board.getDbgDEV().getDecorationLabel().toLowerCase();
		ITargetPart family = board.getParent().getParent();
		String dbgIF = board.getDbgIF().getDecorationLabel().toLowerCase();

		String cputapid = getCputapid(family,dbgDEV,dbgIF);
		if((cputapid == null)||cputapid.isEmpty()) {
			return "";
		}else {
			return cputapid;
		}
	}

	/**
	 * Walks up the parent chain: for device "d", interface "i" and a target named "F4" whose
	 * parent is "STM32", it tries "d:f4:i", then "d:stm32:i", and so on to the root. An empty
	 * value counts as missing, and null is returned once the root is passed.
	 */
	private static String getTargetScript(ITargetPart target, String dbgDEV, String dbgIF) {
		String targetName = target.getName().toLowerCase();

		String script = MappingResources.getInstance().mapTargetScript.get(dbgDEV + ":" + targetName + ":" + dbgIF);
		if((script == null) || script.isEmpty()) {
			if(target.getParent() != null ) {
				return getTargetScript(target.getParent(),dbgDEV,dbgIF);
			} else {
				return null;
			}
		} else {
			return script;
		}
	}

	/**
	 * Same upward search as getTargetScript, over the CPU TAP id map.
	 */
	private static String getCputapid(ITargetPart target, String dbgDEV, String dbgIF) {
		String targetName = target.getName().toLowerCase();

		String cputapid = MappingResources.getInstance().mapCputapid.get(dbgDEV + ":" + targetName + ":" + dbgIF);
		if((cputapid == null) || cputapid.isEmpty()) {
			if(target.getParent() != null ) {
				return getCputapid(target.getParent(),dbgDEV,dbgIF);
			} else {
				return null;
			}
		} else {
			return cputapid;
		}
	}

	/**
	 * Returns the singleton's own list, so changes made by a caller are seen by every later
	 * caller.
	 */
	public static ArrayList<String> getListSupportedDebugDev() {
		return MappingResources.getInstance().listSupportedDebugDev;
	}

	/**
	 * Returns the singleton's own map, built from the combined device list, so changes made by a
	 * caller are visible to every other caller.
	 */
	public static Map<String,ArrayList<String>> getMapSupportedDebugDev() {
		return MappingResources.getInstance().mapSupportedDebugDev;
	}
}
