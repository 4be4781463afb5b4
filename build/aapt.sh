#!/bin/sh
# Makes R (for the app and each library package with resources) and the resource APK with Debian's aapt.
# $1: the folder of unpacked AARs, $2: the app module's build folder.
set -e
aars="$1"; out="$2"
args=""; pkgs=""
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && args="$args -S $dir/res"
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $args \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$pkgs"
