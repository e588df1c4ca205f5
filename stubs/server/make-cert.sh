#!/bin/sh
# Stand-in for the game server's certificate setup: regenerates the self-signed TLS key pair of the
# game-server stand-in (stubs/server/server.p12) and the BKS truststore the app ships
# (src/main/res/raw/sakasho_truststore.bks). Run from anywhere; paths are relative to the repo root.
set -e
cd "$(dirname "$0")/../.."
PW=sakasho                      # GameServer.KEYSTORE_PASSWORD and string sakasho_keystore_password
P12=stubs/server/server.p12
BKS=src/main/res/raw/sakasho_truststore.bks
BCVER=1.78.1
BCPROV=$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/$BCVER/bcprov-jdk18on-$BCVER.jar
[ -f "$BCPROV" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:$BCVER
PEM=$(mktemp)
rm -f "$P12" "$BKS"
mkdir -p "$(dirname "$BKS")"

# 1. Self-signed key pair for CN=localhost, valid 2020-2041 (a fixed start, so clock skew does not matter), with the SANs the client's hostname
#    check accepts for https://127.0.0.1:18443 (see shared BUILD-NOTES.md).
keytool -genkeypair -noprompt -startdate "2020/01/01 00:00:00" -alias server -keyalg RSA -keysize 2048 -validity 8000 \
  -dname CN=localhost -ext SAN=dns:localhost,dns:127.0.0.1,ip:127.0.0.1 \
  -keystore "$P12" -storetype PKCS12 -storepass "$PW" -keypass "$PW"

# 2. Its certificate, imported into a BKS truststore (BouncyCastle as keytool provider).
keytool -exportcert -rfc -alias server -keystore "$P12" -storetype PKCS12 -storepass "$PW" -file "$PEM"
keytool -importcert -noprompt -alias server -file "$PEM" -keystore "$BKS" -storetype BKS \
  -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BCPROV" \
  -storepass "$PW"
rm -f "$PEM"
echo "wrote $P12 and $BKS"
