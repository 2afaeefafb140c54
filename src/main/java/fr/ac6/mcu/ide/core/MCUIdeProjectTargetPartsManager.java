/*
 * Reads and writes the board and MCU build options of a CDT managed-build project, and keeps the
 * board named there in step with the board definitions known to the tool. A board name is resolved
 * against the supported-board set from MCUIdeResources and against board description files in the
 * project root. visitBoardSetup then chooses one of three paths. A coherent board is synced
 * without asking. A board whose usage or MCU does not fit is updated, possibly through a dialog. A
 * missing board is created, possibly through a dialog. The chosen board is written into the
 * project by CustomBoardGenerator, then recorded in the toolchain options. All of this is driven
 * by the project and usage type fixed at construction.
 */
package fr.ac6.mcu.ide.core;

import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.parser.TargetsParser;
import fr.ac6.mcu.ide.ui.dialogs.board.NewBoardDialog;
import fr.ac6.mcu.ide.ui.dialogs.board.SelectBoardDialog;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

/**
 * Every instance is bound to one project and one usage type, which decide where board files are
 * looked up and which boards count as compliant.
 */
public class MCUIdeProjectTargetPartsManager {
	
	/**
	 * Options are found by superclass ID in a configuration's toolchain. Writing a board sets both
	 * options, board first and then its MCU.
	 */
	public static final String BUILD_OPTION_MCU_ID = "fr.ac6.managedbuild.option.gnu.cross.mcu";
	public static final String BUILD_OPTION_BOARD_ID = "fr.ac6.managedbuild.option.gnu.cross.board";
	
	/**
	 * Passed to Board.isUsageCompliant and CustomBoardGenerator, so the same board can be accepted
	 * for one usage and sent to a dialog for another.
	 */
	public enum BoardUsageType {
		PRJ_BUILD,
		NEW_PRJ_SETUP,
		PRJ_DEBUG
	}

	private IProject project;
	private BoardUsageType targetedConfigurationType;
	
	/**
	 * Private, so every instance must be given a project and a usage type.
	 */
	@SuppressWarnings("unused")
	private MCUIdeProjectTargetPartsManager() {}
	
	public MCUIdeProjectTargetPartsManager(IProject project, BoardUsageType targetedConfigurationType) {
		this.project = project;
		this.targetedConfigurationType = targetedConfigurationType;
	}
	
	public MCUIdeProjectTargetPartsManager(IConfiguration configuration, BoardUsageType targetedConfigurationType) {
		// The owner of the managed project is cast to IProject. An owner of any other type raises
		// ClassCastException.
		this((IProject)configuration.getManagedProject().getOwner(), targetedConfigurationType);
	}
	
	public MCUIdeProjectTargetPartsManager(IBuildObject buildObject, BoardUsageType targetedConfigurationType) {
		// The configuration is resolved first by getConfiguration, which accepts only a
		// configuration or a folder info.
		this(getConfiguration(buildObject), targetedConfigurationType);
	}
	
	public IConfiguration getActiveConfiguration() {
        // A project without managed build info yields null, and the callers that take no
        // configuration treat that as "nothing to do".
        IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(this.project);
        if (info == null) return null;

        return info.getDefaultConfiguration();
	}

	/**
	 * A folder info maps to its parent configuration. Any other build object gives null.
	 */
	private static IConfiguration getConfiguration(IBuildObject buildObject) {
		IConfiguration config = null;
        if (buildObject instanceof IConfiguration) {
        	config = (IConfiguration)buildObject;
        } else if (buildObject instanceof IFolderInfo) {
    		IFolderInfo folderInfo = (IFolderInfo)buildObject;
    		config = folderInfo.getParent();
        }
		return config;
	}
	
	/**
	 * Mcu is tested before Board. Any other target type is rejected without touching the options.
	 */
	public boolean setBuildConfigurationTarget(IConfiguration configuration, ITargetPart target) {
		if (target instanceof Mcu) {
			return setBuildConfigurationTarget(configuration, (Mcu) target);
		}
		if (target instanceof Board) {
			return setBuildConfigurationTarget(configuration, (Board) target);
		}
		return false;
	}
	
