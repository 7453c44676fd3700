#!/usr/bin/env bash
# Links the app's resources with every AAR's resources through Debian's aapt, writing R.java for
# the app and each library package and the resource APK Robolectric reads; puts each AAR's
# classes on the class path (target/classes, and target/test-classes for the test AARs).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# unpack each AAR (copied there by the dependency plugin) into a folder of its own
for dir in aar aar-test; do
  for file in "$target/$dir"/*.aar; do
    [ -f "$file" ] || continue
    out="${file%.aar}"
    [ -d "$out" ] || { mkdir -p "$out" && unzip -qo "$file" -d "$out"; }
  done
done

res_args=()
packages=()
for aar in "$target"/aar/*/; do
  [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar")
  for lib in "$aar"/libs/*.jar; do
    [ -f "$lib" ] && (cd "$target/classes" && unzip -qo "$lib")
  done
  if [ -d "$aar/res" ]; then
    # aapt predates the <id name="x"/> tag
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar-test/*/; do
  [ -f "$aar/classes.jar" ] && (cd "$target/test-classes" && unzip -qo "$aar/classes.jar")
done

extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
