package fr.ac6.mcu.ide.core;

/**
 * A peripheral named in a target definition.
 */
public class Peripheral {

	private final String name;

	/**
	 * The name is fixed at construction.
	 */
	public Peripheral(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
