#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources) in target/: unpacks each aar, puts its classes beside the
# app's (the test-only aars' beside the tests'), runs Debian's aapt for R and the resource apk, and
# tells Robolectric where they are.
set -e
base=$1
mkdir -p aar classes test-classes generated-sources/r test-classes/com/android/tools
res=; packages=
for f in aars/*.aar test-aars/*.aar; do
  d=aar/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d"; jar xf "../../$f")
  case $f in test-*) (cd test-classes; jar xf "../$d/classes.jar"); continue;; esac
  (cd classes; jar xf "../$d/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --extra-packages "${packages#:}" -F app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/app.ap_" com.dalvemex.mosquuitoflyingsoundprank \
  > test-classes/com/android/tools/test_config.properties
