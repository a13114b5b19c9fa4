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

# The model viewer page's libraries come from the npm registry (not kept in the repo): three.js with
# its loaders and controls, rhino3dm for 3DM and dxf-parser for DXF, copied to target/web-assets.
web=$t/web/node_modules
if [ ! -f "$web/three/build/three.module.js" ] || [ ! -f "$web/rhino3dm/rhino3dm.wasm" ] || [ ! -f "$web/dxf-parser/dist/dxf-parser.js" ]; then
  npm install --prefix "$t/web" --no-save --no-package-lock --no-audit --no-fund \
    three@0.187.0 rhino3dm@8.35.0 dxf-parser@1.1.2 >/dev/null
fi
if [ ! -f "$t/web-assets/three/build/three.module.js" ]; then
  rm -rf "$t/web-assets" && mkdir -p "$t/web-assets/three/build" "$t/web-assets/three/examples/jsm/libs" \
    "$t/web-assets/rhino3dm" "$t/web-assets/dxf-parser"
  cp "$web"/three/build/three.module.js "$web"/three/build/three.core.js "$t/web-assets/three/build/"
  for d in loaders controls utils curves; do cp -r "$web/three/examples/jsm/$d" "$t/web-assets/three/examples/jsm/"; done
  cp "$web"/three/examples/jsm/libs/fflate.module.js "$t/web-assets/three/examples/jsm/libs/"
  cp "$web"/rhino3dm/rhino3dm.js "$web"/rhino3dm/rhino3dm.wasm "$t/web-assets/rhino3dm/"
  cp "$web"/dxf-parser/dist/dxf-parser.js "$t/web-assets/dxf-parser/"
fi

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
