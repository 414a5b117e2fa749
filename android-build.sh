#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the androidx AARs (copied to
# target/android/aar in initialize) into target/classes, links the app's, Capacitor's and the AARs'
# resources with aapt, and tells Robolectric where the manifest and resource package are.
set -euo pipefail
cd "$(dirname "$0")"
out=target/android
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$out/lib" "$out/gen" "$out/assets"
mkdir -p "$out/lib" "$out/gen" "$out/assets" target/classes target/test-classes/com/android/tools

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir="$out/lib/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know the <id name=…/> tag of newer AARs.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done

cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$out/assets" -I "$out/android-all-14-robolectric-10818077.jar" \
  -J "$out/gen" --extra-packages "$packages" -F "$out/resources.apk"
# The app's own R is src/main/java/com/zalralor/app/R.java; res/values/public.xml keeps its ids.
rm "$out/gen/com/zalralor/app/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.zalralor.app
EOF
