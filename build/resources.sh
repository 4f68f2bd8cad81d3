#!/usr/bin/env bash
# Does the Android build's part that Maven has no plugin for: puts the classes of the AARs that
# Maven copied to target/aar on the class path (target/classes), patches the libraries' resources
# for Debian's aapt v1, packages app and library resources into one resource apk, and writes the
# R classes of the libraries (the app's own R.java and androidx.cardview's are committed).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/res $T/generated-sources/r
mkdir -p $T/res $T/classes $T/generated-sources/r $T/full-r

res_args=()
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/res/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$pkg" = androidx.cardview ] || packages+=("$pkg")
    # Folders for API 30 and up name framework resources newer than aapt's framework-res (API 29).
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g'
    # Ids that library layouts create with @+id/ before a values file defines them.
    ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" | sort -u | sed 's#@+id/##' || true)
    mkdir -p "$dir/res/values"
    {
        echo '<resources>'
        for id in $ids; do echo "<item type=\"id\" name=\"$id\"/>"; done
        echo '</resources>'
    } > "$dir/res/values/zz_ids.xml"
    res_args+=(-S "$dir/res")
done

# One resource apk for the app and every library; --custom-package keeps aapt from writing the
# app's R (committed) and gives one full R that the libraries' R classes extend.
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK -S src/main/res "${res_args[@]}" \
    -F $T/resources.apk -J $T/full-r --custom-package androidx.appcompat

full=$T/generated-sources/r/androidx/appcompat/R.java
mkdir -p "$(dirname "$full")"
sed -E 's/public static final class/public static class/' $T/full-r/androidx/appcompat/R.java > "$full"
classes=$(grep -oE 'public static class [a-z_]+' "$full" | awk '{print $4}')
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$pkg" = androidx.appcompat ] && continue
    out=$T/generated-sources/r/${pkg//.//}/R.java
    mkdir -p "$(dirname "$out")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for c in $classes; do echo "    public static class $c extends androidx.appcompat.R.$c {}"; done
        echo "}"
    } > "$out"
done

# Robolectric finds the resources and the manifest through this file on the class path.
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalvilin.gpstracker
EOF
