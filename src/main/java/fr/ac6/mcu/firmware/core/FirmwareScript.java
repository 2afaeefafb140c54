package fr.ac6.mcu.firmware.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A firmware script: for one target and firmware type, which parts of a firmware package (a zip
 * archive or its unpacked folder) are copied into the library, into the application project or into
 * a bare project, which parts each optional component (driver or utility) adds, the macros each part
 * defines and the copied files kept out of the build. See firmware-script-format in the README.
 */
public class FirmwareScript {

	private static final String LIBRARY = "library"; //$NON-NLS-1$
	private static final String DRIVER = "driver"; //$NON-NLS-1$
	private static final String UTILITY = "utility"; //$NON-NLS-1$
	private static final String PROJECT = "project"; //$NON-NLS-1$
	private static final String BARE = "bare"; //$NON-NLS-1$
	private static final String COPY = "copy"; //$NON-NLS-1$
	private static final String EXCLUDE = "exclude"; //$NON-NLS-1$
	private static final String SYMBOL = "symbol"; //$NON-NLS-1$

	/** Copies, build exclusions and macros of one section of the script */
	private static class Part {
		/** pairs { path in the package, path in the project } */
		final ArrayList<String[]> copies = new ArrayList<>();
		final ArrayList<String> excludes = new ArrayList<>();
		final ArrayList<String> symbols = new ArrayList<>();
	}

	private final File file;
	private final Part library = new Part();
	private final Part project = new Part();
	private final Part bare = new Part();
	private final Map<String, Part> drivers = new LinkedHashMap<>();
	private final Map<String, Part> utilities = new LinkedHashMap<>();

