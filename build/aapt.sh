#!/usr/bin/env bash
# Run by Maven (generate-sources) with the build folder, the project folder and the app package:
# unpacks the AARs that Maven copied, puts their classes on the class path (the test-only androidx.test ones on the test one),
# makes R for the app and for each library package with resources, the resource package
# Robolectric loads, and the test_config.properties that names it.
set -e
target=$1 base=$2 package=$3
cd "$target"
mkdir -p classes test-classes/com/android/tools generated-sources/r
res='' pkgs=''
for f in aar/*.aar; do
  d=${f%.aar}
  mkdir -p "$d" && unzip -qo "$f" -d "$d"
  out=classes
  case $d in androidx.test*) out=test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" "$PWD/resources.ap_" "$package" \
  > test-classes/com/android/tools/test_config.properties
