#!/usr/bin/env bash
# Puts the AARs' classes on one class path folder and has Debian's aapt make R (for the plug-in and for
# every AAR package) and the resource APK that Robolectric loads. Run by the pom in generate-sources.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-unpacked"
classes="$target/aar-classes"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
package=cn.dorlatec.betauper

rm -rf "$unpacked" "$classes" "$gen"
mkdir -p "$unpacked" "$classes" "$gen" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
extra=()
for aar in "$target"/aars/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads no <id name="x"/> of aapt2.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

manifest="$target/AndroidManifest.xml"
sed "s/\${applicationId}/$package/g" "$base/src/main/AndroidManifest.xml" > "$manifest"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --non-constant-id --auto-add-overlay -J "$gen" -M "$manifest" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" "${assets[@]}" -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
