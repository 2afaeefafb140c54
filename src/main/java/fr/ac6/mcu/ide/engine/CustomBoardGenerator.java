package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.MCUIdeResources;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.parser.TargetsParser;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Custom board generator
 *
 */
public class CustomBoardGenerator {

	private Board board;
	/**
	 * usage type is used to determine if the provided board
	 * is usage compatible with the board to be generated
	 */
	private MCUIdeProjectTargetPartsManager.BoardUsageType targetedConfigurationType;

	/**
	 * not to be used
	 */
	@SuppressWarnings("unused")
	private CustomBoardGenerator() {
		super();
	}

	public CustomBoardGenerator(final Board board,
			final MCUIdeProjectTargetPartsManager.BoardUsageType targetedConfigurationType) {
		this.board = board;
		this.targetedConfigurationType = targetedConfigurationType;
	}

	/**
	 * @param project
	 *            the project to which the custom board definition should be
	 *            added
	 * @return the board added to the project, or null if it could not be added
	 */
	public Board addCustomBoardToProject(final IProject project) {
		// write the board definition inside the provided project
		Board newBoard = addCustomBoardTo(
				project.getLocation().toOSString(),
				project.getLocation().toOSString());

		// make the newly added custom files visible by the project
		try {
			// The files are already on disk, so a failed refresh only delays their showing in the
			// workspace and the board is still returned.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			// refresh failure is ignored
		}
		return newBoard;
	}

	/**
	 * @return the board added to the 'board database', or null if it could
	 *         not be added
	 */
	public Board addCustomBoardToDb() {
		final Board newBoard = addCustomBoardTo(
				MCUIdePlugin.getCustomBoardLocation(),
				MCUIdePlugin.getCustomBoardOpenOCDScriptLocation());
		if (newBoard!=null) {
			// Only a board whose definition file was written is registered in the supported board
			// set.
			MCUIdeResources.getInstance().addBoardToSupportedBoardSet(newBoard);
		}
		return newBoard;
	}


	/**
	 * @param boardDefinitionFileParentLocation
	 *            the folder of the custom board definition xml file
	 * @param openOCDConfigFileParentLocation
	 *            the folder of the related openocd cfg file (if any)
	 * @return the added board, or null if it has not been added to the referenced folder
	 */
	private Board addCustomBoardTo(final String boardDefinitionFileParentLocation,
			final String openOCDConfigFileParentLocation) {
		// A null, missing or non-directory target folder adds nothing and gives null; no folder is
		// created here.
		if (boardDefinitionFileParentLocation != null) {
			File f = new File(boardDefinitionFileParentLocation);
			if (!f.exists()) {
				return null;
			}
			if (!f.isDirectory()) {
				return null;
			}
			// board used for board generation must be a copy
			// (i.e. not the board referenced in the custom board database)
			final Board boardCopy = new Board(this.board);
			final Board newBoard = createCustomBoard(boardCopy,
					boardDefinitionFileParentLocation,
					openOCDConfigFileParentLocation);
			return newBoard;
		} else {
			return null;
		}
	}

	/**
	 * Create a custom board into referenced folder
	 *
	 * @param board
	 *            to be generated
	 * @param boardDefinitionFileParentLocation
	 *            the folder of the board definition xml file
	 * @param openOCDConfigFileParentLocation
	 *            the folder of the openocd cfg file (if any)
	 * @return the board if its definition file has been generated, null otherwise
	 */
	private Board createCustomBoard(final Board board,
			final String boardDefinitionFileParentLocation,
			final String openOCDConfigFileParentLocation) {
		if ( board == null) {
			return null;
		}

		// A board that does not fit the targeted usage is neither written nor returned.
		if (!board.isUsageCompliant(this.targetedConfigurationType)) {
			return null;
		}

		try {
			// create the xml file header
			final DocumentBuilderFactory domFactory = DocumentBuilderFactory
					.newInstance();
			final DocumentBuilder domBuilder = domFactory
					.newDocumentBuilder();
			final Document newDoc = domBuilder.newDocument();
			final Element rootElement = newDoc
					.createElement(TargetsParser.TARGET_DEFINITIONS);
			rootElement.setAttribute(
					"xmlns", "http://openstm32.org/stm32TargetDefinitions");
			rootElement.setAttribute(
					"xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			rootElement.setAttribute("xsi:schemaLocation",
					"http://openstm32.org/stm32TargetDefinitions stm32TargetDefinitions.xsd");
			newDoc.appendChild(rootElement);

			// create the board XML node
			final Element eBoard = newDoc.createElement(Board.ELEMENT_NAME);
			eBoard.setAttribute(Board.ELEMENT_ATTR,
					board.getId());

			// setup the board name
			final Element eName = newDoc.createElement(Board.NAME);
			eName.setTextContent(board.getName());
			eBoard.appendChild(eName);

			// specify the board reference MCU
			final Element eMcuId = newDoc.createElement(Board.MCU_ID);
			eMcuId.setTextContent(board.getMcuId());
			eBoard.appendChild(eMcuId);

			// specify all supported debug interfaces
			for( final ITargetPart.DebugInterface dbgIF : board.getDbgIFSet() ) {
				final Element eDbgIF = newDoc.createElement(Board.DBG_IF);
				eDbgIF.setTextContent(dbgIF.getXmlKey());
				eBoard.appendChild(eDbgIF);
			}

			// specify all supported debug devices
			for( final ITargetPart.DebugDevice dbgDEV : board.getDbgDEVSet() ) {
				final Element eDbgDEV = newDoc.createElement(Board.DBG_DEV);
				eDbgDEV.setTextContent(dbgDEV.getXmlKey());
				eBoard.appendChild(eDbgDEV);
			}

			// insert all these nodes into the file
			rootElement.appendChild(eBoard);
			// create the transformer factory for xml beautification
			final TransformerFactory tranFactory = TransformerFactory.
					newInstance();
			final Transformer aTransformer = tranFactory.newTransformer();
			// indent the xml output
			aTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// A transformer-specific property for the indent width; OutputKeys.INDENT alone does
			// not set the number of spaces.
			aTransformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			// generate the source and the destination for the XML file
			// in order to make the transformer able to build it
			final Source src = new DOMSource(newDoc);

			final File boardDefDir = new File(boardDefinitionFileParentLocation);
			if (!boardDefDir.exists()) {
				// Does nothing in the normal paths, since addCustomBoardTo has already checked
				// that the folder exists.
				boardDefDir.mkdirs();
			}

			final Result dest =
					new StreamResult(new File(boardDefDir, board.getName()+".xml"));

			// write the new document file
			aTransformer.transform(src, dest);

		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			return null;
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}

		// the openocd cfg file is only written for custom boards usable for debugging
		if ((openOCDConfigFileParentLocation != null)
				&& board.isCustom()
				&& board.isUsageCompliant(
						MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_DEBUG)) {
			// The script is written only for custom boards usable for debugging. For the project
			// case both folders are the project location.
			if(!new File(openOCDConfigFileParentLocation).exists()) new File(openOCDConfigFileParentLocation).mkdirs();

			// generate the openocd script for the newly created board
			OpenOCDScriptGenerator.generate(board, (openOCDConfigFileParentLocation));
		}


		// The result depends on whether the file exists, not on this run having written it. A file
		// left by an earlier run with the same name still returns the board, even if the cfg step
		// was skipped.
		if (new File(boardDefinitionFileParentLocation, board.getName()+".xml").exists()) {
			return board;
		}

		return null;
	}

}
