#!/bin/sh
# Stops the sample LDAP directory that conf/ldap/start.sh started (by the pid it wrote).
cd "$(dirname "$0")/../.."
PID_FILE="${KXY_BUILD_DIR:-target}/ldap.pid"
[ -f "$PID_FILE" ] || { echo "LDAP directory not started by start.sh"; exit 0; }
kill "$(cat "$PID_FILE")" 2>/dev/null && echo "LDAP directory stopped (pid $(cat "$PID_FILE"))"
rm -f "$PID_FILE"
