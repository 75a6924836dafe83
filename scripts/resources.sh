#!/usr/bin/env bash
# Build step, run by Maven at generate-sources: puts the AAR libraries' classes on the class paths
# (target/classes, or target/test-classes for test-only AARs) and links the app's and the
# libraries' resources with Debian's aapt into the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; X=$T/aar/x; GEN=$T/aar/gen
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/res"

res=(); pkgs=()
for a in "$T"/aar/test/*.aar; do
  n=$(basename "$a" .aar)
  dest=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && dest=$T/classes
  if [ ! -d "$X/$n" ]; then
    unzip -qo "$a" -d "$X/$n"
    # aapt1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find "$X/$n" -path '*/res/values*/*.xml' -exec sed -i -E \
      -e 's|<id name="([^"]+)" */>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
  fi
  if [ ! -f "$dest/.aar-$n" ]; then
    for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    done
    touch "$dest/.aar-$n"
  fi
  if [ -f "$T/aar/main/$n.aar" ] && [ -d "$X/$n/res" ]; then
    res+=(-S "$X/$n/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X/$n/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/res/resources.ap_"
# The committed R classes stay; the libraries' R classes are compiled from here.
rm -f "$GEN/uz/bunkajon/tv/R.java" "$GEN/androidx/recyclerview/R.java"
rm -rf "$T/generated-sources/r"; cp -r "$GEN" "$T/generated-sources/r"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/res/resources.ap_
android_custom_package=uz.bunkajon.tv
PROPS
