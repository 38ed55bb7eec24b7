#!/usr/bin/env bash
# Fetches the AndroidX libraries of androidx.txt (group:artifact:version:type[:test], each without its
# own dependencies: their POMs name AARs that Maven can't resolve), unpacks their classes into
# target/classes (target/test-classes for test ones), compiles src/main/res with the AARs' res into
# target/resources.ap_ with aapt, writes the libraries' R classes, checks the app's ids against R.java
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
out=target/android
if ! cmp -s androidx.txt "$out/androidx.txt"; then
    rm -rf "$out"
    mkdir -p "$out/fetch" target/classes target/test-classes
    {
        echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
        echo '<groupId>local</groupId><artifactId>androidx</artifactId><version>1</version><dependencies>'
        while IFS=: read -r g a v t s; do
            echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
            echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
        done < androidx.txt
        echo '</dependencies></project>'
    } > "$out/fetch/pom.xml"
    mvn -B -q -f "$out/fetch/pom.xml" dependency:copy-dependencies \
        -Dmdep.prependGroupId=true -DoutputDirectory="$root/$out/libs"

    while IFS=: read -r g a v t s; do
        file="$out/libs/$g.$a-$v.$t"
        dest=target/classes
        [ "$s" = test ] && dest=target/test-classes
        if [ "$t" = jar ]; then
            unzip -q -o "$file" -d "$dest"
            continue
        fi
        dir="$out/aar${s:+-$s}/$g.$a"
        mkdir -p "$dir"
        unzip -q -o "$file" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
        done
    done < androidx.txt
    rm -f target/classes/module-info.class target/test-classes/module-info.class
    # aapt of API 29 reads neither <id name=".."/> nor the newer android:lStar attribute.
    find "$out"/aar/*/res -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
    cp androidx.txt "$out/androidx.txt"
fi

res=() packages=()
for dir in "$out"/aar/*; do
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
rm -rf "$out/gen" && mkdir -p "$out/gen" "$out/assets"
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J "$out/gen" -m --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_

# The first commit's R.java stays the app's R; aapt's ids for its names must not drift from it.
ids() {
    awk '/ class /{for (i = 1; i < NF; i++) if ($i == "class") c = $(i + 1)}
         /0x7f/ && !/\[\]/ {gsub(/[ ;]/, ""); sub(/^publicstatic(final)?int/, ""); sub(/=/, " "); print c "." $0}' "$1" | sort
}
drift=$(join <(ids src/main/java/com/ixnovex/app/R.java) <(ids "$out/gen/com/ixnovex/app/R.java") | awk '$2 != $3')
if [ -n "$drift" ]; then
    echo "aapt's ids differ from R.java's (name, R.java, aapt); pin them in res/values/public.xml:" >&2
    echo "$drift" >&2
    exit 1
fi
rm "$out/gen/com/ixnovex/app/R.java"

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/$out/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.ixnovex.app
PROPS
