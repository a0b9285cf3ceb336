#!/bin/bash
# Unpacks each AAR that android-libs/pom.xml copied into $1 to a folder of its own under $2
# (classes.jar, libs/, res/, AndroidManifest.xml), for the class path and for aapt.
set -euo pipefail
src=$1; dest=$2
rm -rf "$dest"; mkdir -p "$dest"
for aar in "$src"/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$dest/$name"
  (cd "$dest/$name" && jar xf "$aar")
done
