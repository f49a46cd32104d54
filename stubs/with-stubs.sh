#!/bin/bash
# Runs a command with the stub servers up: start.sh, the command, stop.sh; exits with the command's code.
d=$(dirname "$0")
"$d/start.sh" || { "$d/stop.sh"; exit 1; }
"$@"
rc=$?
"$d/stop.sh"
exit $rc
