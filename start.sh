#!/usr/bin/env bash
# Builds the plug-in and the stand-in Paper server (stubs/), puts the plug-in jar into
# server/plugins/ and starts the server in server/, reading its console from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml install
mvn -B -q -DskipTests package
mkdir -p server/plugins
cp target/ObnoLin-*.jar server/plugins/
cd server
exec java -jar ../stubs/target/paper-api-stand-in-1.0.0-server.jar
