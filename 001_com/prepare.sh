#!/usr/bin/env bash
# generate-sources step of 001_com: R classes by Debian's aapt, Robolectric's test_config.properties,
# and target/included-src, the sources to compile (src/main/java less the pom's compiler excludes).
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
libs=$base/../android-libs/target/aar
out=$base/target
mkdir -p "$out/generated-sources/r" "$out/generated-test-resources/com/android/tools"

res_args=()
pkgs=()
for d in "$libs"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# The app's assets, plus wecomics_compat.apk, the legacy-data classes (002_wecomic) that
# CompatBridge copies out and loads through DexClassLoader; built here as a jar of JVM classes,
# the code format of this host (Robolectric), where a device would take a dex APK.
mkdir -p src/main/assets
rm -rf "$out/assets" && mkdir -p "$out/assets" && cp -r src/main/assets/. "$out/assets/"
compat=$base/../002_wecomic/target/classes
[ -d "$compat" ] || { echo "prepare.sh: $compat missing: build with -am (002_wecomic first)" >&2; exit 1; }
jar cf "$out/assets/wecomics_compat.apk" -C "$compat" .
assets=(-A "$out/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  "${assets[@]}" --extra-packages "$extra"

cat > "$out/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
PROPS

# Ant patterns of <exclude> in pom.xml -> one regular expression.
regex=$(sed -n 's:.*<exclude>\(.*\)</exclude>.*:\1:p' pom.xml \
  | sed -e 's/[.]/\\./g' -e 's/\*\*/@@/g' -e 's/\*/[^\/]*/g' -e 's/@@/.*/g' -e 's/^/^/' -e 's/$/$/' | paste -sd'|')
rm -rf "$out/included-src"
mkdir -p "$out/included-src"
(cd src/main/java && find . -name '*.java' -o -name '*.kt') | sed 's:^\./::' | while read -r f; do
  if [ -n "$regex" ] && echo "$f" | grep -Eq "$regex"; then continue; fi
  mkdir -p "$out/included-src/$(dirname "$f")"
  ln -s "$base/src/main/java/$f" "$out/included-src/$f"
done
