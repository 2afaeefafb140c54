/* Stand-in for Eclipse CDT's org.eclipse.cdt.managedbuilder.internal.core.ManagedCommandLineGenerator: fills a tool's
 * command line pattern. */
package org.eclipse.cdt.managedbuilder.internal.core;

import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class ManagedCommandLineGenerator implements IManagedCommandLineGenerator {

	private static final String DOUBLE_QUOTE = "\"";
	private static ManagedCommandLineGenerator generator;

	protected ManagedCommandLineGenerator() {
	}

	public static ManagedCommandLineGenerator getCommandLineGenerator() {
		if (generator == null) {
			generator = new ManagedCommandLineGenerator();
		}
		return generator;
	}

	/**
	 * Puts the command, the flags (empty ones dropped), the output flag, prefix and name and the
	 * inputs into the pattern's ${COMMAND}, ${FLAGS}, ${OUTPUT_FLAG}, ${OUTPUT_PREFIX}, ${OUTPUT} and
	 * ${INPUTS}. Output and inputs are quoted unless they are make variables.
	 */
	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool, String commandName, String[] flags,
			String outputFlag, String outputPrefix, String outputName, String[] inputResources,
			String commandLinePattern) {
		if (commandLinePattern == null || commandLinePattern.isEmpty()) {
			commandLinePattern = Tool.DEFAULT_PATTERN;
		}
		if (!outputName.isEmpty() && !outputName.startsWith("$(")) {
			outputName = DOUBLE_QUOTE + outputName + DOUBLE_QUOTE;
		}
		StringBuilder inputs = new StringBuilder();
		if (inputResources != null) {
			for (String input : inputResources) {
				if (input != null && !input.isEmpty()) {
					inputs.append(input.startsWith("$(") ? input : DOUBLE_QUOTE + input + DOUBLE_QUOTE).append(' ');
				}
			}
		}
		String inputsStr = inputs.toString().trim();
		String flagsStr = join(flags);
		String command = commandLinePattern.replace("${COMMAND}", commandName).replace("${FLAGS}", flagsStr)
				.replace("${OUTPUT_FLAG}", outputFlag).replace("${OUTPUT_PREFIX}", outputPrefix)
				.replace("${OUTPUT}", outputName).replace("${INPUTS}", inputsStr);
		return new ManagedCommandLineInfo(command.trim(), commandLinePattern, commandName, flagsStr, outputFlag,
				outputPrefix, outputName, inputsStr);
	}

	private static String join(String[] array) {
		StringBuilder sb = new StringBuilder();
		if (array != null) {
			for (String s : array) {
				if (s != null && !s.isEmpty()) {
					sb.append(s).append(' ');
				}
			}
		}
		return sb.toString().trim();
	}
}
