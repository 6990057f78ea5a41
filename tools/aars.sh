#!/usr/bin/env bash
# Makes the unpacked AARs (target/aars) usable: their classes go into target/classes, which is on
# every class path of the build (dependencies can't point at files that only a phase of the same
# run unpacks), and their resources are compiled with the app's through Debian's aapt into the
# packaged resources Robolectric loads (target/housewarming.ap_) and the libraries' R classes. The
# app's own R.java is committed and keeps its numbers, so aapt's copy is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes"
# Where two AARs hold the same class (lifecycle-viewmodel-ktx 2.6.1 still carries ViewModelKt,
# which moved to lifecycle-viewmodel-android), the first in name order wins, as on a class path.
for jar in "$out"/aars/*/classes.jar; do
  unzip -qn "$jar" -d "$out/classes"
done
gen=$out/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*/; do
  if [ -d "$aar/res" ]; then
    # aapt of this age knows no android:lStar and wants ids written as items.
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$aar/res")
  fi
  if [ -s "$aar/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$out/housewarming.ap_"
rm "$gen/dev/quabebex/housewarming/R.java"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/housewarming.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dev.quabebex.housewarming
PROPS
