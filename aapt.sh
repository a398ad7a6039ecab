#!/bin/bash
# Android resource step, run by Maven (exec-maven-plugin, phase generate-sources)
# from the project directory, after maven-dependency-plugin copied every AAR
# (compile and test scope) to target/aars/.
#   - unpacks each AAR to target/aars/<name>/ and its classes.jar into target/classes
#     (so library classes are on the compile and the test class path)
#   - aapt: R.java for the app and every AAR package -> target/generated-sources/r,
#     compiled resources -> target/resources.ap_
#   - writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
JAR=${1:-jar}                                     # ${java.home}/bin/jar from the pom
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=${2:-$PWD/target}
MANIFEST=$PWD/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

res=(-S "$PWD/src/main/res")   # first -S wins over the libraries' resources
if [ -d src/main/assets ]; then res+=(-A "$PWD/src/main/assets"); fi
pkgs=
mkdir -p "$T/classes"
for aar in "$T"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && "$JAR" xf "$aar")
  (cd "$T/classes" && "$JAR" xf "$dir/classes.jar")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  pkgs+=$(pkg_of "$dir/AndroidManifest.xml"):
done
rm -f "$T/classes/META-INF/MANIFEST.MF"

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${res[@]}" \
  --extra-packages "${pkgs%:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$(pkg_of "$MANIFEST")
PROPS
