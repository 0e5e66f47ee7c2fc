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
# The device cloud stand-in answers the cloud's names on this machine: a hosts file for the JVM
# (-Djdk.net.hosts.file) and a trust store holding the stand-in's own certificate.
CLOUD_NAMES="hub-cloud.browserstack.com hub-use.browserstack.com api.browserstack.com"
echo "127.0.0.1 localhost $(hostname) $CLOUD_NAMES" > "$NS_WDIR/hosts"
if [ ! -f "$NS_WDIR/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=device cloud stand-in" \
    -addext "subjectAltName=$(echo $CLOUD_NAMES | sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g')" \
    -keyout "$NS_WDIR/cloud-key.pem" -out "$NS_WDIR/cloud-cert.pem" 2>/dev/null
  keytool -importcert -noprompt -storetype PKCS12 -keystore "$NS_WDIR/truststore.p12" -storepass changeit \
    -alias cloud -file "$NS_WDIR/cloud-cert.pem" > /dev/null
fi
# The local devices' tools, handing their work to stubs/devices.py.
mkdir -p "$NS_WDIR/android-sdk/platform-tools"
for tool in bin/appium:appium RDT/chromedriver:chromedriver android-sdk/platform-tools/adb:adb \
    android-sdk/platform-tools/hprof-conv:hprof-conv; do
  printf '#!/bin/sh\n# Stand-in for a local device tool (not this project'"'"'s code): see stubs/devices.py\nexec python3 %s %s "$@"\n' \
    "$PWD/stubs/devices.py" "${tool#*:}" > "$NS_WDIR/${tool%%:*}"
  chmod +x "$NS_WDIR/${tool%%:*}"
done
