#!/usr/bin/env bash
# Start: builds and starts the stand-in server, launches the app (SplashActivity) under Robolectric
# and follows the screens it opens (src/test/java/com/mideno/fragmenu/StartApp.java), printing each
# screen's activity and texts and writing a PNG of each under target/screens/. Extra arguments go to
# Maven, e.g. -Dstart.user=maria -Dstart.password=Maria1234 to log in. Full log: target/start.log.
set -euo pipefail
cd "$(dirname "$0")"
source stubs/server/start-server.sh
rm -rf target/screens
status=0
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dbackend.port="$BACKEND_PORT" "$@" > target/start.log 2>&1 || status=$?
grep '^START ' target/start.log | sed 's/^START //' || true
if [ "$status" -ne 0 ]; then tail -40 target/start.log; exit "$status"; fi
