#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, runs aapt to make R and the resource APK, and writes
# Robolectric's test_config.properties. Called by the build (exec-maven-plugin, generate-sources).
set -e
base=$1; target=$2; package=$3
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    bash "$base/scripts/install-android-tools.sh"
fi

extract() { # extract ZIP DIR
    mkdir -p "$2"
    if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

aars() { tr ':' '\n' < "$1" | grep -v '^$' || true; }

mkdir -p "$target/android/aar" "$target/android/assets" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
main_aars=$(aars "$target/android-aars-main.txt")
test_aars=$(aars "$target/android-aars-test.txt" | grep -vxF "$main_aars" || true)

res_args=(-S "$base/src/main/res")
packages=()
for aar in $main_aars; do
    dir="$target/android/aar/$(basename "$aar" .aar)"
    extract "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$target/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && extract "$jar" "$target/classes"; done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/android/assets/"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $test_aars; do
    dir="$target/android/aar/$(basename "$aar" .aar)"
    extract "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$target/test-classes"
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/android/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -A "$target/android/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --custom-package "$package" \
    ${extra:+--extra-packages "$extra"} \
    --output-text-symbols "$target/android" \
    -F "$target/android/resources.ap_"

config="$target/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/android/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=$package
PROPS
