package com.lanveto.ai.pel.loader;

/** Enum class providing states for a {@link PythonExtension} */
public enum ExtensionState {

  /** Initial state of a newly created Python extension. */
  UNREGISTERED,

  /**
   * If a Python extension calculated that it registered an older version of itself in plugin.xml
   * files.
   */
  OLD_VERSION,

  /** If a Python extension calculated that it has a dependency to an unavailable extension. */
  MISSING_DEPENDENCY,

  /** If something forbade the launch of an extension. */
  FORBIDDEN,

  /** If the extension's operators are removed from the operator list during runtime. */
  UNLOADED,

  /**
   * If the extension's plugin.xml file has been copied, but SolreVex hasn't been restarted yet
   */
  NOT_READY,

  /** The extension can be used. */
  READY,

  /**
   * The extension is installed, but its installed version is older than the expected one. The
   * extension can be used.
   */
  READY_OUTDATED
}
