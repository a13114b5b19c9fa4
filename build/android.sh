#!/usr/bin/env bash
# Called by the pom (generate-sources): puts each AAR's classes on the class path, links the app's and
# the libraries' resources with Debian's aapt2 into target/app.apk, writes R for every package, and
# tells Robolectric where the APK, manifest and assets are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aapt" "$t/generated-sources/r"

packages=()
libs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aars/$name
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  dest=$t/classes
  [ "$name" = monitor ] && dest=$t/test-classes
  if [ -f "$d/classes.jar" ] && [ ! -f "$t/aapt/$name.classes" ]; then
    unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$dest" && touch "$t/aapt/$name.classes"
  fi
  [ -d "$d/res" ] || continue
  pkg=$(python3 -c "import re,sys;print(re.search(r'package=\"([^\"]+)\"',open(sys.argv[1]).read()).group(1))" "$d/AndroidManifest.xml")
  packages+=("$pkg")
  if [ ! -f "$t/aapt/$name.zip" ]; then
    rm -rf "$t/aapt/res-$name" && cp -r "$d/res" "$t/aapt/res-$name"
    python3 "$root/build/fixres.py" "$t/aapt/res-$name"
    aapt2 compile --dir "$t/aapt/res-$name" -o "$t/aapt/$name.zip"
  fi
  libs+=(-R "$t/aapt/$name.zip")
done

app=()
if [ -d "$root/src/main/res" ]; then
  rm -f "$t/aapt/app.zip"
  aapt2 compile --dir "$root/src/main/res" -o "$t/aapt/app.zip"
  app=(-R "$t/aapt/app.zip")
fi
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
[ -d "$t/web-assets" ] && assets+=(-A "$t/web-assets")

extra=$(IFS=:; echo "com.ixleza.java.miba:${packages[*]}")
aapt2 link -o "$t/app.apk" -I "$fw" --auto-add-overlay --no-version-vectors \
  --manifest "$root/src/main/AndroidManifest.xml" --java "$t/generated-sources/r" \
  --extra-packages "$extra" "${libs[@]}" "${app[@]}" "${assets[@]}"

# androidx.core's compiled code reads this field; framework-res of API 29 has no android:lStar
core=$t/generated-sources/r/androidx/core/R.java
grep -q ColorStateListItem_android_lStar "$core" || \
  sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar=\([^;]*\);\)/\1 public static final int ColorStateListItem_android_lStar=\3;/' "$core"

{
  echo "android_resource_apk=$t/app.apk"
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.ralroza"
  [ -d "$root/src/main/assets" ] && echo "android_merged_assets=$root/src/main/assets"
  true
} > "$t/test-classes/com/android/tools/test_config.properties"
