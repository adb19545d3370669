#!/usr/bin/env bash
# Build step run by Maven at generate-sources: puts the AARs' classes on the class paths, compiles
# the app's and the AARs' resources with aapt into R classes and target/resources.ap_, tells
# Robolectric where they are, makes the device's PATH for the tests and the localhost certificate
# of the server stand-in.
# Arguments: framework-res.apk, keystore file.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
keystore=$2
target=$PWD/target
res=()
packages=()

# unpack <folder of AARs> <classes folder>
unpack() {
    local aar dir jar
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir=$target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            # Exit code 11: the jar holds nothing but META-INF.
            if [ -f "$jar" ]; then unzip -qqo "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; fi
        done
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-aar-classes"

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.drasabex.mdtext
EOF

# The device's PATH for the tests: this machine's programs but su; a rooted device adds su.
if [ ! -d "$target/device-bin" ]; then
    mkdir -p "$target/device-bin" "$target/rooted-bin"
    for program in /usr/local/bin/* /usr/bin/* /bin/*; do
        [ "$(basename "$program")" = su ] || ln -sf "$program" "$target/device-bin/"
    done
    ln -sf "$(command -v su)" "$target/rooted-bin/su"
fi

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keyalg RSA -alias localhost -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
        -keystore "$keystore" -storepass changeit -keypass changeit
fi
