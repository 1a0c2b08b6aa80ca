#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>, puts their classes on
# the class path (the test scope's on the test class path), links the app's resources with theirs
# through Debian's aapt2 into target/app.ap_ and compiles the R class of the app and of each library.
set -euo pipefail
cd "$(dirname "$0")/target"
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
res=() packages=()
for aar in aar/*/*.aar; do
  dir=aar/unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [[ $aar == aar/test/* ]] && classes=test-classes || classes=classes
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    $aapt2 compile --dir "$dir/res" -o "$dir.zip"
    res+=(-R "$dir.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
$aapt2 compile --dir ../src/main/res -o app.zip
$aapt2 link -o app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --java r --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}" -R app.zip
javac -nowarn -d classes $(find r -name R.java)
