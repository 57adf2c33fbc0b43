#!/bin/bash
# Links the app's and the AARs' resources with Debian's aapt into R classes and a resource apk for Robolectric.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
fix_res() {  # AAR res -> something aapt1 + API-29 framework-res accepts
  local r=$1/res; [ -d "$r" ] || return 0
  find "$r" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
  { grep -ho '<macro name="[^"]*">[^<]*</macro>' "$r"/values*/*.xml 2>/dev/null || true; } |
    sed -E 's|<macro name="([^"]*)">([^<]*)</macro>|s#@macro/\1\\b#\2#g|' > "$1/fix.sed"
  cat >> "$1/fix.sed" <<'SED'
/<macro name=/d
s|<id name="([^"]*)" */>|<item name="\1" type="id"/>|g
s|"@id/|"@+id/|g
s|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g
s|<attr format="[^"]*" name="android:|<attr name="android:|g
s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g
SED
  find "$r" -name '*.xml' -exec sed -i -E -f "$1/fix.sed" {} +
}
RES=(-S src/main/res) PKGS=()
for a in target/aar-files/*.aar; do
  [ -e "$a" ] || continue
  d=target/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then   # unpack once; classes go straight into target/classes (on every class path)
    mkdir -p "$d"; unzip -qo "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
    fix_res "$d"
  fi
  [ ! -d "$d/res" ] || RES+=(-S "$d/res")
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
ASSETS=(); [ ! -d src/main/assets ] || ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
     -I "$FW" -J target/src-in -F target/app.ap_
# library R classes = empty subclasses of the app R (JVM resolves getstatic through the superclass)
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
AR=target/src-in/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' "$AR"
KINDS=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$AR")
for p in $(printf '%s\n' "${PKGS[@]}" app locationsearch common | sort -u); do
  [ "$p" != "$APP" ] || continue; mkdir -p "target/src-in/${p//.//}"
  { echo "package $p; public final class R {"
    for k in $KINDS; do echo "  public static final class $k extends $APP.R.$k {}"; done
    echo "}"; } > "target/src-in/${p//.//}/R.java"
done
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/app.ap_" "$PWD/src/main/assets" > target/test-classes/com/android/tools/test_config.properties
