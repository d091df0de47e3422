#!/bin/bash
# Compile app res + every unpacked AAR's res with Debian's aapt (v1); write R.java for the
# app package and every library package, and a resource apk for Robolectric.
set -euo pipefail
BASE=${1:?basedir}; OUT=$BASE/target; AAR=$OUT/aar/main; GEN=$OUT/generated-sources/r
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$GEN"; mkdir -p "$GEN"
S_ARGS=(-S "$BASE/src/main/res"); PKGS=()
for d in "$AAR"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && S_ARGS+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$EXTRA" \
  -A "$BASE/src/main/assets" -F "$OUT/resources.apk"
