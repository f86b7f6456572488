#!/usr/bin/env bash
# start.sh: starts the app's server replacement (stubs/backend/Backend.java) in the background.
# Makes the self-signed keystore run/backend.p12 (PKCS12, password changeit) and run/backend.crt
# when missing, stops a backend this script started before (by the PID in run/pid), starts a
# fresh one (log in run/backend.log, PID in run/pid) and waits until HTTPS :443 and HTTP :80 answer.
set -euo pipefail
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN="$DIR/run"
mkdir -p "$RUN"

bash "$DIR/stop.sh"

HOSTS="backend.example primary-host.example fallback-host.example compiler.example videos-cdn.example purchases-backend.example remote-config.example www.gravatar.com graph.facebook.com localhost"
if [ ! -f "$RUN/backend.p12" ]; then
    SAN="ip:127.0.0.1,ip:203.0.113.10"
    for h in $HOSTS; do SAN="$SAN,dns:$h"; done
    # Certificates stored unencrypted, so the file also works as a trust store without its password.
    KT="keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE"
    {
        $KT -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
            -dname "CN=backend.example" -ext "SAN=$SAN" \
            -storetype PKCS12 -keystore "$RUN/backend.p12" -storepass changeit -keypass changeit -noprompt &&
        $KT -exportcert -rfc -alias backend -keystore "$RUN/backend.p12" -storepass changeit \
            -file "$RUN/backend.crt" &&
        # Also as a trusted-certificate entry, so the same file works as a trust store.
        $KT -importcert -alias backend-trust -file "$RUN/backend.crt" -keystore "$RUN/backend.p12" \
            -storetype PKCS12 -storepass changeit -noprompt
    } >"$RUN/keytool.log" 2>&1 || { cat "$RUN/keytool.log" >&2; rm -f "$RUN/backend.p12"; exit 1; }
fi

nohup java -Dbackend.dir="$DIR" "$DIR/Backend.java" >"$RUN/backend.log" 2>&1 </dev/null &
echo $! >"$RUN/pid"

probe_https() {
    if command -v curl >/dev/null; then
        curl -sk -o /dev/null --max-time 2 "https://127.0.0.1/ezcoder/app/announcements/discount-android"
    else
        (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null
    fi
}
probe_http() {
    (exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET /ezcoder/app/announcements/discount-android HTTP/1.0\r\nHost: backend.example\r\n\r\n' >&3 \
        && head -c 12 <&3 | grep -q '^HTTP/1.[01] 200') 2>/dev/null
}

for _ in $(seq 1 120); do
    if ! kill -0 "$(cat "$RUN/pid")" 2>/dev/null; then
        echo "backend failed to start; see $RUN/backend.log:" >&2
        tail -n 20 "$RUN/backend.log" >&2
        rm -f "$RUN/pid"
        exit 1
    fi
    if probe_https && probe_http; then
        echo "backend running (PID $(cat "$RUN/pid")), log $RUN/backend.log"
        exit 0
    fi
    sleep 0.5
done
echo "backend did not answer within 60 s; see $RUN/backend.log" >&2
exit 1
