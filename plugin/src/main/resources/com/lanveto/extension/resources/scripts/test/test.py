"""Checks a Python distribution for the studio's Python extension loader.

    python test.py --altair-devkit-version <min version> --rm-ai-runtime-version <min version>

Prints two lines on stdout: the Python version, then the names of the distribution's capabilities
(DistributionCapability), separated by spaces. Prints nothing on stderr unless the check itself fails.
- PACKAGE_AITOOLS_SDK: the extension SDK (``altair_aitools``) and the packages the wrapper needs (pyarrow, pandas,
  numpy, cryptography, websockets >= 14) can be imported; an installed ``altair-aitools-runtime`` must have at least the
  given devkit version.
- PACKAGE_RM_AI_RUNTIME: the ``solrevex-ai-runtime`` package is installed in at least the given version.
"""
import argparse
import importlib
import platform
import re
import warnings

WRAPPER_MODULES = ("altair_aitools.ext.errors", "pyarrow", "pandas", "numpy", "cryptography", "websockets.asyncio.server")


def importable(name):
    try:
        importlib.import_module(name)
        return True
    except Exception:
        return False


def installed_version(distribution):
    try:
        from importlib.metadata import PackageNotFoundError, version
        return version(distribution)
    except PackageNotFoundError:
        return None


def version_key(text):
    """Release numbers, then pre-releases (a < b < rc) before the final release: "1.2rc1" < "1.2" < "1.2.1"."""
    match = re.match(r"v?(\d+(?:\.\d+)*)(?:[.-]?(a|b|c|rc|alpha|beta)[.-]?(\d*))?", text.strip().lower())
    if not match:
        return (), ()
    release = tuple(int(p) for p in match[1].split("."))
    release += (0,) * (6 - len(release))
    pre = (0, {"a": 0, "alpha": 0, "b": 1, "beta": 1}.get(match[2], 2), int(match[3] or 0)) if match[2] else (1,)
    return release, pre


def at_least(version, minimum):
    return version_key(version) >= version_key(minimum)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--altair-devkit-version", required=True)
    parser.add_argument("--rm-ai-runtime-version", required=True)
    args = parser.parse_args()

    capabilities = []
    with warnings.catch_warnings():
        warnings.simplefilter("ignore")
        sdk = all(importable(m) for m in WRAPPER_MODULES)
    devkit = installed_version("altair-aitools-runtime")
    if sdk and (devkit is None or at_least(devkit, args.altair_devkit_version)):
        capabilities.append("PACKAGE_AITOOLS_SDK")
    runtime = installed_version("solrevex-ai-runtime")
    if runtime is not None and at_least(runtime, args.rm_ai_runtime_version):
        capabilities.append("PACKAGE_RM_AI_RUNTIME")

    print(platform.python_version())
    print(" ".join(capabilities))


if __name__ == "__main__":
    main()
