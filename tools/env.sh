# Sourced by test.sh and run-ide.sh: the display, the task server replacement and the JVM options
# that the IDE and the tests share.
ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
MAVEN_REPO=${MAVEN_REPO:-$HOME/.m2/repository}
JSON_JAR=$MAVEN_REPO/org/json/json/20240303/json-20240303.jar
# selenium-java with its dependencies: the Selenium sample's build path, through the JDT variable M2_REPO
SELENIUM_JAR=$MAVEN_REPO/org/seleniumhq/selenium/selenium-java/3.141.59/selenium-java-3.141.59.jar
# what the runs leave: the replacement's uploads, the test user's home, the IDE
RUN=$ROOT/.run

# Xvfb when there is no display
start_display() {
  if [ -z "${DISPLAY:-}" ]; then
    local n=${JALLELIA_DISPLAY:-77}
    Xvfb ":$n" -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 &
    XVFB_PID=$!
    export DISPLAY=":$n"
    sleep 2
  fi
}

# The task server replacement on a free local port, its uploads in $1
start_stub() {
  local store=$1
  [ -f "$JSON_JAR" ] || "$ROOT/tools/mvn.sh" -B -q dependency:get -Dartifact=org.json:json:20240303 -Dtransitive=false
  STUB_PORT=${STUB_PORT:-$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
  mkdir -p "$store"
  java -cp "$JSON_JAR" "$ROOT/stubs/TaskServer.java" serve "$STUB_PORT" "$ROOT/stubs/data" "$store" > "$store/server.log" 2>&1 &
  STUB_PID=$!
  for _ in $(seq 1 60); do
    grep -q "Task server replacement" "$store/server.log" 2>/dev/null && break
    sleep 0.5
  done
}

stop_all() {
  [ -n "${STUB_PID:-}" ] && kill "$STUB_PID" 2>/dev/null || true
  [ -n "${XVFB_PID:-}" ] && kill "$XVFB_PID" 2>/dev/null || true
}

# JVM options of the IDE and of the tests: the plug-in's server URLs go to the replacement through
# the HTTP proxy settings, and NullPointerException keeps Java 8's null message (Timing relies on it).
# The IDE's network bundle sets the proxy properties from its preferences, so they say the same.
# Selenium finds Debian's chromedriver by its system property (Chromium: tools/chromium.sh).
# The case projects name JUnit 4 and selenium-java on their build path through the classpath
# variable M2_REPO.
vm_args() {
  JALLELIA_VM_ARGS="-XX:-ShowCodeDetailsInExceptionMessages -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$STUB_PORT"
  JALLELIA_VM_ARGS="$JALLELIA_VM_ARGS -Dwebdriver.chrome.driver=/usr/bin/chromedriver"
  [ -f "$SELENIUM_JAR" ] || "$ROOT/tools/mvn.sh" -B -q dependency:get -Dartifact=org.seleniumhq.selenium:selenium-java:3.141.59
  [ -f "$MAVEN_REPO/junit/junit/4.13.2/junit-4.13.2.jar" ] && [ -f "$MAVEN_REPO/org/hamcrest/hamcrest-core/1.3/hamcrest-core-1.3.jar" ] \
    || "$ROOT/tools/mvn.sh" -B -q dependency:get -Dartifact=junit:junit:4.13.2
  mkdir -p "$RUN"
  cat > "$RUN/proxy.ini" <<INI
org.eclipse.core.net/proxiesEnabled=true
org.eclipse.core.net/systemProxiesEnabled=false
org.eclipse.core.net/proxyData/HTTP/host=127.0.0.1
org.eclipse.core.net/proxyData/HTTP/port=$STUB_PORT
org.eclipse.jdt.core/org.eclipse.jdt.core.classpathVariable.M2_REPO=$MAVEN_REPO
INI
  JALLELIA_APP_ARGS="-pluginCustomization $RUN/proxy.ini"
}
