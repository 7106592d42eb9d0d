#!/bin/bash
# Unpacks the AARs that Maven copied to $1/aars and runs Debian's aapt over the app and their res/:
# R.java for the app and every library package, and the resource apk that Robolectric reads.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
cd "$target/aars"
resargs=()
packages=()
for aar in *.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir "$dir"
        (cd "$dir" && jar xf "../$aar")
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        resargs+=(-S "$target/aars/$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resargs[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
