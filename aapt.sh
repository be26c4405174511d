# Build step run by pom.xml: unpacks each AAR that Maven copied into target/aars, puts its classes
# into target/classes, and links its resources with the app's, giving every package's R and the
# resources file that Robolectric reads.
set -e
cd target
res= packages=
mkdir -p classes generated-sources/r
for aar in aars/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf ../"${aar#aars/}")
    [ -f "$dir/classes.jar" ] && (cd classes && jar xf ../"$dir/classes.jar")
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
