#!/usr/bin/env bash
# Resource step of the Maven build: puts the unpacked AARs' classes on the class path
# (target/classes), links app and library resources with Debian's aapt into R.java and
# target/app.ap_, and writes the test_config.properties that Robolectric reads.
# Usage: aapt.sh <target dir> <aapt> <framework-res.apk>
set -euo pipefail
T=$1 AAPT=$2 FW=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/res-lib" "$T/robolectric/com/android/tools"

res=() pkgs=()
for a in "$T"/aar-files/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    [ "$d" -nt "$a" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        rm -rf "$T/res-lib/$n"
        cp -r "$d/res" "$T/res-lib/$n"
        # aapt1 rejects <id name="…"/>; the same id written as an item links
        find "$T/res-lib/$n" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$T/res-lib/$n")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${res[@]}" \
    -I "$FW" \
    --extra-packages "$extra" \
    -J "$T/generated-sources/r" \
    -F "$T/app.ap_"

cat > "$T/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.cisco.soundstage
PROPS
