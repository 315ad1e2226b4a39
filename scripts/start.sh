#!/usr/bin/env bash
# Start the Eclipse IDE with the SolroTor plug-in, backed by the stand-in SCM repository.
# Usage: scripts/start.sh [WORKSPACE]      (or env SOLROTOR_WORKSPACE; default target-run/workspace)
# The repository is a fresh copy of stubs/sample-repo in target-run/scm-root, unless env
# SOLROTOR_SCM_ROOT names a folder to use as it is. Builds first when distro/target/eclipse is missing.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dist="$root/distro/target/eclipse"
ws="${1:-${SOLROTOR_WORKSPACE:-$root/target-run/workspace}}"
[ -d "$dist/plugins" ] || (cd "$root" && mvn -B -q package)
scm="${SOLROTOR_SCM_ROOT:-}"
if [ -z "$scm" ]; then
  scm="$root/target-run/scm-root"
  rm -rf "$scm"; mkdir -p "$scm"; cp -R "$root/stubs/sample-repo/." "$scm/"
fi
"$root/scripts/mkconfig.sh" "$dist"
# use the current display if it works, else a private Xvfb
if [ -z "${DISPLAY:-}" ] || ! xdpyinfo >/dev/null 2>&1; then
  fd=$(mktemp)
  Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$fd" >/dev/null 2>&1 & xvfb=$!
  trap 'kill $xvfb 2>/dev/null; rm -f "$fd"' EXIT
  for _ in $(seq 100); do [ -s "$fd" ] && break; sleep 0.1; done
  export DISPLAY=":$(head -1 "$fd")"
  echo "Xvfb on DISPLAY $DISPLAY" >&2
fi
launcher=$(ls "$dist"/plugins/org.eclipse.equinox.launcher-*.jar)
java -Dsolrotor.scm.root="$scm" -jar "$launcher" -install "$dist" -configuration "$dist/configuration" -clean \
  -data "$ws" -application org.eclipse.ui.ide.workbench -nosplash -consoleLog
