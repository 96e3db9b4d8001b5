#!/bin/bash
# Unpacks the AndroidX and Material AARs that Maven copied to target/aar, puts their classes on the
# class path, makes their resources acceptable to Debian's aapt 1, then runs aapt over the app's
# res/ and assets/ with them: it writes R for the app, one R per library package (their nested
# classes extend the app's) and the resource APK that Robolectric reads.
set -euo pipefail
target=${1:-target}
app=net.garnovan.android.sshserver
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
work=$target/aar-unpacked
stamp=$target/aar-unpacked.done

if [ ! -e "$stamp" ]; then
  rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes"
  for kind in main test; do
    for aar in "$target"/aar/$kind/*.aar; do
      [ -e "$aar" ] || continue
      dir=$work/$kind/$(basename "$aar" .aar)
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      dest=$target/classes; [ $kind = test ] && dest=$target/test-classes
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' > /dev/null
      done
      if [ -d "$dir/res" ]; then
        # aapt 1 predates these forms: each is rewritten to one it reads.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
          -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
          -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
          -e 's# android:lStar="[^"]*"##g' \
          -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g'
        find "$dir/res" -mindepth 2 -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
      fi
    done
  done
  touch "$stamp"
fi

libres=()
packages=()
for dir in "$work"/main/*/; do
  [ -d "$dir/res" ] && libres+=(-S "$dir/res")
  if [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

rm -rf "$gen"; mkdir -p "$gen" "$target/symbols"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${libres[@]}" -A src/main/assets \
  --extra-packages savedstate \
  -J "$gen" --output-text-symbols "$target/symbols" -F "$target/resources.ap_"

# The library classes read their own R: each gets one whose nested classes extend the app's.
rjava=$gen/${app//.//}/R.java
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$rjava"
types=$(sed -n -E 's/^    public static class ([a-z_]+) \{/\1/p' "$rjava")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = "$app" ] && continue
  out=$gen/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app.R.$t {}"; done
    echo "}"
  } > "$out"
done
