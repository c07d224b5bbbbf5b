#!/usr/bin/env bash
# The program's start: builds the app, starts the recitation server's stand-in
# (stubs/recitation_server.py, 127.0.0.1:8765) and opens the manifest's launcher activity under
# Robolectric (StartMain), printing what the screen shows: title, page, navigation entries.
# Extra arguments go to Maven, e.g. -Dstart.open=Audio339931 to choose that entry afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 stubs/recitation_server.py >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 50); do (echo >/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
mvn -q -B -Dstyle.color=never test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 \
	| grep -v -e 'Invalid ID 0x00000000' -e 'requires Java 21'
