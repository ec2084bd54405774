package com.lanveto.ai.pel.util;

import com.solrevex.SolreVex;
import com.solrevex.settings.Settings;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Class for file tools
 */
public enum FileTools {
    /**
     * An enum with no constants cannot be instantiated; it only holds static helpers.
     */
    ;

    private static final String PYTHON_EXTENSIONS_DIR = "python-extensions";
    private static final String DEFAULT_PY_RESOURCE_DIR = "temp";
    private static final String DEFAULT_PY_DISTS_DIR = "py-dists";
    private static final String MINIFORGE_DIR_PARENT = "AIToolsDevkit";
    private static final String MINIFORGE_DIR = "Miniforge3";
    private static final String MINIFORGE_FAKE_HOME_DIR = "miniforge_home";

    /**
     * Extension directory for python extensions
     *
     * @return the extension directory
     */
    public static Path getPythonExtensionLookupDirectory() {
        return DirectoryService.getExtensionsDir().resolve(PYTHON_EXTENSIONS_DIR);
    }

    /**
     * Returns the default temporary directory (under the internal cache directory)
     *
     * @return the default temp dir
     */
    public static Path getTempDirectory() {
        // This is the same path as getPyResourceDefaultRootDirectory, because both resolve
        // DEFAULT_PY_RESOURCE_DIR.
        return DirectoryService.resolveInternalCacheDir().resolve(DEFAULT_PY_RESOURCE_DIR);
    }

    /**
     * Returns the default directory for resolving all python distributions (under the internal cache directory)
     *
     * @return the default py-dists dir
     */
    public static Path getPyDistDefaultRootDirectory() {
        return DirectoryService.resolveInternalCacheDir().resolve(DEFAULT_PY_DISTS_DIR);
    }

    /**
     * Returns the default python resource dir
     *
     * @return the default python resource dir
     */
    public static Path getPyResourceDefaultRootDirectory() {
        return DirectoryService.resolveInternalCacheDir().resolve(DEFAULT_PY_RESOURCE_DIR);
    }

    /**
     * Returns default miniForge location
     *
     * @return the default miniForge location
     */
    public static Path getMiniforgeDefaultDirectory() {
        if (OSTools.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
            // On Windows the location is fixed under LOCALAPPDATA and ignores the working
            // directory setting. If the variable is unset, getenv returns null and Paths.get
            // throws NullPointerException.
            return Paths.get(System.getenv("LOCALAPPDATA")).resolve("Altair").resolve("MF");
        }
        Path baseDir = Paths.get(Settings.getSetting("solrevex.execution.working_directory"));
        // Path.endsWith compares whole name elements. For example, a working directory of
        // /home/u/AI Studio gives /home/u/AIToolsDevkit/Miniforge3 with a GUI, and /home/u/AI
        // Studio/AIToolsDevkit/Miniforge3 when headless.
        if (!SolreVex.getExecutionMode().isHeadless() && baseDir.endsWith("AI Studio")) {
            // outside headless mode, resolve next to the AI Studio working dir instead of inside it
            baseDir = baseDir.getParent();
        }
        return baseDir.resolve(MINIFORGE_DIR_PARENT).resolve(MINIFORGE_DIR);
    }

    /**
     * Returns the default miniforge fake home directory
     *
     * @return the default miniforge fake home directory
     */
    public static Path getMiniforgeFakeHomeDefaultDirectory() {
        if (OSTools.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
            throw new IllegalStateException("Cannot use Miniforge fake home dir on Windows!");
        }
        // This is a sibling of the Miniforge directory, for example
        // .../AIToolsDevkit/miniforge_home.
        return getMiniforgeDefaultDirectory().resolveSibling(MINIFORGE_FAKE_HOME_DIR);
    }

