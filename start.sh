#!/bin/bash
# Starts the app under Robolectric beside the web API replacement; commands on standard input (README).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
    -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test < /dev/null
exec java -cp "target/test-classes:target/classes:$(cat target/cp.txt)" "$@" phone.Start