	/**
	 * Stores the MCU's name, not its id, in the option. The result is false when the toolchain
	 * lacks the option or the write throws.
	 */
	private boolean setBuildConfigurationTarget(IConfiguration configuration, Mcu mcu) {
		IOption mcuOption = configuration.getToolChain().getOptionBySuperClassId(BUILD_OPTION_MCU_ID);

        if (mcuOption == null) return false;

        try {
        	configuration.getToolChain().getOptionBySuperClassId(BUILD_OPTION_MCU_ID).setValue(mcu.getName());
        	return true;
        } catch (BuildException e) {
            return false;
        }
        
	}
	
	/**
	 * The board option is written before the MCU is set from board.getMcu(). If the MCU step
	 * fails, the board option keeps its new value while the method returns false.
	 */
	private boolean setBuildConfigurationTarget(IConfiguration configuration, Board board) {
		IOption boardOption = configuration.getToolChain().getOptionBySuperClassId(BUILD_OPTION_BOARD_ID);

        if (boardOption == null) return false;

        try {
        	configuration.getToolChain().getOptionBySuperClassId(BUILD_OPTION_BOARD_ID).setValue(board.getName());
        } catch (BuildException e) {
            return false;
        }

        return setBuildConfigurationTarget(configuration, board.getMcu());
	}
	
	/**
	 * Same scan as getAllLocalBoardMap, but drops boards that are not compliant with this
	 * manager's usage type.
	 */
	public Map<Board, IFile> getTargetConfigurationCompliantLocalBoardMap() {
		Map<Board, IFile> boardMap = new HashMap<>();
		
		for (IFile boardDescriptionFile : getLocalBoardDefinitionFileSet()) {
			Board board = getBoard(boardDescriptionFile);
			if (board != null && board.isUsageCompliant(targetedConfigurationType)) {
				// Keys are Board objects, so two files whose boards are equal share one entry, and
				// whichever file comes later in set iteration wins.
				boardMap.put(board, boardDescriptionFile);
			}
		}
		
		return boardMap;
	}
	
	public Map<Board, IFile> getAllLocalBoardMap() {
		Map<Board, IFile> boardMap = new HashMap<>();
		
		for (IFile boardDescriptionFile : getLocalBoardDefinitionFileSet()) {
			Board board = getBoard(boardDescriptionFile);
			if (board != null) {
				boardMap.put(board, boardDescriptionFile);
			}
		}
		
		return boardMap;
	}

