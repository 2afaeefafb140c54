package fr.ac6.mcu.ide.engine;

import fr.ac6.mcu.ide.IMCUIdeConstants;
import fr.ac6.mcu.ide.MCUIdePlugin;
import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;
import fr.ac6.mcu.ide.core.MCUIdeProjectTargetPartsManager;
import fr.ac6.mcu.ide.core.Mcu;
import fr.ac6.mcu.ide.core.Memory;
import fr.ac6.mcu.utils.files.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.templateengine.process.ProcessHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;

/**
 * Skeleton generator for minimal project
 *
 */
public class MinimalProjectGenerator {
	// Minimal files name
	private static String LINKERSCRIPT_FILENAME = "LinkerScript.ld";
	private static String STARTUP_FILENAME = "startup_stm32.s";
	private static String LINKERSCRIPT_TEMPLATE = "template_linker_stm32_v2.ld";
	private static String STARTUP_TEMPLATE = "template_startup_stm32.s";
	
	private static String SYSMEM_FILE = "sysmem.c";
	private static String STM32_IT_FILE = "stm32_it.h";
	private static String STM32_SYSTEM_FILE = "system_stm32.c";
	
	private static String NEW_LINE = "\n";
	
	// Template variables
	private static String TEMPLATE_CURRENT_YEAR = "current_year";
	private static String TEMPLATE_VAR_BOARD_NAME = "board";
	private static String TEMPLATE_VAR_MCU_NAME = "mcu";
	
	// Template variables for linkerscript
	private static String TEMPLATE_VAR_FAMILY_NAME = "family";
	private static String TEMPLATE_VAR_ROM_SIZE = "rom_size";
	private static String TEMPLATE_VAR_ROM_ADDR = "rom_addr";
	private static String TEMPLATE_VAR_RAM_SIZE = "ram_size";
	private static String TEMPLATE_VAR_RAM_ADDR = "ram_addr";
	private static String TEMPLATE_VAR_STACK_ADDR = "stack_addr";
	private static String TEMPLATE_VAR_MIN_HEAP_SIZE = "min_heap_size";
	private static String TEMPLATE_VAR_MIN_STACK_SIZE = "min_stack_size";
	// Template variables for startup file
	private static String TEMPLATE_VAR_CPU_NAME = "cpu";
	
	private static String TEMPLATE_VAR_MEMORY_INFOS = "mem_infos";
	private static String TEMPLATE_VAR_MEMORY_LINES = "mem_lines";
	private static String TEMPLATE_VAR_MEMORY_NAME = "mem_name";
	private static String TEMPLATE_VAR_MEMORY_TYPE = "mem_type";
	private static String TEMPLATE_VAR_MEMORY_SIZE = "mem_size";
	private static String TEMPLATE_VAR_MEMORY_ADDR = "mem_addr";
	private static String TEMPLATE_VAR_ROM_SECTION_ALIGN = "rom_align";
	private static String TEMPLATE_VAR_RAM_SECTION_ALIGN = "ram_align";
	
	private static String DEFAULT_SECTION_ALIGN = "4";
	private static String DEFAULT_MIN_HEAP_SIZE = "0";
	private static String DEFAULT_MIN_STACK_SIZE = "0x400";
	private static String DEFAULT_SMALL_MIN_STACK_SIZE = "0x40";
	
	/**
	 * Size is filled from getKBytesSize, so the line appends a K suffix; a memory smaller than 1
	 * KB or not a whole number of KB loses the remainder here.
	 */
	private static String TEMPLATE_MEMORY_LINE = "  $(mem_name) ($(mem_type))\t\t: ORIGIN = $(mem_addr), LENGTH = $(mem_size)K";
	private static String TEMPLATE_MEMORY_INFO_LINE= "**                $(mem_size)Kbytes $(mem_name)";
	
	private static String BARE_PROJECT_DIRECTORY = "bare_project";
	
