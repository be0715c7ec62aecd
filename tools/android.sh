#!/usr/bin/env bash
# Android build steps that Maven lacks: fetches the AARs (no transitive dependencies: their POMs
# resolve wrongly under Maven), unzips their classes onto the class path, and builds the resources
# with Debian's aapt2 (R classes of the libraries, target/android/resources.ap_ for Robolectric).
# Usage: tools/android.sh <local maven repository>
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android; D=target/deps; mkdir -p $T $D/lib
# group:artifact:version:type, tests' own last (all go to target/classes: surefire scans test-classes)
DEPS="androidx.activity:activity:1.13.0:aar androidx.activity:activity-compose:1.13.0:aar
androidx.activity:activity-ktx:1.13.0:aar androidx.annotation:annotation-experimental:1.4.1:aar
androidx.annotation:annotation-jvm:1.10.0:jar androidx.appcompat:appcompat:1.2.0:aar
androidx.appcompat:appcompat-resources:1.2.0:aar androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0:aar androidx.autofill:autofill:1.0.0:aar
androidx.biometric:biometric:1.1.0:aar androidx.collection:collection-jvm:1.6.0:jar
androidx.collection:collection-ktx:1.6.0:jar androidx.compose.animation:animation-android:1.12.1:aar
androidx.compose.animation:animation-core-android:1.12.1:aar androidx.compose.foundation:foundation-android:1.12.1:aar
androidx.compose.foundation:foundation-layout-android:1.12.1:aar androidx.compose.material:material-ripple-android:1.8.1:aar
androidx.compose.material3:material3-android:1.4.0:aar androidx.compose.runtime:runtime-android:1.12.1:aar
androidx.compose.runtime:runtime-annotation-android:1.12.1:aar androidx.compose.runtime:runtime-annotation-jvm:1.12.1:jar
androidx.compose.runtime:runtime-retain-android:1.12.1:aar androidx.compose.runtime:runtime-saveable-android:1.12.1:aar
androidx.compose.ui:ui-android:1.12.1:aar androidx.compose.ui:ui-geometry-android:1.12.1:aar
androidx.compose.ui:ui-graphics-android:1.12.1:aar androidx.compose.ui:ui-text-android:1.12.1:aar
androidx.compose.ui:ui-unit-android:1.12.1:aar androidx.compose.ui:ui-util-android:1.12.1:aar
androidx.concurrent:concurrent-futures:1.1.0:jar androidx.concurrent:concurrent-futures-ktx:1.1.0:jar
androidx.core:core:1.18.0:aar androidx.core:core-ktx:1.18.0:aar androidx.core:core-viewtree:1.0.0:aar
androidx.cursoradapter:cursoradapter:1.0.0:aar androidx.customview:customview:1.0.0:aar
androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.drawerlayout:drawerlayout:1.0.0:aar
androidx.emoji2:emoji2:1.4.0:aar androidx.fragment:fragment:1.9.1:aar androidx.graphics:graphics-path:1.0.1:aar
androidx.interpolator:interpolator:1.0.0:aar androidx.lifecycle:lifecycle-common-java8:2.10.0:jar
androidx.lifecycle:lifecycle-common-jvm:2.10.0:jar androidx.lifecycle:lifecycle-livedata:2.10.0:aar
androidx.lifecycle:lifecycle-livedata-core:2.10.0:aar androidx.lifecycle:lifecycle-livedata-core-ktx:2.10.0:aar
androidx.lifecycle:lifecycle-process:2.10.0:aar androidx.lifecycle:lifecycle-runtime-android:2.10.0:aar
androidx.lifecycle:lifecycle-runtime-compose-android:2.10.0:aar androidx.lifecycle:lifecycle-runtime-ktx-android:2.10.0:aar
androidx.lifecycle:lifecycle-service:2.10.0:aar androidx.lifecycle:lifecycle-viewmodel-android:2.10.0:aar
androidx.lifecycle:lifecycle-viewmodel-ktx:2.10.0:aar androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.10.0:aar
androidx.loader:loader:1.0.0:aar androidx.navigationevent:navigationevent-android:1.0.0:aar
androidx.navigationevent:navigationevent-compose-android:1.0.0:aar androidx.profileinstaller:profileinstaller:1.4.0:aar
androidx.room:room-common-jvm:2.7.0:jar androidx.room:room-runtime-android:2.7.0:aar
androidx.savedstate:savedstate-android:1.4.0:aar androidx.savedstate:savedstate-compose-android:1.4.0:aar
androidx.savedstate:savedstate-ktx:1.4.0:aar androidx.sqlite:sqlite-android:2.5.0:aar
androidx.sqlite:sqlite-framework-android:2.5.0:aar androidx.startup:startup-runtime:1.1.1:aar
androidx.tracing:tracing-android:2.0.0:aar androidx.tracing:tracing-ktx:2.0.0:aar
androidx.vectordrawable:vectordrawable:1.1.0:aar androidx.vectordrawable:vectordrawable-animated:1.1.0:aar
androidx.versionedparcelable:versionedparcelable:1.1.1:aar androidx.viewpager:viewpager:1.0.0:aar
androidx.window:window:1.5.0:aar androidx.window:window-core-jvm:1.5.0:jar androidx.work:work-runtime:2.11.2:aar
com.google.guava:listenablefuture:1.0:jar org.jetbrains.kotlinx:atomicfu-jvm:0.17.0:jar
org.jetbrains.kotlinx:kotlinx-serialization-core-jvm:1.7.3:jar org.jspecify:jspecify:1.0.0:jar
androidx.compose.ui:ui-test-android:1.12.1:aar androidx.compose.ui:ui-test-junit4-android:1.12.1:aar
androidx.test:annotation:1.0.1:aar androidx.test:core:1.5.0:aar androidx.test:monitor:1.8.0:aar
androidx.test:runner:1.5.0:aar androidx.test.espresso:espresso-core:3.5.0:aar
androidx.test.espresso:espresso-idling-resource:3.7.0:aar androidx.test.ext:junit:1.1.5:aar
androidx.test.services:storage:1.4.2:aar androidx.work:work-testing:2.11.2:aar com.google.testparameterinjector:test-parameter-injector:1.25:jar
com.squareup:javawriter:2.1.1:jar javax.inject:javax.inject:1:jar
org.hamcrest:hamcrest-integration:1.3:jar org.hamcrest:hamcrest-library:1.3:jar
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.9.0:jar"
if [ ! -f $D/done ]; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    for d in $DEPS; do IFS=: read -r g a v t <<<"$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > $D/pom.xml
  mvn -q -B -f $D/pom.xml -Dmaven.repo.local="$1" dependency:copy-dependencies -DoutputDirectory=lib
  for d in $DEPS; do IFS=: read -r g a v t <<<"$d"
    out=target/classes; mkdir -p $out
    f=$D/lib/$a-$v.$t
    if [ $t = jar ]; then unzip -qo $f -d $out; continue; fi
    x=$D/x/$g-$a; rm -rf $x; mkdir -p $x; unzip -qo $f -d $x
    [ -f $x/classes.jar ] && unzip -qo $x/classes.jar -d $out
    for j in $x/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  done
  touch $D/done
