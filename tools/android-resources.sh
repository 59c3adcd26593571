#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes,
# puts the test-only AARs' classes into target/test-classes,
# and lets Debian's aapt compile src/main/res with the AARs' res into one resource
# package (target/app.ap_, with src/main/assets) and the R classes of the app and of
# every AAR package (target/generated-sources/r). Robolectric finds the package through
# com/android/tools/test_config.properties on the test class path.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    # This aapt rejects <id name="x"/> in values; it reads the same as <item type="id">.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # androidx.cardview's R is given in src/main/java.
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
done

# Test-only AARs (Robolectric's androidx.test) give their classes to the test class path.
for aar in "$target"/aars-test/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] && continue
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$aar" classes.jar)
  (cd "$target/test-classes" && jar xf "$tmp/classes.jar" && rm -rf META-INF)
  rm -rf "$tmp"
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$framework" "${assets[@]}" -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dravadex.terminal
EOF
