#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the classes of the Android libraries
# (aar) on the class paths, and compiles the app's and the libraries' resources with Debian's
# aapt into target/aapt/resources.apk plus the libraries' R classes, for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target; work=$t/aapt
rm -rf "$work"; mkdir -p "$work/libs" "$work/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res); pkgs=()
for scope in compile test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    lib=$work/libs/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$lib"
    [ -f "$lib/classes.jar" ] && unzip -q -o "$lib/classes.jar" -d "$out"
    [ "$scope" = compile ] || continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
    if [ -d "$lib/res" ]; then
      # aapt v1 knows neither the <id> shorthand nor android:lStar (API 31).
      find "$lib/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
      res+=(-S "$lib/res")
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$work/gen" -F "$work/resources.apk"
# The app's own R is src/main/java/com/torvibex/app/R.java; public.xml keeps its ids.
rm "$work/gen/com/torvibex/app/R.java"
# androidx.core reads this index; without the framework attr it is the library's own lStar.
sed -i 's/^\(\s*public static final int ColorStateListItem_\)lStar = \(.*\)$/&\n\1android_lStar = \2/' \
  "$work/gen/androidx/core/R.java"
javac -nowarn -d "$t/classes" $(find "$work/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$work/resources.apk
android_custom_package=com.torvibex.app
CONF
