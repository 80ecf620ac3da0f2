#!/bin/bash
# The resource step of the Maven build (pom.xml runs it in generate-sources). Unpacks each AAR
# that copy-dependencies put in target/aar: its classes.jar into target/classes, its res for
# Debian's aapt. aapt compiles the app's res, the AARs' and Capacitor's into target/resources.apk
# (the resource apk that Robolectric loads, with Capacitor's assets) and writes the libraries'
# R classes into target/r. The committed R.java stays the app's R.
set -e
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/r
mkdir -p $T/aar-x $T/classes $T/r $T/test-classes/com/android/tools
RES=(-S src/main/res -S $CAP/res) PKGS=com.getcapacitor.android
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $aar .aar)
  unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  RES+=(-S $d/res)
  # aapt 10 rejects <id name="x"/> and the API 31 attr android:lStar, which androidx.core's
  # R.styleable.ColorStateListItem_android_lStar still needs under another name.
  find $d/res -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  [ -s $d/R.txt ] && PKGS+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A $CAP/assets \
  -F $T/resources.apk -m -J $T/r --extra-packages $PKGS
rm $T/r/tv/aurora/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=tv.aurora.app
EOT
