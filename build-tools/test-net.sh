#!/usr/bin/env bash
# Test network fixtures (exec-maven-plugin, phase generate-test-resources):  test-net.sh <basedir> <build dir>
# stubs/hosts (given to the JVM with -Djdk.net.hosts.file) maps the app's backend hosts to 127.0.0.1. This makes
# a key for the stand-in server whose certificate names those hosts (SAN), and a trust store = JDK CAs + that
# certificate (-Djavax.net.ssl.trustStore). Nothing here is committed.
set -euo pipefail
BASE="$1"; D="$2/test-net"; mkdir -p "$D"
HOSTS=$(sed -n 's/^127\.0\.0\.1[[:space:]]*//p' "$BASE/stubs/hosts")
if [ ! -f "$D/truststore.p12" ] || [ "$BASE/stubs/hosts" -nt "$D/truststore.p12" ]; then
  rm -f "$D/server.p12" "$D/server.crt" "$D/truststore.p12"
  SAN=$(printf 'dns:%s,' $HOSTS)"ip:127.0.0.1"
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.example" -ext "SAN=$SAN" \
    -keystore "$D/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -rfc -alias server -keystore "$D/server.p12" -storepass changeit -file "$D/server.crt" >/dev/null 2>&1
  JH=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  if [ -f "$JH/lib/security/cacerts" ]; then   # keep the public CAs (Robolectric may fetch jars over https)
    keytool -importkeystore -noprompt -srckeystore "$JH/lib/security/cacerts" -srcstorepass changeit \
      -destkeystore "$D/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1 || true
  fi
  keytool -importcert -noprompt -alias standin-server -file "$D/server.crt" \
    -keystore "$D/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
