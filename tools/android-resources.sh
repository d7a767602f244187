#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aars-main.txt, target/aars-test.txt): their classes
# go straight into target/classes (test-only AARs into target/test-classes), and their resources
# are compiled with the app's by Debian's aapt into R.java (target/generated-sources/aapt) and the
# resource package target/bible.ap_ that Robolectric loads.
set -euo pipefail
framework=$1
target=target
unpacked=$target/aars
rm -rf "$unpacked" "$target/generated-sources/aapt"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

main=" $(tr ':' ' ' < "$target/aars-main.txt") "
packages=(com.jalbeza.util com.jalbeza.iabmodule)
res_dirs=()
for aar in $(tr ':' ' ' < "$target/aars-test.txt"); do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    classes=$target/test-classes
    if [[ $main == *" $aar "* ]]; then
        classes=$target/classes
        if [ -d "$dir/res" ]; then
            # aapt v1 does not read some AAPT2 forms: rewrite them in the unpacked copy.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
                's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                 s/<attr format="[^"]*" name="(android:[^"]+)"/<attr name="$1"/g;
                 s/<attr name="(android:[^"]+)" format="[^"]*"/<attr name="$1"/g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
            res_dirs+=(-S "$dir/res")
        fi
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        # recyclerview and cardview keep the R classes written in src/main/java
        if [ -s "$dir/R.txt" ] && [ "$package" != androidx.recyclerview ] && [ "$package" != androidx.cardview ]; then
            packages+=("$package")
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

# R stays in the code's package; the manifest's package is the application id.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    --custom-package com.jalbeza.bible -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    -J "$target/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/bible.ap_"
