/*
 * parse reads the root, replaces the four lists and hands each direct child to a parser chosen by
 * its tag. Each part parser reads its fields through children, childText and text, then calls
 * parseCommon for the SVD, peripherals, firmwares and defines that all three part kinds share.
 * isTargetFile is a static check that needs no instance. Before parse runs, the getters return
 * empty lists.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.CDefine;
import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.core.ITargetPart;
import fr.ac6.mcu.ide.core.ITargetPart.DebugDevice;
import fr.ac6.mcu.ide.core.ITargetPart.DebugInterface;
import fr.ac6.mcu.ide.core.ITargetPart.MarketingStatus;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.ide.core.Peripheral;
import fr.ac6.mcu.ide.core.Svd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a target definition file: families, MCUs and boards, each a direct child of the root
 * element, plus the servers listed there. Parent links are kept as ids (familyId, mcuId) and are
 * resolved later through MCUIdeResources; MCU ids are lower-cased, as boards refer to them.
 */
public class TargetsParser {

	public static final String TARGET_DEFINITIONS = "targetDefinitions";

	private static final String SERVER = "server";
	private static final String MEMORY = "memory";
	private static final String MEMORY_NAME = "name";
	private static final String MEMORY_TYPE = "type";
	private static final String MEMORY_ADDRESS = "address";
	private static final String MEMORY_SIZE = "size";
	private static final String MEMORY_MIN_ALIGN = "minAlign";
	private static final String PERIPHERAL = "peripheral";
	private static final String CDEFINE = "CDefine";
	private static final String CDEFINE_NAME = "name";
	private static final String CDEFINE_VALUE = "value";

	/**
	 * File system path of the definition file; it is read anew on every parse call.
	 */
	private final String path;

	/**
	 * The getters hand out these lists themselves rather than copies, so callers share them until
	 * the next parse replaces them.
	 */
	private ArrayList<Family> listFamilies = new ArrayList<Family>();
	private ArrayList<Mcu> listMcus = new ArrayList<Mcu>();
	private ArrayList<Board> listBoards = new ArrayList<Board>();
	private ArrayList<String> listServers = new ArrayList<String>();

	public TargetsParser(String path) {
		this.path = path;
	}

	/**
	 * @return true when the file is a target definition holding at least one board
	 */
	public static boolean isTargetFile(String path) throws ParserConfigurationException, SAXException, IOException {
		// The extension check is case-insensitive and comes first, so a non-XML file is rejected
		// without being read; an XML file that is not well formed still throws.
		if (!path.toLowerCase().endsWith(".xml")) {
			return false;
		}
		Element root = readRoot(path);
		// Only direct board children count, so a file holding families and MCUs alone is not a
		// target file.
		return TARGET_DEFINITIONS.equals(root.getNodeName()) && !children(root, Board.ELEMENT_NAME).isEmpty();
	}

	public void parse() throws ParserConfigurationException, SAXException, IOException {
		Element root = readRoot(path);
		if (!TARGET_DEFINITIONS.equals(root.getNodeName())) {
			throw new SAXException(path + " is not a target definition file");
		}
		// New lists are made rather than clearing the old ones, so lists a caller got from an
		// earlier parse keep their content.
		listFamilies = new ArrayList<Family>();
		listMcus = new ArrayList<Mcu>();
		listBoards = new ArrayList<Board>();
		listServers = new ArrayList<String>();
		// Children are handled in document order, and any other tag is skipped without error.
		for (Element e : children(root, null)) {
			String tag = e.getNodeName();
			if (tag.equals(Family.ELEMENT_NAME)) {
				listFamilies.add(parseFamily(e));
			} else if (tag.equals(Mcu.ELEMENT_NAME)) {
				listMcus.add(parseMcu(e));
			} else if (tag.equals(Board.ELEMENT_NAME)) {
				listBoards.add(parseBoard(e));
			} else if (tag.equals(SERVER) && text(e) != null) {
				listServers.add(text(e));
			}
		}
	}

	public ArrayList<Family> getListFamilies() {
		return listFamilies;
	}

