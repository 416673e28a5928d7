#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AARs, generates R with
# Debian's aapt and the AIDL interfaces with Debian's aidl, and points Robolectric at the
# resource package. Run by Maven in generate-sources (see pom.xml); needs target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" \
    "$T/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# Test-only resource values (qualified, e.g. values-mcc999), read by Robolectric only.
[ -d src/test/res ] && res_args+=(-S src/test/res)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
    -I "$FRAMEWORK" -F "$T/resources.ap_"
if [ -d src/main/aidl ]; then
    find src/main/aidl -name '*.aidl' -print0 | xargs -0 -r -n1 aidl -Isrc/main/aidl -o"$T/generated-sources/aidl"
fi
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
