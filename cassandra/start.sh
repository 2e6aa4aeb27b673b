#!/usr/bin/env bash
# Starts a single-node Cassandra 5.0 on 127.0.0.1:9042 (user cassandra, password cassandra) in the
# background, with its data under cassandra/data, unless one answers there already; waits until it
# takes logins, then makes the keyspace named as the first argument, if any (config/Cassandra.conf
# connects to one).
set -e
cd "$(dirname "$0")"
[ -d lib ] || mvn -q -B dependency:copy-dependencies -DoutputDirectory=lib
if ! (echo > /dev/tcp/127.0.0.1/9042) 2> /dev/null; then
    opens="java.lang.module jdk.internal.loader jdk.internal.ref jdk.internal.reflect jdk.internal.math jdk.internal.module jdk.internal.util.jar sun.nio.ch java.io java.nio java.util.concurrent java.util java.util.concurrent.atomic java.lang java.math java.lang.reflect java.net"
    flags="-Djava.security.manager=allow --add-opens jdk.management/com.sun.management.internal=ALL-UNNAMED"
    for p in $opens; do flags="$flags --add-opens java.base/$p=ALL-UNNAMED"; done
    for e in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.management.rmi/com.sun.jmx.remote.internal.rmi java.rmi/sun.rmi.registry java.rmi/sun.rmi.server java.sql/java.sql java.base/java.lang.ref jdk.unsupported/sun.misc; do
        flags="$flags --add-exports $e=ALL-UNNAMED"
    done
    # A new data folder gets its superuser role just after startup; an old one has it already.
    ready="Startup complete"
    [ -d data ] || ready="Created default superuser role"
    nohup java -Xmx1g $flags -Dcassandra.config="file://$PWD/cassandra.yaml" -Dcassandra-foreground=true \
        -Dcassandra.storagedir="$PWD/data" -Dcassandra.superuser_setup_delay_ms=0 \
        -cp 'lib/*' org.apache.cassandra.service.CassandraDaemon > cassandra.log 2>&1 &
    for i in $(seq 120); do
        grep -q "$ready" cassandra.log && break
        [ "$i" = 120 ] && { echo "Cassandra did not start; see cassandra/cassandra.log" >&2; exit 1; }
        sleep 1
    done
fi
[ -n "$1" ] || exit 0
# The driver that the server ships with makes the keyspace.
jshell -q --class-path "$(printf '%s:' lib/*.jar)" - > keyspace.log 2>&1 <<JSH
boolean made = false;
try (var cluster = com.datastax.driver.core.Cluster.builder().addContactPoint("127.0.0.1").withCredentials("cassandra", "cassandra").build()) { cluster.connect().execute("CREATE KEYSPACE IF NOT EXISTS $1 WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}"); made = true; }
/exit made ? 0 : 1
JSH
