#!/usr/bin/env bash
# Builds the program, starts the stand-in servers (stubs/standin) and then the program,
# under Xvfb when no display is set. The program's host names reach the stand-ins through
# -Djdk.net.hosts.file=target/hosts (written by stubs/hosts.sh).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
bash stubs/hosts.sh
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$top/target/classes:$(cat target/classpath.txt)"
java -cp "$cp" standin.StandInServer "$top/target/standin-data" &
servers=$!
trap 'kill $servers 2>/dev/null' EXIT
# The web stand-in makes its TLS key on first start; the program trusts it.
for i in $(seq 1 60); do [ -f "$top/target/standin-data/standin-tls.p12" ] && break; sleep 1; done
mkdir -p "$top/target/run"
[ -d src/main/dist ] && cp -rn src/main/dist/. "$top/target/run/"
cd "$top/target/run"
run=(java -Djdk.net.hosts.file="$top/target/hosts" \
  -Djavax.net.ssl.trustStore="$top/target/standin-data/standin-tls.p12" -Djavax.net.ssl.trustStorePassword=changeit -cp "$cp" com.torberel.client.ImageMain)
if [ -z "${DISPLAY:-}" ]; then xvfb-run -a -s "-screen 0 1280x1024x24" "${run[@]}"; else "${run[@]}"; fi
