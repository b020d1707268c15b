#!/usr/bin/env bash
# The Android build steps Maven has no plugin for. `unpack`: unpack each AAR that Maven copied to
# target/aar and put its classes into target/classes. `link`: link the app's resources with every
# AAR's res/ through Debian's aapt into R (for the app and each AAR's package) and the resource
# package Robolectric loads, and write the test config that points Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "$1" = unpack ]; then
  mkdir -p target/classes
  for f in target/aar/*.aar; do
    d=${f%.aar}
    [ "$f" -nt "$d" ] || continue
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$f")")
    # Debian's aapt reads an id only in its <item type="id"> form.
    [ -d "$d/res" ] && find "$d/res" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd target/classes && jar xf "../../$j" && rm -rf META-INF)
    done
  done
  exit 0
fi
res=(-S src/main/res)
pkgs=()
for d in target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=nl.torvira.sscict.serviceinfo
END
