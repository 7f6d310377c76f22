#!/usr/bin/env bash
# Runs a main class of this project (or its stubs/ and example/) on the built classes: scripts/run.sh <class> [args...]
# Extra JVM options go in JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java ${JAVA_OPTS:-} -cp "target/classes:$(cat target/cp.txt)" "$@"
