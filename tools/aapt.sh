#!/usr/bin/env bash
# Compiles the app's resources together with the libraries' (Debian's aapt, against API 29's
# framework-res): an R class for every library package, the resource apk that Robolectric loads
# and the test_config.properties that points Robolectric at it. The app's own R.java is checked in;
# res/values/public.xml keeps its ids.
# Usage: aapt.sh <project root> <unpacked aars dir> <module target dir>
set -euo pipefail
root=$1; aars=$2; out=$3
libres="$out/lib-res"
rm -rf "$libres" "$out/generated-sources/r"
mkdir -p "$libres" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
dirs=(); pkgs=()
for d in "$aars"/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$libres/$name"
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar.
    find "$libres/$name" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    dirs+=(-S "$libres/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# API 29's framework-res lacks android:localeConfig (API 33): aapt gets the manifest without it.
mkdir -p "$out/aapt"; sed '/android:localeConfig=/d' "$root/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$out/aapt/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$root/src/main/res" "${dirs[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
rm "$out/generated-sources/r/si/brarovel/app/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=si.brarovel.app
PROPS
