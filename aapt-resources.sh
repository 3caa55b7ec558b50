#!/usr/bin/env bash
# Run by the build (pom.xml) on the AARs it copied to <build dir>/aars: their classes go into
# <build dir>/classes; Debian's aapt links the app's res/ with the res/ of every AAR against the
# framework package and writes R for the app and each library package (compiled into the same folder),
# the resource package, and the config through which Robolectric finds them.
# Usage: aapt-resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$(cd "$1" && pwd); android=$2; top=$(cd "$(dirname "$0")" && pwd)
res=(-S "$top/src/main/res"); pkgs=()
rm -rf "$out/aar" "$out/r" && mkdir -p "$out/aar" "$out/r" "$out/classes/com/android/tools"
for aar in "$out"/aars/*.aar; do
    lib=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$lib" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    if [ -d "$lib/res" ]; then  # aapt2's <id/> tag in the form aapt reads; no attributes newer than the framework package
        find "$lib/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:\(lStar\)"/d' {} +
        res+=(-S "$lib/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/r" -M "$top/src/main/AndroidManifest.xml" \
    -I "$android" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$out/resources.ap_"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn --release 17 -d "$out/classes" $(find "$out/r" -name '*.java')
cat > "$out/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.example.tv
END
