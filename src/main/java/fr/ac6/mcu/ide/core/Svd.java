package fr.ac6.mcu.ide.core;

/**
 * Reference to a CMSIS-SVD file of the plug-in's STMicroelectronics SVD folder.
 */
public class Svd {

	private final String name;

	/**
	 * This holds the SVD file name only, not a path.
	 */
	public Svd(String name) {
		this.name = name;
	}

	/**
	 * @return the SVD file name, for example "STM32F407.svd"
	 */
	public String getName() {
		return name;
	}
}
