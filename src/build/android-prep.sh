#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied, puts their classes on the class paths,
# and runs aapt once: R for com.caldaza, com.caldaza.ads, org.cocos2dx.lua and every AAR's package,
# and the resource apk that Robolectric loads.
# usage: android-prep.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1; out=$2
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

explode() { # $1 = dir with *.aar, $2 = where their classes go
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
mkdir -p "$out/classes" "$out/test-classes"
explode "$out/aar/main" "$out/classes"
explode "$out/aar/test" "$out/test-classes"

res=(-S "$base/src/main/res")
pkgs="com.caldaza.ads:org.cocos2dx.lua"
for d in "$out"/aar/main/*/; do
  [ -d "$d/res" ] && res+=(-S "${d}res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r" "$out/android"

"$AAPT" package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$pkgs" \
  -J "$out/generated-sources/r" \
  -F "$out/android/resources.ap_"
# org.cocos2dx.lua.Manifest is kept in the sources; drop aapt's copy of it
rm -f "$out/generated-sources/r/org/cocos2dx/lua/Manifest.java"
