#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (main and test), puts their classes on the
# class paths, and runs aapt over the app's and the libraries' resources: the resource package for
# Robolectric, and each library's R.java. The app's own R stays hand-written (res/values/public.xml
# pins its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -f "$target/aars/main/$name.aar" ]; then classes="$target/classes"; else classes="$target/test-classes"; fi
    out="$target/aar/$name"
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    # META-INF comes along: Kotlin finds the libraries' top-level functions through it.
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        [ ! -f "$jar" ] || unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$out/res" ]; then
        # aapt v1 reads neither the <id name=""/> shorthand nor API 31's android:lStar.
        find "$out/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res_args+=(-S "$out/res")
    fi
    if [ -s "$out/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
# The hand-written R.java in src/main/java is the app's R.
rm -f "$target/generated-sources/r/com/calrivio/android/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.calrivio.android
EOF
