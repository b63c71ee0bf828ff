#!/usr/bin/env bash
# Runs Maven 3.9 (Tycho 4 needs it). When missing it is fetched from Maven Central as the artifact
# org.apache.maven:apache-maven:3.9.16:tar.gz:bin with the machine's own Maven, run in a folder
# without a pom.xml (the project's root pom needs Tycho, which the older Maven can't load).
set -euo pipefail
V=3.9.16
MAVEN_DIR=${JALLELIA_MAVEN_DIR:-$HOME/.cache/jallelia/apache-maven-$V}
if [ ! -x "$MAVEN_DIR/bin/mvn" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:$V:tar.gz:bin -DoutputDirectory="$tmp")
  mkdir -p "$(dirname "$MAVEN_DIR")"
  tar xzf "$tmp/apache-maven-$V-bin.tar.gz" -C "$(dirname "$MAVEN_DIR")"
  rm -rf "$tmp"
fi
exec "$MAVEN_DIR/bin/mvn" "$@"
