#!/bin/bash
# Makes R.java (for the app and, through --extra-packages, for every AAR package whose code reads its
# own R) and the resource package that Robolectric loads, with Debian's aapt, from
# src/main/AndroidManifest.xml, src/main/res and the AARs' res (unpacked by android-libs/).
# Usage: build/aapt.sh AARS_DIR TARGET_DIR   (run from the project's root)
set -euo pipefail
aars=$1; out=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/r
rm -rf "$gen" "$out/aar-res"; mkdir -p "$gen" "$out/aar-res"
args=(-S "$root/src/main/res")
pkgs=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt links against the Android 10 framework: leave out the folders for newer platforms
    mkdir -p "$out/aar-res/$name"
    for sub in "$dir/res"/*/; do
      case "$(basename "$sub")" in *-v3[0-9]*|*-v[4-9][0-9]*) continue;; esac
      cp -r "$sub" "$out/aar-res/$name/"
    done
    args+=(-S "$out/aar-res/$name")
    for f in "$out/aar-res/$name"/values*/*.xml; do
      [ -f "$f" ] || continue
      sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$f"
    done
    # aapt2 takes an @id/ that the layout declares further down; Debian's aapt wants @+id/
    for f in "$out/aar-res/$name"/layout*/*.xml; do
      [ -f "$f" ] && sed -i 's|"@id/|"@+id/|g' "$f"
    done
  fi
  if [ -n "$pkg" ] && [ -s "$dir/R.txt" ]; then pkgs+=("$pkg"); fi
done
# Debian's aapt refuses an attribute named twice in one declare-styleable, or an android: attribute
# given a format there (constraintlayout has both)
python3 - "$out/aar-res" <<'PY'
import re, sys, pathlib
for f in pathlib.Path(sys.argv[1]).glob('*/values*/*.xml'):
    text = f.read_text(encoding='utf-8')
    def dedupe(m):
        seen = set()
        def one(a):
            name = a.group(1)
            if name in seen and a.group(0).rstrip().endswith('/>'):
                return ''
            seen.add(name)
            return a.group(0)
        body = re.sub(r'(<attr) format="[^"]*"( name="android:[^"]+")', r'\1\2', m.group(0))
        return re.sub(r'<attr name="([^"]+)"[^>]*/>', one, body)
    new = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
    if new != text:
        f.write_text(new, encoding='utf-8')
PY
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
# assets: the app's and the AARs' (pdfbox-android's font metrics, the icon fonts), merged into one folder
rm -rf "$out/merged-assets"; mkdir -p "$out/merged-assets"
for dir in "$aars"/*/assets; do
  [ -d "$dir" ] && cp -r "$dir"/. "$out/merged-assets/"
done
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets"/. "$out/merged-assets/"
assets=(-A "$out/merged-assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"
cfg=$out/generated-test-resources/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$out/merged-assets
android_resource_apk=$out/resources.ap_
android_custom_package=jp.co.renrirex.playground
PROPS
