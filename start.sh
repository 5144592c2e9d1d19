#!/usr/bin/env bash
# Starts the program in MicroEmulator's window, with the stand-ins of stubs/: the lookup service
# on loopback (reached through the JVM's proxy settings) and the camera, which sees the picture
# given as the first argument, or stubs/sample-marker.png.
#   ./start.sh [picture]        LOOKUP_PORT sets the stand-in's port (default 8089)
set -euo pipefail
cd "$(dirname "$0")"
picture=$(realpath "${1:-stubs/sample-marker.png}")
port=${LOOKUP_PORT:-8089}

mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"

java -cp target/test-classes lookup.LookupServer "$port" stubs/lookup/codes.txt &
lookup=$!
trap 'kill $lookup 2>/dev/null' EXIT

java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dcamera.picture="$picture" \
     -cp "$cp" org.microemu.app.Main --appclassloader system WelnoLor.CC
