#!/bin/sh
# Unpacks the .aar packages (classes into target/classes, res into target/aarx/NAME/res) and makes R and the resource apk.
set -e
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
S=""; P="com.jzxiang.pickerview"
for a in target/aar/*.aar; do
  n=$(basename $a .aar); d=target/aarx/$n; mkdir -p $d
  unzip -o -q $a -d $d
  [ -f $d/classes.jar ] && unzip -o -q $d/classes.jar -d target/classes
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay --extra-packages "$P" -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brirovex.pizzahotbite\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
