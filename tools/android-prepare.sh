#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# copied the AARs to target/aars/{main,all}.
#  1. unpacks each AAR; classes.jar (+ libs/*.jar) go into target/classes (main scope)
#     or target/test-classes (test-only AARs), so they are on kotlinc/javac/surefire class paths;
#  2. runs aapt (v1, Debian) over the app res + every AAR's res -> target/android/resources.ap_
#     and R.java for every library package (the app's own R.java is hand-written);
#  3. writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.selrinex
MANIFEST=src/main/AndroidManifest.xml
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf $T/aar $T/generated-sources/r $T/android
mkdir -p $T/aar $T/generated-sources/r $T/android $T/classes $T/test-classes/com/android/tools

res_args=(); pkgs=()
for f in $T/aars/all/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -e "$T/aars/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# framework attrs known to the API-29 framework-res.apk; patch AAR res for aapt v1
aapt dump resources "$FW" 2>/dev/null | grep -oE 'android:attr/[A-Za-z_0-9]+' | sed 's|android:attr/||' | sort -u > $T/android/fw-attrs.txt
aar_res=(); for ((i=1; i<${#res_args[@]}; i+=2)); do aar_res+=("${res_args[$i]}"); done
unknown=$(python3 tools/patch_aar_res.py $T/android/fw-attrs.txt $T/android/compat-res "${aar_res[@]}")
echo "android-prepare: framework attrs unknown to aapt's framework-res, patched out: ${unknown:-none}"
res_args+=(-S $T/android/compat-res)
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" \
  -J $T/generated-sources/r \
  -F $T/android/resources.ap_

# styleable index fields of patched attrs get their real names back (library bytecode uses them)
for n in $unknown; do
  grep -rl "_compat_android_$n\b" $T/generated-sources/r | xargs -r sed -i "s/_compat_android_$n\b/_android_$n/g"
done
# the app keeps its hand-written R.java (ids pinned by res/values/public.xml)
rm -f $T/generated-sources/r/${APP_PKG//.//}/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$T/android/resources.ap_
android_custom_package=$APP_PKG
PROPS