	/**
	 * Only direct members of the project root are scanned, not subfolders. A file is kept when
	 * TargetsParser accepts its OS path as a target file.
	 */
	private Set<IFile> getLocalBoardDefinitionFileSet() {
		Set<IFile> boardDescriptionFileSet = new HashSet<>();
		try {
			for (IResource res : this.project.members()) {
				if (res instanceof IFile && TargetsParser.isTargetFile(res.getLocation().toOSString())) {
					boardDescriptionFileSet.add((IFile) res);
				}
			}
		} catch (CoreException e) {
			// Failures are printed and whatever was collected so far is returned, so callers may
			// see a partial set.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return boardDescriptionFileSet;
	}

	/**
	 * The board is matched by equality against freshly parsed local files. Its description file is
	 * deleted with force, then its local OpenOCD script, then the project is refreshed. The result
	 * is true even when no matching file existed. It is false on the first deletion failure, and
	 * any earlier deletion stays done.
	 */
	public boolean removeLocalBoard(Board board) {
		Map<Board, IFile> boardMap = getAllLocalBoardMap();
		if (boardMap.containsKey(board)) {
			IFile boardDescriptionFile = boardMap.get(board);
			if (boardDescriptionFile != null && boardDescriptionFile.exists()) {
				try {
					boardDescriptionFile.delete(true, null);
				} catch (CoreException e1) {
					return false;
				}
			}
		}
		
		File localOpenOCDScriptFile = MCUIdeResources.getInstance().getOpenOCDLocalScriptFile(this.project, board);
		if (localOpenOCDScriptFile != null && localOpenOCDScriptFile.exists()) {
			try {
				FileUtils.delete(localOpenOCDScriptFile.toPath());
			} catch (IOException e) {
				return false;
			}
		}

		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {}


		return true;
	}
	
	/**
	 * Every board is attempted even after a failure. The result is false if any removal failed.
	 * Each removal rescans the project files.
	 */
	public boolean removeAllLocalBoard() {
		boolean status = true;
		
		Map<Board, IFile> boardMap = getAllLocalBoardMap();
		for (Board board : boardMap.keySet()) {
			if (!removeLocalBoard(board)) status = false;
		}
		
		return status;
	}
	
	/*
	 * Return a copy of the local board matching this name
	 */
	public Board getLocalBoard(String boardName) {
		// A probe board is built from the name, and each local board is compared to it with
		// equals. The last match is copied through the Board copy constructor. The result is null
		// when nothing matches.
		Board board;
		
		Board lookedForBoard = new Board(boardName);
		lookedForBoard.setName(boardName);
		
		board = null;
		Map<Board, IFile>localBoardMap = getAllLocalBoardMap();

		for (Board _board : localBoardMap.keySet()) {
			if (_board.equals(lookedForBoard)) {
				board = new Board(_board);
			}
		}
		
		return board;
	}
	
	/**
	 * Only the first board a description file declares is used, and it is always marked custom.
	 * The result is null for a null or absent file, or when parsing fails.
	 */
	private Board getBoard(IFile file) {
		Board board = null;

		if( file != null && file.exists()) {
			try {
				TargetsParser parser = new TargetsParser(file.getLocation().toOSString());
				parser.parse();
				board = parser.getListBoards().get(0);
				board.setCustom(true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return board;
	}
	
	/**
	 * One entry per configuration. Configurations without a resolvable board add null, and equal
	 * boards collapse to one entry.
	 */
	public Set<Board> getBoardSet() {
		Set<Board> boardSet = new HashSet<>();
		
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		IConfiguration configs[] = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			boardSet.add(getBoard(config));
		}
		
		return boardSet;
	}
	
	public Board getBoard() {
		
		IConfiguration config = getActiveConfiguration();
		return getBoard(config);
	}
	
	/**
	 * Although named as a getter, this goes through visitBoardSetup in non-creating mode. When the
	 * board is coherent it is still synced, so board files may be regenerated and options
	 * rewritten.
	 */
	public Board getBoard(IConfiguration config) {
		if (config != null) {
			return doGetBoard(config);
		}

		return null;
	}
	
	public boolean hasExistingBoard(IConfiguration config) {
		return (getBoard(config) != null);
	}
	
	public boolean hasExistingBoard() {
		IConfiguration config = getActiveConfiguration();
		return hasExistingBoard(config);
	}
	
	public Set<Mcu> getMcuSet() {
		Set<Mcu> mcuSet = new HashSet<>();
		
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		IConfiguration configs[] = buildInfo.getManagedProject().getConfigurations();
		for (IConfiguration config : configs) {
			mcuSet.add(getMcu(config));
		}
		
		return mcuSet;
	}
	
	public Mcu getMcu() {
		
		IConfiguration config = getActiveConfiguration();
		return getMcu(config);
	}
	
	public Mcu getMcu(IConfiguration config) {
		return getMcu(config, true);
	}
	
	/**
	 * The MCU option string is looked up in MCUIdeResources, and an unknown name gives null. With
	 * the check on, a board whose MCU is missing or differs also gives null. Board lookup calls
	 * back here with the check off, which keeps the two from recursing into each other.
	 */
	private Mcu getMcu(IConfiguration config, boolean doCheckBoardCoherency) {
		Mcu buildMcu = null;

		IToolChain toolchain = config.getToolChain();		
		IOption option = toolchain.getOptionBySuperClassId(BUILD_OPTION_MCU_ID);
		try {
			buildMcu = MCUIdeResources.getInstance().getMcu(option.getStringValue());
		} catch (BuildException e) {
			e.printStackTrace();
		}
		
		if (buildMcu == null) return null;
		
		if (doCheckBoardCoherency) {
			Board board = getBoard(config);
		
			if (board != null) {
				Mcu boardMcu = board.getMcu();
				if (boardMcu == null) return null;

				if (! buildMcu.equals(boardMcu)) return null;
			}
		}
		
		return buildMcu;
	}

	/**
	 * Build objects other than a configuration or folder info resolve to a null configuration.
	 */
	public Mcu getMcu(IBuildObject buildObject, boolean doCheckBoardCoherency) {

		IConfiguration config = getConfiguration(buildObject);

		return getMcu(config, doCheckBoardCoherency);
	}
	
	public boolean hasExistingMcu(IConfiguration config) {
		return (getMcu(config) != null);
	}
	
	public boolean hasExistingMcu() {

		IConfiguration config = getActiveConfiguration();
		return hasExistingMcu(config);
	}

	/**
	 * Interactive entry point. It may open a board selection or edit dialog on the given shell, or
	 * on the active workbench shell when none is given.
	 */
	public Board applyBoard(Shell shell, boolean doPresentObsoleteTargets) {

		IConfiguration config = getActiveConfiguration();
		
		if (config == null) return null;
		
		return applyBoard(config, shell, doPresentObsoleteTargets);
	}
	
	public Board applyBoard(IConfiguration config, Shell shell, boolean doPresentObsoleteTargets) {
		return visitBoardSetup(config, true, shell, doPresentObsoleteTargets);
	}
	
	/**
	 * Applies the given board without dialogs. It returns null when the board does not fit the
	 * usage type or its MCU disagrees with the build MCU.
	 */
	public Board setBoard(Board board) {

		IConfiguration config = getActiveConfiguration();
		
		if (config == null) return null;

		return setBoard(board, config);
	}
	
	public Board setBoard(Board board, IConfiguration config) {
		return doSetBoard(config, board);
	}
	
	private Board doGetBoard(IConfiguration config) {
		return visitBoardSetup(config, false, null, false);
	}
	
	/**
	 * Resolves the board-option name in both sources and decides between sync, update and create.
	 * Only create and update may open dialogs, and they run only when doCreateIfMissing is set.
	 * For example, a name found only in the database, usage compliant, and with an MCU equal to
	 * the build MCU is synced. The same board with a different build MCU is updated when creating,
	 * and gives null otherwise.
	 */
	private Board visitBoardSetup(IConfiguration config, boolean doCreateIfMissing, Shell shell, boolean doPresentObsoleteTargets) {
		
		IToolChain toolchain = config.getToolChain();

		IOption boardOption = toolchain.getOptionBySuperClassId(BUILD_OPTION_BOARD_ID);

		String buildBoardName = null;
		try {
			buildBoardName = boardOption.getStringValue();
		} catch (BuildException e) {
			e.printStackTrace();
		}
		Board dbBoard = null;
		// An empty name skips the database search, but the later steps still treat it as a named
		// board.
		if (buildBoardName != null && ! buildBoardName.isEmpty()) {
			for(Board _board : MCUIdeResources.getInstance().getSupportedBoardSet(true)) {
				if (_board.getName().equals(buildBoardName)) dbBoard = _board;
			}
		}
		// With no board name, a custom board named after the project is proposed with the build
		// MCU. If there is no build MCU, null is passed so the selection dialog opens instead.
		if (buildBoardName == null) {
			if (doCreateIfMissing) {
				Board newBoard = new Board(project.getName());
				newBoard.setName(project.getName());
				Mcu mcu = getMcu(config, false);
				if (mcu != null) {
					newBoard.setMcuId(mcu.getId());
					newBoard.setCustom(true);
					return createNewBoard(config, newBoard, shell, doPresentObsoleteTargets);
				} else {
					return createNewBoard(config, null, shell, doPresentObsoleteTargets);
				}
			} else {
				return null;
			}
		}
		
		Board localBoard = getLocalBoard(buildBoardName);
		
		// Board is nowhere to be found/created
		if (dbBoard == null && localBoard == null) {
			if (doCreateIfMissing) {
				Board newBoard = new Board(buildBoardName);
				newBoard.setName(buildBoardName);
				Mcu mcu = getMcu(config, false);
				if (mcu != null) {
					newBoard.setMcuId(mcu.getId());
				}
				newBoard.setCustom(true);
				return createNewBoard(config, newBoard, shell, doPresentObsoleteTargets);
			} else {
				return null;
			}
		}
		
		// Board is only present in db
		if (dbBoard != null && localBoard == null) {
			// getValidMcu returning null means the board's MCU already agrees with the build.
			if (dbBoard.isUsageCompliant(targetedConfigurationType) && getValidMcu(config, dbBoard) == null) {
				return syncExistingBoard(config, dbBoard);
			} else {
				if (doCreateIfMissing) {
					return updateExistingBoard(config, dbBoard, shell, doPresentObsoleteTargets);
				} else {
					return null;
				}
			}
		}
		
		// Board is only present locally
		if (dbBoard == null && localBoard != null) {
			if (localBoard.isUsageCompliant(targetedConfigurationType) && getValidMcu(config, localBoard) == null) {
				return syncExistingBoard(config, localBoard);
			} else {
				if (doCreateIfMissing) {
					return updateExistingBoard(config, localBoard, shell, doPresentObsoleteTargets);
				} else {
					return null;
				}
			}
		}
		
		// Board is present both in db and locally
		if (dbBoard != null && localBoard != null) {
			// db version needs update
			if (getValidMcu(config, dbBoard) != null) {
				// discard update only if local version is already compliant
				if (getValidMcu(config, localBoard) == null && localBoard.isUsageCompliant(targetedConfigurationType)) {
					return syncExistingBoard(config, localBoard);
				} else {
					if (doCreateIfMissing) {
						// When creating, a local copy with a mismatched MCU is first aligned to
						// the build MCU, then passed on for update.
						if (getValidMcu(config, localBoard) != null) {
							Mcu mcu = getMcu(config, false);
							if (mcu != null) {
								localBoard.setMcuId(mcu.getId());
							}
						}
						return updateExistingBoard(config, localBoard, shell, doPresentObsoleteTargets);
					} else {
						return null;
					}
				}
			}
			// local version needs update
			else {
				// local update
				if (getValidMcu(config, dbBoard) == null) {
					// The database copy's MCU already agrees, so only usage compliance decides
					// between a plain sync and an update.
					if (dbBoard.isUsageCompliant(targetedConfigurationType)) {
						return syncExistingBoard(config, dbBoard);
					} else {
						if (doCreateIfMissing) {
							return updateExistingBoard(config, dbBoard, shell, doPresentObsoleteTargets);
						} else {
							return null;
						}	
					}
				}
				else return null;
			}
		}
		return null;
	}

	/**
	 * Returns the build MCU only when it exists and differs from the board's MCU. For example,
	 * board A with build B gives B. Board A with no build MCU, equal MCUs, or both missing give
	 * null.
	 */
	private Mcu getValidMcu(IConfiguration config, Board board) {
		// Check mcu coherency
		Mcu boardMcu = board.getMcu();
		Mcu buildMcu = getMcu(config, false);

		if ((boardMcu != null && buildMcu != null && boardMcu.equals(buildMcu))
				|| (boardMcu == null && buildMcu == null)) {
			return null;
		}
		
		if (buildMcu == null) return null;

		return buildMcu;
	}
	
	/**
	 * Re-checks compliance and MCU coherence before applying, so an incoherent board is refused
	 * rather than silently applied.
	 */
	private Board syncExistingBoard(IConfiguration config, Board board) {

		if (board != null
				&& board.isUsageCompliant(targetedConfigurationType)
				&& getValidMcu(config, board) == null
				) {
			return doApplyBoard(config, board);
		}
		return null;
	}
	
	private Board updateExistingBoard(IConfiguration config, Board board, Shell shell, boolean doPresentObsoleteTargets) {
		// The copy is taken so the caller's board, which may be a shared database entry, is not
		// changed by the MCU fix-up.
		Board _board = new Board(board);
		
		Mcu mcu = getValidMcu(config, _board);
		if (mcu != null) {
			_board.setMcuId(mcu.getId());
		}
		
		_board = doBuildBoard(config, _board, shell, doPresentObsoleteTargets);
		return doApplyBoard(config, _board);
	}
	
	private Board createNewBoard(IConfiguration config, Board board, Shell shell, boolean doPresentObsoleteTargets) {
		// A null board here means the selection dialog picks the board.
		Board _board = doBuildBoard(config, board, shell, doPresentObsoleteTargets);
		return doApplyBoard(config, _board);
	}
	
	private Board doSetBoard(IConfiguration config, Board board) {
		if (board != null && board.isUsageCompliant(targetedConfigurationType)) {
			return doApplyBoard(config, board);
		}
		return null;
	}
	
	/**
	 * A null board opens the selection dialog. A non-compliant board opens the edit dialog
	 * prefilled with it. A compliant board is returned unchanged. Cancelling a dialog gives null,
	 * which doApplyBoard turns into a null result.
	 */
	private Board doBuildBoard(IConfiguration config, Board board, Shell shell, boolean doPresentObsoleteTargets) {
		// create
		if (board == null) {
			Shell _shell = shell;
			if (_shell == null) _shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
			SelectBoardDialog selectBoardDialog = new SelectBoardDialog(_shell, doPresentObsoleteTargets, this.project);
			
			if (selectBoardDialog.open()) {
				return selectBoardDialog.getBoard();
			} else {
				return null;
			}
		}
		// update
		else {
			if (! board.isUsageCompliant(targetedConfigurationType)) {
				Shell _shell = shell;
				if (_shell == null) _shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
				NewBoardDialog updateBoardDialog = new NewBoardDialog(_shell, board, doPresentObsoleteTargets, this.project);

				if (updateBoardDialog.open()) {
					return updateBoardDialog.getBoard();
				} else {
					return null;
				}
			} else {
				return board;
			}
		}
	}
	
	/**
	 * Decides for custom boards whether the board goes only into the project or also into the
	 * database. A board matching a database entry by name but with a different MCU stays
	 * project-only, so the database entry is kept. Local-only boards and boards unknown to both
	 * sources are also written to the database. Non-custom boards keep the flag true, and the next
	 * step ignores it.
	 */
	private Board doApplyBoard(IConfiguration config, Board board) {
		
		if (board == null) return null;

		boolean isLocalOnly = true;

		if (board.isCustom()) {
			
			Board dbBoard = null;
			for(Board _board : MCUIdeResources.getInstance().getSupportedBoardSet(true)) {
				if (_board.getName().equals(board.getName())) dbBoard = _board;
			}

			Board localBoard = getLocalBoard(board.getName());
			
			if (dbBoard != null || localBoard != null) {
				
				if (dbBoard != null && localBoard == null) {
					if (board.getMcu().equals(dbBoard.getMcu())) {
						// For db boards
						isLocalOnly = false;
					} else {
						// For boards incompatible with target MCU
						isLocalOnly = true;
					}
				} else if (dbBoard == null && localBoard != null) {
					// full copy in smt dir
					isLocalOnly = false;
				} else if (dbBoard != null && localBoard != null) {
					if (board.getMcu().equals(dbBoard.getMcu())) {
						isLocalOnly = false;
					} else {
						isLocalOnly = true;
					}
				} else {
					return null;
				}
				
			} else {
				// full copy in smt dir
				isLocalOnly = false;
			}
			
		}
		
		return doApplyBoard(isLocalOnly, config, board);
	}
	
	/*
	 * Generates the board into the project (custom boards not local only are also
	 * added to the db) and sets it as build configuration target
	 */
	private Board doApplyBoard(boolean isLocalOnly, IConfiguration config, Board board) {
		// Usage compliance and MCU coherence are checked again because this is reached from every
		// path, including setBoard.
		if (board == null
				|| ! board.isUsageCompliant(targetedConfigurationType)
				|| getValidMcu(config, board) != null) {

			return null;
		}

		Board _board = null;
		if (board.isCustom()) {
			if (isLocalOnly) {
				_board = new CustomBoardGenerator(board, this.targetedConfigurationType).addCustomBoardToProject(project);
			} else {
				// The database entry is written before the project copy. The project copy's result
				// is the board that gets recorded in the options.
				new CustomBoardGenerator(board, this.targetedConfigurationType).addCustomBoardToDb();
				_board = new CustomBoardGenerator(board, this.targetedConfigurationType).addCustomBoardToProject(project);
			}
			

		} else {
			//is saved in user package
			_board = new CustomBoardGenerator(MCUIdeResources.getInstance().getBoardFromDb(board.getName()), this.targetedConfigurationType).addCustomBoardToProject(project);
		}
		
		if (_board == null) {
			return null;
		}

		// Files have already been generated at this point, so a failure to write the options
		// leaves them in place and returns null.
		if (! setBuildConfigurationTarget(config, _board)) return null;

		return _board;
	}
}