	public ArrayList<Mcu> getListMcus() {
		return listMcus;
	}

	public ArrayList<Board> getListBoards() {
		return listBoards;
	}

	public ArrayList<String> getListServers() {
		return listServers;
	}

	private static Family parseFamily(Element e) {
		// An absent id attribute gives an empty string, not null.
		Family family = new Family(e.getAttribute(Family.ELEMENT_ATTR));
		family.setName(childText(e, Family.NAME));
		family.setMarketingStatus(MarketingStatus.fromXmlKey(childText(e, Family.STATUS)));
		// Unlike parseMcu, the setter is called only when the element has text.
		if (childText(e, Family.FAMILY_ID) != null) {
			family.setFamilyId(childText(e, Family.FAMILY_ID));
		}
		// Each debug interface element adds one entry; for an empty element, fromXmlKey is passed
		// null.
		for (Element dbgIF : children(e, Family.DBG_IF)) {
			family.addDbgIF(DebugInterface.fromXmlKey(text(dbgIF)));
		}
		parseCommon(e, family, Family.SVD, Family.PERIPHERALS, Family.FIRMWARES, Family.CDEFINES);
		return family;
	}

	private static Mcu parseMcu(Element e) {
		// An id written as "STM32F407VG" is stored as "stm32f407vg".
		Mcu mcu = new Mcu(e.getAttribute(Mcu.ELEMENT_ATTR).toLowerCase());
		mcu.setName(childText(e, Mcu.NAME));
		mcu.setMarketingStatus(MarketingStatus.fromXmlKey(childText(e, Mcu.STATUS)));
		// These setters are called even when the element is absent, passing null.
		mcu.setDieId(childText(e, Mcu.DIE_ID));
		mcu.setCore(childText(e, Mcu.CORE));
		mcu.setFpu(childText(e, Mcu.FPU));
		mcu.setFamilyId(childText(e, Mcu.FAMILY_ID));
		mcu.setPackage(childText(e, Mcu.PACKAGE));
		mcu.setListMemories(parseMemories(e, Mcu.MEMORIES));
		for (Element dbgIF : children(e, Mcu.DBG_IF)) {
			mcu.addDbgIF(DebugInterface.fromXmlKey(text(dbgIF)));
		}
		parseCommon(e, mcu, Mcu.SVD, Mcu.PERIPHERALS, Mcu.FIRMWARES, Mcu.CDEFINES);
		return mcu;
	}

	private static Board parseBoard(Element e) {
		String name = childText(e, Board.NAME);
		String id = e.getAttribute(Board.ELEMENT_ATTR);
		// The id attribute wins; the name serves as id only when the attribute is absent or empty
		// and a name exists. With no id attribute and name "MyBoard", the id is "MyBoard"; with
		// neither, the id is "".
		Board board = new Board(id.isEmpty() && name != null ? name : id);
		if (name != null) {
			board.setName(name);
		}
		board.setMarketingStatus(MarketingStatus.fromXmlKey(childText(e, Board.STATUS)));
		if (childText(e, Board.MCU_ID) != null) {
			board.setMcuId(childText(e, Board.MCU_ID));
		}
		for (Element dbgIF : children(e, Board.DBG_IF)) {
			board.addDbgIF(DebugInterface.fromXmlKey(text(dbgIF)));
		}
		// Debug devices are read for boards only; families and MCUs have none.
		for (Element dbgDEV : children(e, Board.DBG_DEV)) {
			board.addDbgDEV(DebugDevice.fromXmlKey(text(dbgDEV)));
		}
		board.setListMemories(parseMemories(e, Board.MEMORIES));
		parseCommon(e, board, Board.SVD, Board.PERIPHERALS, Board.FIRMWARES, Board.CDEFINES);
		return board;
	}

