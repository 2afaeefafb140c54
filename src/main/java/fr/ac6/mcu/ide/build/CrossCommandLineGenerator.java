/*
 * Extends CDT's managed command-line generator so it prepends target flags and a tool prefix
 * before delegating to the base implementation. It resolves the toolchain from the tool's parent,
 * reads the instruction-set, FPU and float-ABI options, and looks up the project's MCU through
 * MCUIdeProjectTargetPartsManager. Every flag is inserted at index 0, so later insertions land
 * ahead of earlier ones, giving the order -mcpu, instruction set, float-abi, fpu, then the
 * original flags. A BuildException in this stage shows an error dialog, and the build continues
 * with whatever flags were already added.
 */
package fr.ac6.mcu.ide.build;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedCommandLineInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedCommandLineGenerator;
import org.eclipse.cdt.managedbuilder.internal.core.ResourceConfiguration;
import org.eclipse.core.resources.IProject;

/**
 * This class ensures that the options -mcpu and -mfpu are correctly set
 */
public class CrossCommandLineGenerator extends ManagedCommandLineGenerator {

	/**
	 * Concatenated with the MCU core option to form a single token such as -mcpu=<core>.
	 */
	private static String MPU_OPTION_FLAG = "-mcpu"; //$NON-NLS-1$
	private static String EQUAL_SEPARATOR = "="; //$NON-NLS-1$

	/**
	 * Superclass ids used to find the options on the toolchain; OPTION_FPU_NO_ID is compared with
	 * the FPU option's selected enum so that no FPU flag is emitted when it is chosen.
	 */
	private static String OPTION_FPU_NO_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu.no"; //$NON-NLS-1$
	private static String OPTION_INSTRUCTION_SET_ID = "fr.ac6.managedbuild.option.gnu.cross.instructionSet"; //$NON-NLS-1$
	private static String OPTION_FPU_ID = "fr.ac6.managedbuild.option.gnu.cross.fpu"; //$NON-NLS-1$
	private static String OPTION_FLOATABI_ID = "fr.ac6.managedbuild.option.gnu.cross.floatabi"; //$NON-NLS-1$
	private static String OPTION_PREFIX_ID = "fr.ac6.managedbuild.option.gnu.cross.prefix"; //$NON-NLS-1$

	@Override
	public IManagedCommandLineInfo generateCommandLineInfo(ITool tool,
			String commandName, String[] flags, String outputFlag,
			String outputPrefix, String outputName, String[] inputResources,
			String commandLinePattern) {

		// Normal way to obtain the toolchain: from the parent
		// Used when building a file or a folder in a project
		// If we have a ResourceConfiguration, we return the baseToolChain
		// which is the toolchain defined for the parent project.
		IBuildObject parent = tool.getParent();
		IToolChain toolchain;
		if (parent instanceof ResourceConfiguration) {
			toolchain = ((ResourceConfiguration) parent).getBaseToolChain();
		} else {
			toolchain = (IToolChain) parent;
		}

		IOption optionInstructionSet = toolchain.getOptionBySuperClassId(OPTION_INSTRUCTION_SET_ID);
		IOption optionFpu = toolchain.getOptionBySuperClassId(OPTION_FPU_ID);
		IOption optionFloatAbi = toolchain.getOptionBySuperClassId(OPTION_FLOATABI_ID);

		// Copied into an ArrayList because the list returned by Arrays.asList has a fixed size and
		// cannot take the index-0 insertions below.
		ArrayList<String> listFlags = new ArrayList<String>(Arrays.asList(flags));
		try {
			// The project is the owner of the managed project reached from the toolchain's parent
			// configuration, and it is resolved with PRJ_BUILD usage.
			MCUIdeProjectTargetPartsManager prjParts = 
					new MCUIdeProjectTargetPartsManager((IProject) 
							toolchain.getParent().getManagedProject().getOwner(),
							MCUIdeProjectTargetPartsManager.BoardUsageType.PRJ_BUILD);

			Mcu mcu = prjParts.getMcu();

			// Force Fpu if one is selected in configuration
			if ((optionFpu != null) && (!optionFpu.getSelectedEnum().equals(OPTION_FPU_NO_ID))) {
				// add(0, ...) shifts the existing entries right, so this FPU flag ends up after
				// every flag inserted later.
				listFlags.add(0, optionFpu.getCommand(optionFpu.getSelectedEnum()));
			}

			// Force float-abi
			if (optionFloatAbi != null) {
				listFlags.add(0, optionFloatAbi.getCommand(optionFloatAbi.getSelectedEnum()));
			}

			// Force thumb if set, or thumb2
			if (optionInstructionSet != null) {
				String option = optionInstructionSet.getStringValue();
				// A literal -mthumb string value is emitted as is; any other value falls back to
				// the command of the selected enum.
				if (option != null && option.equals("-mthumb")) { //$NON-NLS-1$
					listFlags.add(0, "-mthumb"); //$NON-NLS-1$
				} else {
					listFlags.add(0, optionInstructionSet.getCommand(optionInstructionSet.getSelectedEnum()));
				}
			}

			if (mcu != null) {
				// Inserted last, so it is first: starting from {-O2} with all options present, the
				// result is {-mcpu=core, isa, float-abi, fpu, -O2}.
				listFlags.add(0, MPU_OPTION_FLAG + EQUAL_SEPARATOR + mcu.getCoreOption());
			}
		} catch (BuildException e) {
			MCUIdePlugin.errorDialog(MCUIdePlugin.getActiveWorkbenchShell(),
					IMCUIdeConstants.INTERNAL_ERROR_TOOLCHAIN_VALUE, IMCUIdeConstants.INTERNAL_ERROR_TOOLCHAIN_VALUE_MSG, e);
			e.printStackTrace();
		}

		// Sized to the list so that toArray fills this exact array with all collected flags.
		String[] newFlags = new String[listFlags.size()];

		// Get the Prefix 
		IOption option = toolchain.getOptionBySuperClassId(OPTION_PREFIX_ID);
		// The prefix is prepended with no separator, so prefix P and command gcc give the command
		// name Pgcc.
		String prefix = (String) option.getValue();
		commandName = prefix + commandName;

		return super.generateCommandLineInfo(tool, commandName, listFlags.toArray(newFlags), outputFlag, 
						outputPrefix, outputName, inputResources, commandLinePattern);
	}
}
