#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes, or target/test-classes for the
# test-only ones), and runs aapt over the app's resources and the libraries' to make R.java for the
# app and every library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
A=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A" "$T/classes" "$T/test-classes"

# Unpacks one AAR's classes into a class folder.
unpack_classes() { # aar-dir dest
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"
  done
  return 0
}

if [ ! -f "$A/unpacked" ] || [ pom.xml -nt "$A/unpacked" ]; then
  # The libraries changed: their classes are unpacked anew, so none of an earlier list stays.
  rm -rf "$A/aar" "$A/res" "$T/classes" "$T/test-classes"
  mkdir -p "$A/aar" "$A/res" "$T/classes" "$T/test-classes"
  for aar in "$T"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$A/aar/$name"
    unpack_classes "$A/aar/$name" "$T/classes"
  done
  for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$A/aar/$name" ] && continue
    unzip -qo "$aar" -d "$A/aar/test-$name"
    unpack_classes "$A/aar/test-$name" "$T/test-classes"
  done
  # aapt 1 reads neither <id name=".."/> in values files nor android:lStar (newer than its framework).
  for dir in "$A"/aar/*/res; do
    [ -n "$(ls -A "$dir" 2>/dev/null)" ] || continue
    name=$(basename "$(dirname "$dir")")
    case "$name" in test-*) continue ;; esac
    cp -r "$dir" "$A/res/$name"
  done
  find "$A/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  find "$A/res" -name '*.xml' -exec sed -i -E \
    -e 's#[[:space:]]*android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"[^>]*\/>/d' {} +
  touch "$A/unpacked"
fi

# R and resources.ap_, again whenever the app's manifest or resources changed.
newest=$(find src/main/AndroidManifest.xml src/main/res "$A/unpacked" -newer "$T/resources.ap_" 2>/dev/null | head -1 || true)
if [ ! -f "$T/resources.ap_" ] || [ -n "$newest" ]; then
  packages=()
  sources=(-S src/main/res)
  for dir in "$A"/res/*; do sources+=(-S "$dir"); done
  for lib in "$A"/aar/*; do
    case "$(basename "$lib")" in test-*) continue ;; esac
    [ -s "$lib/R.txt" ] || continue
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  done
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
  rm -rf "$T/generated-sources/r"
  mkdir -p "$T/generated-sources/r"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sources[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"
fi
