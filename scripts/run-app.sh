#!/usr/bin/env bash
# Starts the app as a user would: builds if needed, then runs MainActivity under Robolectric with the stub
# backend, through the launcher src/test/java/com/example/AppHost.kt (the host's part only). Actions come
# from the file given as $1, else from standard input, one a line (see AppHost.kt). After each action the
# screen's texts are printed and a screenshot is saved under target/run-app/.
set -euo pipefail
cd "$(dirname "$0")/.."
CP=target/test-classpath.txt
if [ ! -f "$CP" ] || [ -n "$(find src stubs scripts pom.xml -newer "$CP" -print -quit)" ]; then
  mvn -B -q -o test-compile dependency:build-classpath -Dmdep.outputFile="$CP" -Dmdep.includeScope=test >&2 ||
    mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile="$CP" -Dmdep.includeScope=test >&2
fi
# Robolectric's native graphics (needed for screenshots) ship for x86_64 Linux only.
MODE=LEGACY; [ "$(uname -m)" = x86_64 ] && MODE=NATIVE
exec java -cp "target/test-classes:target/classes:$(cat "$CP")" \
  -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=$MODE \
  -Dstub.keystore=target/stub-tls.p12 -Djavax.net.ssl.trustStore=target/stub-tls.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  ${1:+-Dhost.actions="$1"} com.example.AppHost
