#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, builds R and the
# resource apk with one aapt run, and writes the build config Robolectric reads.
set -euo pipefail
base=$1 target=$2
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
pkg=com.lannodor.EarphoneAssistant

unpack() { # $1: folder of .aar files, $2: where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" "$2"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2" -x "META-INF/*"; fi
    done
  done
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

res=(-S "$base/src/main/res")
extra=()
for dir in "$aars"/unpacked/*/; do
  [ -d "$dir/res" ] || continue
  # aapt v1 reads <item type="id" .../> but not aapt2's <id .../>
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools" "$target/android-data/data/$pkg"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
