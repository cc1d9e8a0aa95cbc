#!/bin/bash
# Dijalankan Maven (generate-sources): pasang Capacitor, bongkar AAR, lalu aapt
# → target/resources.apk (untuk Robolectric) dan R milik Capacitor & tiap AAR.
set -e
CAP=$1   # ${capacitor} dari pom.xml
[ -d $CAP ] || npm ci
T=target; rm -rf $T/generated-sources/r; mkdir -p $T/classes $T/generated-sources/r
RES=(-S src/main/res -S $CAP/res); PKGS=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  # aapt ini tidak kenal singkatan <id name=".."/>
  [ -f $d/res/values/values.xml ] && sed -i 's|<id name=|<item type="id" name=|g' $d/res/values/values.xml
  [ -d $d/res ] && RES+=(-S $d/res)
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -A $CAP/assets \
  -F $T/resources.apk -m -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
