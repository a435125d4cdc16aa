#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes.jar
# and libs/*.jar into target/classes, the test-only ones into target/test-classes)
# and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
res=() packages=()
unpack() { # aar, classes dir
    local dir=$T/aar/x/$(basename "$1" .aar)
    mkdir -p "$dir" "$2"
    (cd "$dir" && jar xf "$OLDPWD/$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j")
    done
    rm -rf "$2/META-INF"
    [ "$2" = $T/classes ] || return 0 # the test-only AARs bring no app resources
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/test/*.aar; do
    [ -e "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done
mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
