#!/usr/bin/env bash
# Build step (called by the pom): unpacks the AARs that Maven copied, puts their classes on the
# class paths and generates R for the app and every library package with Debian's aapt.
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = folder of copied AARs, $2 = classes folder
    mkdir -p "$2"
    for dir in "$1"/*/; do
        [ -d "$dir" ] || continue
        name=$(basename "$dir")
        if [ ! -f "$dir/x/.done" ]; then
            rm -rf "$dir/x"
            unzip -qo "$dir/$name.aar" -d "$dir/x"
            touch "$dir/x/.done"
        fi
        for jar in "$dir"/x/classes.jar "$dir"/x/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    done
    rm -f "$2/module-info.class"
}
unpack "$target/aars" "$target/classes"
[ -d "$target/test-aars" ] && unpack "$target/test-aars" "$target/test-classes"

# Library resources, rewritten for aapt of API 29.
libres="$target/libres"; rm -rf "$libres"; mkdir -p "$libres"
resargs=(); packages=()
for dir in "$target"/aars/*/; do
    name=$(basename "$dir")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/x/res" ] && [ -n "$(ls -A "$dir/x/res")" ]; then
        cp -r "$dir/x/res" "$libres/$name"
        find "$libres/$name" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
            s/<id name=/<item type="id" name=/g;
            s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
            s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
            s/<attr name="android:lStar"\s*\/>//g;
            s/\s+android:lStar="[^"]*"//g;'
        resargs+=(-S "$libres/$name")
    fi
done

# Assets: the app's own and the stand-in start page.
assets="$target/assets"; rm -rf "$assets"; mkdir -p "$assets/www"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
cp -r "$base/stubs/www/." "$assets/www/"

gen="$target/generated-sources/r"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
    --extra-packages "$extra" -I "$framework" -A "$assets" \
    -J "$gen" -F "$target/resources.ap_"
