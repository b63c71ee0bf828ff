#!/usr/bin/env bash
# Starts a real Eclipse IDE workbench (Eclipse 4.32 bundles from Maven Central) with the plug-in
# installed, and the task server replacement beside it (under Xvfb when there is no display).
# usage: tools/run-ide.sh [extra eclipse args]
set -euo pipefail
source "$(dirname "$0")/env.sh"
trap stop_all EXIT
HERE=$ROOT/runtime
RT=${RT:-$RUN/ide}
MVN=$ROOT/tools/mvn.sh
"$MVN" -B -q -f "$ROOT/pom.xml" -DskipTests clean verify
case "$(uname -m)" in
  x86_64|amd64) SWT_ARCH=x86_64 ;;
  aarch64|arm64) SWT_ARCH=aarch64 ;;
  *) echo "unsupported arch $(uname -m)"; exit 1 ;;
esac
rm -rf "$RT"; mkdir -p "$RT/plugins" "$RT/configuration"
"$MVN" -B -q -f "$HERE/pom.xml" ${MAVEN_ARGS_EXTRA:-} \
  org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory="$RT/plugins" -DincludeScope=runtime
cp "$ROOT"/jallelia.cn/target/jallelia.cn-*.jar "$RT/plugins/"
# keep only this CPU's SWT fragment
for f in "$RT"/plugins/org.eclipse.swt.gtk.linux.*.jar; do
  case "$f" in *".$SWT_ARCH-"*) ;; *) rm -f "$f" ;; esac
done
# Plain (non-OSGi) jars: wrap the few Eclipse needs under their Orbit names, drop the rest.
wrap() { # jar bsn version
  local jar=$1 bsn=$2 ver=$3 pk
  pk=$(unzip -Z1 "$jar" | { grep '\.class$' || true; } | sed 's#/[^/]*$##' | sort -u | tr / . | sed "s/\$/;version=\"$ver\"/" | paste -sd, -)
  printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n' "$bsn" "$ver" > "$RT/mf.tmp"
  [ -n "$pk" ] && echo "Export-Package: $pk" | fold -w 69 | sed '2,$s/^/ /' >> "$RT/mf.tmp"
  jar --update --file "$jar" --manifest "$RT/mf.tmp" 2>/dev/null
}
for f in "$RT"/plugins/*.jar; do
  mf=$(unzip -p "$f" META-INF/MANIFEST.MF 2>/dev/null || true)
  if grep -q '^Bundle-SymbolicName' <<<"$mf"; then continue; fi
  b=$(basename "$f" .jar)
  case "$b" in
    batik-*-1.17)            a=${b%-1.17}; wrap "$f" "org.apache.${a//-/.}" 1.17.0 ;;
    xmlgraphics-commons-2.9) wrap "$f" org.apache.xmlgraphics.commons 2.9.0 ;;
    xml-apis-ext-1.3.04)     wrap "$f" org.w3c.css.sac 1.3.4 ;;
    jdom-1.1.3)              wrap "$f" org.jdom 1.1.3 ;;
    javacsv-2.0)             wrap "$f" net.sourceforge.javacsv 2.0.0 ;;
    *) rm -f "$f" ;;   # not needed at runtime (animal-sniffer etc.)
  esac
done
rm -f "$RT"/plugins/*macosx*.jar "$RT"/plugins/*cocoa*.jar "$RT"/plugins/*win32*.jar "$RT"/plugins/org.eclipse.equinox.launcher-*.jar "$RT"/plugins/junit-*.jar "$RT"/plugins/opentest4j-*.jar "$RT"/plugins/apiguardian-*.jar
OSGI=$(ls "$RT"/plugins/org.eclipse.osgi-[0-9]*.jar)
bundles=""
for f in "$RT"/plugins/*.jar; do
  [ "$f" = "$OSGI" ] && continue
  n=$(basename "$f")
  case "$n" in
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s="@2:start" ;;
    org.eclipse.core.runtime-*) s="@4:start" ;;
    *) s="" ;;
  esac
  bundles="$bundles,reference:file:$f$s"
done
cat > "$RT/configuration/config.ini" <<INI
osgi.bundles=${bundles#,}
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$OSGI
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.product=org.eclipse.platform.ide
osgi.instance.area=$RT/workspace
osgi.instance.area.default=$RT/workspace
INI
echo "$(ls "$RT"/plugins | wc -l) bundles in $RT/plugins"
start_display
start_stub "$RUN/ide-store"
vm_args
echo "Task server replacement on 127.0.0.1:$STUB_PORT (log: .run/ide-store/server.log)."
echo "A login code, with the task's case projects put in the case folder:"
echo "  java -cp $JSON_JAR stubs/TaskServer.java code TASK_ID WORKER_ID stubs/data ~/.jallelia/download"
# shellcheck disable=SC2086
env "webdriver.chrome.bin=$ROOT/tools/chromium.sh" java -Xmx1g $JALLELIA_VM_ARGS -jar "$OSGI" -configuration "$RT/configuration" -data "$RT/workspace" -consoleLog -clean $JALLELIA_APP_ARGS "$@"
