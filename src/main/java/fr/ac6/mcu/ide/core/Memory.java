package fr.ac6.mcu.ide.core;

/**
 * A memory area of a target. The address and the size are kept as written in the target
 * definition: "0x" hexadecimal (or decimal) byte counts, for example address "0x20000000" and size
 * "0x20000" for 128 KB.
 */
public class Memory {

	/**
	 * Memory types; they also name the RAM and ROM regions of the generated linker script.
	 */
	public static final String MEMORY_TYPE_RAM = "RAM";
	public static final String MEMORY_TYPE_ROM = "ROM";

	private final String name;
	private final String type;
	private final String address;
	private final String size;
	private final String minAlign;

	/**
	 * Address and size stay text, as written in the target definition; only the size getters
	 * parse.
	 */
	public Memory(String name, String type, String address, String size, String minAlign) {
		this.name = name;
		this.type = type;
		this.address = address;
		this.size = size;
		this.minAlign = minAlign;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * @return the size text, used as is by OpenOCD as work area size
	 */
	public String getSize() {
		return size;
	}

	public int getBytesSize() {
		// Long.decode takes "0x", "#" or a leading-zero octal form. For example, "0x20000" gives
		// 131072.
		return Long.decode(size).intValue();
	}

	public int getKBytesSize() {
		// Integer division drops a partial kilobyte, so 1536 bytes give 1.
		return getBytesSize() / 1024;
	}

	public String getMinAlign() {
		return minAlign;
	}
}
