#!/usr/bin/env bash
# Android part of the Maven build (run by maven-antrun in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on
# the class path (target/classes, test AARs in target/test-classes), compiles the app's res
# with every AAR's res by Debian's aapt into R classes and target/resources.ap_, and writes
# the test_config.properties through which Robolectric finds manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

unpack() { # $1 = main|test, $2 = class folder
  for aar in $t/aar/$1/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2"; fi
      done
    fi
  done
}
unpack main $t/classes
unpack test $t/test-classes

# Robolectric's native graphics looks up its fonts as the class path resource fonts/, which the
# app's package fonts in target/classes would hide: target/test-classes comes first.
fonts_jar=$(tr ':' '\n' < $t/classpath.txt | grep nativeruntime-dist-compat | head -n 1)
if [ -n "$fonts_jar" ] && [ ! -d $t/test-classes/fonts ]; then
  unzip -q -o "$fonts_jar" 'fonts/*' -d $t/test-classes
fi

res=(-S src/main/res)
packages=()
for aar in $t/aar/main/*.aar; do
  dir=$t/aar/unpacked/$(basename "$aar" .aar)
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ]; then packages+=("$package"); fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

if [ ! -f $t/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $t/aar/main -newer $t/resources.ap_ | head -n 1)" ]; then
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${assets[@]}" \
    "${res[@]}" -J $t/generated-sources/r --custom-package de.syronor.pushtv \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
fi

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.syronor.pushtv
PROPS
