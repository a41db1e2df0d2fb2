#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, res/ to aapt), then has Debian's aapt make
# R for the app (again as kg.jia.R and each library's R) and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-unpacked
CLASSES=$T/classes
GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$CLASSES" "$GEN" "$CLASSES/com/android/tools"
res_args=()
packages=kg.jia:kg.mobilnik.sdk
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -x "META-INF/*" -d "$CLASSES" >/dev/null || [ $? = 11 ]; }
    done
    # AndroidX (which Play services and Firebase bring) repeats the support library's resources: its R
    # is made from those.
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $name != androidx.* ]]; then
        res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package im.grouvi.app --extra-packages "$packages" \
    -J "$GEN" -F $T/resources.ap_ --output-text-symbols $T
cat > "$CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=im.grouvi.app
PROPS
