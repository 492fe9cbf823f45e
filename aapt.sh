#!/usr/bin/env bash
# Run by pom.xml before compiling: puts the classes of every AAR in target/aar into
# target/classes, compiles src/main/res with the AARs' res/ through Debian's aapt into R classes
# and a resource apk, and writes the file that tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
X=$T/aar-x
R=$T/generated-sources/r
rm -rf "$X" "$R"
mkdir -p "$X" "$R" "$T/classes/com/android/tools"

res=()
pacotes=()
for aar in "$T"/aar/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then
        # Syntax of these AARs that this aapt rejects, mended in the unpacked copy only.
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pacotes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$R" -F "$T/resources.ap_"

# Each library reads its own R: one small R per library package whose classes extend the app's.
APP=$R/pelvirix/com/wacbras/R.java
sed -i 's/public static final class/public static class/' "$APP"
tipos=$(grep -oE 'public static class [a-z]+' "$APP" | awk '{print $4}')
for p in $(printf '%s\n' "${pacotes[@]}" | sort -u); do
    [ "$p" = pelvirix.com.wacbras ] && continue
    dir=$R/${p//.//}
    mkdir -p "$dir"
    {
        echo "package $p;"
        echo "public final class R {"
        for t in $tipos; do echo "    public static class $t extends pelvirix.com.wacbras.R.$t {}"; done
        echo "}"
    } > "$dir/R.java"
done

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=pelvirix.com.wacbras
EOF
