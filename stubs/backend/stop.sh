#!/usr/bin/env bash
# stop.sh: stops the app's server replacement (stubs/backend) started by start.sh, by the PID in
# run/pid only. Does nothing when none is running.
DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PIDFILE="$DIR/run/pid"
[ -f "$PIDFILE" ] || exit 0
PID="$(cat "$PIDFILE")"
# Only a process that is this backend (its command line names Backend.java) is stopped.
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null && tr '\0' ' ' <"/proc/$PID/cmdline" 2>/dev/null | grep -q 'Backend\.java'; then
    kill "$PID"
    for _ in $(seq 1 20); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.25
    done
    kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
fi
rm -f "$PIDFILE"
exit 0
