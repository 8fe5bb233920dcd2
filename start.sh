#!/bin/sh
# The app's start (README, "Start the app"): builds, then runs MainActivity under Robolectric through
# src/test/kotlin/com/dorleto/app/AppLauncher.kt, whose top lists the settings and the steps.
#   ./start.sh [--no-build] [-Dserver=http://127.0.0.1:8080/] [-Dsteps=FILE] [-Dout=FOLDER]   (no -Dsteps: standard input)
# --no-build is for a run beside one already running (a build rewrites target/ under it).
d=$(cd "$(dirname "$0")" && pwd)
if [ "$1" = --no-build ]; then shift
else mvn -B -q -f "$d/pom.xml" test-compile dependency:build-classpath -Dmdep.outputFile="$d/target/cp.txt" </dev/null || exit 1
fi
exec java -Xmx2g "$@" -cp "$d/target/test-classes:$d/target/classes:$(cat "$d/target/cp.txt")" com.dorleto.app.AppLauncherKt
