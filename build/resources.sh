#!/usr/bin/env bash
# Maven build step: unzips the AARs' classes into the class folder, then compiles and links the
# libraries' and the app's resources with aapt2 into target/resources.ap_ and generates the R classes.
# Usage: build/resources.sh <aar folder> <generated source folder> <class folder>
set -euo pipefail
aars=$1 gen=$2 classes=$3
work=target/aar-res
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$classes"
flats=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/$name.flata"
        flats+=(-R "$work/$name.flata")
    fi
done
aapt2 compile --dir src/main/res -o "$work/app.flata"
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    --stable-ids build/stable-ids.txt \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:androidx.core:no.nordicsemi.android.dfu \
    --java "$gen" -o target/resources.ap_ "${flats[@]}" -R "$work/app.flata"
