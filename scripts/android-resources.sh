#!/usr/bin/env bash
# Does what the Android Gradle plugin would for this build: puts each AAR's classes on the class
# path, has Debian's aapt package the app's res and assets with the libraries' and write the
# libraries' R classes, and tells Robolectric where the manifest and resource package are.
# Run by Maven (generate-sources) after maven-dependency-plugin has copied the AARs to target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes" \
  "$target/test-classes/com/android/tools"

unpack_classes() { # aar, class folder
  local dir=$target/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_dirs=(-S "$root/src/main/res" -S "$capacitor/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aars/main/*.aar; do
  unpack_classes "$aar" "$target/classes"
  dir=$target/aar/$(basename "$aar" .aar)
  if [ -d "$dir/res" ]; then
    # aapt v1 with the API-29 framework-res knows neither android:lStar nor the <id name=""/> form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$package" = androidx.core ] || packages+=("$package")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  unpack_classes "$aar" "$target/test-classes"
done

cp -r "$capacitor/assets/." "$root/src/main/assets/." "$target/assets/"
# androidx.core stands as the custom package so that the committed com.veltario.app.R stays the
# app's only R.
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_dirs[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -m -J "$target/generated-sources/r" --custom-package androidx.core \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.veltario.app
PROPERTIES

# The courier API stand-in's key (stubs/): a certificate for api.courier.example, which the tests
# also take as their trust store.
rm -f "$target/courier-api.p12"
keytool -genkeypair -noprompt -alias courier-api -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.courier.example -ext SAN=dns:api.courier.example -storetype PKCS12 \
  -keystore "$target/courier-api.p12" -storepass courier-api -keypass courier-api 2>/dev/null
