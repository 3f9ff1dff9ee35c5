# Sourced by test.sh and start.sh: builds the stand-in server, starts it on a free local port
# (BACKEND_PORT), waits until it is ready and stops it when the calling script exits.
mvn -B -q -f stubs/server/pom.xml package -DskipTests
BACKEND_PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
mkdir -p target
java -jar stubs/server/target/standin-server.jar --server.port="$BACKEND_PORT" > target/server.log 2>&1 &
SERVER_PID=$!
trap 'kill $SERVER_PID 2>/dev/null || true' EXIT
for i in $(seq 1 120); do
  grep -q "STAND-IN SERVER READY" target/server.log && break
  kill -0 $SERVER_PID 2>/dev/null || { cat target/server.log; exit 1; }
  sleep 1
done
grep -q "STAND-IN SERVER READY" target/server.log || { cat target/server.log; exit 1; }
echo "stand-in server on port $BACKEND_PORT"
