#!/bin/sh
# Stand-in for the WiFi module's host: puts module.py on its own host, a network namespace
# joined to this machine by a veth pair, so nothing it does leaves the machine.
#   netns.sh up|down|status     (root; idempotent)
# Host side mcveth0 10.213.7.1/30, module mcveth1 10.213.7.2/30 (MAC 02:4d:43:07:00:02) in netns
# mcmodule; broadcast 10.213.7.3. Route 228.0.0.0/8 dev mcveth0 keeps the smart-config multicast
# on that link. Module output: $RUN/module.log, pid: $RUN/module.pid.
NS=mcmodule HIF=mcveth0 MIF=mcveth1 NET=10.213.7
RUN=${MC_MODULE_RUN:-/tmp/mcmodule}
DIR=$(cd "$(dirname "$0")" && pwd)
PY=/usr/bin/python3; [ -x $PY ] || PY=python3

running() {
    pid=$(cat "$RUN/module.pid" 2>/dev/null) && grep -q module.py "/proc/$pid/cmdline" 2>/dev/null
}

case "$1" in
up)
    set -e
    if ! ip netns list | grep -qw $NS; then
        if ip -4 route | grep -v "dev $HIF" | grep -q "^$NET\."; then
            echo "$NET.0/30 is already routed here; pick another NET in $0" >&2; exit 1
        fi
        ip netns add $NS
    fi
    if ! ip link show $HIF >/dev/null 2>&1; then
        ip link add $HIF type veth peer name $MIF netns $NS
        ip addr add $NET.1/30 brd + dev $HIF
        ip -n $NS link set $MIF address 02:4d:43:07:00:02
        ip -n $NS addr add $NET.2/30 brd + dev $MIF
    fi
    ip link set $HIF up
    ip -n $NS link set lo up
    ip -n $NS link set $MIF up
    ip route replace 228.0.0.0/8 dev $HIF
    mkdir -p "$RUN"
    if ! running; then
        rm -f "$RUN/state.properties" "$RUN/module.pid"
        MC_MODULE_RUN="$RUN" MC_MODULE_IF=$MIF setsid ip netns exec $NS $PY "$DIR/module.py" \
            >>"$RUN/module.log" 2>&1 </dev/null &
        i=0
        until [ -s "$RUN/state.properties" ]; do
            i=$((i + 1)); [ $i -lt 100 ] || { echo "module did not start, see $RUN/module.log" >&2; exit 1; }
            sleep 0.05
        done
    fi
    ;;
down)
    running && kill "$pid" && sleep 0.2
    rm -f "$RUN/module.pid"
    ip link del $HIF 2>/dev/null || true
    ip netns del $NS 2>/dev/null || true
    ;;
status)
    ip netns list | grep -qw $NS && ip link show $HIF >/dev/null 2>&1 && running
    ;;
*)
    echo "usage: $0 up|down|status" >&2; exit 2
    ;;
esac