	public FirmwareScript(File file) throws ParserConfigurationException, SAXException, IOException {
		this.file = file;
		// Unknown top-level tags are ignored, as are unknown tags inside a section.
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element section = (Element) n;
				switch (section.getTagName()) {
				case LIBRARY:
					readPart(section, library);
					break;
				case PROJECT:
					readPart(section, project);
					break;
				case BARE:
					readPart(section, bare);
					break;
				case DRIVER:
					// Sections that repeat a name add to the same part. The linked map keeps the
					// order in which each name first appears.
					readPart(section, drivers.computeIfAbsent(section.getAttribute("name"), k -> new Part())); //$NON-NLS-1$
					break;
				case UTILITY:
					readPart(section, utilities.computeIfAbsent(section.getAttribute("name"), k -> new Part())); //$NON-NLS-1$
					break;
				}
			}
		}
	}

	private static void readPart(Element section, Part part) {
		for (Node n = section.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				switch (e.getTagName()) {
				case COPY:
					part.copies.add(new String[] { e.getAttribute("from"), e.getAttribute("to") }); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case EXCLUDE:
					part.excludes.add(e.getAttribute("path")); //$NON-NLS-1$
					break;
				case SYMBOL:
					part.symbols.add(e.getAttribute("name")); //$NON-NLS-1$
					break;
				}
			}
		}
	}

	public File getFile() {
		return file;
	}

	/** Names of the optional drivers, in script order */
	public ArrayList<String> getListDrivers() {
		return new ArrayList<>(drivers.keySet());
	}

	/** Names of the optional utilities, in script order */
	public ArrayList<String> getListUtilities() {
		return new ArrayList<>(utilities.keySet());
	}

	/** Copies the parts always in the library into the project */
	public void populateAutoLibrary(String firmwareLoc, String[] additionalLoc, IProject project) {
		populate(firmwareLoc, additionalLoc, List.of(library), project);
	}

	/** Copies the parts of the chosen components into the (library) project */
	public void populateAddLibrary(String firmwareLoc, String[] additionalLoc, ArrayList<String> listComponents,
			IProject project) {
		populate(firmwareLoc, additionalLoc, getComponents(listComponents), project);
	}

	/** Copies the whole library, parts always in it and those of the chosen components, into the project */
	public void populateLibrary(String firmwareLoc, String[] additionalLoc, ArrayList<String> listComponents,
			IProject project) {
		ArrayList<Part> parts = new ArrayList<>();
		parts.add(library);
		parts.addAll(getComponents(listComponents));
		populate(firmwareLoc, additionalLoc, parts, project);
	}

	/** Copies the application files into the project */
	public void populateProject(String firmwareLoc, String[] additionalLoc, ArrayList<String> listComponents,
			IProject project) {
		populate(firmwareLoc, additionalLoc, List.of(this.project), project);
	}

	/** Copies the files of a bare project into the project */
	public void populateBareProject(String firmwareLoc, String[] additionalLoc, IProject project) {
		populate(firmwareLoc, additionalLoc, List.of(bare), project);
	}

	/** Macros of the parts always in the library */
	public ArrayList<String> getListAutoSymbols() {
		return new ArrayList<>(library.symbols);
	}

	/** Macros of the chosen components */
	public ArrayList<String> getListCompSymbols(ArrayList<String> listComponents) {
		ArrayList<String> symbols = new ArrayList<>();
		for (Part part : getComponents(listComponents)) {
			symbols.addAll(part.symbols);
		}
		return symbols;
	}

	/**
	 * The copied resources kept out of the build: those of the library and of the chosen components
	 * in libProj, those of the application in proj (one list when both are the same project).
	 */
	public HashMap<IProject, ArrayList<IResource>> getExcluded(IProject proj, IProject libProj,
			ArrayList<String> listComponents) {
		ArrayList<String> libPatterns = new ArrayList<>(library.excludes);
		for (Part part : getComponents(listComponents)) {
			libPatterns.addAll(part.excludes);
		}
		HashMap<IProject, ArrayList<IResource>> map = new HashMap<>();
		map.put(libProj, findResources(libProj, libPatterns));
		// When proj is libProj, the application's exclusions are added to the library list.
		// Otherwise they get their own entry. Because of this, libProj must be put first.
		map.computeIfAbsent(proj, p -> new ArrayList<>()).addAll(findResources(proj, project.excludes));
		return map;
	}

	/** The parts of the named components; unknown names are ignored */
	private ArrayList<Part> getComponents(Collection<String> listComponents) {
		ArrayList<Part> parts = new ArrayList<>();
		if (listComponents != null) {
			for (String name : listComponents) {
				// A driver hides a utility of the same name.
				Part part = drivers.containsKey(name) ? drivers.get(name) : utilities.get(name);
				if (part != null) {
					parts.add(part);
				}
			}
		}
		return parts;
	}

	/**
	 * Each copy is taken from the firmware package, then from every additional location holding the
	 * same path (overwriting). A path found nowhere is skipped.
	 */
	private static void populate(String firmwareLoc, String[] additionalLoc, List<Part> parts, IProject project) {
		File projectDir = project.getLocation().toFile();
		try {
			for (Part part : parts) {
				for (String[] copy : part.copies) {
					File dest = new File(projectDir, copy[1]);
					// The package is copied first, then each additional location overwrites it.
					// Later locations therefore win. The copy result is ignored, so a path missing
					// from a location is skipped.
					copy(firmwareLoc, copy[0], dest);
					if (additionalLoc != null) {
						for (String loc : additionalLoc) {
							copy(loc, copy[0], dest);
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException stops all remaining copies, but the refresh below still runs.
			e.printStackTrace();
		}
		try {
			// The files were written with java.io, so the workspace only sees them after this
			// refresh.
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies a file or folder of a firmware package (a folder, or a zip archive whose entries may all
	 * sit in one top folder) to dest: a file to the file dest, a folder's content into the folder dest.
	 * An empty path copies the whole package.
	 *
	 * @return false when the package has no such path
	 */
	public static boolean copy(String packageLoc, String path, File dest) throws IOException {
		File pkg = new File(packageLoc);
		boolean found = false;
		if (pkg.isDirectory()) {
			Path start = pkg.toPath().resolve(path);
			if (!Files.exists(start)) {
				return false;
			}
			try (Stream<Path> files = Files.walk(start)) {
				for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					// If start is a file, it goes to dest itself. If it is a folder, its files
					// keep their relative paths: with start "Drivers/X", "Drivers/X/inc/a.h" goes
					// to dest/inc/a.h.
					Path target = p.equals(start) ? dest.toPath() : dest.toPath().resolve(start.relativize(p).toString());
					Files.createDirectories(target.getParent());
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					found = true;
				}
			}
		} else if (pkg.isFile()) {
			try (ZipFile zip = new ZipFile(pkg)) {
				// For example, root "fw/" and path "Drivers/X" give "fw/Drivers/X".
				String prefix = getZipRoot(zip) + path;
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String name = entry.getName();
					File target;
					if (entry.isDirectory()) {
						continue;
					} else if (name.equals(prefix)) {
						target = dest;
					} else if (path.isEmpty() || name.startsWith(prefix + "/")) { //$NON-NLS-1$
						// With an empty path only the root folder is stripped, so "fw/inc/a.h"
						// goes to dest/inc/a.h.
						target = new File(dest, name.substring(path.isEmpty() ? prefix.length() : prefix.length() + 1));
					} else {
						continue;
					}
					// Folder entries are skipped, so each file's parent folders are created here.
					// Empty folders are never created.
					Files.createDirectories(target.toPath().getParent());
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					found = true;
				}
			}
		}
		return found;
	}

	/** "top/" when every entry of the archive is under the one folder top, else "" */
	private static String getZipRoot(ZipFile zip) {
		String root = null;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			String name = entries.nextElement().getName();
			int slash = name.indexOf('/');
			String top = slash < 0 ? "" : name.substring(0, slash + 1); //$NON-NLS-1$
			// An entry at top level, or a second top folder, means there is no common root. For
			// example, "fw/a.c" and "fw/inc/b.h" give "fw/", and adding "b.txt" gives "".
			if (top.isEmpty() || (root != null && !root.equals(top))) {
				return ""; //$NON-NLS-1$
			}
			root = top;
		}
		return root == null ? "" : root; //$NON-NLS-1$
	}

	/** The existing resources of the project whose project-relative path matches one of the globs */
	private static ArrayList<IResource> findResources(IProject project, List<String> patterns) {
		ArrayList<IResource> resources = new ArrayList<>();
		if (patterns.isEmpty()) {
			return resources;
		}
		ArrayList<PathMatcher> matchers = new ArrayList<>();
		for (String pattern : patterns) {
			// Globs match the project-relative path. Here "*" stays within one folder and "**"
			// crosses folders.
			matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + pattern)); //$NON-NLS-1$
		}
		Path root = project.getLocation().toFile().toPath();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path relative = root.relativize(p);
				for (PathMatcher matcher : matchers) {
					// The root is skipped because its relative path is empty. The break adds each
					// resource once, even when several globs match it.
					if (!p.equals(root) && matcher.matches(relative)) {
						// Workspace paths use '/', whatever the host separator.
						String name = relative.toString().replace(File.separatorChar, '/');
						resources.add(Files.isDirectory(p) ? project.getFolder(name) : project.getFile(name));
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resources;
	}
}
