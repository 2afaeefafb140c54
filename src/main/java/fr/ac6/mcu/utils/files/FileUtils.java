package fr.ac6.mcu.utils.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the file name without its last extension, for example "board.xml" gives "board"
	 */
	public static String stripExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// dot > 0 keeps a name whose only dot is its first character whole, e.g. ".project";
		// "a.tar.gz" gives "a.tar".
		return (dot > 0) ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * @return the last segment of a path or URL, for example "a.zip" for "http://host/dir/a.zip"
	 */
	public static String getFileName(String path) {
		// With no separator sep is -1 and the whole string is returned; a trailing separator gives
		// "".
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(sep + 1);
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(Path path) throws IOException {
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts every entry before the folder holding it, so each folder is empty
			// when deleted; a missing path throws from Files.walk.
			paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path p : paths) {
			Files.delete(p);
		}
	}

	/**
	 * Copies the file into the project's folder, replacing a file of the same name, and refreshes
	 * the project. A null file copies nothing.
	 */
	public static void copyFileIntoProject(File file, IProject project) throws IOException {
		if (file == null) {
			return;
		}
		File dest = new File(project.getLocation().toOSString(), file.getName());
		Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			// The copy goes around the workspace, so the project only sees the file after this
			// refresh.
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (CoreException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Deletes every file of this name in the project's folder tree and refreshes the project.
	 * Failures are printed, not thrown.
	 */
	public static void removeFileInProject(IProject project, String fileName) {
		try (Stream<Path> walk = Files.walk(new File(project.getLocation().toOSString()).toPath())) {
			for (Path p : walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().equals(fileName))
					.collect(Collectors.toList())) {
				// One failed delete stops the loop, skipping later matches and the refresh.
				Files.delete(p);
			}
			project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		} catch (IOException | CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return a temporary copy of the file, deleted when the program exits
	 */
	public static File createTemporaryFileClone(File file) throws IOException {
		// The prefix must have at least three characters, so a one-character base name ("a.c"
		// gives "a_") throws IllegalArgumentException.
		File clone = File.createTempFile(stripExtension(file.getName()) + "_", ".tmp");
		clone.deleteOnExit();
		// REPLACE_EXISTING is needed because createTempFile has already created the empty file.
		Files.copy(file.toPath(), clone.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return clone;
	}

	/**
	 * Writes the stream into the file, replacing its content.
	 */
	public static void writeBytesToFile(InputStream in, File dest) throws IOException {
		Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
