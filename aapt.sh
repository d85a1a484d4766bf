#!/bin/sh
# Compiles src/main/res with the unpacked AARs' res/ into R classes (target/generated-sources/aapt) and
# target/resources.ap_, the resource table that Robolectric reads. Run by the pom's antrun step.
set -e
T="$1"; A="$T/aar"; cd "$(dirname "$0")"
FIRST="material appcompat appcompat-resources flexbox recyclerview media coordinatorlayout transition fragment"
S="-S src/main/res"; P=""
# support-compat 27 (for facebook-core) defines font attrs with other formats than androidx core: its R comes
# from the merged table (same names), its res/ is left out
add() {
  [ "$1" != support-compat ] && [ -d "$A/$1/res" ] && [ -n "$(ls -A "$A/$1/res")" ] && S="$S -S $A/$1/res"
  m=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$A/$1/AndroidManifest.xml" | head -1)
  [ -f "$A/$1/R.txt" ] && [ -s "$A/$1/R.txt" ] && P="$P:$m"
  return 0
}
for n in $FIRST; do add $n; done
for d in "$A"/*/; do n=$(basename "$d"); case " $FIRST core " in *" $n "*) ;; *) add $n;; esac; done
add core
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets $S --extra-packages "${P#:}" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
