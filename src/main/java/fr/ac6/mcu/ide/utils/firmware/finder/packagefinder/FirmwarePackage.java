package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A firmware package found on disk, known by its descriptor file (package.xml at the package root).
 * The descriptor's release, e.g. {@code <PackDescription Release="FW.F4.1.27.0"/>}, names the MCU
 * series ("F4") and the firmware version ("1.27.0").
 */
public class FirmwarePackage {

	public static final String PACKAGE_DESCRIPTOR_FILE_NAME = "package.xml"; //$NON-NLS-1$

	private static final String DESCRIPTION_ELEMENT = "PackDescription"; //$NON-NLS-1$
	private static final String RELEASE_ATTRIBUTE = "Release"; //$NON-NLS-1$
	private static final Pattern RELEASE_PATTERN = Pattern.compile("^\\s*FW\\.([^\\.]+)\\.([\\.\\d]+)\\s*$"); //$NON-NLS-1$

	private final Path descriptorFile;
	private final FirmwarePackageDescription packageDescription;

	/**
	 * Reads the descriptor. A well formed XML file that does not name a release in the FW.series.version
	 * form leaves the package without description.
	 */
	public FirmwarePackage(Path descriptorFile) throws ParserConfigurationException, SAXException, IOException {
		this.descriptorFile = descriptorFile;
		// A file that is not well formed XML throws here, rather than giving a package without
		// description.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptorFile.toFile());
		FirmwarePackageDescription description = null;
		NodeList nodes = doc.getElementsByTagName(DESCRIPTION_ELEMENT);
		// Only the first PackDescription counts; a missing Release attribute reads as "", which
		// does not match and leaves the description null.
		if (nodes.getLength() > 0) {
			Matcher m = RELEASE_PATTERN.matcher(((Element) nodes.item(0)).getAttribute(RELEASE_ATTRIBUTE));
			if (m.find()) {
				description = new FirmwarePackageDescription(m.group(1), m.group(2));
			}
		}
		this.packageDescription = description;
	}

	/**
	 * @return the description, or null when the descriptor names no firmware release
	 */
	public FirmwarePackageDescription getPackageDescription() {
		return packageDescription;
	}

	/**
	 * @return the package folder (the one holding the descriptor)
	 */
	public Path getParentDirectory() {
		// toAbsolutePath first, so a bare file name such as "package.xml" still has a parent
		// instead of null.
		return descriptorFile.toAbsolutePath().getParent();
	}
}
