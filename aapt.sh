#!/bin/sh
# Unpacks the AARs' classes into target/classes, gives the app pinyin4j's table as /assets/unicode_to_hanyu_pinyin.txt,
# and builds R (the app's, plus the same ids under the other R names the code imports) and the resource table with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes/assets target/generated-sources/r target/test-classes/com/android/tools
res="-S src/main/res" pkgs="com.belrefen.common:com.belrefen.pay"
for a in target/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"; done
for d in target/aar/*/; do d=${d%/}
  [ -f "$d/classes.jar" ] && (cd target/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*' >/dev/null 2>&1)
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd target/classes && unzip -qo "../../$j" -x 'META-INF/*' >/dev/null 2>&1); done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
unzip -p target/lib/pinyin4j-*.jar pinyindb/unicode_to_hanyu_pinyin.txt > target/classes/assets/unicode_to_hanyu_pinyin.txt
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ --extra-packages "$pkgs"
printf 'android_resource_apk=%s\n' "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