    /**
     * Try to shorten the base of a path by replacing the shorthand path with the shorthand
     *
     * @param targetPath
     *            the path to shorten
     * @param shorthandPath
     *            path to use a shorthand
     * @param shorthand
     *            the shorthand
     * @return the shortened path, or the unchanged target path if it cannot be shortened
     */
    public static String tryShorteningPath(Path targetPath, Path shorthandPath, String shorthand) {
        // Example: target /data/proj/a/b.txt, shorthand path /data/proj and shorthand "~" give
        // "~/a/b.txt". Matching uses real paths, so symlinks are resolved, but the remainder keeps
        // the target's own spelling. toRealPath needs existing paths; an IOException is logged and
        // the target is returned unchanged.
        try {
            Path realShorthandPath = shorthandPath.toRealPath();
            Path candidate = targetPath.getParent();
            // if target path is not even a sub-path of the short-hand path, don't bother trying to iterate
            if (candidate != null && candidate.toRealPath().startsWith(realShorthandPath)) {
                while (candidate != null) {
                    // The walk starts at the parent and moves upward, so the target itself never
                    // matches. The first ancestor whose real path equals the shorthand's is used.
                    if (candidate.toRealPath().equals(realShorthandPath)) {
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
     * Ensures that the indicated directory exists as an empty directory.
     *
     * @param dir
     *            the directory that should exist and have nothing inside afterwards
     * @throws IOException
     *             if the method fails to delete the previous directory or create the new directory
     */
    public static void ensureEmptyDirectoryExists(Path dir) throws IOException {
        // Files.isDirectory follows symlinks, so a link to a directory has the target directory's
        // contents removed.
        if (!Files.isDirectory(dir)) {
            // possible that the folder actually was a file, so check for that
            if (Files.exists(dir)) {
                Files.delete(dir);
            }
            Files.createDirectories(dir);
        } else {
            FileUtils.cleanDirectory(dir.toFile());
        }
    }

    /**
     * Create an empty, uniquely named shell script file appropriate for the platform
     *
     * @param shellScriptDir
     *            the directory to store the created shell scripts.
     * @return the path to the created shell script.
     * @throws IOException
     *             is thrown if the shell script can't be created.
     */
    public static Path createShellScript(Path shellScriptDir) throws IOException {
        ValidationUtilV2.requireNonNull(shellScriptDir, "shellScriptDir");
        // An existing non-directory path is rejected here, whereas ensureEmptyDirectoryExists
        // would delete it.
        if (Files.exists(shellScriptDir) && !Files.isDirectory(shellScriptDir)) {
            throw new IOException("Not a directory: " + shellScriptDir);
        }
        if (!Files.exists(shellScriptDir)) {
            Files.createDirectories(shellScriptDir);
        }

        // macOS uses the Unix variant. Every system other than Windows and macOS gets a .sh file.
        return switch (OSTools.getOperatingSystem()) {
            case WINDOWS -> createShellScriptWindows(shellScriptDir);
            case OSX -> createShellScriptMacOS(shellScriptDir);
            default -> createShellScriptUnix(shellScriptDir);
        };
    }

    /**
     * Create an empty windows batch file in shellScriptDir
     *
     * @param shellScriptDir
     *            the directory to store the shell script
     * @return the path to the created windows batch file
     * @throws IOException
     *             is thrown if the windows batch file can't be created
     */
    private static Path createShellScriptWindows(Path shellScriptDir) throws IOException {

        // The lowest free index is taken: with invoke_python_0.bat and invoke_python_1.bat
        // present, invoke_python_2.bat is created. If the file appears between the check and
        // creation, createFile throws rather than overwriting.
        int i = 0;
        while (true) {
            Path shellScript = shellScriptDir.resolve(String.format("invoke_python_%d.bat", i));
            if (!Files.exists(shellScript)) {
                Files.createFile(shellScript);
                return shellScript;
            }
            i++;
        }

    }

    /**
     * Create an empty Unix shell script in shellScriptDir that only the owner can read, write and execute
     *
     * @param shellScriptDir
     *            the directory to store the shell script
     * @return the path to the created Unix shell script
     * @throws IOException
     *             is thrown if the Unix shell script can't be created
     */
    private static Path createShellScriptUnix(Path shellScriptDir) throws IOException {

        int i = 0;
        while (true) {
            Path shellScript = shellScriptDir.resolve(String.format("invoke_python_%d.sh", i));
            if (!Files.exists(shellScript)) {
                // Owner-only rwx (700) is set atomically at creation. File systems without POSIX
                // attributes throw UnsupportedOperationException.
                Files.createFile(shellScript, PosixFilePermissions.asFileAttribute(
                        Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE)
                                                                                          )
                                );
                return shellScript;
            }
            i++;
        }
    }

    private static Path createShellScriptMacOS(Path shellScriptDir) throws IOException {
        return createShellScriptUnix(shellScriptDir);
    }

}
