/*
 * Loads board, MCU and family definitions from XML files into one lazily built shared instance,
 * and answers lookups, OpenOCD script searches and SVD device loads against them. The constructor
 * reads the bundled definitions first, then custom boards from the user's board directory, then an
 * optional additional directory. That order matters because each later step checks for entries
 * already loaded. Each target kind is kept twice: a full set including obsolete parts, which the
 * loaders fill, and a non-obsolete view that filterObsoleteTargets derives on demand whenever the
 * view is empty. Load and parse errors are shown in error dialogs and leave the sets with whatever
 * was read before the failure.
 */
package fr.ac6.mcu.ide;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.ITargetPart.MarketingStatus;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;
import fr.ac6.mcu.ide.parser.SVDParser;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.xml.sax.SAXException;

public final class MCUIdeResources {

	/**
	 * Volatile so the unsynchronized null check in getInstance only ever sees a fully constructed
	 * instance; double-checked locking needs this to avoid handing out a half-initialized object.
	 */
	private static volatile MCUIdeResources resource = null;

	/**
	 * The instance while its constructor runs: a board or MCU that looks up its parent during the
	 * load (an overwrite of an existing board) gets it instead of building another instance.
	 */
	private static MCUIdeResources loading = null;

	//Test oriented constants
	private static File testOrientedSupportedTargetsBoardDefFile = null;
	protected static File testOrientedCustomBoardRepository = null;

	// Application resources
	public static String RESOURCES_DIR = "resources";
	public static String BOARD_DEF_DIR = "board_def";
	/**
	 * Built from BOARD_DEF_DIR with the platform separator, e.g. board_def/supported on Unix. It
	 * is computed once at class initialization, so changing BOARD_DEF_DIR later does not update
	 * it.
	 */
	public static String SUPPORTED_BOARD_DIR = BOARD_DEF_DIR + File.separatorChar + "supported";
	public static String BASE_PROJECT_DIR = "base_project";
	public static String BASE_LIB_DIR = "base_lib";
	public static String TEMPLATES_DIR = "templates";
	public static String CMSIS_DIR = "cmsis";

	/**
	 * Folder names under CMSIS_DIR; loadCMSISDevice resolves SVD files as <resource
	 * location>/cmsis/STMicroelectronics_CMSIS_SVD/<name>.
	 */
	public static String STM_CMSIS_SVD_DIR = "STMicroelectronics_CMSIS_SVD";
	public static String ARM_CMSIS_SVD_DIR = "ARM_CMSIS_SVD";
	public static String EXTENSION_SVD =  ".svd";

	// DB data
	private ArrayList<String> listServers;
	/**
	 * Non-obsolete views of the full sets. An empty view is read as not yet filtered, so the
	 * getters rebuild it from the full sets with filterObsoleteTargets.
	 */
	private Set<Board> supportedBoardSet;
	/**
	 * Full sets, obsolete parts included, filled by the three loaders; the views are derived from
	 * these rather than fed by the loaders.
	 */
	private Set<Board> supportedIncludingObsoleteOnesBoardSet;
	private Set<Mcu> supportedMcuSet;
	private Set<Mcu> supportedIncludingObsoleteOnesMcuSet;
	private Set<Family> supportedFamilySet;
	private Set<Family> supportedIncludingObsoleteOnesFamilySet;

	//Used for merge :
	boolean toOverwrite = false;

	private MCUIdeResources() {
		loading = this;
		listServers = new ArrayList<String>();
		supportedBoardSet = new HashSet<Board>();
		supportedIncludingObsoleteOnesBoardSet = new HashSet<Board>();
		supportedMcuSet = new HashSet<Mcu>();
		supportedIncludingObsoleteOnesMcuSet = new HashSet<Mcu>();
		supportedFamilySet = new HashSet<Family>();
		supportedIncludingObsoleteOnesFamilySet = new HashSet<Family>();
		// Order matters: custom boards are skipped when equal to a bundled one, and additional
		// targets are checked for duplicates against both earlier sources and need their MCU
		// already present.
		loadListSupportedTargets();
		loadListCustomTargets();
		loadListAdditionalTargets();
	}

