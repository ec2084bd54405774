package com.lanveto.ai.pel.util;

import com.solrevex.SolreVex;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.settings.Settings;
import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * File/Filesystem-related functions.
 *
 */
public enum FileTools {
	/**
	 * Has no constants, so this serves only as a holder for static methods.
	 */
	;

	private static final String PYTHON_EXTENSIONS_DIR = "python-extensions";
	private static final String EXTENSIONS_DIR = "extensions";
	private static final String DEFAULT_PY_RESOURCE_DIR = "temp";
	private static final String DEFAULT_PY_DISTS_DIR = "py-dists";
	private static final String MINIFORGE_DIR_PARENT = "AIToolsDevkit";
	private static final String MINIFORGE_DIR = "Miniforge3";

	/**
	 * Get the proper path for python extension lookup. If SolreVex is atleast version 10.4.0, this will be within the
	 * shared extension folder. Otherwise, it will default to the extensions/python-extensions folder inside the user
	 * .SolreVex folder.
	 *
	 * @return the proper path for the python extension lookup dir
	 */
	public static Path getPythonExtensionLookupDirectory() {
		Path lookupDir = null;
		// DirectoryService is looked up by name through reflection, so the class is not linked at
		// compile time. A SNAPSHOT of 10.4.0 already takes this path.
		if (SolreVex.getVersion().isAtLeast(new VersionNumber(10, 4, 0, "SNAPSHOT"))) {
			try {
				Class<?> dirServiceClass = Class.forName("com.solrevex.tools.DirectoryService");
				Method getExtDirMethod = dirServiceClass.getDeclaredMethod("getExtensionsDir");
				lookupDir = ((Path) getExtDirMethod.invoke(null)).resolve(PYTHON_EXTENSIONS_DIR);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to look up Python extensions in shared extension folder as DirectoryService could not be accessed."
						+ "Falling back to the pre-10.4.0 lookup.", e);
			}
		}
		if (lookupDir == null) {
			lookupDir = FileSystemService.getUserSolreVexDir().toPath().resolve(EXTENSIONS_DIR).resolve(PYTHON_EXTENSIONS_DIR);
		}
		return lookupDir;
	}

	/**
	 * Retrieve the specific temp directory for files needed for further python calls.
	 * If SolreVex is atleast version 10.4.0, this will be retrieved from SolreVex's DirectoryService.
	 * Otherwise, it will default to the pre-10.4.0 lookup, which is "user_home/.SolreVex/internal cache/temp"
	 *
	 * @return temp directory for working files
	 */
	public static Path getTempDirectory() {
		Path workingDir = null;
		if (SolreVex.getVersion().isAtLeast(new VersionNumber(10, 4, 0, "SNAPSHOT"))) {
			try {
				Class<?> dirServiceClass = Class.forName("com.solrevex.tools.DirectoryService");
				Method getTempDirMethod = dirServiceClass.getDeclaredMethod("resolveInternalCacheDir");
				// The temp subfolder name comes from DirectoryService's INTERNAL_CACHE_TEMP field
				// instead of being hard-coded here.
				String tempDirName = (String) dirServiceClass.getDeclaredField("INTERNAL_CACHE_TEMP").get(null);
				workingDir = ((Path) getTempDirMethod.invoke(null)).resolve(tempDirName);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to look up working dir as DirectoryService could not be accessed.Falling back to the pre-10.4.0 lookup.", e);
			}
		}
		if (workingDir == null) {
			// The single string "internal cache/temp" resolves as two nested folders.
			workingDir = FileSystemService.getUserSolreVexDir().toPath().resolve("internal cache/temp");
		}
		return workingDir;
	}

	/**
	 * Get the default directory for python distributions.
	 * If SolreVex is atleast version 10.4.0, this will be within SolreVex's internal cache directory.
	 * Otherwise, it will default to .SolreVex/internal cache/temp/py-dists.
	 *
	 * @return the default directory for python dists
	 */
	public static Path getPyDistDefaultRootDirectory() {
		Path pyDistDir = null;
		if (SolreVex.getVersion().isAtLeast(new VersionNumber(10, 4, 0, "SNAPSHOT"))) {
			try {
				Class<?> dirServiceClass = Class.forName("com.solrevex.tools.DirectoryService");
				Method getTempDirMethod = dirServiceClass.getDeclaredMethod("resolveInternalCacheDir");
				// Here py-dists sits directly in the internal cache directory, while the fallback
				// places it under "internal cache/temp". The two paths give different locations.
				pyDistDir = ((Path) getTempDirMethod.invoke(null)).resolve(DEFAULT_PY_DISTS_DIR);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to look up default python distribution lookup directory "
						+ "as DirectoryService could not be accessed.Falling back to the pre-10.4.0 lookup.", e);
			}
		}
		if (pyDistDir == null) {
			pyDistDir = FileSystemService.getUserSolreVexDir().toPath().resolve("internal cache/temp")
					.resolve(DEFAULT_PY_DISTS_DIR);
		}
		return pyDistDir;
	}

	/**
	 * Get the default directory for python resources.
	 * If SolreVex is atleast version 10.4.0, this will be within SolreVex's internal cache directory.
	 * Otherwise, it will default to .SolreVex/internal cache/temp/temp.
	 *
	 * @return the default directory for python resources
	 */
	public static Path getPyResourceDefaultRootDirectory() {
		Path pyResourceDir = null;
		if (SolreVex.getVersion().isAtLeast(new VersionNumber(10, 4, 0, "SNAPSHOT"))) {
			try {
				Class<?> dirServiceClass = Class.forName("com.solrevex.tools.DirectoryService");
				Method getTempDirMethod = dirServiceClass.getDeclaredMethod("resolveInternalCacheDir");
				// Gives "<internal cache>/temp", while the fallback gives ".SolreVex/internal
				// cache/temp/temp".
				pyResourceDir = ((Path) getTempDirMethod.invoke(null)).resolve(DEFAULT_PY_RESOURCE_DIR);
			} catch (Exception e) {
				LogService.getRoot()
						.log(Level.WARNING, "Failed to resolve default python resource directory as DirectoryService could not be accessed."
								+ "Falling back to the pre-10.4.0 lookup.", e);
			}
		}
		if (pyResourceDir == null) {
			pyResourceDir = FileSystemService.getUserSolreVexDir().toPath().resolve("internal cache/temp").resolve(DEFAULT_PY_RESOURCE_DIR);
		}
		return pyResourceDir;

	}

	/**
	 * Retrieve the default miniforge directory. On Windows, this is inside the local app data directory.
	 * Otherwise SolreVex's working directory is used; if it is not a headless operation and that directory is the
	 * .SolreVex directory, its parent is used instead.
	 *
	 * @return the default miniforge directory
	 */
	public static Path getMiniforgeDefaultDirectory() {
		if (OSTools.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
			// Depends on LOCALAPPDATA being set; System.getenv returns null otherwise, and
			// Paths.get rejects null.
			return Paths.get(System.getenv("LOCALAPPDATA")).resolve("Altair").resolve("MF");
		}

		Path baseDir = null;
		if (SolreVex.getVersion().isAtLeast(new VersionNumber(10, 4, 0, "SNAPSHOT"))) {
			String baseDirSetting = Settings.getSetting("solrevex.execution.working_directory");
			if (baseDirSetting != null) {
				baseDir = Paths.get(baseDirSetting);
			}
		}

		if (baseDir == null) {
			baseDir = FileSystemService.getUserSolreVexDir().toPath();
		}
		// if this is a headless environment, the .SolreVex folder should be used and not the parent
		if (!SolreVex.getExecutionMode().isHeadless() && baseDir.endsWith(".SolreVex")) {
			baseDir = baseDir.getParent();
		}

		return baseDir.resolve(MINIFORGE_DIR_PARENT).resolve(MINIFORGE_DIR);
	}

	/**
	 * Replace the target path with a shorter version
	 *
	 * @param targetPath
	 * 		the path with a long version
	 * @param shorthandPath
	 * 		the shorthand path e.g. MF
	 * @param shorthand
	 * 		the String resembling the shorthand (e.g. "MF")
	 * @return a shorter path if the target path is inside the shorthand Path, otherwise the target path
	 */
	public static String tryShorteningPath(Path targetPath, Path shorthandPath, String shorthand) {
		try {
			// toRealPath needs both paths to exist and resolves symbolic links. If either path is
			// missing, the IOException is logged and the unshortened path is returned.
			Path realShorthandPath = shorthandPath.toRealPath();
			Path candidate = targetPath.getParent();
			// only paths inside the realShorthandPath dir can be shortened
			if (candidate != null && candidate.toRealPath().startsWith(realShorthandPath)) {
				while (candidate != null) {
					if (candidate.toRealPath().equals(realShorthandPath)) {
						// Walks up from the target's parent to the folder that matches the
						// shorthand directory. For example, target <MF>/envs/a/python with
						// shorthand "MF" gives "MF/envs/a/python".
						return Path.of(shorthand).resolve(candidate.relativize(targetPath)).toString();
					}
					candidate = candidate.getParent();
				}
			}
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Error while trying to shorten path.", e);
		}
		return targetPath.toString();
	}

	/**
	 * Ensures that the specified directory exists and is empty
	 *
	 * @param dir
	 * 		the directory to check (non-null)
	 */
	public static void ensureEmptyDirectoryExists(Path dir) throws IOException {
		// A regular file at the path is deleted so that the directory can be created in its place.
		if (!Files.isDirectory(dir)) {
			if (Files.exists(dir)) {
				Files.delete(dir);
			}
			Files.createDirectories(dir);
		} else {
			// An existing directory is kept and only its contents are removed.
			FileUtils.cleanDirectory(dir.toFile());
		}
	}

	/**
	 * Creates a new, not yet existing, empty shell script file for the current operating system in the given
	 * directory, creating the directory if needed.
	 *
	 * @param shellScriptDir
	 * 		the directory for the script (non-null)
	 * @return the created script file
	 * @throws IOException
	 * 		if the path is not a directory or the file could not be created
	 */
	public static Path createShellScript(Path shellScriptDir) throws IOException {
		ValidationUtilV2.requireNonNull(shellScriptDir, "shellScriptDir");
		// An existing non-directory is rejected here, while ensureEmptyDirectoryExists would
		// delete it.
		if (Files.exists(shellScriptDir) && !Files.isDirectory(shellScriptDir)) {
			throw new IOException("Not a directory: " + shellScriptDir);
		}
		if (!Files.exists(shellScriptDir)) {
			Files.createDirectories(shellScriptDir);
		}
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS:
				return createShellScriptWindows(shellScriptDir);
			case OSX:
				return createShellScriptMacOS(shellScriptDir);
			default:
				return createShellScriptUnix(shellScriptDir);
		}
	}

	private static Path createShellScriptWindows(Path shellScriptDir) throws IOException {
		int i = 0;
		Path shellScript;
		do {
			// Tries invoke_python_0, _1 and so on until a name is free. If another creator takes
			// the name before createFile, createFile fails instead of overwriting.
			shellScript = shellScriptDir.resolve(String.format("invoke_python_%d.bat", i));
			i++;
		} while (Files.exists(shellScript));
		Files.createFile(shellScript);
		return shellScript;
	}

	private static Path createShellScriptUnix(Path shellScriptDir) throws IOException {
		int i = 0;
		Path shellScript;
		do {
			shellScript = shellScriptDir.resolve(String.format("invoke_python_%d.sh", i));
			i++;
		} while (Files.exists(shellScript));

		// The owner-only read, write and execute permissions are set while creating the file, so
		// the script can run without a separate chmod.
		Files.createFile(shellScript, PosixFilePermissions.asFileAttribute(Set.of(
				PosixFilePermission.OWNER_READ,
				PosixFilePermission.OWNER_WRITE,
				PosixFilePermission.OWNER_EXECUTE)));

		return shellScript;
	}

	private static Path createShellScriptMacOS(Path shellScriptDir) throws IOException {
		// macOS uses the same ".sh" naming and POSIX permissions as other Unix systems.
		return createShellScriptUnix(shellScriptDir);
	}
}
