#!/usr/bin/env bash
# Starts the program: the cloud stand-in and the WiFi module stand-in, then the manifest's launcher
# activity with MainApp under Robolectric, which saves a PNG of the screen it reaches.
#   bash run.sh [screenshot.png]     (default target/screen.png; the module host needs root)
set -euo pipefail
cd "$(dirname "$0")"
shot=$(realpath -m "${1:-target/screen.png}")
mvn -q -B test-compile
bash stubs/module/netns.sh up
java -cp target/test-classes com.mc.stub.server.StubServer 0 > target/server.port &
server=$!
trap 'kill $server; bash stubs/module/netns.sh down' EXIT
for _ in $(seq 50); do [ -s target/server.port ] && break; sleep 0.2; done
mvn -q -B surefire:test -Dtest=StartApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat target/server.port)" \
  -Dscreenshot="$shot"
