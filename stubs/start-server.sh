#!/bin/bash
# Starts the stand-in HTTP server (stubs/stubserver/StubServer.java) in the background.
# Needs root for ports 80 and 443. Writes its PID to target/stubserver.pid, its log to target/stubserver.log.
cd "$(dirname "$0")/.." || exit 1
mkdir -p target
ports_up() {
  for port in 80 8000 8080 443; do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || return 1
  done
}
if ports_up; then
  echo "stub server already listening"
  exit 0
fi
if [ -f target/stubserver.pid ] && kill -0 "$(cat target/stubserver.pid)" 2>/dev/null; then
  echo "stub server already running (pid $(cat target/stubserver.pid))"
  exit 0
fi
nohup java stubs/stubserver/StubServer.java > target/stubserver.log 2>&1 &
echo $! > target/stubserver.pid
for i in $(seq 1 60); do
  if ports_up; then
    echo "stub server up (pid $(cat target/stubserver.pid))"
    exit 0
  fi
  kill -0 "$(cat target/stubserver.pid)" 2>/dev/null || break
  sleep 1
done
echo "stub server did not start, see target/stubserver.log" >&2
cat target/stubserver.log >&2
exit 1
