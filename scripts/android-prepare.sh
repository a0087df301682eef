#!/usr/bin/env bash
# Run by Maven (generate-sources, from the project root): unpacks the aar and apklib files that
# target/aar holds, puts their classes into target/classes, runs aapt for R (the app's and each
# library's) and target/resources.ap_, and compiles the ViewPagerIndicator apklib's sources
# against the Android API they were written for.
set -e
framework_res=$1
r_dir=$2
libs=target/libs
mkdir -p "$libs"
for a in target/aar/*; do
  n=$(basename "$a"); n=${n%.*}
  [ -d "$libs/$n" ] || unzip -q -o "$a" -d "$libs/$n"
done
for j in "$libs"/*/classes.jar; do
  [ -f "$j" ] && unzip -q -o "$j" -d target/classes
done
res=""; pkgs=""
for d in "$libs"/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$r_dir"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res $res -A src/main/assets -I "$framework_res" \
  -J "$r_dir" -F target/resources.ap_ --extra-packages "${pkgs#:}"
vpi=$(ls -d "$libs"/com.viewpagerindicator.*)
javac -nowarn -encoding UTF-8 -source 8 -target 8 -d target/classes \
  -cp target/android-api/android-4.1.1.4.jar:target/classes \
  $(find "$vpi/src" -name '*.java') "$r_dir/com/viewpagerindicator/R.java"
