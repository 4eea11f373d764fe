#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the AARs are copied to target/aars/{main,test}.
# Maven puts no AAR on the class path, so each AAR's classes.jar and libs/*.jar are unpacked into
# target/classes (test-only ones into target/test-classes). Library AARs ship R.txt, not R classes:
# one aapt run over the app's res and every library's res writes R.java for all of their packages,
# compiled here into target/classes, and the resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
stamp=$T/android-build.stamp
sum=$(find pom.xml src/main/AndroidManifest.xml tools/android-build.sh src/main/res stubs/termux/res -type f | sort | xargs sha256sum | sha256sum | cut -c1-64)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ] && [ -f $T/resources.ap_ ]; then exit 0; fi

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, dir for classes
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar/$name
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    return 0
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || { unpack "$aar" $T/test-classes; rm -rf "$T/aar/$(basename "$aar" .aar)"; }
done

resdirs=(-S src/main/res -S stubs/termux/res)
packages=com.termux.view
for dir in $T/aar/*/; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
    [ -d "$dir/res" ] || continue
    # This aapt reads no short <id name=".."/> tags, nor android:lStar (API 31), which its
    # framework-res (API 29) lacks; the lStar index is put back into R.java below.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    resdirs+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${resdirs[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_

# androidx.core reads R.styleable.ColorStateListItem_android_lStar at run time: put lStar's
# framework id (0x01010647) back among the framework attributes, which sort before the app's.
for r in $(grep -l 'ColorStateListItem_android_alpha' $(find $T/generated-sources/r -name R.java)); do
    python3 - "$r" <<'PY'
import re, sys
path = sys.argv[1]
text = open(path).read()
match = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
values = [int(v.strip(), 16) for v in match.group(1).split(',') if v.strip()]
at = sum(1 for v in values if v < 0x01010647)
text = text.replace(match.group(0), 'public static final int[] ColorStateListItem = {%s};'
                    % ', '.join('0x%08x' % v for v in values[:at] + [0x01010647] + values[at:]))
def shift(m):
    index = int(m.group(2))
    return '%s%d;' % (m.group(1), index + 1 if index >= at else index)
text = re.sub(r'(public static final int ColorStateListItem_\w+ = )(\d+);', shift, text)
text = text.replace('public static final int ColorStateListItem_android_alpha',
                    'public static final int ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_android_alpha' % at)
open(path, 'w').write(text)
PY
done

javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/generated-sources/r -name R.java)

# Robolectric finds the app's resources through this file on the test class path.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dev.renbeza.mobile
PROPS
echo "$sum" > "$stamp"