	public static final MCUIdeResources getInstance() {
		// The first check runs without the lock, so the common path is cheap once the instance
		// exists.
		if (resource == null) {
			synchronized (MCUIdeResources.class) {
				// Java monitors are reentrant, so a call made by the constructing thread during
				// the load reaches this line and gets the partly built instance. Any other thread
				// waits at the lock until construction ends, by which point loading is null again.
				if (loading != null) {
					return loading;
				}
				if (resource == null) {
					try {
						resource = new MCUIdeResources();
					} finally {
						loading = null;
					}
				}
			}
		}
		return resource;
	}

	/**
	 * Drops every custom board from both board sets and reloads them from the custom board
	 * directory, leaving bundled and additional boards in place.
	 */
	public void forceRefreshCustomBoardSet(){
		// All these operation ensure proper supportedBoardSet and supportedIncludingObsoleteOnesBoardSet filtering

		// - To make sure supportedBoardSet is initialized
		getSupportedBoardSet(false);

		// - To clear custom boards from the 2 sets
		Set<Board> _supportedIncludingObsoleteOnesBoardSet = new HashSet<Board>();
		// Iterating a copy lets the loop remove from the real set; removing from a HashSet while
		// iterating it would throw ConcurrentModificationException.
		_supportedIncludingObsoleteOnesBoardSet.addAll(supportedIncludingObsoleteOnesBoardSet);
		for(Board board : _supportedIncludingObsoleteOnesBoardSet) {
			if(board.isCustom()) {
				supportedIncludingObsoleteOnesBoardSet.remove(board);
				supportedBoardSet.remove(board);
			}
		}

		// - To load, parse and filter custom boards
		loadListCustomTargets();
		// Only custom boards need adding here; the non-obsolete bundled ones are already in the
		// view from the call above.
		for(Board board : supportedIncludingObsoleteOnesBoardSet) {
			if(board.isCustom() && !board.getMarketingStatus().equals(MarketingStatus.OBSOLETE)) {
				supportedBoardSet.add(board);
			}
		}
	}

	/**
	 * Fill supportedBoardSet, supportedMcuSet and supportedFamilySet with the marketing status not set in obsolete one, from supportedIncludingObsoleteOnesBoardSet, supportedIncludingObsoleteOnesMcuSet and supportedIncludingObsoleteOnesFamilySet resp.
	 */
	private void filterObsoleteTargets() {
		// All three views are rebuilt together, so a getter that finds one view empty also
		// recomputes the other two from their full sets.
		supportedFamilySet.clear();
		supportedMcuSet.clear();
		supportedBoardSet.clear();
		for (Family family : supportedIncludingObsoleteOnesFamilySet) {
			if (!family.getMarketingStatus().equals(MarketingStatus.OBSOLETE)) {
				supportedFamilySet.add(family);
			}
		}
		for (Mcu mcu : supportedIncludingObsoleteOnesMcuSet) {
			if (!mcu.getMarketingStatus().equals(MarketingStatus.OBSOLETE)) {
				supportedMcuSet.add(mcu);
			}
		}
		for (Board board : supportedIncludingObsoleteOnesBoardSet) {
			if (!board.getMarketingStatus().equals(MarketingStatus.OBSOLETE)) {
				supportedBoardSet.add(board);
			}
		}
	}

