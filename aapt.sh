#!/usr/bin/env bash
# Run by the build after maven-dependency-plugin has copied the AARs into target/aar: unpacks each,
# puts their classes in target/classes, makes R and target/app.ap_ from src/main/res and their res with
# Debian's aapt, and points Robolectric at them.
set -e
cd target
mkdir -p classes r res test-classes/com/android/tools
S=() P=
for f in aar/*.aar; do
  a=${f%.aar}/; rm -rf "$a"; mkdir -p "$a"; (cd "$a" && jar xf "../$(basename "$f")")
  for j in "$a"classes.jar "$a"libs/*.jar; do [ -f "$j" ] && (cd classes && jar xf "../$j"); done
  [ -d "$a"res ] || continue
  r=res/$(basename "$a"); rm -rf "$r"; cp -r "$a"res "$r"
  # aapt 1 reads no <id/> tag, and framework-res.apk (API 29) has no android:lStar.
  find "$r" -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") ?/>#<item type="id" name=\1/>#g; /<attr name="android:lStar"/d' {} +
  S+=(-S "$r"); P+=:$(grep -o 'package="[^"]*"' "$a"AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${P#:}" -F app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.alsalio.tv\n' \
  "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