	/**
	 * Generate  minimal files into the given project
	 * @param project target project
	 */
	public static void generateMinimal(IProject project) {
		
		// Get project part manager
		MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(project, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
		// Board description From user entry
		Board board = projectTargetPartsManager.getBoard();
		
		// MCU description From user entry
		Mcu mcu = projectTargetPartsManager.getMcu();
		
		
		// Generate linker script
		generateLinker(project, board, mcu);

		// Generate startup file
		generateStartup(project, mcu);
		
		// Generate other file
		generateOthers(project);
		
		
	}
	
	/**
	 * Generate the two minimal files into the given project
	 * @param project target project
	 */
	public static void generateCustomMinimal(IProject project) {
		// Get project part manager
		MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(project, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
		// Board description From user entry
		Board board = projectTargetPartsManager.getBoard();
		
		// MCU description From user entry
		Mcu mcu = projectTargetPartsManager.getMcu();
		
		
		// Generate linker script
		generateLinker(project, board, mcu);
		
		// Generate startup file
		generateStartup(project, mcu);
	}

	/**
	 * Only a custom board copies its definition file and gets an OpenOCD script; a null or
	 * non-custom board does nothing.
	 */
	public static void generateCustomBoardDefinition(IProject project) {
		// Get project part manager
		MCUIdeProjectTargetPartsManager projectTargetPartsManager = new MCUIdeProjectTargetPartsManager(project, MCUIdeProjectTargetPartsManager.BoardUsageType.NEW_PRJ_SETUP);
		// Board description From user entry
		Board board = projectTargetPartsManager.getBoard();

		if(board != null)
		{
			if(board.isCustom())
			{
				try {
					FileUtils.copyFileIntoProject(board.getDefFile(), project);
					
					// The script is written to the project's file system location, not through the
					// workspace API.
					OpenOCDScriptGenerator.generate(board, project.getLocation().toOSString());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Generate the two minimal files into the given project
	 * @param project target project
	 */
	public static void generateIncompleteFirmwareMinimal(IProject project) {
		// Same as the custom minimal setup: linker script and startup file only, without sysmem.c.
		generateCustomMinimal(project);
	}
		
	
	/**
	 * Generate the startup file into the right directory
	 * @param project project to apply 
	 * @param mcu MCU details
	 */
	public static void generateStartup(IProject project, Mcu mcu) {
		// Constants
				String filePath = getStartupTemplateLocation();
					
				// File template id buid only if mcu is know
				if(mcu !=null && filePath != null)
				{
					// Change template data
					// Remplace map creation
					Map<String, String> mapRemplace = new HashMap<String, String>();
					// Pass CPU name param
					mapRemplace.put(TEMPLATE_VAR_CPU_NAME, mcu.getCoreOption());
						
					// Build startup content from template
					InputStream contents = null;
					try {
						// The template is read from a temporary copy so the plugin's own resource
						// is never opened for processing.
						File templateFile = FileUtils.createTemporaryFileClone(new File(filePath));
		 				
						// convert in an URL to allow reading program content
						URL path = templateFile.toURI().toURL();
						
		 				// get corresponding content
		 				String fileContents = ProcessHelper.readFromFile(path);		
		 				
		 				// Get all variables used in content
		 				List<String> replaceKeys = ProcessHelper.getReplaceKeys(fileContents);
		 				
		 				// Treat each variables
		 				fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, replaceKeys, mapRemplace);
						// getBytes() uses the platform default charset. If reading the template
						// fails, no startup file is created.
						contents = new ByteArrayInputStream(fileContents.getBytes());
					} catch (IOException e) {							
						MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
						e.printStackTrace();
						return;
					}

					// Copy file from template directory into project directory
					try {
						// Target file in the startup dir, created if not exist
						IFile iFile = project.getFile("startup"+File.separatorChar+STARTUP_FILENAME);
			   			
						// An existing file is never overwritten, so a second run keeps the user's
						// edited file but still refreshes it.
						if(!iFile.exists())
			   			{
			   				iFile.create(contents, true, null);						
			   			}
						// Refreshes the workspace so the file written outside the resource API
						// shows up in the project tree.
						iFile.refreshLocal(IProject.DEPTH_ONE, null);
						project.refreshLocal(IProject.DEPTH_INFINITE, null);
					} catch (CoreException e) {
						// Display the error
						MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1, e);
						
						e.printStackTrace();
					}
										
				}
	}
	
	/**
	 * Copy the other bare project files (sysmem) into the given project
	 * @param project target project
	 */
	public static void generateOthers(IProject project) {
	
		
		// Constants
				ArrayList<File> listFile = new ArrayList<File>();				
				
				{
					// A null bare project location from getBareProjectLocation gives a path
					// relative to the working directory; the exists check below then skips the
					// file.
					File sysmemFile = new File(getBareProjectLocation(), SYSMEM_FILE);
					
					if(sysmemFile != null){
						if(sysmemFile.exists()){
							listFile.add(sysmemFile);
						}
					}
										
				}
		
		// Copy file from template directory into project directory
		for(File f:listFile) {
			try {
				// template file
				InputStream contents = new FileInputStream(f);
								
				// Target directory depends on the file kind
				String parentDir="";
				// for c files
				if(f.getName().endsWith(".c")){
					parentDir = "src";
				}
				
				// for h files
				if(f.getName().endsWith(".h")){
					parentDir = "inc";
				}
				
				// for startup files
				if(f.getName().endsWith(".s")){
					parentDir = "startup";
				}
				
				// sysmem.c goes under startup, overriding the src folder chosen by its .c
				// extension; this test must stay after the extension checks.
				if(f.getName().equals(SYSMEM_FILE)){
					parentDir = "startup";
				}
							
				// A file with none of the listed extensions gets an empty parentDir and lands at
				// the project root.
				IFile iFile = project.getFile(parentDir+File.separatorChar+f.getName());
	   			
				if(!iFile.exists())
	   			{
	   				iFile.create(contents, true, null);						
	   			}
				contents.close();
				iFile.refreshLocal(IProject.DEPTH_ONE, null);
				project.refreshLocal(IProject.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				// Display the error
				MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1, e);
				
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Generate the linker script from a template
	 * @param project project to apply 
	 * @param board board details
	 * @param mcu MCU details
	 */
	public static void generateLinker(IProject project, Board board, Mcu mcu) {
		// Constants
		String filePath = getLinkerScriptTemplateLocation();
		
		// File template id buid only if board and mcu is know
		if(board !=null && mcu !=null && filePath != null)
		{
			// get memory list
			ArrayList<Memory> listMem = getMemories(board);
			
			// For stack and other addresses
			Memory ramMemory = null;
			// Get RAM memory to define stack address and more
			for(Memory mem:listMem)
			{
				// Only the first RAM memory is kept, and parent memories come first in the list,
				// so an inherited RAM block wins over one defined lower in the tree. If no RAM is
				// found, ramMemory stays null and the stack address step below throws.
				if(mem.getType().equals(Memory.MEMORY_TYPE_RAM))
				{  
					ramMemory = mem;
					break;
				}
			}
			
			// Change template data
			// Remplace map creation
			Map<String, String> mapRemplace = new HashMap<String, String>();
			// Year at generation time, for the header of the generated script.
			mapRemplace.put(TEMPLATE_CURRENT_YEAR, Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
			mapRemplace.put(TEMPLATE_VAR_BOARD_NAME, board.getName());
			mapRemplace.put(TEMPLATE_VAR_MCU_NAME, mcu.getName());
			// The family name comes from the MCU's parent, which must not be null.
			mapRemplace.put(TEMPLATE_VAR_FAMILY_NAME, mcu.getParent().getName());				
			
			// Calculated value
			mapRemplace.put(TEMPLATE_VAR_STACK_ADDR, "0x"+Integer.toHexString((Integer.decode(ramMemory.getAddress()).intValue() + ramMemory.getBytesSize())));
			mapRemplace.put(TEMPLATE_VAR_MIN_HEAP_SIZE, DEFAULT_MIN_HEAP_SIZE);
			// Smaller minimal stack for RAM up to 2048 bytes
			if(ramMemory.getBytesSize()>2048)
			{
				mapRemplace.put(TEMPLATE_VAR_MIN_STACK_SIZE, DEFAULT_MIN_STACK_SIZE);
			}
			else
			{
				mapRemplace.put(TEMPLATE_VAR_MIN_STACK_SIZE, DEFAULT_SMALL_MIN_STACK_SIZE);
			}
			
			// Generate multi line for memory infos
			String memInfo = "";
			String memLine = "";
			for(Memory mem:listMem )
			{
				memInfo += generateMemoryInfoLine(mem) + NEW_LINE;
				memLine += generateMemoryLine(mem) + NEW_LINE;
			}
			// Joined with "\n" and trimmed, so an empty memory list gives an empty string.
			mapRemplace.put(TEMPLATE_VAR_MEMORY_INFOS, memInfo.trim());
			// trim() drops the leading two spaces of the first line along with the trailing
			// newline, so they are added back here; the other lines keep the indent from the line
			// template.
			mapRemplace.put(TEMPLATE_VAR_MEMORY_LINES, "  " + memLine.trim());
			
			// get align information
			mapRemplace.put(TEMPLATE_VAR_ROM_SECTION_ALIGN, getAlign(listMem,Memory.MEMORY_TYPE_ROM));
			mapRemplace.put(TEMPLATE_VAR_RAM_SECTION_ALIGN, getAlign(listMem,Memory.MEMORY_TYPE_RAM));
						
			// Build linkerscript content from template
			// Content of linker script
			InputStream contents = null;
			try {
				File templateFile = FileUtils.createTemporaryFileClone(new File(filePath));
 				
				// convert in an URL to allow reading program content
				URL path = templateFile.toURI().toURL();
				
				// get corresponding content
 				String fileContents = ProcessHelper.readFromFile(path);		
				
 				// Get all variables used in content
 				List<String> replaceKeys = ProcessHelper.getReplaceKeys(fileContents);
 				
 				// Treat each variables
 				fileContents = ProcessHelper.getValueAfterExpandingMacros(fileContents, replaceKeys, mapRemplace);
				contents = new ByteArrayInputStream(fileContents.getBytes());
			} catch (IOException e) {							
				MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
				e.printStackTrace();
				return;
			}

			  
			

			// Copy file from template directory into project directory
			try {
				// Unlike the startup file, the linker script is placed at the project root.
				IFile iFile = project.getFile(LINKERSCRIPT_FILENAME);
	   			
				if(!iFile.exists())
	   			{
	   				iFile.create(contents, true, null);						
	   			}
				iFile.refreshLocal(IProject.DEPTH_ONE, null);
				project.refreshLocal(IProject.DEPTH_INFINITE, null);
			} catch (CoreException e) {
				// Display the error
				MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1, e);
				
				e.printStackTrace();
			}
		}		
	}
	
	
	/**
	 * Get linker script template location
	 * @return
	 */
	private static String getLinkerScriptTemplateLocation()
	{
		// Template is into the plugin resources into a folder
		try {
			File bareProjResources = new File(MCUIdePlugin.getResourceLocation()+File.separatorChar+BARE_PROJECT_DIRECTORY);
			// Get linker script file
			File scriptTemplate = new File(bareProjResources, LINKERSCRIPT_TEMPLATE);
			
			return scriptTemplate.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
		}
		// Returns null after the error dialog; the caller then generates no linker script.
		return null;
	}
	
	
	/**
	 * Get startup template location
	 * @return
	 */
	private static String getStartupTemplateLocation()
	{
		// Template is into the plugin resources into a folder
		try {
			File bareProjResources = new File(MCUIdePlugin.getResourceLocation()+File.separatorChar+BARE_PROJECT_DIRECTORY);
			// Get startup template file
			File scriptTemplate = new File(bareProjResources, STARTUP_TEMPLATE);
			return scriptTemplate.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
		}
		return null;
	}
	
	/**
	 * Get bare project template location
	 * @return
	 */
	private static String getBareProjectLocation()
	{
		// Template is into the plugin resources into a folder
		try {
			File bareProjResources = new File(MCUIdePlugin.getResourceLocation()+File.separatorChar+BARE_PROJECT_DIRECTORY);			
		
			return bareProjResources.getAbsolutePath();
		} catch (URISyntaxException e) {
			MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
		} catch (IOException e) {
			MCUIdePlugin.errorDialog(new Shell(), IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE, IMCUIdeConstants.INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0, e);
		}
		return null;
	}
	
	/**
	 * Get all memories of the device.
	 * @param target Device to insert the memory
	 */
	private static ArrayList<Memory> getMemories(ITargetObject target){
		ArrayList<Memory> listMem = new ArrayList<Memory>();
		
		// recursively explore parent
		if(target.getParent()!=null){
			if(target.getParent() instanceof ITargetObject){
				// Parents are explored before this object's own memories are added, so the result
				// runs from the root down to the given target.
				listMem.addAll(getMemories((ITargetObject)target.getParent()));
			}
		}
		
		// Memories are added as they come; a memory declared in both a parent and a child appears
		// twice, and each copy then yields its own linker line.
		listMem.addAll(target.getListMemories());
		return listMem;
	}
	
	
/**
 * Generate a line for memory definition
 * @param mem Memory to analyse
 * @return
 */
private static String generateMemoryLine(Memory mem)
{
	// Change template data
	// Remplace map creation
	Map<String, String> mapRemplace = new HashMap<String, String>();
	mapRemplace.put(TEMPLATE_VAR_MEMORY_NAME, getMemoryName(mem));
	mapRemplace.put(TEMPLATE_VAR_MEMORY_TYPE, getMemType(mem));
	mapRemplace.put(TEMPLATE_VAR_MEMORY_SIZE, Integer.toString(mem.getKBytesSize()));
	mapRemplace.put(TEMPLATE_VAR_MEMORY_ADDR, mem.getAddress());
	
	// Build linkerscript content from template
	return ProcessHelper.getValueAfterExpandingMacros(TEMPLATE_MEMORY_LINE, ProcessHelper.getReplaceKeys(TEMPLATE_MEMORY_LINE), mapRemplace);		
}
/**
 * Generate a line of information for linked script
 * @param mem Memory to analyse
 * @return
 */
private static String generateMemoryInfoLine(Memory mem)
{
	// Change template data
	// Remplace map creation
	Map<String, String> mapRemplace = new HashMap<String, String>();
	mapRemplace.put(TEMPLATE_VAR_MEMORY_NAME, getMemoryName(mem));
	mapRemplace.put(TEMPLATE_VAR_MEMORY_TYPE, getMemType(mem));
	mapRemplace.put(TEMPLATE_VAR_MEMORY_SIZE, Integer.toString(mem.getKBytesSize()));
	
		
	// Build linkerscript content from template
	return ProcessHelper.getValueAfterExpandingMacros(TEMPLATE_MEMORY_INFO_LINE, ProcessHelper.getReplaceKeys(TEMPLATE_MEMORY_INFO_LINE), mapRemplace);		
}

/**
 * Get memory type
 * @param mem
 * @return
 */
private static String getMemType(Memory mem)
{
	// Anything that is not RAM, ROM included, is marked read and execute only.
	if(mem.getType().equals(Memory.MEMORY_TYPE_RAM))
	{
		return "xrw";
	}
	else
	{
		return "rx";
	}
}

/**
 * Get memory name
 * <ul><li>FLASH is renamed ROM</li></ul>
 * @param mem
 * @return
 */
private static String getMemoryName(Memory mem)
{
	// Manage areas breaking the name
	if(mem.getName().equals("RAMEXEC") && mem.getType().equals(Memory.MEMORY_TYPE_RAM))
	{
		// RAMEXEC is renamed only when its type is RAM; it then carries the RAM type name, which
		// getAlign matches for the RAM alignment.
		return Memory.MEMORY_TYPE_RAM;
	}
	else
	if((mem.getName().equals("FLASH") || mem.getName().equals("EEP_PROG_MEM")) && mem.getType().equals(Memory.MEMORY_TYPE_ROM) && mem.getAddress().equals("0x8000000"))
	{
		return Memory.MEMORY_TYPE_ROM;
	}
	
	return mem.getName();
}

/**
 * Get align of the memory type
 * @param listMem Memory list
 * @return
 */
private static String getAlign(ArrayList<Memory> listMem, String type)
{
	// search the "type" memory
	for ( Memory mem : listMem) {
		// The match is on the renamed memory name, not on the type, so only a memory named, or
		// renamed to, the type name gives its alignment; the first such memory wins.
		if(getMemoryName(mem).equals(type))
		{
			// Return the corresponding align information
			return mem.getMinAlign();
		}
	}
	
	// Memory not found, return the default value
	return DEFAULT_SECTION_ALIGN;
}


}
