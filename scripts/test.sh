#!/usr/bin/env bash
# Build, then run the JUnit 4 tests of bundle com.solrotor.eclipse.ui.tests inside the Eclipse workbench
# (application com.solrotor.eclipse.testrunner.uitest) under Xvfb. Exit code: the runner's (0 = all passed).
# The last line is the count: "N passed, N failed, N skipped".
# Usage: scripts/test.sh [runner args, e.g. -testClasses a.B,c.D | -uiThread]   env JAVA_OPTS: extra JVM options
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dist="$root/distro/target/eclipse"
run="$root/target-run"
(cd "$root" && mvn -B -q package) || { echo "BUILD FAILED"; echo "0 passed, 1 failed, 0 skipped"; exit 1; }
rm -rf "$run/test-workspace" "$run/test-scm"; mkdir -p "$run/test-scm"
"$root/scripts/mkconfig.sh" "$dist" || exit 2
# a private Xvfb (falls back to the current display when Xvfb is not installed)
xvfb=""
if command -v Xvfb >/dev/null; then
  fd=$(mktemp)
  Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$fd" >/dev/null 2>&1 & xvfb=$!
  for _ in $(seq 100); do [ -s "$fd" ] && break; sleep 0.1; done
  export DISPLAY=":$(head -1 "$fd")"; rm -f "$fd"
fi
launcher=$(ls "$dist"/plugins/org.eclipse.equinox.launcher-*.jar)
log="$run/tests.log"
# shellcheck disable=SC2086
timeout 900 java ${JAVA_OPTS:-} -Dsolrotor.scm.root="$run/test-scm" -Dorg.eclipse.ui.testsDisableWorkbenchAutoSave=true \
  -jar "$launcher" -install "$dist" -configuration "$dist/configuration" -clean \
  -data "$run/test-workspace" -application com.solrotor.eclipse.testrunner.uitest -nosplash -consoleLog \
  -testBundle com.solrotor.eclipse.ui.tests "$@" 2>&1 | tee "$log"
rc=${PIPESTATUS[0]}
[ -n "$xvfb" ] && kill "$xvfb"
[ "$rc" = 124 ] && echo "TIMEOUT after 900 s"
# Equinox may log after the runner's summary: repeat the count so it is the last line
grep -E '^[0-9]+ passed, [0-9]+ failed, [0-9]+ skipped' "$log" | tail -1 || echo "0 passed, 1 failed, 0 skipped"
exit $rc
