#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs on the class paths, makes R with
# Debian's aapt, and makes the stand-in server's host list and certificates (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aars/x"
unpack() { # aar, class dir
  local d="$T/aars/x/$(basename "$1" .aar)"
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "$OLDPWD/$1"); fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j" && rm -rf META-INF)
  done
  return 0
}
res=(); pkgs=()
for a in "$T"/aars/main/*.aar; do
  unpack "$a" "$T/classes"
  d="$T/aars/x/$(basename "$a" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$T"/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"

# Stand-in server: every host named in the app's URLs points at this machine, with a certificate for them.
S="$T/standin"
if [ ! -f "$S/trust.p12" ]; then
  mkdir -p "$S"
  hosts=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' src/main/java | sed -E 's#https?://##' | sort -u)
  echo "127.0.0.1 $(echo $hosts)" > "$S/hosts"
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${san%,}" -keystore "$S/server.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore "$S/server.p12" -storepass standin -file "$S/standin.cer"
  keytool -importcert -noprompt -alias standin -file "$S/standin.cer" -keystore "$S/trust.p12" \
    -storetype PKCS12 -storepass standin
fi
