package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.python.exception.PythonExtensionNotSignedException;
import com.lanveto.ai.pel.python.exception.PythonExtensionNotWhitelistedException;
import com.lanveto.ai.pel.python.exception.PythonExtensionSecurityException;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Enum singleton: the settings are read once, when the constant is first used. Later changes to
 * the settings do not affect this instance.
 */
public enum SecurityGatekeeper {
    INSTANCE;

    /** comma separated ids of the shipped extensions, without the "py_" prefix */
    private static final String SHIPPED_IDS = """
""";

    /**
     * Each shipped id gets the "py_" prefix here, so the set can be compared directly with
     * extension namespaces.
     */
    private static final Set<String> SHIPPED_EXTENSIONS = Arrays.stream(SHIPPED_IDS.split(","))
            .map(extension -> "py_".concat(extension))
            .collect(Collectors.toUnmodifiableSet());

    private final Map<String, Set<VersionNumber>> allowedExtensionsAndVersions;

    private final boolean allowOnlySignedExtensions, allowShippedExtensions;

    /**
     * Loads settings to serve as basis for the criteria Python Extensions must fulfill in order to
     * be shown and run
     */
    SecurityGatekeeper() {
        String whitelist = StringUtils.trimToNull(
                Settings.getSetting("python_sdk.security.extensions.whitelist"));
        String allowShippedSettings = StringUtils.trimToNull(
                Settings.getSetting("python_sdk.security.extensions.allow_shipped"));
        String enforceSigningSettings = StringUtils.trimToNull(
                Settings.getSetting("python_sdk.security.extensions.enforce_signing"));

        // With no setting, shipped extensions are allowed. Boolean.parseBoolean treats any value
        // other than a case-insensitive "true" as false, so a misspelled value turns this off.
        if(allowShippedSettings == null) {
            allowShippedExtensions = true;
        } else {
            allowShippedExtensions = Boolean.parseBoolean(allowShippedSettings);
        }

        // With no setting, signing is not enforced.
        if(enforceSigningSettings == null) {
            allowOnlySignedExtensions = false;
        } else {
            allowOnlySignedExtensions = Boolean.parseBoolean(enforceSigningSettings);
        }

        // A null map means no whitelist is configured, and every extension passes. An empty map
        // means the setting is present but has no valid entry (for example ","), and every
        // extension is rejected.
        if(whitelist == null) {
            allowedExtensionsAndVersions = null;
        } else {
            allowedExtensionsAndVersions = parseWhitelist(whitelist);
        }
    }

    /**
     * Checks if the given Python Extension is allowed to run based on the security settings
     *
     * @param pyExt The Python Extension to check
     *
     * @throws PythonExtensionSecurityException if the Python Extension is not allowed to run
     */
    public final void checkExtensionAllowed(PythonExtension pyExt) throws PythonExtensionSecurityException {
        // allow shipped extensions, if wished
        // also if we verify the given extension to be in the shipped list by its namespace
        if (allowShippedExtensions && SHIPPED_EXTENSIONS.contains(pyExt.getNamespace())) {
            // A shipped namespace skips the signing and whitelist checks only when it is signed
            // and unmanipulated. Otherwise it goes through the normal checks below.
            if (pyExt.isSignedAndUnmanipulated()) {
                return;
            }
        }

        // allow only signed extensions
        if(allowOnlySignedExtensions) {
            // check if the extension is signed and has not been manipulated
            if (!pyExt.isSignedAndUnmanipulated()) {
                throw new PythonExtensionNotSignedException("%s (%s) [%s] not signed!".formatted(pyExt.getName(), pyExt.getNamespace(), pyExt.getVersion()));
            }
        }

        // if we have no list, we allow all extensions - else only those we put in the list
        if(allowedExtensionsAndVersions != null) {

            // if the list is empty, none are allowed
            // if the list is not empty, check if the pyExt is on the list
            if(allowedExtensionsAndVersions.isEmpty() ||
                    !isAllowedByWhitelist(pyExt)) {
                throw new PythonExtensionNotWhitelistedException("%s (%s) [%s] not on whitelist!".formatted(pyExt.getName(), pyExt.getNamespace(), pyExt.getVersion()));
            }
        }
    }

    private Map<String, Set<VersionNumber>> parseWhitelist(String whitelistSetting) {

        Map<String, Set<VersionNumber>> whitelistTempMap = new HashMap<>();

        // An entry is a word-character namespace with an optional bracketed version of digits and
        // dots, e.g. "py_foo[1.2.0]". The whole entry must match.
        Pattern entryPattern = Pattern.compile("py_(\\w+)(\\[[\\d.]+])?");

        Arrays.stream(whitelistSetting.split(","))
                .forEach(entryString -> {
                    entryString = StringUtils.trimToNull(entryString);

                    if(entryString == null) {
                        return;
                    }

                    // The prefix is optional in the setting, so "foo" and "py_foo" name the same
                    // entry.
                    if (!entryString.startsWith("py_")) {
                        entryString = "py_" + entryString;
                    }

                    String finalEntryString = entryString;
                    Matcher entryMatcher = entryPattern.matcher(finalEntryString);
                    if(!entryMatcher.matches()) {
                        LogService.getRoot().log(Level.WARNING,
                                () -> "Invalid Python extension whitelist entry found, skipping: '%s'".formatted(finalEntryString));
                        return;
                    }

                    // group(1) excludes the prefix, so it is added back.
                    String namespace = "py_" + entryMatcher.group(1);

                    String versionString = entryMatcher.group(2);
                    VersionNumber version;

                    if(versionString != null) {
                        // Strips the brackets: "[1.2.0]" becomes "1.2.0".
                        versionString = versionString.substring(1, versionString.length() - 1);
                        version = new VersionNumber(versionString);
                    } else {
                        version = null;
                    }

                    // The namespace is registered even without a version. Repeated entries merge:
                    // "foo[1.0],foo[2.0]" allows both versions, while "foo,foo[1.0]" allows only
                    // 1.0.
                    Set<VersionNumber> allowedVersions = whitelistTempMap.computeIfAbsent(namespace, key -> new HashSet<>());

                    if(version != null) {
                        allowedVersions.add(version);
                    }
                });

        whitelistTempMap.replaceAll((key, set) -> Collections.unmodifiableSet(set));
        return Collections.unmodifiableMap(whitelistTempMap);
    }

    private boolean isAllowedByWhitelist(PythonExtension pyExt) {
        if(!allowedExtensionsAndVersions.containsKey(pyExt.getNamespace())) {
            // check if we have the name space
            return false;
        }

        Set<VersionNumber> allowedVersions = allowedExtensionsAndVersions.get(pyExt.getNamespace());

        // An empty version set means the namespace was listed without versions.
        if (allowedVersions == null || allowedVersions.isEmpty()) {
            // if we have no allowed versions then any version is allowed
            return true;
        }

        return allowedVersions.contains(pyExt.getVersion());
    }
}
