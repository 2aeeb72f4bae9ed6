#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), then compiles the
# app's, Capacitor's and every library's res/ in one aapt run. The app keeps its own R.java, so the
# R that aapt writes for the app package is dropped. Writes Robolectric's test config.
set -euo pipefail
cap="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/merged-assets"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/merged-assets" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*' 2>/dev/null; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs="$pkgs:$p"
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/merged-assets/"
done
# Debian's aapt knows no <id name=".."/> shorthand, which newer AARs use
find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
# nor API 31's android:lStar: a plain attr keeps the styleable's field name ColorStateListItem_android_lStar
find "$t/aar" -path '*/res/values*/*.xml' -exec sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
cp -r "$cap/assets/." "$t/merged-assets/"
cp -r src/main/assets/. "$t/merged-assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$t/merged-assets" \
  -J "$t/generated-sources/r" -F "$t/app-resources.apk" --extra-packages "$pkgs"
rm -f "$t/generated-sources/r/com/telvono/wanzhan/merchant/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$PWD/$t/app-resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/merged-assets
android_custom_package=com.telvono.wanzhan.merchant
CFG
