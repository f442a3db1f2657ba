#!/usr/bin/env bash
# Run by Maven (generate-sources). Makes the Android libraries usable on the JVM:
#  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes;
#  2. compiles the app's manifest and res with every AAR's res into one resource table
#     (target/resources.ap_, which Robolectric loads), with Debian's aapt against Android's
#     framework-res.apk, and writes the R classes of the library packages;
#  3. links the app's sources, minus the files that pom.xml keeps out, into target/app-src.
# Usage: android-libs.sh <target dir> <files kept out, relative to src/main/java>
set -euo pipefail
target=$1
kept_out=${2:-}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars="$target/aars"
work="$target/aar"
gen="$target/generated-sources/aapt"
stamp="$target/resources.stamp"

# 3. The app's sources that are in the build.
rm -rf "$target/app-src"
mkdir -p "$target/app-src"
(cd "$root/src/main/java" && find . -name '*.kt' -o -name '*.java') | sed 's|^\./||' | sort > "$target/app-src.all"
printf '%s\n' $kept_out | sed '/^$/d' | sort > "$target/app-src.out"
missing=$(comm -13 "$target/app-src.all" "$target/app-src.out")
if [ -n "$missing" ]; then echo "pom.xml keeps out files that do not exist: $missing" >&2; exit 1; fi
comm -23 "$target/app-src.all" "$target/app-src.out" | while read -r f; do
  mkdir -p "$target/app-src/$(dirname "$f")"
  ln -s "$root/src/main/java/$f" "$target/app-src/$f"
done

# 1. and 2. are skipped while nothing they read has changed.
if [ -f "$stamp" ] && [ -z "$(find "$aars" "$root/src/main/res" "$root/src/main/AndroidManifest.xml" "$0" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes"
res_dirs=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$work/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (API 29) knows neither <id name="x"/> nor android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g; /android:lStar/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# aapt (API 29) knows neither dataExtractionRules nor the camera and microphone service types: it
# gets a copy without them (Robolectric reads the manifest itself).
mkdir -p "$target/aapt"
sed -E '/android:dataExtractionRules/d; s/ *android:foregroundServiceType="[^"]*"//' \
  "$root/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_dirs[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The hand-written src/main/java/de/obsavel/savechat/R.java is the app's R.
rm "$gen/de/obsavel/savechat/R.java"
touch "$stamp"
