#!/bin/bash
# Runs the project the way the load-test host does, with the stand-ins of stubs/.
#   bash stubs/run.sh test            builds, starts the stand-ins and runs all tests
#   bash stubs/run.sh example FILE    builds, starts the stand-ins and runs the example script
#                                     for the session file FILE (stubs/sessions/*.properties)
# What it starts it stops at the end: Xvfb, the device cloud, the sample site and the Appium
# server of the local iOS devices (hub_url 127.0.0.1:4723).
set -e
cd "$(dirname "$0")/.."
export NS_WDIR=$PWD/target/nswdir
export PATH=$NS_WDIR/bin:$PATH
export ANDROID_HOME=$NS_WDIR/android-sdk
export DISPLAY=:99
bash stubs/setup.sh
JVM_OPTS="-Djdk.net.hosts.file=$NS_WDIR/hosts -Djavax.net.ssl.trustStore=$NS_WDIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
pids=()
trap 'kill ${pids[@]} 2>/dev/null; wait 2>/dev/null' EXIT
start() {
  name=$1
  shift
  "$@" > "target/$name.log" 2>&1 &
  pids+=($!)
}
start xvfb Xvfb $DISPLAY -screen 0 1024x768x24 -nolisten tcp
start cloud python3 stubs/devices.py cloud "$NS_WDIR/RDT/config/RDTConfig.dat"
start site python3 stubs/devices.py site stubs/site 8000
start appium python3 stubs/devices.py appium -p 4723
sleep 2
case "$1" in
  test) mvn -B test ;;
  example) mvn -q -B compile && java $JVM_OPTS -cp "target/classes:$(cat target/classpath.txt)" host.ExampleScript "$2" ;;
  *) echo "usage: $0 test | example SESSION_FILE"; exit 2 ;;
esac
