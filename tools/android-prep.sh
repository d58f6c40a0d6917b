#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied every resolved AAR into target/aars/{main,test}/<repository layout>/*.aar.
#  0. unzips each x.aar into x/ ;
#  1. puts each AAR's classes.jar (+ libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs) -- those dirs are on every class path;
#  2. runs aapt (v1) over src/main/res + every AAR's res/ (rewriting the few aapt2-only
#     constructs first) -> target/resources.ap_ and R.java for the app package, plus a
#     thin R for every AAR package (its nested classes extend the app's R classes);
#  3. writes com/android/tools/test_config.properties so Robolectric loads that apk.
# Usage: tools/android-prep.sh <project basedir> <app package> [other R package ...]
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
APP_PKG=${2:?app package}
T="$B/target"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN="$T/generated-sources/aapt"

command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-prep: need 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }

# ---- 1. AAR classes -------------------------------------------------------
unpack_jar() { # jar destdir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
fix_res_for_aapt1() { # AAR res/ is written for aapt2; rewrite the few constructs aapt v1 rejects
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  # aapt2 accepts forward references to ids declared later in a layout; aapt v1 wants @+id
  find "$1/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
# drop unpacked dirs whose .aar is gone (the pom's clean execution removes old copies)
for d in $(find "$T/aars" -name AndroidManifest.xml -printf '%h\n' 2>/dev/null); do
  [ -f "$d.aar" ] || rm -rf "$d"
done
for a in $(find "$T/aars" -name '*.aar' 2>/dev/null | sort); do
  d="${a%.aar}"; sum=$(cksum < "$a")
  if [ ! -f "$d/.src-cksum" ] || [ "$(cat "$d/.src-cksum")" != "$sum" ]; then
    rm -rf "$d"; mkdir -p "$d"; unpack_jar "$a" "$d"; fix_res_for_aapt1 "$d"
    [ -f "$d/AndroidManifest.xml" ] || echo '<manifest package=""/>' > "$d/AndroidManifest.xml"
    echo "$sum" > "$d/.src-cksum"
  fi
done
aar_roots() { # dir -> each unpacked AAR root (dir holding AndroidManifest.xml), sorted
  [ -d "$1" ] && find "$1" -name AndroidManifest.xml -printf '%h\n' | sort || true
}
for kind in main test; do
  dest="$T/classes"; [ $kind = test ] && dest="$T/test-classes"
  mkdir -p "$dest"
  stamp="$dest/.aar-classes.stamp"
  # re-extract only when the set of AARs changed (or the stamp is gone after clean)
  list=$(aar_roots "$T/aars/$kind" | tr '\n' ' ')
  if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$list" ]; then continue; fi
  # AAR set changed: start the output dir afresh (stale library classes), force a full javac
  if [ -f "$stamp" ]; then rm -rf "$dest" "$T/maven-status"; mkdir -p "$dest"; fi
  for d in $list; do
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unpack_jar "$j" "$dest"; done
  done
  rm -f "$dest/META-INF/MANIFEST.MF"; echo "$list" > "$stamp"
done

# ---- 2. aapt: R.java + resources.ap_ --------------------------------------
RES_ARGS=(-S "$B/src/main/res")
PKGS=()
for d in $(aar_roots "$T/aars/main"); do
  # the support library's resources duplicate androidx's: its classes resolve them through the thin R below
  case "$d" in */com/android/support/*) ;; *) [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res");; esac
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
done
PKGS+=("${@:3}") # R packages that the code imports besides the app's (modules merged into this one)
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
OUT="$GEN"; GEN="$T/aapt-tmp"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FW" -J "$GEN" -F "$T/resources.ap_"
# One real R (constant ids: switch on R.id works). Each library package gets a tiny R whose
# nested classes extend the app's, so androidx.appcompat.R.attr.x etc. resolve to the same
# ids (javac: inherited constants; JVM: getstatic in AAR bytecode resolves via the superclass).
# (aapt --extra-packages would instead copy the full R into every package: ~80 MB of source.)
APP_R="$GEN/${APP_PKG//.//}/R.java"
sed -i -E 's/^( *)public static final class ([A-Za-z_]+) \{/\1public static class \2 {/' "$APP_R"
TYPES=$(sed -n -E 's/^ *public static class ([A-Za-z_]+) \{.*/\1/p' "$APP_R")
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for ty in $TYPES; do echo "  public static final class $ty extends $APP_PKG.R.$ty {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
# replace the source root only when R changed, so javac/kotlinc can skip an unchanged module
if ! diff -rq "$GEN" "$OUT" >/dev/null 2>&1; then rm -rf "$OUT"; mkdir -p "$(dirname "$OUT")"; mv "$GEN" "$OUT"; else rm -rf "$GEN"; fi

# ---- 3. Robolectric build-system properties --------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prep: $(aar_roots "$T/aars/main" | wc -l) main AARs, $(aar_roots "$T/aars/test" | wc -l) test AARs, R for $APP_PKG + ${#PKGS[@]} packages"