fi
# android:attr/lStar (API 31) is missing from Debian's framework-res.apk (API 29): a stub package
# declares it at the right id, then is renamed to package 0x01 "android".
F=/usr/share/android-framework-res/framework-res.apk
L=$T/lstar; mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="x.lstar"/>' > $L/M.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x7f010647"/></resources>' > $L/res/values/v.xml
aapt2 compile --dir $L/res -o $L/r.zip
aapt2 link -I $F --manifest $L/M.xml -o $L/lstar.apk $L/r.zip
python3 - $L/lstar.apk <<'PY'
import struct, sys, zipfile
p = sys.argv[1]; z = zipfile.ZipFile(p); files = {n: z.read(n) for n in z.namelist()}; z.close()
a = bytearray(files["resources.arsc"]); off = 12
while struct.unpack_from("<H", a, off)[0] != 0x0200: off += struct.unpack_from("<I", a, off + 4)[0]
struct.pack_into("<I", a, off + 8, 1)
a[off + 12:off + 268] = "android".encode("utf-16-le").ljust(256, b"\0")
files["resources.arsc"] = bytes(a)
with zipfile.ZipFile(p, "w") as z:
    for n, b in files.items(): z.writestr(n, b)
PY
# Compiles each AAR's res/ and the app's, then links them with R.java's ids kept.
rs=(); pk=()
for x in $D/x/*; do
  if [ -d $x/res ] && [ -n "$(ls -A $x/res)" ]; then aapt2 compile --dir $x/res -o $x/res.zip; rs+=(-R $x/res.zip); fi
  [ -s $x/R.txt ] && pk+=("$(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2)")
done
aapt2 compile --dir src/main/res -o $T/app.zip
cat > $T/ids.txt <<'IDS'
bf.lebinaire.wabackup:color/ic_bg = 0x7f060036
bf.lebinaire.wabackup:drawable/ic_fg = 0x7f080066
bf.lebinaire.wabackup:drawable/ic_stat = 0x7f080067
bf.lebinaire.wabackup:mipmap/ic_launcher = 0x7f0d0000
bf.lebinaire.wabackup:string/app_name = 0x7f0e001c
bf.lebinaire.wabackup:style/Theme.WaBackup = 0x7f0f010d
bf.lebinaire.wabackup:xml/file_paths = 0x7f110000
IDS
G=target/generated-sources/r; rm -rf $G; mkdir -p $G
aapt2 link -I $F -I $L/lstar.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay "${rs[@]}" -R $T/app.zip \
  --stable-ids $T/ids.txt --extra-packages "$(IFS=:; echo "${pk[*]}")" --java $G -o $T/resources.ap_
rm $G/bf/lebinaire/wabackup/R.java   # the app's own R.java is src/main/java's
cp src/main/AndroidManifest.xml $T/AndroidManifest.xml