	/**
	 * Reads the bundled definitions: families, MCUs and boards go into the full sets, and server
	 * URLs go into listServers.
	 */
	private void loadListSupportedTargets() {
		List<File> boardDefFileList = new ArrayList<File>();

		// Collecting XMLs to be parsed...
		if (testOrientedSupportedTargetsBoardDefFile != null) { // ...in the case of a test run made on one file
			boardDefFileList.add(testOrientedSupportedTargetsBoardDefFile);
		} else { // ...otherwise in the case of a normal or unit test run
			try {
				// Only .xml files directly in <resource location>/board_def are read; entries in
				// subfolders such as supported are not descended into.
				File boardDefinitions = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + BOARD_DEF_DIR);
				for (File boardDefFile : boardDefinitions.listFiles()) {
					// The suffix match is case-sensitive, so boards.XML is skipped.
					if (boardDefFile.getName().endsWith(".xml")) {
						boardDefFileList.add(boardDefFile);
					}
				}
			} catch (URISyntaxException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
				e.printStackTrace();
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
				e.printStackTrace();
			}
		}

		// Parsing XML board definitions collected above
		try {
			for (File boardDefFile : boardDefFileList) {
				TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
				targetParser.parse();
				for (Family family : targetParser.getListFamilies()) {
					supportedIncludingObsoleteOnesFamilySet.add(family);
				}
				for (Mcu mcu : targetParser.getListMcus()) {
					supportedIncludingObsoleteOnesMcuSet.add(mcu);
				}
				for (Board board : targetParser.getListBoards()) {
					supportedIncludingObsoleteOnesBoardSet.add(board);
				}
				listServers.addAll(targetParser.getListServers());

				// Runs once per definition file, inserting any test server URLs at the head of
				// listServers so they come before the servers read from XML.
				ArrayList<String> testServerUrl = MCUIdePlugin.getTestServersUrl();
				if (testServerUrl != null) {
					listServers.addAll(0, testServerUrl);
				}

			}
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		}
	}

	/**
	 * Adds the boards from every .xml file in the custom board directory and flags them custom;
	 * families, MCUs and servers in those files are not read.
	 */
	private void loadListCustomTargets() {

		try {
			File customBoardDefinitions = new File(MCUIdePlugin.getCustomBoardLocation());
			// The directory is created on first use, so the listing below finds an empty folder
			// rather than a missing one.
			if(! customBoardDefinitions.exists()){
				customBoardDefinitions.mkdirs();
			}
			for (File boardDefFile : customBoardDefinitions.listFiles()) {
				if (boardDefFile.getName().endsWith(".xml")) {
					TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
					targetParser.parse();
					for(Board pBoard : targetParser.getListBoards()){
						pBoard.setCustom(true);
						// Equality is Board.equals, so a custom board equal to one already loaded
						// is dropped, not merged, and the loaded entry keeps its place.
						if(! this.supportedIncludingObsoleteOnesBoardSet.contains(pBoard)){
							this.supportedIncludingObsoleteOnesBoardSet.add(pBoard);
						}
					}
				}
			}
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		}
	}

	/**
	 * Merges targets from the optional additional directory and asks the user before overwriting a
	 * duplicate. Within each file, families go first, then MCUs, then boards, so a board may refer
	 * to an MCU defined in the same file.
	 */
	private void loadListAdditionalTargets() {
		try {
			if (MCUIdePlugin.hasAdditional()) {
				File addDir = MCUIdePlugin.getAdditionalFile();
				for (File boardDefFile : addDir.listFiles()) {
					if (boardDefFile.getName().endsWith(".xml")) {
						TargetsParser targetParser = new TargetsParser(boardDefFile.getAbsolutePath());
						targetParser.parse();
						for(Family pFamily : targetParser.getListFamilies()){
							boolean isDuplicated = false;
							Family oldFamily = null;
							// A Set has no get, so after contains reports an equal family, the
							// loop fetches the stored instance. That stored instance is the one
							// kept, and the new family is passed to its overwrites method.
							if(supportedIncludingObsoleteOnesFamilySet.contains(pFamily)){
								for(Family lFamily : supportedIncludingObsoleteOnesFamilySet){
									if(lFamily.equals(pFamily)){
										isDuplicated = true;
										oldFamily = lFamily;
										break;
									}
								}
							}
							if(! isDuplicated){
								supportedIncludingObsoleteOnesFamilySet.add(pFamily);
							}else{
								// This local shadows the toOverwrite field, and this dialog opens
								// directly on the calling thread rather than through syncExec as
								// the MCU and board prompts do.
								boolean toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_CONFIRM_DUPLICATED_FAMILY, IMCUIdeConstants.INTERNAL_CONFIRM_DUPLICATED_FAMILY_MSG+pFamily.getId());
								if(toOverwrite){
									oldFamily.overwrites(pFamily);
								}
							}

						}
						for(final Mcu pMcu : targetParser.getListMcus()){
							boolean isDuplicated = false;
							Mcu oldMcu = null;
							if(supportedIncludingObsoleteOnesMcuSet.contains(pMcu)){
								for(Mcu lMcu : supportedIncludingObsoleteOnesMcuSet){
									if(lMcu.equals(pMcu)){
										isDuplicated = true;
										oldMcu = lMcu;
										break;
									}
								}
							}
							if(! isDuplicated){
								supportedIncludingObsoleteOnesMcuSet.add(pMcu);
							}else{
								// Reset before each prompt so the value read below comes from this
								// MCU's dialog alone.
								toOverwrite = false;
								// The dialog runs on the display thread through syncExec, called on
								// this thread (run, not start) so that a caller on the display thread
								// shows it at once and any other waits for it. The decision is read
								// back through the toOverwrite field rather than a local variable,
								// because an anonymous inner class cannot assign a captured local.
								Thread msgThread = new Thread(new Runnable() {
									@Override
									public void run() {
										Display.getDefault().syncExec(new Runnable() {
											@Override
											public void run() {
												toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_CONFIRM_DUPLICATED_MCU, IMCUIdeConstants.INTERNAL_CONFIRM_DUPLICATED_MCU_MSG+pMcu.getId());
											}
										});

									}
								});
								msgThread.run();
								try {
									msgThread.join();
									// Declining keeps the stored MCU unchanged and drops the new
									// one.
									if(toOverwrite){
										oldMcu.overwrites(pMcu);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						}
						for(final Board pBoard : targetParser.getListBoards()){
							// Every board from the additional directory starts out not tested,
							// overriding any value set while parsing.
							pBoard.setTested(false);
							boolean isDuplicated = false;
							boolean isValid = true;
							Board oldBoard = null;

							// Searches this instance's full MCU set, which by now holds the
							// bundled MCUs, those of additional files already read, and those of
							// this file.
							Mcu mcu = getMcuFromId(pBoard.getMcuId());

							// A board whose MCU id is unknown is reported in an error dialog and
							// skipped entirely.
							if(mcu == null){
								isValid = false;
								MessageDialog.openError(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_PARENT_MCU_BOARD, IMCUIdeConstants.INTERNAL_ERROR_PARENT_MCU_BOARD_MSG+"\n- Board: "+pBoard.getName()+"\n- Unknown Mcu: "+pBoard.getMcuId());
							}
							if(isValid){
								if(supportedIncludingObsoleteOnesBoardSet.contains(pBoard)){
									for(Board lBoard : supportedIncludingObsoleteOnesBoardSet){
										if(lBoard.equals(pBoard)){
											isDuplicated = true;
											oldBoard = lBoard;
											break;
										}
									}
								}
								if(! isDuplicated){
									supportedIncludingObsoleteOnesBoardSet.add(pBoard);
								}else{
									// Same prompt pattern as for MCUs; resetting the field first
									// makes this board's answer alone decide.
									toOverwrite = false;
									Thread msgThread = new Thread(new Runnable() {
										@Override
										public void run() {
											Display.getDefault().syncExec(new Runnable() {
												@Override
												public void run() {
													toOverwrite = MessageDialog.openConfirm(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_CONFIRM_DUPLICATED_BOARD, IMCUIdeConstants.INTERNAL_CONFIRM_DUPLICATED_BOARD_MSG+pBoard.getName());
												}
											});

										}
									});
									msgThread.run();
									try {
										msgThread.join();
										if(toOverwrite){
											// If declined, the stored board stays and the new one
											// is dropped.
											oldBoard.overwrites(pBoard);
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Failures here use the additional-board title. Because the try wraps the whole loop,
			// the files after a failing one are not read.
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_ADDITIONAL_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
			e.printStackTrace();
		}

	}

	/**
	 * Parses one custom definition file and returns its first board flagged custom. Returns null
	 * when the file is null, missing, not named .xml, or fails to parse; the file is expected to
	 * hold at least one board.
	 */
	private Board loadCustomBoard(File defFile) {
		Board nBoard = null;
		if ((defFile != null) && defFile.exists() && (defFile.getName().endsWith(".xml"))) {
			try {
				TargetsParser targetParser = new TargetsParser(defFile.getAbsolutePath());
				targetParser.parse();
				nBoard = targetParser.getListBoards().get(0);
				nBoard.setCustom(true);
			} catch (ParserConfigurationException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
				e.printStackTrace();
			} catch (SAXException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
				e.printStackTrace();
			} catch (IOException e) {
				MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD, IMCUIdeConstants.INTERNAL_ERROR_LOADING_BOARD_MSG, e);
				e.printStackTrace();
			}
		}
		return nBoard;
	}

	/**
	 * Resolves svdFilename under <resource location>/cmsis/STMicroelectronics_CMSIS_SVD and parses
	 * it into a Device. Returns null if the name does not end in .svd, the file is missing, or
	 * loading fails; a failure also shows a dialog whose message depends on the exception type.
	 */
	public Device loadCMSISDevice(String svdFilename) {


		try {
			File cmsisFile = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + CMSIS_DIR + File.separatorChar + STM_CMSIS_SVD_DIR + File.separatorChar + svdFilename);

			if ((cmsisFile.getName().endsWith(".svd")) && cmsisFile.exists()) {
				SVDParser svdParser = new SVDParser(new File[] { cmsisFile });
				return svdParser.parseIntoDevice();
			}

		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG, e);
			e.printStackTrace();
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG0, e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG1, e);
			e.printStackTrace();
		} catch (SAXException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG2, e);
			e.printStackTrace();
		} catch (SVDEmptyElementException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG3, e);
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Same lookup, driven by the MCU's SVD file name. The MCU must have a non-null getSvd(), and a
	 * null file name yields null.
	 */
	public Device loadCMSISDevice(Mcu mcu) {

		String svdFilename = mcu.getSvd().getName();
		String coreSvdFilename = mcu.getCoreOption()+EXTENSION_SVD;
		try {
			ArrayList<File> arrayFile = new ArrayList<File>();
			File cmsisFile = null;
			if(svdFilename != null) {
				cmsisFile = new File(MCUIdePlugin.getResourceLocation() + File.separatorChar + CMSIS_DIR + File.separatorChar + STM_CMSIS_SVD_DIR + File.separatorChar + svdFilename);
			}
			if((cmsisFile != null) && (cmsisFile.exists())) {
				arrayFile.add(cmsisFile);
			}

		// arrayFile holds the file only if it exists, and the parse also requires the .svd suffix,
		// so an existing device.xml returns null.
		if ((cmsisFile != null) && (cmsisFile.getName().endsWith(".svd")) && cmsisFile.exists()) {
			SVDParser svdParser = new SVDParser(arrayFile.toArray(new File[0]));
			return svdParser.parseIntoDevice();
		}

	} catch (URISyntaxException e) {
		MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG, e);
		e.printStackTrace();
	} catch (IOException e) {
		MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG0, e);
		e.printStackTrace();
	} catch (ParserConfigurationException e) {
		MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG1, e);
		e.printStackTrace();
	} catch (SAXException e) {
		MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG2, e);
		e.printStackTrace();
	} catch (SVDEmptyElementException e) {
		MCUIdePlugin.errorDialog(MCUIdePlugin.getShell(), IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS, IMCUIdeConstants.INTERNAL_ERROR_LOADING_CMSIS_MSG3, e);
		e.printStackTrace();
	}
	return null;
}

	/**
	 * With true, the full set itself is returned, so changes a caller makes alter this instance.
	 * With false, the view is filtered on first use.
	 */
	public Set<Board> getSupportedBoardSet(boolean includingObsoleteOnes) {
		if (!(includingObsoleteOnes)) {
			// filterObsoleteTargets rebuilds all three views, not only the board one.
			if (supportedBoardSet.isEmpty()) {
				filterObsoleteTargets();
			}
			return supportedBoardSet;
		} else {
			return supportedIncludingObsoleteOnesBoardSet;
		}
	}

	public Set<Mcu> getSupportedMcuSet(boolean includingObsoleteOnes) {
		if (!(includingObsoleteOnes)) {
			if (supportedMcuSet.isEmpty()) {
				filterObsoleteTargets();
			}
			return supportedMcuSet;
		} else {
			return supportedIncludingObsoleteOnesMcuSet;
		}
	}

	public  Set<Family> getSupportedFamilySet(boolean includingObsoleteOnes) {
		if (!(includingObsoleteOnes)) {
			if (supportedFamilySet.isEmpty()) {
				filterObsoleteTargets();
			}
			return supportedFamilySet;
		} else {
			return supportedIncludingObsoleteOnesFamilySet;
		}
	}

	/**
	 * Builds the sorted set of top families of every supported family that has a parent.
	 * @return the set of top families to be shown
	 */
	public  Set<Family> getSupportedShowFamilySet(boolean includingObsoleteOnes) {
		// A TreeSet sorts the result by Family's natural ordering and folds duplicates together,
		// e.g. two subfamilies sharing one top family add a single entry. Families with no parent
		// are skipped, so a family appears here only as the top family of one that has a parent.
		Set<Family> familySet = new TreeSet<>();
		for(Family fam : getSupportedFamilySet(includingObsoleteOnes)){
			if(fam.getParent() == null)
				continue;
			familySet.add(fam.getTopFamily());
		}
		return familySet;
	}

	/**
	 * Removing first matters because HashSet.add keeps an existing equal element; without the
	 * removal, the new instance would not replace the stored one.
	 */
	public void addBoardToSupportedBoardSet(Board boardToAdd) {
		if (supportedIncludingObsoleteOnesBoardSet.contains(boardToAdd)) {
			supportedIncludingObsoleteOnesBoardSet.remove(boardToAdd);
		}
		supportedIncludingObsoleteOnesBoardSet.add(boardToAdd);
		// An empty view has not been filtered yet. It is left alone because the next filter pass
		// picks the board up from the full set.
		if (!(supportedBoardSet.isEmpty())) {
			if (supportedBoardSet.contains(boardToAdd)) {
				supportedBoardSet.remove(boardToAdd);
			}
			if (!(boardToAdd.getMarketingStatus().equals(MarketingStatus.OBSOLETE))) {
				supportedBoardSet.add(boardToAdd);
			}
		}
	}

	/**
	 * For a custom board, also deletes its definition file and its OpenOCD script from disk; other
	 * boards are only dropped from memory.
	 */
	public void removeBoardFromSupportedBoardSet(Board boardToRemove) {
		if (supportedIncludingObsoleteOnesBoardSet.contains(boardToRemove)) {
			supportedIncludingObsoleteOnesBoardSet.remove(boardToRemove);
			if(boardToRemove.isCustom()){
				File defFile = boardToRemove.getDefFile();
				File scriptFile = getOpenOCDGlobalScriptFile(boardToRemove);
				if(defFile != null && defFile.exists()){
					defFile.delete();
				}
				if(scriptFile != null && scriptFile.exists()){
					scriptFile.delete();
				}
			}
		}
		// Runs even when the full set did not hold the board, so a board present only in the view
		// is still removed.
		if (supportedBoardSet.contains(boardToRemove)) {
			supportedBoardSet.remove(boardToRemove);
		}
	}

	/**
	 * Returns the live list, so changes a caller makes are seen by later readers.
	 */
	public ArrayList<String> getListServers() {
		return listServers;
	}

	/**
	 * Replaces the list reference, so the instance then works on the caller's list.
	 */
	public void setListServers(ArrayList<String> listServers) {
		this.listServers = listServers;
	}

	/**
	 * Exact, case-sensitive name match over all boards, obsolete ones included. If several boards
	 * share a name, the first in HashSet iteration order is returned, and that order is not fixed.
	 */
	public Board getBoardFromDb(String boardName) {
		if ((boardName == null) || (boardName.isEmpty())) {
			return null;
		} else {
			for (Board board : getSupportedBoardSet(true)) {
				if (boardName.equals(board.getName())) {
					return board;
				}
			}
			return null;
		}
	}

	/**
	 * Case-insensitive, so "abc" and "ABC" find the same MCU; obsolete MCUs are searched too.
	 */
	public Mcu getMcu(String mcuName) {
		if ((mcuName == null) || (mcuName.isEmpty())) {
			return null;
		} else {
			for (Mcu mcu : getSupportedMcuSet(true)) {
				if (mcu.getName().toLowerCase().equals(mcuName.toLowerCase())) {
					return mcu;
				}
			}
			return null;
		}
	}

	/**
	 * The id match is exact and case-sensitive, unlike getMcu; the additional loader uses it to
	 * tie boards to their MCU.
	 */
	public Mcu getMcuFromId(String mcuId) {
		if ((mcuId == null) || (mcuId.isEmpty())) {
			return null;
		} else {
			for (Mcu mcu : getSupportedMcuSet(true)) {
				if (mcu.getId().equals(mcuId)) {
					return mcu;
				}
			}
			return null;
		}
	}

	/**
	 * Case-insensitive name match, obsolete families included.
	 */
	public Family getFamily(String familyName) {
		if ((familyName == null) || (familyName.isEmpty())) {
			return null;
		} else {
			for (Family family : getSupportedFamilySet(true)) {
				if (family.getName().toLowerCase().equals(familyName.toLowerCase())) {
					return family;
				}
			}
			return null;
		}
	}

	public Family getFamilyFromId(String familyId) {
		if ((familyId == null) || (familyId.isEmpty())) {
			return null;
		} else {
			for (Family family : getSupportedFamilySet(true)) {
				if (family.getId().equals(familyId)) {
					return family;
				}
			}
			return null;
		}
	}

	/**
	 * Union of the three kinds in one HashSet; an element is dropped only when it equals one
	 * already added, as its own equals decides.
	 */
	public Set<ITargetPart> getListSupportedTargetParts(boolean includingObsoleteOnes) {
		Set<ITargetPart> targetSet = new HashSet<ITargetPart>();
		targetSet.addAll(getSupportedFamilySet(includingObsoleteOnes));
		targetSet.addAll(getSupportedBoardSet(includingObsoleteOnes));
		targetSet.addAll(getSupportedMcuSet(includingObsoleteOnes));
		return targetSet;
	}

	/**
	 * Finds a board's OpenOCD script outside any project and returns null for a null board or when
	 * nothing matches. Non-custom boards try the ST board script folder first, then the default
	 * folder; custom boards search only the custom script folder.
	 */
	public File getOpenOCDGlobalScriptFile(Board board) {
		File script = null;
		String pathToScript;
		File scriptDir;

		if(board != null){
			if(! board.isCustom()){
				pathToScript = MCUIdePlugin.getRoamingLocation() + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_BOARD_ST_DIR;
				scriptDir = new File(pathToScript);
				if(scriptDir.exists()){
					for (File scriptFile : scriptDir.listFiles()) {
						// Exact match: for a board named X, only a .cfg whose stripped name is
						// exactly X qualifies.
						if(scriptFile.getName().endsWith(".cfg")
								&& FileUtils.stripExtension(scriptFile.getName()).equals(board.getName())){
							script = scriptFile;
							break;
						}
					}
				}
				// Fallback folder: names are compared after formattedStr, and no .cfg suffix is
				// required.
				if(script == null){
					pathToScript = MCUIdePlugin.getRoamingLocation() + File.separatorChar + IMCUIdeConstants.OPENOCD_SCRIPTS_BOARD_DEFAULT_DIR;
					scriptDir = new File(pathToScript);
					if(scriptDir.exists()){
						for (File scriptFile : scriptDir.listFiles()) {
							if(formattedStr(FileUtils.stripExtension(scriptFile.getName())).equals(formattedStr(board.getName()))){
								script = scriptFile;
								break;
							}
						}
					}
				}
			}else{
				// There is no break here, so if several files match, the last one listed is
				// returned.
				pathToScript = MCUIdePlugin.getCustomBoardOpenOCDScriptLocation();
				scriptDir = new File(pathToScript);
				if(scriptDir.exists()){
					for (File scriptFile : scriptDir.listFiles()) {
						if(scriptFile.getName().endsWith(".cfg")
								&& formattedStr(FileUtils.stripExtension(scriptFile.getName())).equals(formattedStr(board.getName()))){
							script = scriptFile;
						}
					}
				}
			}
		}
		return script;
	}

	/**
	 * Looks only at files directly in the project folder, with an exact, case-sensitive name
	 * match; project must be non-null.
	 */
	public File getOpenOCDLocalScriptFile(IProject project, Board board){
		File localScriptFile = null;
		if(board != null){
			File projectDir = new File (project.getLocation().toOSString());
			for(File file : projectDir.listFiles()){
				if(file.getName().endsWith(".cfg") && FileUtils.stripExtension(file.getName()).equals(board.getName())){
					localScriptFile = file;
					break;
				}
			}
		}
		return localScriptFile;
	}
	/**
	 * Same search keyed by a board name, for callers without a Board object.
	 */
	public File getOpenOCDLocalScriptFile(IProject project, String boardName){
		File localScriptFile = null;
		if(boardName != null){
			File projectDir = new File (project.getLocation().toOSString());
			for(File file : projectDir.listFiles()){
				if(file.getName().endsWith(".cfg") && FileUtils.stripExtension(file.getName()).equals(boardName)){
					localScriptFile = file;
					break;
				}
			}
		}
		return localScriptFile;
	}

	/**
	 * Prefers a script in the project folder over the global one, for the board the project
	 * manager returns for PRJ_DEBUG use.
	 */
	public File getOpenOCDScriptFile(IProject project) {
		File script = null;
		if ((project != null) && (project.exists())) {

			MCUIdeProjectTargetPartsManager pManager = new MCUIdeProjectTargetPartsManager(project,
					MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG);
			Board board = pManager.getBoard();

			script = getOpenOCDLocalScriptFile(project, board);

			// With no board, both lookups return null, so the result is null too.
			if(script == null) {
				script = getOpenOCDGlobalScriptFile(board);
			}
		}
		return script;
	}

	/**
	 * Normalizes names for loose comparison. It lowercases, removes every non-word character, then
	 * removes underscores, which \W treats as word characters; e.g. "Board-A1" and "board_a1" both
	 * become "boarda1". Input must be non-null.
	 */
	public static String formattedStr(String input){
		return input.toLowerCase().replaceAll("\\W", "").replaceAll("_", "");
	}

	/**
	 * Resets the shared instance so the next getInstance loads the bundled targets from this
	 * single file instead of the board_def folder; passing null returns to the folder on the next
	 * load.
	 */
	public static void setTestOrientedSupportedTargetsBoardDefFile(File supportedTargetsBoardDefFile) {
		MCUIdeResources.testOrientedSupportedTargetsBoardDefFile = supportedTargetsBoardDefFile;
		MCUIdeResources.resource = null;
	}

	/**
	 * Stores the directory and resets the shared instance so the next getInstance reloads
	 * everything.
	 */
	public static void setTestOrientedCustomBoardRepository(File customBoardRepository) {
		MCUIdeResources.testOrientedCustomBoardRepository = customBoardRepository;
		MCUIdeResources.resource = null;
	}
}
