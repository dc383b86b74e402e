#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied into target/aars onto the class paths, and makes the
# R classes and the resource apk with Debian's aapt (run by Maven at generate-sources).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/exploded" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res_dirs=()
packages=()
for scope in main test; do
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  for aar in "$t/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    x="$t/exploded/$name"
    if [ ! -f "$x/.done" ]; then
      rm -rf "$x"; mkdir -p "$x"
      unzip -q -o "$aar" -d "$x"
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
      done
      if [ -d "$x/res" ]; then
        # aapt 1 rejects <id name=".."/> and knows no android:lStar (API 31)
        find "$x/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"( */>|></id>)#<item name="\1" type="id"/>#g' \
          -e 's#android:lStar="[^"]*"##g' \
          -e '/<attr name="android:lStar" *\/>/d' {} +
      fi
      touch "$x/.done"
    fi
    if [ -d "$x/res" ] || [ -s "$x/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
      [ -d "$x/res" ] && res_dirs+=(-S "$x/res")
      packages+=("$pkg")
    fi
  done
done

manifest="$root/src/main/AndroidManifest.xml"
stamp="$t/generated-sources/r/.done"
if [ ! -f "$stamp" ] || [ "$manifest" -nt "$stamp" ] || [ -n "$(find "$root/src/main/res" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  app_res=()
  [ -d "$root/src/main/res" ] && app_res=(-S "$root/src/main/res")
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M "$manifest" "${app_res[@]}" "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$extra" -F "$t/resources.ap_"
  # the lStar attr was dropped above; ColorStateListItem_android_lStar is still read by androidx.core
  find "$t/generated-sources/r" -name R.java -exec grep -l 'ColorStateListItem_lStar' {} + | while read -r f; do
    grep -q 'ColorStateListItem_android_lStar' "$f" ||
      sed -i -E 's#^( *)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$f"
  done
  touch "$stamp"
fi

# Robolectric reads the binary resources from here
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$manifest
android_custom_package=com.dalnenex.profieldtech
EOF
