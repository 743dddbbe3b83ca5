#!/bin/bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied into target/aar and
# puts their classes on the class path, makes R and the resource apk with Debian's aapt, and tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target
mkdir -p $out/classes $out/generated-sources/r $out/aar-res $out/test-classes/com/android/tools

packages=()
res=()
for aar in $out/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name/
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    rm -rf $out/classes/META-INF
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)")
    if [ -d "$dir"res ]; then
        rm -rf $out/aar-res/"$name"
        cp -r "$dir"res $out/aar-res/"$name"
        # this aapt knows no <id name="x"/> tag
        find $out/aar-res/"$name" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S $out/aar-res/"$name")
    fi
done

aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $out/generated-sources/r -F $out/resources.ap_

cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.oblalix.dft
EOF
