#!/bin/bash
# Makes a LOCAL Python distribution for the plug-in at the folder given (e.g. <pysdk.pel.distLoc>/demo-env):
# a virtual environment that sees this machine's Python packages (pyarrow, pandas, numpy, cryptography, websockets)
# and the stand-in of the extension SDK (altair_aitools) beside this script.
set -euo pipefail
dist="$1"
here="$(cd "$(dirname "$0")" && pwd)"
[ -x "$dist/bin/python" ] || python3 -m venv --system-site-packages --without-pip "$dist"
site="$("$dist/bin/python" -c 'import sysconfig; print(sysconfig.get_paths()["purelib"])')"
echo "$here" > "$site/altair_aitools_standin.pth"
