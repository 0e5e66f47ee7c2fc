#!/bin/bash
# Stand-in for the load-test host's installation (not this project's code): makes the host's
# work dir NS_WDIR (default target/nswdir) from stubs/wdir, with the OpenCV library for this
# machine, Tesseract's English data and the project's classpath.
set -e
cd "$(dirname "$0")/.."
NS_WDIR=${NS_WDIR:-$PWD/target/nswdir}
mkdir -p target "$NS_WDIR/thirdparty/lib" "$NS_WDIR/logs"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp -r stubs/wdir/. "$NS_WDIR/"
case $(uname -m) in
  aarch64) arch=ARMv8 ;;
  *) arch=x86_64 ;;
esac
opencv_jar=$(tr ':' '\n' < target/classpath.txt | grep '/opencv-')
unzip -p "$opencv_jar" "nu/pattern/opencv/linux/$arch/libopencv_java460.so" > "$NS_WDIR/thirdparty/lib/libopencv_java.so"
cp /usr/share/tesseract-ocr/*/tessdata/eng.traineddata "$NS_WDIR/RDT/"
