#!/usr/bin/env bash
# Builds the plug-in and runs all tests in a real workbench (under Xvfb when there is no display),
# against the task server replacement started here.
set -euo pipefail
source "$(dirname "$0")/env.sh"
trap stop_all EXIT
start_display
STORE=$RUN/test-store
rm -rf "$STORE" "$RUN/test-home"
start_stub "$STORE"
vm_args
"$ROOT/tools/mvn.sh" -B -f "$ROOT/pom.xml" clean verify \
  "-Djallelia.test.argLine=$JALLELIA_VM_ARGS -Duser.home=$RUN/test-home -Djallelia.stub.store=$STORE -Djallelia.stub.data=$ROOT/stubs/data -Djallelia.stub.port=$STUB_PORT" \
  "-Djallelia.test.appArgLine=$JALLELIA_APP_ARGS" "$@"
