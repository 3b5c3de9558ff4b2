#!/bin/bash
# Unpacks the AndroidX AARs (classes into target/classes), links the app's resources with theirs
# through Debian's aapt, and writes the R classes of the AndroidX packages and Robolectric's config.
set -e
cd target
rs="" pk=""
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] || continue
  grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  rs="$rs -S $d/res"
  pk="$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
rm -rf r && mkdir -p r assets test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $rs \
  --extra-packages "${pk#:}" -J r -F resources.ap_
rm r/com/meldavia/shop/R.java
cat > test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_merged_assets=$PWD/assets
android_custom_package=com.meldavia.shop
P
