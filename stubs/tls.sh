#!/usr/bin/env bash
# Stand-in PKI for the local HTTPS stand-in: makes root CN=LORLAVAN-AC-Raiz-C, intermediate
# CN=LORLAVAN-AC-Servidores-C1 and a leaf for dev.payments.example and
# development.payments.example, the terms server (server.p12, chain of 3),
# and trust.p12 holding the root only. Usage: tls.sh <dir>; does nothing when trust.p12 exists.
set -e
d=${1:?dir}
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d" && cd "$d"
kt=${KEYTOOL:-keytool}
keytool() { "$kt" "$@"; }
k() { keytool -storepass changeit -keypass changeit -storetype PKCS12 -validity 36500 -keyalg RSA -keysize 2048 "$@"; }
rm -f ca.p12 server.p12 *.pem *.csr
k -genkeypair -keystore ca.p12 -alias root -dname "CN=LORLAVAN-AC-Raiz-C,O=LORLAVAN,OU=PKI" -ext bc:c
k -genkeypair -keystore ca.p12 -alias inter -dname "CN=LORLAVAN-AC-Servidores-C1,O=LORLAVAN,OU=PKI"
keytool -storepass changeit -keystore ca.p12 -exportcert -rfc -alias root > root.pem
keytool -storepass changeit -keystore ca.p12 -certreq -alias inter > inter.csr
keytool -storepass changeit -keystore ca.p12 -gencert -validity 36500 -alias root -ext bc=0 -rfc -infile inter.csr > inter.pem
cat root.pem inter.pem > chain.pem
keytool -storepass changeit -keystore ca.p12 -importcert -alias inter -file chain.pem -noprompt
k -genkeypair -keystore server.p12 -alias server -dname "CN=dev.payments.example,O=LORLAVAN,OU=PKI"
keytool -storepass changeit -keystore server.p12 -certreq -alias server > server.csr
keytool -storepass changeit -keystore ca.p12 -gencert -validity 36500 -alias inter -ext san=dns:dev.payments.example,dns:development.payments.example -rfc -infile server.csr > server.pem
keytool -storepass changeit -keystore server.p12 -importcert -alias root -file root.pem -noprompt
cat root.pem inter.pem server.pem > full.pem
keytool -storepass changeit -keystore server.p12 -importcert -alias server -file full.pem -noprompt
keytool -storepass changeit -keystore server.p12 -delete -alias root
k -importcert -keystore trust.p12 -alias root -file root.pem -noprompt
