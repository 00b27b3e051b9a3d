#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, makes R and the resource apk with aapt, and writes
# Robolectric's test_config.properties. Run by maven-antrun-plugin in generate-sources.
set -euo pipefail
target=$1
top=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/android"

extract() { # aar, dir: unzip exits 11 when nothing matched
  rm -rf "$2"; mkdir -p "$2"
  unzip -qo "$1" AndroidManifest.xml R.txt classes.jar 'libs/*.jar' 'res/*' 'assets/*' -d "$2" || [ $? -eq 11 ]
}
classes() { # dir, into
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }
  done
  return 0
}

res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  extract "$aar" "$dir"
  classes "$dir" "$target/classes"
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
  fi
done
for aar in "$target"/aars-test/*.aar; do
  [ -f "$aar" ] && [ ! -f "$target/aars/$(basename "$aar")" ] || continue
  dir="$target/aar-test/$(basename "$aar" .aar)"
  extract "$aar" "$dir"
  classes "$dir" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A src/main/assets -J "$target/generated-sources/r" -F "$target/android/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/android/resources.ap_
android_custom_package=com.meldator.corp.easycopyplus
PROPS
