/*
 * Builds an SWT panel for choosing a target board: filter checkboxes pick which board kinds are
 * listed, a family combo narrows the list, a board combo picks the board, and a two-column table
 * shows the chosen board's MCU details. Selection is kept as previous/current triples of family,
 * MCU and board. Each filter and combo listener records the previous board, sets or clears the
 * current one and calls updateControl. updateControl compares current with previous to call the
 * abstract doOn*Update hooks, rebuilds the board candidates, restores both combo selections and
 * reports validity through setValid. Subclasses supply those hooks, while the New and Remove
 * buttons add or remove custom boards from the supported set and from the project's local parts.
 */
package fr.ac6.mcu.ide.ui.dialogs.board;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager.BoardUsageType;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.engine.CustomBoardGenerator;
import fr.ac6.mcu.ide.ui.UiMessages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Silences the Eclipse compiler's access-restriction warnings for the types used by this abstract
 * selection panel, which subclasses finish by implementing the update hooks and setValid.
 */
@SuppressWarnings("restriction")
public abstract class SelectBoardCompositeAbstract extends Composite{

	/**
	 * Lower-case keywords matched as substrings of a lower-cased board name, so a name such as
	 * "XY-Disco1" becomes "xy-disco1" and matches the "disc" keyword.
	 */
	public static final String KEYWORD_ST_BOARD_DISCO = "disc";
	public static final String KEYWORD_ST_BOARD_EVAL = "eval";
	public static final String KEYWORD_ST_BOARD_NUCLEO = "nucleo";
	
	/**
	 * Filter checkboxes; getFilteredBoardSet reads their state and unions the board category of
	 * each checked box.
	 */
	private Button stBoardDiscoFilterCheck;
	private Button stBoardEvalFilterCheck;
	private Button stBoardNucleoFilterCheck;
	private Button customBoardFilterCheck;
	private Button notTestedBoardFilterCheck;

	private ComboViewer familyCombo;
	private ComboViewer boardCombo;

	private Button btnNewBoard;
	private Button btnRemoveBoard;

	/**
	 * Values from before the last change; updateControl compares them with the current fields to
	 * decide which doOn*Update hooks to call.
	 */
	private Family prevFamily;
	private Mcu prevMcu;
	private Board prevBoard;

	/**
	 * The current selection; currentMcu comes from the board's parent and currentFamily from that
	 * MCU's top family, or from the family combo when no board is selected.
	 */
	private Family currentFamily;
	private Mcu currentMcu;
	private Board currentBoard;

	private Table infoTable;
	private TableColumnLayout infoTableLayout;

	/**
	 * Re-entry guard: the setSelection calls inside updateControl notify the combo listeners,
	 * which must not start a nested update.
	 */
	private boolean isUpdateOnGoing = false;

	/**
	 * Read only by initialize to seed the first selection.
	 */
	private Board preSelectedBoard;

	/**
	 * Passed to every supported-set and getChildren query, so it decides whether obsolete
	 * families, MCUs and boards appear at all.
	 */
	private boolean doPresentObsoleteTargets = false;
	private boolean isFamilyChoiceEnabled;

	private IProject project;

	/**
	 * Same as the main constructor with no preselected board.
	 */
	public SelectBoardCompositeAbstract(Composite parent, boolean doPresentObsoleteTargets, boolean isFamilyChoiceEnabled, IProject project) {
		this(parent, null, doPresentObsoleteTargets, isFamilyChoiceEnabled, project);
	}

