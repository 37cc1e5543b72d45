#!/bin/sh
# Run by Maven (generate-resources). Unzips each AAR's classes into target/classes (test AARs into
# target/test-classes), packages the app's res with every AAR's res into target/resources.ap_ for
# Robolectric, and compiles the libraries' R classes (aapt makes them; the app's R stays src's own).
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r
res="" packages=""
for aar in aar/*.aar test-aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "../../$aar" classes.jar AndroidManifest.xml res)
  case $aar in test-*) out=test-classes ;; *) out=classes ;; esac
  mkdir -p $out && (cd $out && jar xf "../$dir/classes.jar")
  case $aar in test-*) continue ;; esac
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  [ -d "$dir/res" ] || continue
  # Debian's aapt (API 29) reads neither <id name=.../> nor the API 31 attribute android:lStar.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res="$res -S $dir/res"
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -F resources.ap_ -m -J r
rm r/com/example/myapplication/R.java
javac -nowarn -d classes $(find r -name R.java)
