#!/usr/bin/env bash
# generate-sources step: puts every unpacked AAR's classes on the class path and runs Debian's
# aapt over the app's and the AARs' resources (R.java, resource apk, Robolectric's test config).
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "${1:-target}")
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for file in "$out"/aars/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qqo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out/classes"; fi
  done
  if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
  if [ -s "$aar"R.txt ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# aapt writes a Manifest class for custom permissions; the app has its own.
rm -f "$out/generated-sources/r/com/app/skindiary/Manifest.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.app.skindiary
PROPS
