#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes into target/classes, and has Debian's aapt make R (the app's and the libraries')
# and target/app.apk, the resources that Robolectric loads.
set -e
out=target
rm -rf $out/aar
mkdir -p $out/aar $out/classes $out/generated-sources/r
res=()
packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads neither <id name="x"/> nor android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/app.apk
