#!/usr/bin/env bash
# Runs a main class of the built module: ./run.sh <main class> [args]
set -e
cd "$(dirname "$0")"
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
exec java -cp "target/classes:$(cat target/cp.txt)" "$@"
