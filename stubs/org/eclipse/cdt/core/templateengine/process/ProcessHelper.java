/* Stand-in for CDT's org.eclipse.cdt.core.templateengine.process.ProcessHelper: template file reading
 * and $(name) macro expansion. getReplaceKeys returns a List (real CDT: a Set), as the plug-in needs. */
package org.eclipse.cdt.core.templateengine.process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessHelper {

	public static final String START_PATTERN = "$(";
	public static final String END_PATTERN = ")";

	public static String readFromFile(URL source) throws IOException {
		if (!new File(source.getFile()).exists())
			throw new FileNotFoundException(source.getFile());
		StringBuilder buffer = new StringBuilder();
		char[] chars = new char[4092];
		try (Reader reader = new InputStreamReader(source.openStream())) {
			int n;
			while ((n = reader.read(chars)) != -1)
				buffer.append(chars, 0, n);
		}
		return buffer.toString();
	}

	/** The names of the $(name) markers in str, each once, in order of first appearance. */
	public static List<String> getReplaceKeys(String str) {
		Set<String> keys = new LinkedHashSet<>();
		int start = 0;
		while ((start = str.indexOf(START_PATTERN, start)) >= 0) {
			int end = str.indexOf(END_PATTERN, start);
			if (end != -1) {
				keys.add(str.substring(start + START_PATTERN.length(), end));
				start = end + END_PATTERN.length();
			} else {
				start++;
			}
		}
		return new ArrayList<>(keys);
	}

	/** Replaces each $(key) of macros by its value; keys without a (non-null) value keep their marker. */
	public static String getValueAfterExpandingMacros(String string, Collection<String> macros,
			Map<String, String> valueStore) {
		for (String key : macros) {
			String value = valueStore.get(key);
			if (value != null)
				string = string.replace(START_PATTERN + key + END_PATTERN, value);
		}
		return string;
	}
}
