# Unpacks every AAR that Maven resolved (listed by the build in target/aars): its classes go to
# target/classes, its resources are linked with ours by aapt into target/res.apk and R classes.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res= pkgs=
for f in $(sed -n 's/^[^#].*=//p' aars); do
  d=aar/$(basename $f .aar)
  unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ ! -d $d/res ] || { res="$res -S $d/res"; sed -i 's/<id /<item type="id" /' $d/res/values*/*.xml 2>/dev/null || true; }
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -J gen -F res.apk -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:}
javac -nowarn -d classes $(find gen -name R.java)
