#!/usr/bin/env bash
# Builds the stand-in server and the app, starts the server on a free local port,
# runs every test against it (extra arguments go to Maven), and stops the server.
set -euo pipefail
cd "$(dirname "$0")"
source stubs/server/start-server.sh
mvn -B test -Dbackend.port="$BACKEND_PORT" "$@"
