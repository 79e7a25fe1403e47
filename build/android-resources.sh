#!/usr/bin/env bash
# Run by Maven (generate-sources), after the AARs are copied to TARGET/aar/main and TARGET/aar/test:
# unpacks each AAR, puts its classes in the main or test class folder, then makes R and the resource
# package with Debian's aapt, and tells Robolectric where that package is.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
unpacked=$target/aar/unpacked
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
rm -rf "$unpacked" && mkdir -p "$unpacked"
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    # The test folder holds the main AARs too: each is unpacked once, where it first stands.
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    classes=$target/test-classes
    case $aar in
        */aar/main/*)
            classes=$target/classes
            if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            ;;
    esac
    # unzip says 11 for a classes.jar with nothing in it (support-v4 only gathers the others).
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -d "$classes" || [ $? -eq 11 ]; fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --rename-manifest-package fr.velrolin.tanlib.niort \
    -F "$target/tanlib.ap_"

echo "android_resource_apk=$(cd "$target" && pwd)/tanlib.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
