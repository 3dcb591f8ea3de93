#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the classpath and runs aapt (v1): R for the app and for every
# library package (same ids), and the resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
T=${1:-target}
if [ ! -f "$T/aar-classes/.done" ]; then  # AARs are unpacked once per build directory
  rm -rf "$T/aar" "$T/aar-res" "$T/aar-classes"
  mkdir -p "$T/aar" "$T/aar-res" "$T/aar-classes" "$T/classes" "$T/test-classes"
  for a in "$T"/aar-files/*.aar; do
    n=$(basename "$a" .aar); d="$T/aar/$n"
    unzip -qo "$a" -d "$d"
    dest="$T/aar-classes"; case "$n" in monitor-*) dest="$T/test-classes";; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    if [ -d "$d/res" ] && [ "$dest" != "$T/test-classes" ]; then
      cp -r "$d/res" "$T/aar-res/$n"
      # aapt v1 does not know <id name="x"/>
      { grep -rlZ '<id ' "$T/aar-res/$n" || true; } | xargs -0 -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    fi
  done
  cp -r "$T/aar-classes/." "$T/classes/"
  touch "$T/aar-classes/.done"
fi
pkgs=(); res=()
for d in "$T"/aar/*/; do
  case "$(basename "$d")" in monitor-*) continue;; esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for r in "$T"/aar-res/*/; do res+=(-S "$r"); done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
