package fr.ac6.mcu.ide.core;

import java.util.ArrayList;

/**
 * Anything that carries C defines. Only the define values become macros of a project.
 */
public interface ICDefined {

	public ArrayList<CDefine> getListCDefines();

	/**
	 * This replaces all defines at once; the key identifies each one.
	 */
	public void setListCDefines(ArrayList<CDefine> listCDefines);
}
