#!/usr/bin/env bash
# Stand-in of the school's web API: makes its TLS files (server keystore, client truststore, PEM, hosts file).
# Usage: make-cert.sh <outdir> [address]   (address defaults to 127.0.0.1; password 'changeit')
set -euo pipefail
OUT="${1:?usage: make-cert.sh <outdir> [address]}"
ADDR="${2:-127.0.0.1}"
PASS=changeit
HOSTS="school.example sekolah.example school-portal.example portal-sekolah.example api-sekolah.example \
api.school.example api-host.example api.example attendance.example school-api.example www.school.example localhost"
mkdir -p "$OUT"
want="$(for h in $HOSTS; do echo "$ADDR $h"; done)"
# Keep what exists when it was made for the same address and host list.
if [ -f "$OUT/server.jks" ] && [ -f "$OUT/truststore.jks" ] && [ -f "$OUT/server.pem" ] \
   && [ -f "$OUT/hosts" ] && [ "$(cat "$OUT/hosts")" = "$want" ]; then exit 0; fi
rm -f "$OUT/server.jks" "$OUT/truststore.jks" "$OUT/server.pem" "$OUT/hosts"
SAN="ip:$ADDR"; for h in $HOSTS; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype JKS \
  -keystore "$OUT/server.jks" -storepass "$PASS" -keypass "$PASS" \
  -dname "CN=school.example, OU=Stand-in, O=School API Stand-in, C=ID" -ext "SAN=$SAN" >/dev/null 2>&1
keytool -exportcert -rfc -alias stub -keystore "$OUT/server.jks" -storepass "$PASS" -file "$OUT/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -storetype JKS -keystore "$OUT/truststore.jks" -storepass "$PASS" \
  -file "$OUT/server.pem" >/dev/null 2>&1
echo "$want" > "$OUT/hosts"
