#!/bin/bash
# Runs the example app under Robolectric against the API stand-in: bash example/run.sh
set -euo pipefail
cd "$(dirname "$0")/.."

# The library (installed for the example), its native libraries and androidx.test's monitor.
mvn -q -B -Dmaven.test.skip=true install

port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
# The id and secret of MainActivity's app token.
python3 stubs/api_server.py --port "$port" --id example-client --secret example-secret \
  > >(sed -u 's/^/api: /') &
server=$!
trap 'kill "$server" 2>/dev/null || true; wait "$server" 2>/dev/null || true' EXIT
for i in $(seq 100); do
  (: < "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  kill -0 "$server" 2>/dev/null || exit 1
  sleep 0.1
done

mvn -q -B -f example/pom.xml test -Dgarlador.api.url="http://127.0.0.1:$port"
