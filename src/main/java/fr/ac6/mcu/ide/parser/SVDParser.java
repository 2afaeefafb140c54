/*
 * Parses each file given to the constructor, in order, into a DOM tree and checks its root tag and
 * first direct name child. A Device is built from the first file only, but every later file is
 * still read and checked, so any bad file fails the whole call with its own exception.
 */
package fr.ac6.mcu.ide.parser;

import fr.ac6.mcu.ide.core.svd.Device;
import fr.ac6.mcu.ide.core.svd.SVDEmptyElementException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads CMSIS-SVD files into a Device. The device takes the name of the first file; every file
 * must be a CMSIS-SVD device description with a non-empty name.
 */
public class SVDParser {

	private static final String DEVICE = "device";
	private static final String NAME = "name";

	private final File[] files;

	public SVDParser(File[] files) {
		this.files = files;
	}

	public Device parseIntoDevice() throws ParserConfigurationException, SAXException, IOException, SVDEmptyElementException {
		// Stays null when the array is empty, so the method then returns null.
		Device device = null;
		for (File file : files) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			if (!DEVICE.equals(root.getNodeName())) {
				throw new SAXException(file.getName() + " is not a CMSIS-SVD device description");
			}
			String name = null;
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Only direct children of the root are looked at, so a nested name such as a
				// peripheral's is never taken, and the loop stops at the first match.
				if (n.getNodeType() == Node.ELEMENT_NODE && NAME.equals(n.getNodeName())) {
					name = n.getTextContent().trim();
					break;
				}
			}
			// A missing name is treated as a format error, while a present but whitespace-only
			// name gets its own exception type.
			if (name == null) {
				throw new SAXException("Missing device <" + NAME + "> in " + file.getName());
			}
			if (name.isEmpty()) {
				throw new SVDEmptyElementException(NAME, file.getName());
			}
			if (device == null) {
				device = new Device(name);
			}
		}
		return device;
	}
}
