#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks each AAR that Maven resolved, puts its classes
# into target/classes (so they are on the compile and test class paths) and makes R for the app and
# every library package, plus the resource package Robolectric reads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
res=() pkgs=()
IFS=: read -ra aars < target/aars.txt || true
for aar in "${aars[@]}"; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d target/classes 2>/dev/null || [ $? -eq 11 ]; fi
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
