#!/usr/bin/env bash
# Writes target/hosts for -Djdk.net.hosts.file: stubs/hosts (the program's outside hosts pointed at
# the stand-ins on this machine) plus this machine's own name, which InetAddress.getLocalHost needs.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$top/target"
{ cat "$top/stubs/hosts"; echo "127.0.0.1 $(hostname)"; } > "$top/target/hosts"