	/**
	 * Shared by families, MCUs and boards; the tag names are passed in because each class declares
	 * its own.
	 */
	private static void parseCommon(Element e, ITargetPart part, String svdTag, String peripheralsTag,
			String firmwaresTag, String cDefinesTag) {
		if (childText(e, svdTag) != null) {
			part.setSvd(new Svd(childText(e, svdTag)));
		}
		ArrayList<Peripheral> listPeripherals = new ArrayList<Peripheral>();
		// Every matching list element is merged, so two peripheral lists yield one combined list
		// in document order; an empty peripheral element gives a Peripheral with a null name.
		for (Element list : children(e, peripheralsTag)) {
			for (Element p : children(list, PERIPHERAL)) {
				listPeripherals.add(new Peripheral(text(p)));
			}
		}
		// setListPeripherals always receives a list, possibly empty.
		part.setListPeripherals(listPeripherals);
		ArrayList<Firmware> listFirmwares = new ArrayList<Firmware>();
		for (Element list : children(e, firmwaresTag)) {
			for (Element f : children(list, Firmware.ELEMENT_NAME)) {
				listFirmwares.add(parseFirmware(f));
			}
		}
		part.setListFirmwares(listFirmwares);
		part.setListCDefines(parseCDefines(e, cDefinesTag));
	}

	private static Firmware parseFirmware(Element e) {
		// A missing name or type is passed on as null to the constructor and to Type.fromString.
		Firmware firmware = new Firmware(childText(e, Firmware.NAME), Firmware.Type.fromString(childText(e, Firmware.TYPE)));
		firmware.setRelease(childText(e, Firmware.RELEASE_FILE));
		firmware.setReleaseMd5(childText(e, Firmware.RELEASE_MD5));
		firmware.setPatch(childText(e, Firmware.PATCH_FILE));
		firmware.setPatchMd5(childText(e, Firmware.PATCH_MD5));
		firmware.setListCDefines(parseCDefines(e, Firmware.CDEFINES));
		return firmware;
	}

	private static ArrayList<CDefine> parseCDefines(Element e, String cDefinesTag) {
		ArrayList<CDefine> listCDefines = new ArrayList<CDefine>();
		for (Element list : children(e, cDefinesTag)) {
			for (Element d : children(list, CDEFINE)) {
				// A define with a missing name or value is still added, holding null there.
				listCDefines.add(new CDefine(childText(d, CDEFINE_NAME), childText(d, CDEFINE_VALUE)));
			}
		}
		return listCDefines;
	}

	private static ArrayList<Memory> parseMemories(Element e, String memoriesTag) {
		ArrayList<Memory> listMemories = new ArrayList<Memory>();
		for (Element list : children(e, memoriesTag)) {
			for (Element m : children(list, MEMORY)) {
				// The size text is not checked here; it is decoded only when Memory.getBytesSize
				// is called.
				listMemories.add(new Memory(childText(m, MEMORY_NAME), childText(m, MEMORY_TYPE),
						childText(m, MEMORY_ADDRESS), childText(m, MEMORY_SIZE), childText(m, MEMORY_MIN_ALIGN)));
			}
		}
		return listMemories;
	}

	private static Element readRoot(String path) throws ParserConfigurationException, SAXException, IOException {
		// A fresh default DocumentBuilderFactory is used on each call, so whitespace text nodes
		// stay in the tree; children skips them by node type.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
	}

	/**
	 * @return the direct child elements with the given tag, or all of them for a null tag
	 */
	private static ArrayList<Element> children(Element parent, String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element nodes are kept, so text, comment and whitespace nodes between children
			// are skipped; tags are compared by exact, case-sensitive name.
			if ((n.getNodeType() == Node.ELEMENT_NODE) && ((tag == null) || tag.equals(n.getNodeName()))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/**
	 * @return the trimmed text of the first direct child with the given tag, null when absent or
	 *         empty
	 */
	private static String childText(Element parent, String tag) {
		ArrayList<Element> list = children(parent, tag);
		// Only the first match is read; later elements with the same tag are ignored.
		return list.isEmpty() ? null : text(list.get(0));
	}

	private static String text(Element e) {
		// getTextContent joins the text of all descendants, so markup nested inside a tag is
		// flattened into the value; whitespace-only text yields null, the same as an absent child.
		String text = e.getTextContent().trim();
		return text.isEmpty() ? null : text;
	}
}
