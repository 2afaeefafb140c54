package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

/**
 * A target part that can be built for: an MCU or a board.
 */
public interface ITargetObject extends ITargetPart {

	/**
	 * Memory types name the RAM and ROM regions of the generated linker script.
	 */
	public ArrayList<Memory> getListMemories();

	public void setListMemories(ArrayList<Memory> listMemories);

	/**
	 * @return the -mcpu value of the core, for example "cortex-m4"
	 */
	public String getCoreOption();

	public Mcu getMcu();
}
