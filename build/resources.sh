#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes) and links the app's resources with Debian's aapt2
# against framework-res.apk: writes target/app-res.apk, R.java under target/generated-sources/r and Robolectric's
# test_config.properties. Called by maven-antrun-plugin in generate-sources with the target folder as $1.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work="$target/aar"
# One build at a time links, and only when the libraries, resources or manifest changed since the last link.
exec 9>"$target/resources.lock"
flock 9
stamp=$( { cat "$target/aars.txt"; find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -type f -printf '%p %T@ %s\n' 2>/dev/null | sort; } | md5sum)
if [ -f "$target/app-res.apk" ] && [ -f "$target/test-classes/com/android/tools/test_config.properties" ] \
    && [ "$(cat "$target/resources.stamp" 2>/dev/null)" = "$stamp" ]; then
  exit 0
fi
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

IFS=: read -r -a aars < "$target/aars.txt" || true
links=()
packages=()
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$work/$name"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/$name.flat.zip"
    links+=(-R "$work/$name.flat.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$work/app.flat.zip"
  links+=(-R "$work/app.flat.zip")
fi
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/app-res.apk" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${links[@]}" --java "$target/generated-sources/r" ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app-res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cool.ms.consumptionmanagerpro
PROPS
echo "$stamp" > "$target/resources.stamp"
