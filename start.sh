#!/usr/bin/env bash
# Starts v聊 here: the stub server from stubs/ on 127.0.0.1:$PORT (default 8080), then MainActivity
# under Robolectric with the sign-in screen's server field pointed at it. The screen is written
# to target/screen.png; the stub server stops when the app run ends.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8080}
mvn -B -q -f stubs/pom.xml compile
mvn -B -q -f stubs/pom.xml exec:java -Dport="$port" > stubs/target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 1; done
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dvchat.server="http://127.0.0.1:$port"
