#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar, compiles
# src/main/res with Debian's aapt (ids pinned to the committed R.java), writes the library R classes and
# Robolectric's test_config.properties, and makes the stub server's TLS key. Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/com/example/R.java

# 1. AARs: classes (and libs/*.jar) into the class folders, res/ and R.txt kept per library.
unpack() { # folder of AARs, class folder
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar); dir=$T/aar-x/$name
    [ -d "$dir" ] && continue # unpacked already, or a main AAR met again among the test ones
    mkdir -p "$dir" "$2"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" >/dev/null
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" >/dev/null; done
    if [ -d "$dir/res" ]; then # aapt v1 reads neither aapt2's short <id/> nor API 31's android:lStar
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
      { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i '/<attr name="android:lStar"/d'
    fi
  done
}
unpack $T/aar/main $T/classes
unpack $T/aar/test $T/test-classes

# 2. Resources: pass 1 lists what exists, public.xml pins those ids to R.java, pass 2 builds the apk and R classes.
LIBS=() PKGS=()
for dir in $T/aar-x/*; do
  [ -d "$dir/res" ] && LIBS+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
mkdir -p $T/res-pinned/values $T/gen $T/test-manifest
# Robolectric starts the test activities from the apk's manifest: the test copy also declares ComponentActivity.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="false"/></application>#' \
  src/main/AndroidManifest.xml > $T/test-manifest/AndroidManifest.xml
link() { # extra aapt arguments
  aapt package -m -f --auto-add-overlay --no-version-vectors -M $T/test-manifest/AndroidManifest.xml -I $FW \
    -S src/main/res "${LIBS[@]}" --custom-package com.example --extra-packages "$EXTRA" "$@"
}
echo '<resources/>' > $T/res-pinned/values/public.xml
link -F $T/pass1.ap_
aapt dump resources $T/pass1.ap_ | sed -n 's/.* \(0x7f[0-9a-f]*\) [^ ]*:\([a-z]*\)\/\([^:]*\):.*/\2 \3/p' | sort -u > $T/existing.txt
python3 - "$R_JAVA" $T/existing.txt $T/res-pinned/values/public.xml <<'EOF'
import re, sys
src, existing, out = sys.argv[1:]
have = set(tuple(l.split()) for l in open(existing))
rows, kind = [], None
for line in open(src):
    m = re.search(r'class (\w+) \{', line)
    if m: kind = m.group(1)
    m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
    if m and kind:
        name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
        if (kind, name) in have:
            rows.append(f'  <public type="{kind}" name="{name}" id="{m.group(2)}"/>')
            if kind == 'id':  # aapt reads values before layouts: declare the layouts' @+id names here too
                rows.append(f'  <item type="id" name="{name}"/>')
open(out, 'w').write('<resources>\n' + '\n'.join(rows) + '\n</resources>\n')
EOF
rm -rf $T/gen/*; link -S $T/res-pinned -F $T/app.ap_ -J $T/gen
rm -f $T/gen/com/example/R.java # the committed R.java is the app's R
find $T/gen -name R.java | xargs javac -nowarn -d $T/classes

# 3. Every R.<type>.<name> that src/main uses must have a resource (else it fails at run time, not here).
missing=$(grep -RhoE '\bR\.(string|drawable|mipmap|layout|id|xml|font|color|style)\.\w+' src/main/java --include=*.kt |
  sort -u | while read -r ref; do
    IFS=. read -r _ kind name <<< "$ref"; [ "$kind" = style ] && name=${name//_/.}
    grep -qx "$kind $name" $T/existing.txt || echo "$ref"; done)
[ -z "$missing" ] || { echo "resources missing for: $missing" >&2; exit 1; }

# 4. Robolectric's binary resources.
mkdir -p $T/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example\n' \
  "$PWD/$T/test-manifest/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties

# 5. The stub server's TLS key (the test JVM trusts it through surefire's argLine).
[ -f $T/stub-tls.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -keystore $T/stub-tls.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
