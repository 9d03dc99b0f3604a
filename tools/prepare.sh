#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into the class output folders) and
# makes R and target/resources.ap_ from the app's and the libraries' resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=() packages=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test folder holds every AAR; only the test-only ones go to test-classes
    [ "$scope" = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    dir=$T/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name=".."/> in values and the API 31 attribute android:lStar
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
