package fr.ac6.mcu.ide.core.svd;

/**
 * A required CMSIS-SVD element is present but empty.
 */
public class SVDEmptyElementException extends Exception {

	private static final long serialVersionUID = 1L;

	public SVDEmptyElementException(String elementName, String fileName) {
		// For example, element "name" in "F4.svd" gives "Empty SVD element <name> in F4.svd".
		super("Empty SVD element <" + elementName + "> in " + fileName);
	}
}
