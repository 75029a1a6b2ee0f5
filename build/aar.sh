#!/bin/bash
# Maven puts no AAR on a class path: this unpacks them (androidx.test's onto the tests') and has
# Debian's aapt write R, plus the config Robolectric reads.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=() i=0
for f in $(tr ':' ' ' < $t/aar.txt); do
    i=$((i + 1)) d=$t/aar/$i out=$t/classes
    unzip -qo "$f" -d $d
    [[ $f == */androidx/test/* ]] && out=$t/test-classes
    for j in $d/classes.jar $d/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out
    done
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    [[ $p != androidx* && -n "$(ls $d/res 2>/dev/null)" ]] && res+=(-S $d/res)
    [ -f $d/classes.jar ] && unzip -p $d/classes.jar | grep -aqF "${p//.//}/R\$" && pkgs+=($p)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/aar/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/aar/resources.ap_
android_custom_package=com.valvanor.ccplus
END
