#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied into target/aars, puts their classes on the class
# path, links their res/ with src/main/res through Debian's aapt (R classes of the library packages
# plus target/resources.ap_) and points Robolectric at the result.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/test-aar-classes"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-aar-classes" "$T/test-classes/com/android/tools"
resdirs=(); pkgs=()
for scope in main test; do
  for f in "$T/aars/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar/$(basename "$f" .aar)"
    [ -d "$d" ] && continue          # a main AAR also turns up among the test ones
    unzip -q -o "$f" -d "$d"
    if [ "$scope" = main ]; then out="$T/classes"; else out="$T/test-aar-classes"; fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt1 does not know the <id name="x"/> shorthand
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resdirs+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
first=${pkgs[0]}; extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${resdirs[@]}" -F "$T/resources.ap_" -m -J "$T/generated-sources/r" \
  --custom-package "$first" --extra-packages "$extra" --output-text-symbols "$T"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.aldavan.app
P
# The update package that the api.php stand-in serves: this app at the next version.
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" -S src/main/res "${resdirs[@]}" \
  -F "$T/update.apk" --version-code 37 --version-name 1.0.36 --replace-version
