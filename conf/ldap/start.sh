#!/bin/sh
# Starts the sample LDAP directory in the background: the UnboundID in-memory directory server
# (no schema checking) on port ${KXY_LDAP_PORT:-10389}, seeded from conf/ldap/seed.ldif, with the
# sign-on cn=manager / secret of conf/config.xml; reads, adds and changes need that sign-on.
# Needs the class path that the Maven build writes (target/classpath.txt; another build folder
# with KXY_BUILD_DIR). Pid in <build folder>/ldap.pid, output in <build folder>/ldap.log;
# conf/ldap/stop.sh stops it. Nothing is kept: each start begins again from the seed.
set -e
cd "$(dirname "$0")/../.."
PORT=${KXY_LDAP_PORT:-10389}
BUILD=${KXY_BUILD_DIR:-target}
PID_FILE="$BUILD/ldap.pid"
LOG="$BUILD/ldap.log"
if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
	echo "LDAP directory already running (pid $(cat "$PID_FILE"))"
	exit 0
fi
[ -f "$BUILD/classpath.txt" ] || { echo "$BUILD/classpath.txt missing: build first (mvn -B test)" >&2; exit 1; }
nohup java -cp "$(cat "$BUILD/classpath.txt")" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
	--port "$PORT" --baseDN dc=candle,dc=com --ldifFile conf/ldap/seed.ldif \
	--additionalBindDN cn=manager --additionalBindPassword secret \
	--authenticationRequiredOperationType add --authenticationRequiredOperationType compare \
	--authenticationRequiredOperationType delete --authenticationRequiredOperationType modify \
	--authenticationRequiredOperationType modify-dn --authenticationRequiredOperationType search \
	>"$LOG" 2>&1 </dev/null &
echo $! >"$PID_FILE"
i=0
until grep -qs "Listening for client connections" "$LOG"; do
	i=$((i + 1))
	if [ $i -gt 150 ] || ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
		echo "LDAP directory did not start:" >&2
		cat "$LOG" >&2
		exit 1
	fi
	sleep 0.2
done
echo "LDAP directory started on port $PORT (pid $(cat "$PID_FILE"))"
