#!/usr/bin/env bash
# Android steps that Maven has no plugin for (shared/NOTES.md): unpack the AARs onto the class path,
# make the libraries' R classes and the resource APK with aapt, make the stubs' TLS certificate and
# tell Robolectric where the manifest and resources are.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/gen && mkdir -p $T/aar-x $T/gen $T/classes $T/test-classes/com/android/tools
overlays=() packages=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither android:lStar nor the short <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    overlays+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $T/gen -F $T/app.ap_
# The app's own R is the committed one.
rm $T/gen/cc/velvalio/quicklykiwi/R.java
# androidx.core reads ColorStateListItem_android_lStar, which aapt v1 drops: give it lStar's index.
sed -i 's/^\(\s*public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' $(find $T/gen -name R.java)
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=cc.velvalio.quicklykiwi
PROPS
# A self-signed certificate for the stubs, and a trust store that holds it.
if [ ! -f $T/trust.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub -storetype PKCS12 \
    -ext SAN=dns:updates.example,dns:transfer-service.example -keystore $T/stub.p12 -storepass changeit
  keytool -exportcert -alias stub -keystore $T/stub.p12 -storepass changeit -file $T/stub.crt
  keytool -importcert -noprompt -alias stub -file $T/stub.crt -storetype PKCS12 -keystore $T/trust.p12 -storepass changeit
fi
