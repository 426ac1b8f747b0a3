#!/usr/bin/env bash
# Does for Maven what the Android build would: unpacks the AARs that maven-dependency-plugin copied
# (target/aar/{main,test}/<artifact>/*.aar), puts their classes on the class path (main ones into
# target/classes, test ones into target/test-classes), and links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ (for Robolectric) and the libraries' R.java
# into target/generated-sources/r. The app's own R.java and lifecycle-runtime's are committed, so
# the generated ones are deleted; src/main/res/values/public.xml keeps the ids they give.
set -euo pipefail
target=$1
base=$2
work=$target/aar-unpacked
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for kind in main test; do
    out=$target/classes
    [ "$kind" = test ] && out=$target/test-classes
    for aar in "$target"/aar/"$kind"/*/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$work/$kind/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
                    -e '/<attr name="android:lStar"\s*\/>/d' {} +
            fi
        fi
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF'
        for lib in "$dir"/libs/*.jar; do
            [ -e "$lib" ] && unzip -q -o "$lib" -d "$out" -x 'META-INF/MANIFEST.MF'
        done
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done

# framework-res.apk is API 29 and lacks android:dataExtractionRules (API 31): aapt links a copy of
# the manifest without it, while Robolectric reads the whole manifest.
sed '/android:dataExtractionRules/d' "$target/manifest/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$work/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/example/svotimestamp/R.java" "$gen/androidx/lifecycle/runtime/R.java"
