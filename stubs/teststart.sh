#!/usr/bin/env bash
# The start of TestStart, run as its user runs it: builds if needed, has standin.TestBench (the
# stand-in for the certification centre) lay out the working folder, starts standin.FpsuServer (the
# stand-in for the FPSU server) on port 11000, passed to TestStart as fpsu.port, runs TestStart ARG
# there and prints log.txt.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
jar=target/iccryptotools-1.0-SNAPSHOT.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml src/main stubs/java -newer "$jar" -type f | head -n 1)" ]; then
    mvn -B -q -DskipTests package
fi
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ]; then
    mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
fi
cp="$root/target/classes:$(cat target/classpath.txt)"
run="$root/target/teststart/run"
if [ ! -d "$run" ]; then
    java -cp "$cp" standin.TestBench "$run"
fi
java -cp "$cp" standin.FpsuServer 11000 "$run/fpsu" &
fpsu=$!
trap 'kill $fpsu 2>/dev/null || true' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/11000) 2>/dev/null && break
    sleep 0.1
done
(cd "$run" && java -Dfpsu.address=127.0.0.1 -Dfpsu.port=11000 -cp "$cp" ru.galtelin.iccryptotools.TestStart "$@")
cat "$run/log.txt"
