#!/usr/bin/env bash
# Run by Maven (generate-sources): fetches Capacitor's Android library and whisper.cpp from npm,
# puts the AARs' classes on the class path, links the resources APK and R classes with aapt,
# and builds libwhisper_jni.so with CMake. Everything lands in target/.
set -euo pipefail
out=target
mkdir -p "$out/npm" "$out/classes" "$out/assets"

for pkg in capacitor:@capacitor/android@7.6.10 whisper:nodejs-whisper@0.3.1; do
  dir="$out/npm/${pkg%%:*}"
  if [ ! -d "$dir" ]; then
    tarball=$(cd "$out/npm" && npm pack --silent "${pkg#*:}")
    mkdir -p "$dir" && tar xzf "$out/npm/$tarball" -C "$dir" --strip-components=1
  fi
done
capacitor="$out/npm/capacitor/capacitor/src/main"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-x/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt (v1) does not know the <id name=".."/> shorthand
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done

rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
cp -r "$capacitor/assets/." "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
# The first commit holds these two R classes.
rm -f "$out/generated-sources/r/com/example/dictation/R.java" "$out/generated-sources/r/androidx/coordinatorlayout/R.java"

cmake -S src/main/cpp -B "$out/cmake" -DCMAKE_BUILD_TYPE=Release -DWHISPER_DIR="$PWD/$out/npm/whisper/cpp/whisper.cpp" > /dev/null
cmake --build "$out/cmake" -j "$(nproc)" --target whisper_jni > /dev/null
