#!/usr/bin/env bash
# Builds the program, starts the stand-in servers (stubs/standin) and then the program,
# under Xvfb when no display is set. The program's host names reach the stand-ins through
# -Djdk.net.hosts.file=stubs/hosts.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$top/target/classes:$(cat target/classpath.txt)"
java -cp "$cp" standin.StandInServer "$top/target/standin-data" &
servers=$!
trap 'kill $servers 2>/dev/null' EXIT
mkdir -p "$top/target/run"
[ -d 001_com/src/main/dist ] && cp -rn 001_com/src/main/dist/. "$top/target/run/"
cd "$top/target/run"
run=(java -Djdk.net.hosts.file="$top/stubs/hosts" -cp "$cp" com.torberel.client.ImageMain)
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"; else "${run[@]}"; fi
