#!/usr/bin/env bash
# The start: builds the library with its stand-ins, then runs the example host
# (example.HostExample) with the given arguments. Settings go in JAVA_OPTS (-Dname=value);
# MAIN names another main class on the same classpath (e.g. the Nacos stand-in server).
cd "$(dirname "$0")/.." || exit 1
build=$(mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>&1) || { echo "$build"; exit 1; }
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)" "${MAIN:-example.HostExample}" "$@"
