package fr.ac6.mcu.ide.utils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * Settings applied to the configurations of new projects.
 */
public class ProjectGeneratorUtils {

	/**
	 * Preference (a system property, e.g. -Dfr.ac6.mcu.ide.cDialect=gnu.c.compiler.dialect.c11) holding
	 * the C dialect new C projects are given: a value id of option gnu.c.compiler.option.dialect.std.
	 */
	public static final String C_DIALECT_PREFERENCE = "fr.ac6.mcu.ide.cDialect"; //$NON-NLS-1$
	/** Same for C++ projects: a value id of option gnu.cpp.compiler.option.dialect.std */
	public static final String CPP_DIALECT_PREFERENCE = "fr.ac6.mcu.ide.cppDialect"; //$NON-NLS-1$

	/**
	 * @return the C dialect new projects must use, or the literal "" (callers compare by reference)
	 *         when the dialect is left to the tool chain's default
	 */
	public static String isCDialectCProjectMustBeChanged() {
		// Read on every call, so a property set while the program runs applies to the next project
		// created.
		return getDialect(C_DIALECT_PREFERENCE);
	}

	/**
	 * @return the C++ dialect new projects must use, or the literal "" when left unchanged
	 */
	public static String isCPPDialectCPPProjectMustBeChanged() {
		return getDialect(CPP_DIALECT_PREFERENCE);
	}

	private static String getDialect(String preference) {
		String dialect = System.getProperty(preference);
		// An empty property is mapped to the literal "" too, since an empty string read from the
		// system properties need not be the very instance callers compare against by reference.
		if (dialect == null || dialect.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		return dialect;
	}

	/** Turns on the parallel build of the configuration */
	public static void setInfoParallelBuild(IConfiguration config) {
		config.setParallelDef(true);
	}
}
