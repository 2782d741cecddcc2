#!/bin/sh
# Maven generate-sources, after dependency:build-classpath wrote target/aars.txt. AAR classes -> target/classes;
# aapt -> R.java (app + every library package with an R.txt) and target/app.ap_ (manifest+res+assets) for Robolectric.
set -eu
T=$PWD/target; FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
rm -rf $T/aars $T/generated-sources/r; mkdir -p $T/aars $T/classes $T/generated-sources/r
RES=""; PKGS=""
for aar in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aars/$(basename $aar .aar); mkdir -p $d; x $aar $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then x $j $T/classes; fi
  done
  if [ -d $d/res ]; then RES="$RES -S $d/res"; fi
  if [ -s $d/R.txt ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n1)"; fi
done
rm -f $T/classes/META-INF/MANIFEST.MF
# the first -S wins: app resources, then the libraries'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I $FW -J $T/generated-sources/r --extra-packages ${PKGS#:} -F $T/app.ap_
