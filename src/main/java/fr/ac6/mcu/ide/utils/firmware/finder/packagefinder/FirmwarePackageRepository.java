/*
 * Collects firmware packages by walking a directory tree down to maxDepth and reading each package
 * descriptor file it finds. Without a family and firmware, every package with a description is
 * kept. With both, the walk stops at the first package whose family short name and version match
 * the firmware's latest version. Scanning runs inside the constructors, so getPackageSet and
 * getPackage see the results at once.
 */
package fr.ac6.mcu.ide.utils.firmware.finder.packagefinder;

import fr.ac6.mcu.ide.core.Family;
import fr.ac6.mcu.ide.core.Firmware;
import fr.ac6.mcu.ide.utils.firmware.finder.FirmwareFinderMonitor;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FirmwarePackageRepository {

	private static final int DEFAULT_MAX_DEPTH = 2;
	/**
	 * Static, so setMaxDepth changes the depth for every later scan by any instance; with the
	 * default 2, descriptors are checked in the root and its direct subdirectories, so
	 * root/a/descriptor is found but root/a/b/descriptor is not.
	 */
	private static int maxDepth = DEFAULT_MAX_DEPTH;

	private Path path;
	private Set<FirmwarePackage> packageSet;
	private Family mcuFamily;
	private Firmware firmware;
	private final FirmwareFinderMonitor monitor;

	@SuppressWarnings("unused")
	private FirmwarePackageRepository() {
		this.packageSet = new HashSet<>();
		monitor = null;
	}

	public FirmwarePackageRepository(Path path, FirmwareFinderMonitor monitor) throws IOException {

		this.packageSet = new HashSet<>();
		this.path = path;
		this.monitor = monitor;
		scan();
	}

	public FirmwarePackageRepository(Path path, Family mcuFamily, Firmware firmware, FirmwareFinderMonitor monitor)
			throws IOException {

		this.packageSet = new HashSet<>();
		this.path = path;
		this.monitor = monitor;
		this.mcuFamily = mcuFamily;
		this.firmware = firmware;
		scan();
	}

	private void scan() throws IOException {

		Files.walkFileTree(path, EnumSet.noneOf(FileVisitOption.class), maxDepth, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {

				// Check if we have been canceled by user
				if (monitor != null && monitor.isCanceled()) {
					// Checked before each directory; ending the walk here keeps whatever packages
					// were already added.
					return FileVisitResult.TERMINATE;
				}

				Path pkgFilePath = path.resolve(FirmwarePackage.PACKAGE_DESCRIPTOR_FILE_NAME);
				if (Files.exists(pkgFilePath)) {
					try {
						FirmwarePackage pkg = new FirmwarePackage(pkgFilePath);
						FirmwarePackageDescription pkgDesc = pkg.getPackageDescription();
						if (pkgDesc != null) {
							// Unfiltered mode, as set by the two-argument constructor: each
							// described package is kept and its subtree skipped, so packages
							// nested inside it are never looked for.
							if (mcuFamily == null || firmware == null) {
								packageSet.add(pkg);
								return FileVisitResult.SKIP_SUBTREE;
							}
							if (pkgDesc.getMcuFamily().equals(mcuFamily.getShortName())
									&& pkgDesc.getFirmwareVersion().equals(firmware.getLatestVersion())) {
								packageSet.add(pkg);
								// In filtered mode only matches are added and the first one ends
								// the walk, so the set holds at most one package.
								return FileVisitResult.TERMINATE;
							}
						}
					} catch (ParserConfigurationException | SAXException e) {
						// Skip path
					}
				}
				return FileVisitResult.CONTINUE;
			}

			// skip folders on which we are not allowed to explore
			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
				// An unreadable entry is passed over instead of ending the walk with an
				// IOException.
				return FileVisitResult.SKIP_SUBTREE;
			}
		});
	}

	/**
	 * @return the path
	 */
	public Path getPath() {

		return path;
	}

	/**
	 * @return the packageSet
	 */
	public Set<FirmwarePackage> getPackageSet() {

		return packageSet;
	}

	public FirmwarePackage getPackage(Family mcuFamily, Firmware firmware) {

		// HashSet iteration has no fixed order, so if several packages match, which one is
		// returned is not defined; null when none match.
		for (var pkg : packageSet) {
			var desc = pkg.getPackageDescription();
			if (desc.getMcuFamily().equals(mcuFamily.getShortName())
					&& desc.getFirmwareVersion().equals(firmware.getLatestVersion())) {
				return pkg;
			}
		}

		return null;
	}

	public static void setMaxDepth(int depth) {

		maxDepth = depth;
	}
}
