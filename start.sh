#!/usr/bin/env bash
# Starts AlleLio with the stand-ins from stubs/: the ELM327 adapter (Wi-Fi on a TCP port, serial on
# /dev/ttyUSB7 through socat), the online DTC, car-facts and VIN-decode servers, and the `cmd` shell.
set -u
cd "$(dirname "$0")"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
serve() {  # serve NAME: starts stubs/NAME.py on a free port and prints the port
    local out; out=$(mktemp)
    python3 "stubs/$1.py" --port 0 >"$out" 2>&1 & pids+=($!)
    for _ in $(seq 50); do [ -s "$out" ] && break; sleep 0.1; done
    head -n1 "$out"
}
elm=$(serve elm327); dtc=$(serve dtc_api); facts=$(serve carfacts); vpic=$(serve vpic)
echo "ELM327 stand-in (Wi-Fi): 127.0.0.1:$elm"
if command -v socat >/dev/null 2>&1; then
    socat pty,link=/dev/ttyUSB7,raw,echo=0 "tcp:127.0.0.1:$elm" & pids+=($!)
    echo "ELM327 stand-in (serial): /dev/ttyUSB7"
fi
export PATH="$PWD/stubs:$PATH"
mvn -q -B -ntp compile exec:java \
    -Dallelio.dtcApi="http://127.0.0.1:$dtc" \
    -Dallelio.factsApi="http://127.0.0.1:$facts" \
    -Dallelio.vpicApi="http://127.0.0.1:$vpic"
