#!/usr/bin/env bash
# Builds the stand-in libcommcheck.so (see commcheck.c) that cmcc.js.rdc.libuserrequest.CommCheck
# loads with System.loadLibrary("commcheck"), against the jni.h of the JDK that runs the build.
# Usage: stubs/native/build.sh [output-dir]   (default: target/native of the project)
# Runs that load CommCheck need -Djava.library.path=<output-dir>.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../../target/native}"
if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
  jdk="$JAVA_HOME"
else
  jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra \
  -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/libcommcheck.so" "$here/commcheck.c"
echo "built $out/libcommcheck.so"
