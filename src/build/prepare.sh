#!/bin/sh
# Run by the build (generate-sources): unpacks the AARs that Maven copied to target/aar (classes to
# target/classes, or for the tests' AARs to target/aar/test-classes; res to aapt), runs aapt once
# for R and the resource package, tells Robolectric where they are, and makes the key and trust
# stores of the YouTube replacement in stubs/.
set -e
T=target
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/tmp $T/classes $T/aar/test-classes $T/test-classes/com/android/tools $T/generated-sources/r

res=''
pkgs=''
for scope in main test; do
  out=$T/classes
  [ $scope = test ] && out=$T/aar/test-classes
  for aar in $T/aar/$scope/*.aar; do
    d=$T/aar/unpacked/$(basename $aar .aar)
    mkdir -p $d
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d $out
    if [ $scope = main ]; then
      if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
      fi
    fi
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -I $FRAMEWORK_RES \
  --extra-packages ${pkgs#:} -J $T/generated-sources/r -F $T/resources.ap_

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=az.alisofts.videodownloader\n' \
  $PWD/src/main/AndroidManifest.xml $PWD/$T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties

if [ ! -f $T/stub-truststore.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.googleapis.com \
    -ext SAN=dns:www.googleapis.com,dns:www.youtube.com -storetype PKCS12 -keystore $T/stub-keystore.p12 -storepass changeit
  keytool -exportcert -alias stub -keystore $T/stub-keystore.p12 -storepass changeit -file $T/stub.cer
  keytool -importcert -noprompt -alias stub -file $T/stub.cer -storetype PKCS12 -keystore $T/stub-truststore.p12 -storepass changeit
fi
