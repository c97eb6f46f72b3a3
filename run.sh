#!/usr/bin/env bash
# GLiJ's one entry point.
#   ./run.sh test          builds every module and runs all tests
#   ./run.sh ide [dir]     builds what is missing and starts the Eclipse IDE with the GLiJ plug-in on workspace dir
set -euo pipefail
cd "$(dirname "$0")"

# GLiJ needs a JDK 21 or newer: keep JAVA_HOME if it is one, else take the newest under /usr/lib/jvm.
java_feature() { "$1/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.specification.version = //p'; }
if [ -z "${JAVA_HOME:-}" ] || [ ! -x "$JAVA_HOME/bin/javac" ] || [ "$(java_feature "$JAVA_HOME")" -lt 21 ]; then
	JAVA_HOME=""
	for candidate in /usr/lib/jvm/*/; do
		candidate=${candidate%/}
		[ -x "$candidate/bin/javac" ] || continue
		feature=$(java_feature "$candidate")
		if [ "${feature:-0}" -ge 21 ] && { [ -z "$JAVA_HOME" ] || [ "$feature" -gt "$(java_feature "$JAVA_HOME")" ]; }; then
			JAVA_HOME=$candidate
		fi
	done
	[ -n "$JAVA_HOME" ] || { echo "GLiJ needs a JDK 21 or newer: set JAVA_HOME to one" >&2; exit 1; }
fi
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"

case "${1:-test}" in
	test)
		mvn -B clean verify
		;;
	ide)
		eclipse=ide/target/eclipse
		if [ ! -f "$eclipse/configuration/config.ini" ] || [ ! -f example/lib/joml.jar ]; then
			mvn -B -q install -DskipTests
		fi
		workspace=$(realpath -m "${2:-workspace}")
		launch=("$JAVA_HOME/bin/java" -jar "$(ls "$eclipse"/plugins/org.eclipse.equinox.launcher_*.jar)"
			-configuration "$eclipse/configuration" -data "$workspace" -consoleLog -clean)
		if [ -z "${DISPLAY:-}" ]; then
			exec xvfb-run -a -s "-screen 0 1600x1000x24" "${launch[@]}"
		fi
		exec "${launch[@]}"
		;;
	*)
		echo "usage: $0 test | ide [workspace]" >&2
		exit 2
		;;
esac
