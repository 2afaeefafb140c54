package fr.ac6.mcu.ide.core.svd;

/**
 * A device described by CMSIS-SVD files.
 */
public class Device {

	private final String name;

	/**
	 * The name is fixed at construction.
	 */
	public Device(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
