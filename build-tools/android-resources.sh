#!/bin/bash
# Unpacks the AARs Maven resolved, runs aapt for R and resources.ap_, writes Robolectric's test_config and the stub TLS stores.
set -euo pipefail
base=$1 target=$2 gen=$3 gentest=$4
work=$target/android
mkdir -p "$work/res" "$target/classes" "$target/test-classes" "$gen" "$gentest/com/android/tools"

unpack() { # aar, classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -qo "$1" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  rm -rf "$tmp"
}

main=$(tr ':' '\n' < "$target/aars.txt")
if ! cmp -s "$target/aars.txt" "$work/aars.done"; then
  for a in $main; do unpack "$a" "$target/classes"; done
  for a in $(tr ':' '\n' < "$target/test-aars.txt"); do grep -qxF "$a" <<< "$main" || unpack "$a" "$target/test-classes"; done
  cp "$target/aars.txt" "$work/aars.done"
fi

res=() pkgs=()
for a in $main; do
  n=$(basename "$a" .aar) d=$work/res/$n
  unzip -l "$a" 'res/*' > /dev/null 2>&1 || continue
  rm -rf "$d"; unzip -qo "$a" 'res/*' -d "$d"
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$d/res")
  if [ -n "$(unzip -p "$a" R.txt 2>/dev/null)" ]; then
    pkgs+=("$(unzip -p "$a" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$work/resources.ap_"

cat > "$gentest/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=br.com.galralio.telemetria
EOF

ks=$target/stub-keystore.p12 ts=$target/stub-truststore.p12
if [ ! -f "$ks" ]; then
  keytool -genkeypair -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:s3.sa-east-1.amazonaws.com,dns:example-bucket.s3.sa-east-1.amazonaws.com,dns:example-bucket.s3-sa-east-1.amazonaws.com,dns:s3-sa-east-1.amazonaws.com,dns:s3.amazonaws.com,dns:example-bucket.s3.amazonaws.com,dns:localhost,ip:127.0.0.1
  rm -f "$ts"
fi
if [ ! -f "$ts" ]; then
  keytool -exportcert -keystore "$ks" -storepass changeit -alias stub -file "$work/stub.crt"
  keytool -importcert -noprompt -storetype PKCS12 -keystore "$ts" -storepass changeit -alias stub -file "$work/stub.crt"
fi
