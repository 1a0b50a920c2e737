set -e
T=target
if [ ! -d $T/gen ];then
mkdir -p $T/a
echo "<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>a</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>$(printf '<a><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type></a>' $(echo androidx.{compose.{runtime:runtime{,-saveable},ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4},foundation:foundation{,-layout},animation:animation{,-core},material:material-{ripple,icons-core}}-android:1.7.6,compose.material3:material3-android:1.3.1,activity:activity{,-ktx,-compose}:1.9.3,core:core{,-ktx}:1.13.1,lifecycle:lifecycle-{{runtime{,-compose,-ktx},viewmodel}-android,viewmodel-savedstate,livedata-core,process}:2.8.7,savedstate:savedstate{,-ktx}:1.2.1,annotation:annotation-experimental:1.4.1,arch.core:core-runtime:2.2.0,{autofill:autofill,interpolator:interpolator,customview:customview-poolingcontainer}:1.0.0,emoji2:emoji2:1.3.0,exifinterface:exifinterface:1.3.6,graphics:graphics-path:1.0.1,profileinstaller:profileinstaller:1.3.1,startup:startup-runtime:1.1.1,tracing:tracing:1.1.0,versionedparcelable:versionedparcelable:1.1.1,media3:media3-{common,container,database,datasource,decoder,exoplayer,exoplayer-hls,extractor}:1.8.0,test:{core:1.7.0,runner:1.7.0,monitor:1.8.0},test.ext:junit:1.3.0,test.services:storage:1.6.0,test.espresso:espresso-{core,idling-resource}:3.7.0}:aar androidx.{annotation:annotation-jvm:1.8.1,arch.core:core-common:2.2.0,collection:collection-jvm:1.4.4,concurrent:concurrent-futures:1.2.0,lifecycle:lifecycle-common-jvm:2.8.7}:jar com.google.{guava:{guava:33.3.1-android,failureaccess:1.0.2},code.gson:gson:2.11.0}:jar com.squareup.{okhttp3:okhttp:4.12.0,okio:okio-jvm:3.6.0}:jar org.hamcrest:hamcrest-library:1.3:jar org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1:jar|tr : \ ))</artifactItems></configuration></plugin></plugins></build></project>">$T/pom.xml
mvn -q -f $T dependency:copy
for f in $T/target/dependency/*;do
d=$T/a/${f##*/}
unzip -qo $f -d $d
for j in $d/classes.jar $d/libs/*.jar ${f%.aar};do [ -f $j ]&&unzip -qo $j -d $T/classes;done
done
sed -i 's/<id name=/<item type="id" name=/;/lStar/d' $T/a/*/res/values*/*.xml
mkdir $T/gen
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $(for d in src/main/res $T/a/*/res;do [ -d $d ]&&echo -S $d;done) -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/app.ap_ --extra-packages $(grep -hoP 'package="\K[^"]*' $T/a/*/AndroidManifest.xml|paste -sd:)
javac -d $T/classes $(find $T/gen -name R.java)
T=$T/classes/com/android/tools
mkdir -p $T
printf 'android_resource_apk=target/app.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml'>$T/test_config.properties
