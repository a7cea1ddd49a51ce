#!/usr/bin/env bash
# Unpacks each AAR copied to $1/aar-files: classes (and libs/*.jar) merged into $1/classes,
# res/, R.txt and AndroidManifest.xml kept in $1/aars/<name>/ for aapt.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aars"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir" -x 'jni/*' 'lint.jar' 'proguard.txt'
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF'
  done
  rm -f "$dir"/classes.jar
  touch "$dir/.done"
done
