package fr.ac6.mcu.ide.core;

/**
 * A C define of a target part or firmware. The key tells defines apart (a child's define replaces
 * its parent's one of the same key); the value is the macro given to the compiler.
 */
public class CDefine {

	private final String cDefine;
	private final String defineValue;

	/**
	 * Both values are fixed at construction; replacing a define means a new object with the same
	 * key.
	 */
	public CDefine(String cDefine, String defineValue) {
		this.cDefine = cDefine;
		this.defineValue = defineValue;
	}

	public String getcDefine() {
		return cDefine;
	}

	public String getDefineValue() {
		return defineValue;
	}
}
