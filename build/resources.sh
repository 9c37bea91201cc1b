#!/usr/bin/env bash
# Android build step for Maven: unpacks the AARs' classes into target/classes, makes R (the app's and the
# libraries') with Debian's aapt from src/main/res and the AARs' res/, and writes Robolectric's test config.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes/com/android/tools" "$gen"
res=()
pkgs=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$target/classes" || [ $? -eq 11 ]; }
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    res+=(-S "$aar"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$target/classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=tm.kono.assistant
CONF
