/* Stand-in for CDT's org.eclipse.cdt.core.templateengine.SharedDefaults: the values shared between
 * project templates, kept in memory. */
package org.eclipse.cdt.core.templateengine;

import java.util.HashMap;
import java.util.Map;

public class SharedDefaults {

	private static final SharedDefaults INSTANCE = new SharedDefaults();

	private final Map<String, String> sharedDefaultsMap = new HashMap<>();

	public static SharedDefaults getInstance() {
		return INSTANCE;
	}

	public Map<String, String> getSharedDefaultsMap() {
		return sharedDefaultsMap;
	}

	public void updateShareDefaultsMap(Map<String, String> sharedMap) {
		if (sharedMap != sharedDefaultsMap)
			sharedDefaultsMap.putAll(sharedMap);
	}
}
