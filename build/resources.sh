#!/usr/bin/env bash
# Makes R and the resource package with Debian's aapt, and puts the AARs' classes on the class
# path. Called by Maven (pom.xml) with the build directory and the framework-res.apk to link to.
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=()
packages=()
for file in "$target"/aar/*.aar; do
    aar="${file%.aar}/"
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    fi
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
        # Debian's framework-res knows no attributes past API 30: drop the folders for later APIs.
        find "${aar}res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
        # aapt 1 reads none of these aapt 2 forms: rewrite them in the unpacked copy.
        find "${aar}res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "${aar}res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        resdirs+=(-S "${aar}res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)")
    fi
done
# The test-scoped AARs (androidx.test's monitor for Robolectric) go on the test class path only.
for file in "$target"/aar-test/*.aar; do
    [ -f "$file" ] || continue
    unzip -qo "$file" classes.jar -d "${file%.aar}"
    unzip -qo "${file%.aar}/classes.jar" -d "$target/test-classes"
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${resdirs[@]}" "${assets[@]}" -I "$framework" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=biblia.de.estudio.reina.valera
PROPS
