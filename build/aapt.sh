#!/usr/bin/env bash
# Android resources for the Maven build, run by maven-antrun in generate-sources. Puts the unpacked
# libraries' classes.jar on the class paths, links src/main/res with the libraries' res/ through
# Debian's aapt into the resource apk that Robolectric reads (test_config.properties), and writes
# the libraries' R classes (the app's R.java and androidx.fragment's R.java are given in src).
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
A=$T/aars
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for f in "$A"/*.aar "$A"/test/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
done
for d in "$A"/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
done
unzip -qo "$A"/test/monitor-*/classes.jar -d "$T/test-classes"
# aapt reads <item type="id"/> but not the <id/> tag that some libraries use
find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
res=()
pkgs=()
for d in "$A"/*/; do
  [ "$d" = "$A/test/" ] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v '^com.aldetra.pos$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.apk"
rm -f "$T/generated-sources/r/com/aldetra/pos/R.java" "$T/generated-sources/r/androidx/fragment/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.apk
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.aldetra.pos
PROPS
