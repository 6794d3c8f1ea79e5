#!/bin/bash
# Called by Maven (generate-sources): puts the unpacked AARs' classes on the class paths
# and runs aapt over res/ (with the AARs' res/) to write R.java and the resources APK
# that Robolectric reads.
set -euo pipefail
AAR_DIR=$1 TARGET=$2 FRAMEWORK=$3
BASE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$TARGET/generated-sources/r"

res_args=() packages=(com.prirovik.videos com.prirovik.http com.prirovik.music)
for file in "$AAR_DIR"/*.aar; do
  aar=${file%.aar}/
  [ "$aar" -nt "$file" ] || { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  case $(basename "$aar") in
    *.monitor|*.espresso-*) out="$TARGET/test-classes" ;;
    *) out="$TARGET/classes" ;;
  esac
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
  done
  [ "$out" = "$TARGET/classes" ] || continue
  [ -d "$aar"res ] && res_args+=(-S "$aar"res)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

aapt package -f -m --auto-add-overlay \
  -M "$BASE/AndroidManifest.xml" -S "$BASE/res" "${res_args[@]}" -A "$BASE/assets" \
  -I "$FRAMEWORK" -J "$TARGET/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$TARGET/resources.ap_"

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$TARGET/resources.ap_
android_merged_manifest=$BASE/AndroidManifest.xml
android_merged_assets=$BASE/assets
android_custom_package=net.prirovik.videoeditor
EOF
