#!/bin/bash
# Links the app's and the AARs' resources with aapt into target/resources.ap_, and the libraries' R classes into target/generated-sources/r.
set -e
cd "$(dirname "$0")/.."
S=""; P=""
for d in target/aar/*; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && P="$P:$p"
done
grep -rl '<id ' target/aar/*/res | xargs -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g'
grep -rl 'android:lStar' target/aar/*/res | xargs -r sed -i '/<attr name="android:lStar"\s*\/>/d'
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ --extra-packages "${P#:}"
# The app's own R.java (src/main/java) keeps its ids through res/values/public.xml.
rm -f target/generated-sources/r/id/astro/trader/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=id.astro.trader
EOT
