#!/usr/bin/env bash
# Unpacks the support libraries' AARs onto the class paths and makes R with Debian's aapt.
set -e
T=target; FW=/usr/share/android-framework-res/framework-res.apk; S=; P=
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for f in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  case $f in $T/aars/*) c=$T/classes;; *) c=$T/test-classes;; esac
  unzip -qo $d/classes.jar -d $c -x 'META-INF/*'
  if [ -d $d/res ]; then S="$S -S $d/res"; fi
  if [ -s $d/R.txt ]; then P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I $FW \
  --extra-packages ${P#:} -J $T/generated-sources/r -F $T/resources.ap_
