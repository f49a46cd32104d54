#!/bin/bash
# Stops the stub servers started by start.sh and removes the veth pair and the namespace qvn.
cd "$(dirname "$0")/.."
P=target/stubs/stubs.pid
if [ -f $P ]; then
	pid=$(cat $P)
	if kill "$pid" 2>/dev/null; then
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		kill -9 "$pid" 2>/dev/null
	fi
	rm -f $P
fi
ip link del qvn0 2>/dev/null
ip netns del qvn 2>/dev/null
exit 0
