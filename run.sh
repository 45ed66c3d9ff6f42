#!/usr/bin/env bash
# Starts the app in MicroEmulator's window with everything it needs: BlueCove's emulated radio,
# the GPS receiver stand-in and the tracking server stand-in (stubs/). They stop when the window
# closes. Settings, all optional:
#   ROUTE=stubs/route.csv  SATELLITES="5:40:120:38 ..."  ACCOUNT="demo demo"  PORT=<the JAD's port>
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/gps-relay.jar ] || mvn -B -q package -DskipTests
[ -f target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP=target/stubs:$(cat target/classpath.txt)
[ -d target/stubs ] || javac --release 8 -nowarn -d target/stubs -cp "$CP" $(find stubs -name '*.java')

ROUTE=${ROUTE:-stubs/route.csv}
SATELLITES=${SATELLITES:-"5:40:120:38 12:65:45:44 17:22:300:30 24:10:200:21 30:55:80:41"}
ACCOUNT=${ACCOUNT:-"demo demo"}
PORT=${PORT:-$(sed -n 's/^Dranelix-URL: *.*:\([0-9]*\).*/\1/p' gps-relay.jad)}
RADIO="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost"

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Djava.rmi.server.hostname=localhost -cp "$CP" com.intel.bluetooth.emu.EmuServer &
sleep 2
java $RADIO -cp "$CP" com.dranelix.stubs.GpsReceiver "$ROUTE" "$SATELLITES" &
java -cp "$CP" com.dranelix.stubs.TrackingServer "$PORT" $ACCOUNT &
java $RADIO -cp "$CP" org.microemu.app.Main "file://$PWD/gps-relay.jad"
