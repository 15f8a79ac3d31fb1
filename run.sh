#!/usr/bin/env bash
# Starts the program: makes a certificate, trust store and hosts file for the SDK's own host names,
# starts the stub backend (stubs/swan_stub.py) on this machine, runs the example host app under
# Robolectric against it, and stops the stub.
set -euo pipefail
cd "$(dirname "$0")"
out=target/stub
addr=127.0.0.1
hosts="click.analytics-vendor.example click-dev.analytics-vendor.example webhook.push-tracking.example webhook-dev.push-tracking.example"
mkdir -p "$out"
san=$(printf 'DNS:%s,' $hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=swan-stub -addext "subjectAltName=${san%,}" \
    -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
pass=$(openssl rand -hex 12)
rm -f "$out/truststore.p12"
keytool -importcert -noprompt -alias swan-stub -file "$out/cert.pem" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
echo "$addr $hosts" > "$out/hosts"

python3 stubs/swan_stub.py --host "$addr" --port 443 --cert "$out/cert.pem" --key "$out/key.pem" --static "$out/images" &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/$addr/443") 2>/dev/null && break
    sleep 0.1
done

mvn -B -q -Pexample test "-Dswan.stub.jvm=-Djdk.net.hosts.file=$PWD/$out/hosts -Djavax.net.ssl.trustStore=$PWD/$out/truststore.p12 -Djavax.net.ssl.trustStorePassword=$pass"
