#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main as $1. Unpacks the AARs that
# copy-dependencies left in target/aar, puts their classes on the class paths, and links the app's,
# Capacitor's and the AARs' resources and assets with Debian's aapt into target/resources.ap_, the
# apk that Robolectric loads, writing the libraries' R classes to target/generated-sources/r.
set -euo pipefail
cap=$1
t=$PWD/target
rm -rf "$t/aar-x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/assets" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  dir=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  # Robolectric's androidx.test AARs serve the tests only.
  classes=$t/classes
  case $aar in */monitor-*|*/espresso-idling-resource-*) classes=$t/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes no <id name="x"/>, aapt2's form of an id item.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The committed R.java is the app's R class; public.xml pins its ids.
rm -f "$t/generated-sources/r/ceo/run/solo/R.java"
