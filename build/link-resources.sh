#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks each AAR that copy-dependencies put in
# target/aars, puts its classes on the class path (Robolectric's test AARs on the test class path),
# links the app's and the libraries' resources with Debian's aapt into R classes and
# target/resources.ap_, and writes the test_config.properties that Robolectric reads.
# Usage: build/link-resources.sh <target dir> <framework-res.apk> <library packages, colon-separated>
set -euo pipefail
T=$1 FRAMEWORK=$2 PACKAGES=$3
BASE=$(pwd)
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=()
for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    d="$T/aar/$n"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    case $n in
        androidx.test*) out="$T/test-classes" ;;
        *) out="$T/classes"; if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi ;;
    esac
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${RES[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.weatherteam.rainforecast\n' \
    "$T/resources.ap_" "$BASE/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
