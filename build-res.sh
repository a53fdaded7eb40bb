#!/bin/bash
# Called by Maven (generate-sources) as: build-res.sh <project.basedir> <project.build.directory>
# Needs: apt-get install aapt android-framework-res ; JDK (jar, keytool)
# Explodes each AAR's classes into target/classes, makes R.java and target/resources.ap_ with
# Debian's aapt, and makes the server stand-in's certificate, trust store and hosts file.
set -euo pipefail
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; R=$T/generated-sources/r
rm -rf "$X" "$R"; mkdir -p "$X" "$R" "$T/classes" "$T/test-classes/com/android/tools" "$T/tls"

unpack() { # unpack() <aar> <classes-dir> : explode an AAR, copy its classes.jar + libs/*.jar into <classes-dir>
  local d=$X/$(basename "$1" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && jar xf "$j"); done
  rm -f "$2/META-INF/MANIFEST.MF"; echo "$d"
}
S=(); P=()
for a in "$T"/test-aars/*.aar; do                 # test-only AARs (androidx.test:monitor) -> target/test-classes
  [ -f "$T/aars/$(basename "$a")" ] || unpack "$a" "$T/test-classes" >/dev/null
done
for a in "$T"/aars/*.aar; do                      # the app's AARs -> target/classes + aapt
  d=$(unpack "$a" "$T/classes")
  [ -d "$d/res" ] && S+=(-S "$d/res")
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" \
  -I "$FW" -J "$R" --extra-packages "$EXTRA" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.evvevio.qinnza
PROPS

# The server stand-in's self-signed certificate, a trust store for the app, and a hosts file that
# points the host names the code uses at this machine (-Djdk.net.hosts.file).
K=$T/tls
if [ ! -f "$K/truststore.p12" ]; then
  keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:designs-app.example,dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
    -keystore "$K/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias app -keystore "$K/server.p12" -storepass changeit -file "$K/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias app -file "$K/server.crt" -storetype PKCS12 -keystore "$K/truststore.p12" \
    -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 %s\n' localhost app.example designs-app.example oss-cn-beijing.aliyuncs.com \
  wp-images.oss-cn-beijing.aliyuncs.com > "$K/hosts"
