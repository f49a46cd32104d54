#!/bin/bash
# generate-sources step, after maven-dependency-plugin copied every AAR to target/aar/; $1 = the JDK home
set -euo pipefail
cd target
mkdir -p classes generated-sources/r test-classes/com/android/tools native
S="" P=""
for a in aar/*.aar; do
  d=${a%.aar}; mkdir -p "$d"; (cd "$d" && jar xf "../${a#aar/}")
  # 1. AAR classes onto the compile/test class path: Maven ignores AARs, but target/classes is always on it
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd classes && jar xf "../$j"); fi
  done
  # 2. library resources become aapt overlays; their packages get an R class (--extra-packages)
  if [ -d "$d"/res ]; then
    # aapt 1 predates <id name=".."/>, and API 29's framework-res has no android:lStar (API 31)
    find "$d"/res -path '*/values*/*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/"android:lStar"\/>/"android_lStar" format="float"\/>/g' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --extra-packages "${P#:}" -F app.ap_
# 3. Robolectric (DefaultManifestFactory) reads this from the test class path
cat > test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.ap_
EOT
# 4. the native GSM codec behind android/GSM.java, built for this machine
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" ../stubs/gsm610.c -lgsm -o native/libgsm610.so
