#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the classpath and runs aapt (v1): R for the app and for every
# library package (same ids), and the resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
T=${1:-target}
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r"; mkdir -p "$T/aar"
for a in "$T"/aar-files/*.aar; do unzip -qo "$a" -d "$T/aar/$(basename "$a" .aar)"; done
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/aar-classes" "$T/classes" "$T/test-classes"
pkgs=(); res=()
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  dest="$T/aar-classes"; case "$n" in monitor-*) dest="$T/test-classes";; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
  case "$n" in monitor-*) continue;; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$T/aar-res/$n"
    # aapt v1 does not know <id name="x"/>
    { grep -rlZ '<id ' "$T/aar-res/$n" || true; } | xargs -0 -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$T/aar-res/$n")
  fi
done
cp -r "$T/aar-classes/." "$T/classes/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