	/**
	 * Widgets must exist before initialize runs, because initialize checks the filter boxes and
	 * fills the combos; preSelectedBoard is assigned just before initialize reads it. initialize
	 * does not call updateControl, so no hook and no setValid call happens during construction.
	 */
	public SelectBoardCompositeAbstract(Composite parent, Board preSelectedBoard, boolean doPresentObsoleteTargets, 
			boolean isFamilyChoiceEnabled, IProject project) {
		super(parent, SWT.NONE);

		this.project = project;
		this.doPresentObsoleteTargets = doPresentObsoleteTargets;
		this.isFamilyChoiceEnabled = isFamilyChoiceEnabled;

		setLayout(new GridLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		createBoardTypeSelection(this);
		createBoardChoiceSelection(this);

		this.preSelectedBoard = preSelectedBoard;

		initialize();
	}

	/**
	 * Lays the filter checkboxes out in a two-column grid; every box listener drops the current
	 * board, so changing any filter always clears the board selection before the candidates are
	 * rebuilt.
	 */
	private void createBoardTypeSelection(Composite composite){

		Composite compositeBoard = new Composite(composite, SWT.NORMAL);
		compositeBoard.setLayout(new GridLayout(2, true));
		compositeBoard.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

		stBoardDiscoFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardDiscoFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_DiscoveryTypeFilter_CheckButton_Label);
		stBoardDiscoFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardDiscoFilterCheck.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			} 
		});

		stBoardEvalFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardEvalFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_EvalTypeFilter_CheckButton_Label);
		stBoardEvalFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardEvalFilterCheck.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			} 
		});

		stBoardNucleoFilterCheck = new Button(compositeBoard, SWT.CHECK);
		stBoardNucleoFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_NucleoTypeFilter_CheckButton_Label);
		stBoardNucleoFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		stBoardNucleoFilterCheck.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			} 
		});

		customBoardFilterCheck = new Button(compositeBoard, SWT.CHECK);
		customBoardFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_CustomTypeFilter_CheckButton_Label);
		customBoardFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		customBoardFilterCheck.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			} 
		});

		notTestedBoardFilterCheck = new Button(compositeBoard, SWT.CHECK);
		notTestedBoardFilterCheck.setText(UiMessages.BoardTargetSelection_Composite_UnTestedTypeFilter_CheckButton_Label);
		notTestedBoardFilterCheck.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		notTestedBoardFilterCheck.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				prevBoard = currentBoard;
				currentBoard = null;
				updateControl();
			} 
		});

		// hide untested boards filter
		if(!MCUIdePlugin.hasAdditional())
		{
			// Hiding alone would still reserve a grid row; exclude makes GridLayout skip the
			// widget. Since initialize never checks this box, boards that are neither tested nor
			// custom stay out of the candidates unless the user checks it.
			notTestedBoardFilterCheck.setVisible(false);
			GridData gd = (GridData) notTestedBoardFilterCheck.getLayoutData();
			gd.exclude = true;	
		}


	}

	/**
	 * Three-column grid: each label takes the first column and its combo spans the other two, with
	 * the New and Remove buttons under the combos and the MCU info table spanning all three.
	 */
	private void createBoardChoiceSelection(Composite composite){
		Composite compositeSelect = new Composite(composite, SWT.NORMAL);
		compositeSelect.setLayout(new GridLayout(3, false));
		compositeSelect.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Label familyLbl = new Label(compositeSelect, SWT.NONE);
		familyLbl.setText(UiMessages.BoardTargetSelection_Composite_Serie_Combo_Label);

		familyCombo = new ComboViewer(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		familyCombo.setContentProvider(ArrayContentProvider.getInstance());
		// Calls getName(true) only when the family has a marketing status and getName(false)
		// otherwise.
		familyCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Family) {
					Family family = (Family) element;
					if (family.getMarketingStatus() != null) {
						return family.getName(true);
					} else {
						return family.getName(false);
					}
				}
				return null;
			}
		});
		// Casts both elements to Family, so the combo input must hold only Family objects.
		familyCombo.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				Family f1 = (Family) e1;
				Family f2 = (Family) e2;
				return f1.compareTo(f2);
			}
		});
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		familyCombo.getCombo().setLayoutData(layoutData);
		familyCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
				// Clearing currentBoard makes updateControl take the family from this combo
				// instead of deriving it from a board.
				if (!isUpdateOnGoing)
				{
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					if (selection != null) 
					{
						prevBoard = currentBoard;
						currentBoard = null;
						updateControl();
					}
				}
			}
		});

		Label boardLbl = new Label(compositeSelect, SWT.NONE);
		boardLbl.setText(UiMessages.BoardTargetSelection_Composite_Board_Combo_Label);

		boardCombo = new ComboViewer(compositeSelect, SWT.BORDER | SWT.READ_ONLY);
		boardCombo.setContentProvider(ArrayContentProvider.getInstance());
		// Boards that are neither tested nor custom get the unsupported suffix appended to their
		// name.
		boardCombo.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Board) {
					Board board = (Board) element;
					String boardName;
					
					if (board.getMarketingStatus() != null) {
						boardName = board.getName(true);
					} else {
						boardName = board.getName(false);
					}
					if((!board.isTested()) && (!board.isCustom()))
					{
						return boardName + UiMessages.TargetSelection_ComboItem_MarketingStatus_UnSupported_Label;
					}
					else
					{
						return boardName;
					}
				}
				return null;
			}
		});
		boardCombo.setComparator(new ViewerComparator() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				Board b1 = (Board) e1;
				Board b2 = (Board) e2;
				return b1.compareTo(b2);
			}
		});
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		boardCombo.getCombo().setLayoutData(layoutData);
		boardCombo.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// getFirstElement gives null for an empty selection, so currentBoard may become
				// null here as well as in the else branch.
				if (!isUpdateOnGoing)
				{
					prevBoard = currentBoard;
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					if (selection != null) 
					{
						currentBoard = (Board) selection.getFirstElement();
					}
					else 
					{
						currentBoard = null;
					}
					updateControl();
				}
			}
		});

		// Empty cell in the first column so the two buttons line up under the combos.
		Label space = new Label(compositeSelect, SWT.NONE);

		btnNewBoard = new Button(compositeSelect, SWT.PUSH);
		btnNewBoard.setText(UiMessages.BoardTargetSelection_Composite_NewCustomeBoard_PushButton_Label);
		btnNewBoard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnNewBoard.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The dialog is seeded with the current family and, only when a family is set,
				// with the current MCU too.
				NewBoardDialog dialog = new NewBoardDialog(composite.getShell(), 
						doPresentObsoleteTargets,
						isFamilyChoiceEnabled,
						project);

				if (currentFamily != null) 
				{
					dialog.setDefaultFamily(currentFamily);
					if (currentMcu != null) 
					{
						dialog.setDefaultMcu(currentMcu);					
					}
				}
				boolean hasNew = dialog.open();
				if (hasNew) {
					Board newBoard = dialog.getBoard();
					
					// Add new Board to supported boards
					CustomBoardGenerator customBoardGen = new CustomBoardGenerator(newBoard, BoardUsageType.PRJ_DEBUG);
					customBoardGen.addCustomBoardToDb();
					if(project != null)
					{
						// Add new Board to project local parts set
						customBoardGen = new CustomBoardGenerator(newBoard, BoardUsageType.PRJ_DEBUG);
						customBoardGen.addCustomBoardToProject(project);
					}

					setCurrentBoard(newBoard);
				}
			}
		});

		btnRemoveBoard = new Button(compositeSelect, SWT.PUSH);
		btnRemoveBoard.setText(UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_PushButton_Label);
		btnRemoveBoard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRemoveBoard.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Acts only on a custom current board, which matches the enabled state kept by
				// updateRemoveButton.
				if ((currentBoard != null) && currentBoard.isCustom()) 
				{

					boolean confirmed = MessageDialog.openConfirm(composite.getShell(), 
							UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_InfoTitle_Label, 
							String.format(UiMessages.BoardTargetSelection_Composite_RemoveCustomBoard_InfoMessage_Text, 
									((Board)((StructuredSelection) boardCombo.getSelection()).getFirstElement()).getName()));
					if (confirmed) 
					{
						
						// remove Board from project local parts set
						if(project != null)
						{
							// The local copy is removed only when the project actually holds a
							// local board with the current board's name.
							MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(project, BoardUsageType.PRJ_BUILD);
							if(projectTargetPartsManager.getLocalBoard(currentBoard.getName()) != null)
							{
								projectTargetPartsManager.removeLocalBoard(currentBoard);
							}
						}
						
						// remove Board from supported boards if necessary
						Board dbBoard = MCUIdeResources.getInstance().getBoardFromDb(currentBoard.getName());
						if(dbBoard != null)
						{
							Mcu mcu = dbBoard.getMcu();
							if(mcu != null)
							{
								// Only supported boards which mcu match the current board mcu are removed
								if(currentBoard.getMcu().equals(mcu))
								{
									MCUIdeResources.getInstance().removeBoardFromSupportedBoardSet(currentBoard);							
								}
							}					
						}

						// Clearing the selection makes updateControl fire doOnBoardUpdate and
						// rebuild the list without the removed board.
						prevBoard = currentBoard;
						currentBoard = null;

						updateControl();						
					}
				}
			} 
		});

		space = new Label(compositeSelect, SWT.NONE);
		space.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		Label separator = new Label(compositeSelect, SWT.HORIZONTAL|SWT.SEPARATOR);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		space = new Label(compositeSelect, SWT.NONE);
		space.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

		// MCU information
		Composite infoComposite = new Composite(compositeSelect, SWT.NONE);
		infoTableLayout = new TableColumnLayout();
		infoComposite.setLayout(infoTableLayout);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));

		TableViewer viewer = new TableViewer(infoComposite, SWT.BORDER);
		infoTable = viewer.getTable();
		// Two columns, label and value; the equal weights set here are replaced in updateMcuInfo.
		new TableColumn(infoTable, SWT.LEFT );
		new TableColumn(infoTable, SWT.LEFT );

		infoTableLayout.setColumnData(infoTable.getColumn(0), new ColumnWeightData(1));
		infoTableLayout.setColumnData(infoTable.getColumn(1), new ColumnWeightData(1));
		infoTable.setLinesVisible(true);
	}

	/****************************************************************************************************************
	 * Private methods
	 ****************************************************************************************************************/


	public class TableColumnLayout extends org.eclipse.jface.layout.TableColumnLayout {
		/**
		 * Delegates unchanged to the JFace layout.
		 */
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			return super.computeSize(composite, wHint, hHint, flushCache);
		}

		/**
		 * Ignores the widths passed in: column 0 gets its packed width and column 1 gets the
		 * remainder. For a parent client width of 400, a trim width of 4 and column 0 packing to
		 * 120, the widths become {120, 276}.
		 */
		@Override
		protected void setColumnWidths(Scrollable tableTree, int[] widths) {
			((Table)tableTree).getColumn(0).pack();
			((Table)tableTree).getColumn(1).pack();
			int width = tableTree.getParent().getClientArea().width - tableTree.computeTrim(0, 0, 0, 0).width;
			int lastColumnWidth = width - ((Table)tableTree).getColumn(0).getWidth();
			super.setColumnWidths(tableTree, new int[] { ((Table)tableTree).getColumn(0).getWidth(), lastColumnWidth });
		}
	}

	/**
	 * Steps run in a fixed order: derive family and MCU, fire hooks for changed values, refresh
	 * the info table and Remove button, restore the family combo, rebuild candidates, reselect the
	 * board, then report validity and size. Example: with nothing selected, picking board B under
	 * MCU M sets currentMcu to M and currentFamily to M's top family, so doOnFamilyUpdate,
	 * doOnMcuUpdate and doOnBoardUpdate all fire.
	 */
	private void updateControl() 
	{				

		if (isUpdateOnGoing) 
		{
			return;
		}
		isUpdateOnGoing = true;

		// Update previous and current for MCU, family and board
		if (currentBoard == null) 
		{
			// Selected board is now null
			if (prevBoard != null) 
			{
				// Only reset if a board was selected before
				prevMcu = currentMcu;
				currentMcu = null;
			}
			// Do not use the method getBoard because currentBoard is null
			prevFamily = currentFamily;
			// With no board the family combo is the only source for the family.
			if (!familyCombo.getSelection().isEmpty()) 
			{
				currentFamily = (Family) ((StructuredSelection) familyCombo.getSelection()).getFirstElement();
			} 
			else 
			{
				currentFamily = null;
			}
		} 
		else 
		{
			// An unchanged board leaves family and MCU as they are, so no hook fires below.
			if (!currentBoard.equals(prevBoard)) 
			{
				// Selected Board has changed
				prevMcu = currentMcu;
				currentMcu = (Mcu) currentBoard.getParent();
				prevFamily = currentFamily;
				currentFamily = currentMcu.getTopFamily();
			}
		}
		

		// Each hook fires when its value differs from the previous one, including a change to
		// null, but not when both are null.
		if (currentFamily == null) 
		{
			if (prevFamily != null) 
			{
				doOnFamilyUpdate();
			}
		}
		else if (!currentFamily.equals(prevFamily)) 
		{
			doOnFamilyUpdate();
		}

		if (currentMcu == null) 
		{
			if (prevMcu != null) 
			{
				doOnMcuUpdate();				
			}
		}
		else if (!currentMcu.equals(prevMcu)) 
		{
			doOnMcuUpdate();
		}

		if (currentBoard == null) 
		{
			if (prevBoard != null) 
			{
				doOnBoardUpdate();
			}
		}
		else if (!currentBoard.equals(prevBoard)) 
		{
			doOnBoardUpdate();
		}

		updateMcuInfo();
		updateRemoveButton();

		// Update candidates and selection for family, MCU and board
		Family defaultFamily = MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets).iterator().next();
		if (currentFamily != null) 
		{
			// The cast relies on the family combo input always being a Set, as initialize provides
			// it.
			if (((Set<?>) familyCombo.getInput()).contains(currentFamily)) 
			{
				familyCombo.setSelection(new StructuredSelection(currentFamily));
			} 
			else 
			{
				//Current family doesn't match family list
				familyCombo.setSelection(new StructuredSelection(defaultFamily));
			}
		}
		else 
		{
			familyCombo.setSelection(new StructuredSelection(defaultFamily));
		}

		// Must run after the family is settled because the candidates depend on currentFamily and
		// the filters.
		updateBoardCandidateList();

		boolean isBoardSet = false;
		if (currentBoard != null) 
		{
			// A board filtered out of the candidates stays in currentBoard but is not reselected,
			// so setValid receives false while getBoard still returns it.
			for (Object boardObj : ((Set<?>) boardCombo.getInput())) 
			{
				Board board = (Board) boardObj;
				if (board.equals(currentBoard)) 
				{
					boardCombo.setSelection(new StructuredSelection(currentBoard));
					isBoardSet = true;
					break;
				}
			}
		}

		setValid(isBoardSet);
		refresh();	

		// End of current selection update
		isUpdateOnGoing = false;
	}

	/**
	 * Fills the widgets once: custom boards are refreshed first, four filters are checked by
	 * default and the untested filter is not. Only the candidate list and info table are built
	 * here.
	 */
	private void initialize() 
	{
		// Init filter to update
		MCUIdeResources.getInstance().forceRefreshCustomBoardSet();

		familyCombo.getCombo().setEnabled(isFamilyChoiceEnabled);

		stBoardDiscoFilterCheck.setSelection(true);

		stBoardEvalFilterCheck.setSelection(true);

		stBoardNucleoFilterCheck.setSelection(true);

		customBoardFilterCheck.setSelection(true);

		btnRemoveBoard.setEnabled(false);

		Family defaultFamily = MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets).iterator().next();
		// The combo input is the Set returned by the resources, which updateControl later casts
		// back to Set.
		familyCombo.setInput(MCUIdeResources.getInstance().getSupportedShowFamilySet(doPresentObsoleteTargets));
		familyCombo.setSelection(new StructuredSelection(defaultFamily));

		
		// Init with given preselection
		if (preSelectedBoard != null) 
		{
			// The MCU comes from the preselected board and the family from that MCU's top family;
			// a board without an MCU leaves both unset.
			currentMcu = preSelectedBoard.getMcu();
			if (currentMcu != null) 
			{
				currentFamily = currentMcu.getTopFamily();
			}
			currentBoard = preSelectedBoard;
		}
		else 
		{
			currentFamily = defaultFamily;
		}
		updateBoardCandidateList();
		updateMcuInfo();
	}

	/**
	 * With no family, all supported boards plus all project local boards are candidates; with a
	 * family, only boards of that family's MCUs and local boards whose MCU is among them. The
	 * union is filtered at the end, so local boards obey the filters too.
	 */
	private void updateBoardCandidateList()
	{
		Set<Board> boardSet = new HashSet<Board>();
		if (currentFamily == null) 
		{
			boardSet.addAll(MCUIdeResources.getInstance().getSupportedBoardSet(doPresentObsoleteTargets));
			
			Map<Board, IFile> localBoardMap = new MCUIdeProjectTargetPartsManager(project, BoardUsageType.PRJ_BUILD).getAllLocalBoardMap();
			for(Board localBoard : localBoardMap.keySet())
			{
				if(boardSet.contains(localBoard))
				{
					//If a local board has the same name as a supported board, remove the one supported
					boardSet.remove(localBoard);
				}
				boardSet.add(localBoard);
			}
		} 
		else 
		{
			ArrayList<Mcu> mcuList = new ArrayList<Mcu>();
			// Only Mcu children of the family are kept; other child kinds are skipped.
			for (ITargetPart target : currentFamily.getChildren(doPresentObsoleteTargets))
			{
				if (target instanceof Mcu) 
				{
					mcuList.add((Mcu) target);
				}
			}
			
			for (Mcu mcu : mcuList) 
			{					
				// Each MCU's children are turned into boards and filtered before being merged.
				boardSet.addAll(getFilteredBoardSet(getArrayITargetPartIntoBoardSet(mcu.getChildren(doPresentObsoleteTargets))));			
			}
			
			if(project != null)
			{
					Map<Board, IFile> localBoardMap = new MCUIdeProjectTargetPartsManager(project, BoardUsageType.PRJ_BUILD).getAllLocalBoardMap();
					for(Board localBoard : localBoardMap.keySet())
					{
						if(mcuList.contains(localBoard.getMcu()))
						{
							if(boardSet.contains(localBoard))
							{
								//If a local board has the same name as a supported board, remove the one supported
								boardSet.remove(localBoard);
							}
							boardSet.add(localBoard);
						}
					}					
			}
		}
		// The result is a HashSet, so the order shown in the combo comes only from the board
		// comparator.
		boardSet = getFilteredBoardSet(boardSet);
		boardCombo.setInput(boardSet);
	}

	/**
	 * Remove is enabled only for a custom board, matching the check in its listener.
	 */
	private void updateRemoveButton()
	{
		if ((currentBoard != null) 
				&& currentBoard.isCustom()) 
		{
			btnRemoveBoard.setEnabled(true);
		} 
		else 
		{
			btnRemoveBoard.setEnabled(false);
		}
	}

	/**
	 * Rebuilds the table from scratch: MCU name, core and package rows, each showing the default
	 * text when no MCU is set, followed by one row per memory with its name, size and address.
	 */
	private void updateMcuInfo()
	{
		infoTable.removeAll();

		// MCU name
		TableItem tItemName = new TableItem(infoTable, SWT.NONE);
		tItemName.setText(0, UiMessages.BoardTargetSelection_Composite_InfoTable_Mcu_Label);
		if (currentMcu != null) 
		{
			tItemName.setText(1, currentMcu.getName(true));
		} 
		else 
		{
			tItemName.setText(1, UiMessages.BoardTargetSelection_Composite_InfoTable_DefaultValue_Text);
		}
		// Core name
		TableItem tItemCore = new TableItem(infoTable, SWT.NONE);
		tItemCore.setText(0, UiMessages.BoardTargetSelection_Composite_InfoTable_Core_Label);
		if (currentMcu != null) 
		{
			tItemCore.setText(1, currentMcu.getCore());
		} 
		else 
		{
			tItemCore.setText(1, UiMessages.BoardTargetSelection_Composite_InfoTable_DefaultValue_Text);
		}

		// Package
		TableItem tItemDesc = new TableItem(infoTable, SWT.NONE);
		tItemDesc.setText(0, UiMessages.BoardTargetSelection_Composite_InfoTable_Package_Label);
		if (currentMcu != null) 
		{
			tItemDesc.setText(1, currentMcu.getPackage());
		} 
		else 
		{
			tItemDesc.setText(1, UiMessages.BoardTargetSelection_Composite_InfoTable_DefaultValue_Text);
		}

		// Memories
		if (currentMcu != null) 
		{
			for (Memory mem : currentMcu.getListMemories()) 
			{
				TableItem tItemMem = new TableItem(infoTable, SWT.NONE);
				tItemMem.setText(0, String.format(UiMessages.BoardTargetSelection_Composite_InfoTable_Memory_Label, mem.getName()));
				tItemMem.setText(1, String.format(UiMessages.BoardTargetSelection_Composite_InfoTable_Size_Label, mem.getSize(), mem.getAddress()));
			}
		}

		// Columns are packed to their new contents; weight 0 for the label column and 100 for the
		// value column give the remaining width to the values, and setColumnWidths in the inner
		// layout again sizes column 0 to its packed width.
		infoTable.getColumn(0).pack();
		infoTable.getColumn(1).pack();
		infoTableLayout.setColumnData(infoTable.getColumn(0), new ColumnWeightData(0, 0, false));
		infoTableLayout.setColumnData(infoTable.getColumn(1), new ColumnWeightData(100, 0, false));
	}

	private void refresh() 
	{
		// Recomputes the preferred height for the current width after rows or combos changed, then
		// lets the subclass relayout its container.
		setSize(computeSize(getSize().x, SWT.DEFAULT));
		doOnSizeUpdate();
	}

	/****************************************************************************************************************
	 * Children Filter methods
	 ****************************************************************************************************************/


	private Set<Board> filterTestedSTDiscoBoard(Set<Board> boardSet) 
	{
		Set<Board> testedBoardSet = new HashSet<Board>();
		
		for(Board board : boardSet)
		{			
			if(board.isTested()
					&& !board.isCustom()	)		
			{
				if(board.getName().toLowerCase().contains(KEYWORD_ST_BOARD_DISCO))
				{
					testedBoardSet.add(board);
				}			
			}
		}		
		return testedBoardSet;
	}
	
	
	/**
	 * Same rule as the disco filter with the eval keyword; a name holding two keywords matches
	 * both filters, and the union in getFilteredBoardSet keeps one copy.
	 */
	private Set<Board> filterTestedSTEvalBoard(Set<Board> boardSet) 
	{
		Set<Board> testedBoardSet = new HashSet<Board>();
		
		for(Board board : boardSet)
		{			
			if(board.isTested()
					&& !board.isCustom()	)		
			{
				if(board.getName().toLowerCase().contains(KEYWORD_ST_BOARD_EVAL))
				{
					testedBoardSet.add(board);
				}			
			}
		}		
		return testedBoardSet;
	}
	
	/**
	 * Same rule with the nucleo keyword; a tested, non-custom board whose name holds none of the
	 * three keywords matches no filter and is never listed.
	 */
	private Set<Board> filterTestedSTNucleoBoard(Set<Board> boardSet) 
	{
		Set<Board> testedBoardSet = new HashSet<Board>();
		
		for(Board board : boardSet)
		{			
			if(board.isTested()
					&& !board.isCustom()	)		
			{
				if(board.getName().toLowerCase().contains(KEYWORD_ST_BOARD_NUCLEO))
				{
					testedBoardSet.add(board);
				}			
			}
		}		
		return testedBoardSet;
	}
	
	/**
	 * Every custom board passes, whether tested or not.
	 */
	private Set<Board> filterCustomBoard(Set<Board> boardSet) 
	{
		Set<Board> testedBoardSet = new HashSet<Board>();
		
		for(Board board : boardSet)
		{			
			if(board.isCustom())		
			{
				testedBoardSet.add(board);
			}
		}		
		return testedBoardSet;
	}
	
	/**
	 * Keeps boards that are neither tested nor custom, the same ones the board combo labels as
	 * unsupported.
	 */
	private Set<Board> filterNotTestedSTBoard(Set<Board> boardSet) 
	{
		Set<Board> testedBoardSet = new HashSet<Board>();
		for(Board board : boardSet)
		{			
			if(!board.isTested()
					&& !board.isCustom()	)		
			{
				testedBoardSet.add(board);
			}
		}		
		return testedBoardSet;
	}
	
	/**
	 * Returns the union of the categories of all checked boxes: a null input or no checked box
	 * yields an empty set.
	 */
	private Set<Board> getFilteredBoardSet(Set<Board> boardSet)
	{
		Set<Board> filteredBoardSet = new HashSet<Board>();
		
		if(boardSet != null)
		{
			if(stBoardDiscoFilterCheck.getSelection())
			{
				filteredBoardSet.addAll(filterTestedSTDiscoBoard(boardSet));
			}
			if(stBoardEvalFilterCheck.getSelection())
			{
				filteredBoardSet.addAll(filterTestedSTEvalBoard(boardSet));
			}
			if(stBoardNucleoFilterCheck.getSelection())
			{
				filteredBoardSet.addAll(filterTestedSTNucleoBoard(boardSet));
			}
			if(customBoardFilterCheck.getSelection())
			{
				filteredBoardSet.addAll(filterCustomBoard(boardSet));
			}
			if(notTestedBoardFilterCheck.getSelection())
			{
				filteredBoardSet.addAll(filterNotTestedSTBoard(boardSet));			
			}
		}
		
		return filteredBoardSet;
	}
	
	/**
	 * Casts every part to Board, so a child that is not a Board raises ClassCastException.
	 */
	private Set<Board> getArrayITargetPartIntoBoardSet(Set<ITargetPart> targetPartSet)
	{
		Set<Board> boardSet = new HashSet<Board>();
		
		for(ITargetPart target : targetPartSet)
		{
			boardSet.add((Board)target);
		}
		
		return boardSet;
	}
		
	/****************************************************************************************************************
	 * Public methods
	 ****************************************************************************************************************/
	
	
	public Board getBoard()
	{
		return currentBoard;
	}
	
	/**
	 * The MCU derived from the current board or the preselection; null when no board is selected.
	 */
	public Mcu getSelectedMcu() 
	{
		return currentMcu;
	}

	/**
	 * Called from updateControl when the family changes, before the MCU and board hooks.
	 */
	public abstract void doOnFamilyUpdate();

	/**
	 * Called from updateControl when the MCU changes, after the family hook.
	 */
	public abstract void doOnMcuUpdate();

	/**
	 * Called from updateControl when the board changes, after the MCU hook.
	 */
	public abstract void doOnBoardUpdate();

	/**
	 * Called at the end of each updateControl, after the panel has been resized.
	 */
	public abstract void doOnSizeUpdate();

	/**
	 * Receives true only when the current board is among the filtered candidates and has been
	 * reselected in the board combo.
	 */
	public abstract void setValid(boolean isValid);
	
	/**
	 * Selects a board from outside the combos, such as a newly created custom board; a null board
	 * is ignored.
	 */
	public void setCurrentBoard(Board board)
	{
		if (board == null)
		{
			return;
		}
		
		Family _currentFamily = currentFamily;
		// Switches to the board's top family only to test whether the board passes the current
		// filters for that family.
		currentFamily = board.getMcu().getTopFamily();
		updateBoardCandidateList();
		// A board hidden by the current filters is ignored: the family and its board list are
		// put back, and the selection stays unchanged.
		if(!((Set<?>)boardCombo.getInput()).contains(board))
		{
			currentFamily = _currentFamily;
			updateBoardCandidateList();
			return;
		}
		// The old family is restored so that updateControl sees the board as changed and derives
		// family and MCU from it.
		currentFamily = _currentFamily;
		
		// Check if board is custom
		if(board.isCustom())
		{
			// Keeps the custom filter checked so the custom board stays among the candidates when
			// updateControl rebuilds them.
			customBoardFilterCheck.setSelection(true);
		}
		
		// board exist and corresponds to selected filter
		prevBoard = currentBoard;
		currentBoard = board;
		
		// Selecting the board already current fires no hooks but still refreshes the combos, table
		// and validity.
		updateControl();	
	}
}
