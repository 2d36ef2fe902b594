#!/usr/bin/env bash
# Android step of the Maven build (exec-maven-plugin, phase generate-sources), no Android SDK:
#  1. unzip each AAR (copied by maven-dependency-plugin) and its classes.jar + libs/*.jar into
#     target/classes (test-only AARs into target/test-classes);
#  2. rewrite the AARs' values for aapt 1, build a one-attr "android" stub (android:lStar, API 31);
#  3. one aapt link of app + AAR resources -> R.java for every package + target/resources.ap_;
#  4. write com/android/tools/test_config.properties for Robolectric (binary resources).
# Idempotent and fast on re-runs: per-AAR stamps; the link is skipped while resources.ap_ is newer
# than its inputs and the aapt command line is unchanged. After changing AAR versions: mvn clean.
# Usage: bash tools/android-build.sh [project-basedir]
set -euo pipefail

SELF=$(cd "$(dirname "$0")" && pwd)/$(basename "$0")
BASE=$(cd "${1:-$(dirname "$SELF")/..}" && pwd)
cd "$BASE"
T=$BASE/target
W=$T/android                      # work dir: unpacked AARs, stamps, stub apk
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
APP_PACKAGE=dradelia.jakvid.screenshotcapture
GEN=$T/generated-sources/r
APK=$T/resources.ap_

die() { echo "android-build: $*" >&2; exit 1; }
[ -f "$MANIFEST" ] || die "missing $MANIFEST"
[ -d "$RES" ] || die "missing $RES"
[ -f "$FRAMEWORK" ] || die "missing $FRAMEWORK (apt install android-framework-res)"
command -v "$AAPT" >/dev/null || die "aapt not found (apt install aapt)"
mkdir -p "$W/aar" "$T/classes" "$T/test-classes" "$GEN"

# --- 1. AARs: unpack, classes into the output dirs -------------------------------------------
# unpack_aar <aar> <classes-dir>; unzips once per AAR version (stamp newer than the .aar).
unpack_aar() {
  local aar=$1 out=$2 name d
  name=$(basename "$aar" .aar); d=$W/aar/$name
  [ "$d.stamp" -nt "$aar" ] && return 0
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$out"   # keeps META-INF/*.kotlin_module (kotlinc needs them)
  done
  rm -f "$out/META-INF/MANIFEST.MF" "$out/module-info.class"
  # aapt 1 rejects two aapt2-isms in values: <id name="x"/> and format= on android: attrs in styleables
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{(<attr\s+name="android:[^"]+")\s+format="[^"]*"}{$1}g;
      s{<attr\s+format="[^"]*"\s+(name="android:[^"]+")}{<attr $1}g;' {} +
  fi
  touch "$d.stamp"
}
shopt -s nullglob
RUNTIME_AARS=("$T"/aars/*.aar)
TEST_AARS=("$T"/test-aars/*.aar)
for aar in "${RUNTIME_AARS[@]}"; do unpack_aar "$aar" "$T/classes"; done
for aar in "${TEST_AARS[@]}"; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack_aar "$aar" "$T/test-classes"
done

# --- 2. res dirs and manifest packages of the runtime AARs --------------------------------------
RES_DIRS=("$RES")
PKGS=()
for aar in "${RUNTIME_AARS[@]}"; do
  d=$W/aar/$(basename "$aar" .aar)
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES_DIRS+=("$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && [ "$p" != "$APP_PACKAGE" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# stub "android" package with android:lStar (0x01010647), which API-29 framework-res lacks
STUB=$W/lstar-stub.apk
if [ ! -f "$STUB" ] || [ "$SELF" -nt "$STUB" ]; then
  mkdir -p "$W/stub/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/stub/AndroidManifest.xml"
  cat > "$W/stub/res/values/public.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
  "$AAPT" package -f -x -M "$W/stub/AndroidManifest.xml" -S "$W/stub/res" -F "$STUB" >/dev/null
fi

# --- 3. one aapt link (skipped while outputs are newer than inputs and the command is unchanged) --
CMD=("$AAPT" package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" -I "$STUB")
for r in "${RES_DIRS[@]}"; do CMD+=(-S "$r"); done   # first -S wins: app res overrides AARs
INPUTS=("$MANIFEST" "$STUB" "$SELF" "${RES_DIRS[@]}")
[ -d "$ASSETS" ] && { CMD+=(-A "$ASSETS"); INPUTS+=("$ASSETS"); }   # src/main/assets is optional
[ -n "$EXTRA" ] && CMD+=(--extra-packages "$EXTRA")                 # R.java for every AAR package
CMD+=(-J "$GEN" -F "$APK.tmp")
stale() {
  [ -f "$APK" ] && [ -f "$GEN/${APP_PACKAGE//.//}/R.java" ] || return 0
  [ "$(cat "$W/aapt.cmd" 2>/dev/null)" = "${CMD[*]}" ] || return 0
  [ -n "$(find "${INPUTS[@]}" -newer "$APK" -print -quit)" ]
}
if stale; then
  rm -rf "$GEN"; mkdir -p "$GEN"
  rc=0; "${CMD[@]}" > "$W/aapt.log" 2>&1 || rc=$?
  # the stub -I makes aapt warn about entry counts: noise
  grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' "$W/aapt.log" >&2 || true
  [ $rc -eq 0 ] || { rm -f "$APK.tmp"; die "aapt package failed (exit $rc)"; }
  mv -f "$APK.tmp" "$APK"
  printf '%s' "${CMD[*]}" > "$W/aapt.cmd"
fi

# --- 4. Robolectric's view of the app (read from the test class path) -------------------------
CFG=$T/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$CFG")"
NEW="android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE"
[ "$(cat "$CFG" 2>/dev/null)" = "$NEW" ] || printf '%s\n' "$NEW" > "$CFG"
