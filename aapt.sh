#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aars: its classes into target/classes and its
# resources for aapt, which then builds R (for the app and each AAR's package) and the resource
# table that Robolectric loads. stubs/main/res holds the navigation stand-in's attributes.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r
res=()
pkgs=(androidx.navigation)
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
