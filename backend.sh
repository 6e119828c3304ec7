#!/usr/bin/env bash
# Starts or stops the backend with its stand-ins (see README):
#   ./backend.sh start      Oracle stand-in (H2), MES stand-in, Payara domain, JDBC pools, WAR
#   ./backend.sh stop       all of it
#   ./backend.sh stop-db    only the Oracle stand-in's server (its data stays)
#   ./backend.sh start-db   that server again
# Ports: HTTP 8080, admin 4848 (Payara), H2_PORT (9092), MES_PORT (8070).
set -euo pipefail
ROOT=$(cd "$(dirname "$0")" && pwd)
PAYARA=$ROOT/003_prilerix/target/payara5
ASADMIN=$PAYARA/bin/asadmin
H2_JAR=$PAYARA/h2db/bin/h2.jar
RUN=$ROOT/target/run
H2_PORT=${H2_PORT:-9092}
MES_PORT=${MES_PORT:-8070}

stop_pid() {
  if [ -f "$RUN/$1.pid" ]; then
    local pid
    pid=$(cat "$RUN/$1.pid")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    rm -f "$RUN/$1.pid"
  fi
}

wait_port() {
  for _ in $(seq 1 60); do
    (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.5
  done
  echo "nothing listens on port $1" >&2
  return 1
}

start_db() {
  nohup java -cp "$H2_JAR" org.h2.tools.Server -tcp -tcpPort "$H2_PORT" -baseDir "$RUN/h2" \
    > "$RUN/h2.log" 2>&1 &
  echo $! > "$RUN/h2.pid"
  wait_port "$H2_PORT"
}

stop() {
  [ -x "$ASADMIN" ] && "$ASADMIN" stop-domain >/dev/null 2>&1 || true
  stop_pid mes
  stop_pid h2
}

start() {
  if [ ! -f "$ROOT/003_prilerix/target/backend.war" ] || [ ! -x "$ASADMIN" ]; then
    echo "build first: mvn -B package -DskipTests" >&2
    exit 1
  fi
  stop
  mkdir -p "$RUN"

  # Oracle stand-in: a fresh H2 database in Oracle mode with the schema and the sample plant
  rm -rf "$RUN/h2"
  java -cp "$H2_JAR" org.h2.tools.RunScript -url "jdbc:h2:$RUN/h2/mes;MODE=Oracle" -user mes -password mes \
    -script "$ROOT/stubs/oracle/schema.sql"
  start_db

  # MES (IMSAPI) stand-in
  nohup java -cp "$ROOT/stubs/target/stubs-1.0.0.jar:$ROOT/stubs/target/lib/*" com.prilerix.stubs.MesStandIn \
    "$MES_PORT" "$ROOT/stubs/mes-accounts.properties" "$ROOT/stubs/target/webstart" > "$RUN/mes.log" 2>&1 &
  echo $! > "$RUN/mes.pid"
  wait_port "$MES_PORT"

  # Payara: the stand-in DataSource goes into the domain's lib before the domain starts
  cp "$ROOT/stubs/target/stubs-1.0.0.jar" "$PAYARA/glassfish/domains/domain1/lib/"
  "$ASADMIN" start-domain
  local current
  current=$("$ASADMIN" list-jvm-options | grep -- "^-Dhmi.imsapi.baseUrl=" || true)
  if [ "$current" != "-Dhmi.imsapi.baseUrl=http://localhost:$MES_PORT" ]; then
    [ -z "$current" ] || "$ASADMIN" delete-jvm-options -- "${current//:/\\:}"
    "$ASADMIN" create-jvm-options -- "-Dhmi.imsapi.baseUrl=http\\://localhost\\:$MES_PORT"
    "$ASADMIN" restart-domain
  fi
  for ds in dsMesMiiNJTA dsTranNJTA dsCustNJTA; do
    if ! "$ASADMIN" list-jdbc-resources | grep -x "$ds" >/dev/null; then
      "$ASADMIN" create-jdbc-connection-pool --restype javax.sql.DataSource \
        --isconnectvalidatereq=true --validationmethod=auto-commit \
        --datasourceclassname com.prilerix.stubs.OracleStandInDataSource \
        --property "URL=jdbc\\:h2\\:tcp\\://localhost\\:$H2_PORT/mes;MODE\\=Oracle:User=mes:Password=mes" \
        "${ds}Pool"
      "$ASADMIN" create-jdbc-resource --connectionpoolid "${ds}Pool" "$ds"
    fi
  done
  "$ASADMIN" deploy --force=true --name backend --contextroot backend "$ROOT/003_prilerix/target/backend.war"
  echo "backend: http://localhost:8080/backend  log: $PAYARA/glassfish/domains/domain1/logs/server.log"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  start-db) start_db ;;
  stop-db) stop_pid h2 ;;
  *) echo "usage: $0 start|stop|start-db|stop-db" >&2; exit 2 ;;
esac
