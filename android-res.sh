#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does for an app: unpacks the AARs, links all resources
# with Debian's aapt into one resource apk, writes the R classes of the libraries and points
# Robolectric at the result. Run by pom.xml before compiling.
set -euo pipefail
[ -d node_modules ] || npm install
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S "$cap/res")
for scope in main test; do
  classes=target/classes; [ $scope = test ] && classes=target/test-classes
  mkdir -p $classes
  for aar in target/aar/$scope/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    (cd $classes && jar xf "$OLDPWD/$dir/classes.jar")
    # aapt (v1) knows only the long form of aapt2's <id name="x"/>.
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      res+=(-S "$dir/res")
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
  done
done
rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$cap/assets" \
  -J target/generated-sources/r -F target/resources.ap_ \
  --extra-packages com.getcapacitor.android:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# The app's own R is the given src/main/java/utmost/pool/control/R.java.
rm -r target/generated-sources/r/utmost
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=utmost.pool.control
PROPS
