#!/usr/bin/env bash
# Unpacks the AndroidX aar files that Maven copied to target/aar: their classes go to target/classes,
# where javac and the tests find them, and their res/ goes to Debian's aapt v1, which compiles it
# with the app's resources into target/resources.apk (read by Robolectric) and writes R for the
# app's Java package and for every library package.
set -euo pipefail
aars=target/aar
res=()
packages=()
mkdir -p target/classes target/generated-sources/r
for aar in $aars/*.aar; do
    dir=${aar%.aar}
    rm -rf $dir && mkdir -p $dir
    (cd $dir && jar xf ../$(basename $aar) && cd ../../classes && jar xf ../aar/$(basename $dir)/classes.jar)
    if [ -d $dir/res ]; then
        res+=(-S $dir/res)
        # aapt v1 reads ids declared as <item type="id">, not in the newer <id> form
        find $dir/res -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' {} +
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
done
# The API 29 framework that aapt links against has no android:lStar, which androidx.core declares.
sed -i '/<attr name="android:lStar"\/>/d' $aars/core/res/values/values.xml
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.apk -m -J target/generated-sources/r \
    --custom-package ch.ergon.easyapp --extra-packages "$(IFS=:; echo "${packages[*]}")"
