#!/usr/bin/env bash
# Сборка ресурсов для Maven: распаковывает .aar из target/aar (классы в target/classes,
# res/ и имя пакета), собирает ресурсы приложения и библиотек aapt'ом в target/evviewer.apk
# (его читает Robolectric) и компилирует R.java. Нужны пакеты Debian aapt и android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
T=target
# id в R подставляются как константы: старые классы не оставляем
rm -rf $T/classes $T/test-classes $T/gen $T/aar-x
mkdir -p $T/classes $T/gen
res=() pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt из Debian не знает тег <id name=...>
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/evviewer.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
