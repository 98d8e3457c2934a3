#!/usr/bin/env bash
# Builds if needed, starts the server stand-in (stubs/) on loopback and opens the MIDlet in
# MicroEmulator's window; closing the window ends both. Without a display it runs under xvfb-run.
set -e
cd "$(dirname "$0")"
if [ ! -f target/trainChinese.jar ] || [ -n "$(find src stubs pom.xml -newer target/trainChinese.jar -print -quit)" ]; then
  mvn -q -DskipTests package
fi
port=${SERVER_PORT:-8765}
java ${LATEST_VERSION:+-Dlatest.version="$LATEST_VERSION"} -cp target/test-classes stubs.SynchServer "$port" &
server=$!
trap 'kill $server' EXIT
emulator=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dmicroedition.commports=USB1
  -cp "target/emulator/*:target/test-classes" org.microemu.app.Main
  --appclasspath target/trainChinese.jar --propertiesjad target/trainChinese.jad com.quanetia.trainChinese)
if [ -n "$DISPLAY" ]; then "${emulator[@]}"; else xvfb-run -a "${emulator[@]}"; fi
