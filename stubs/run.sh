#!/bin/bash
# Runs the project the way the load-test host does, with the stand-ins of stubs/.
#   bash stubs/run.sh test    builds, makes the host's work dir and runs all tests
set -e
cd "$(dirname "$0")/.."
export NS_WDIR=$PWD/target/nswdir
export PATH=$NS_WDIR/bin:$PATH
bash stubs/setup.sh
case "$1" in
  test) mvn -B test ;;
  *) echo "usage: $0 test"; exit 2 ;;
esac
