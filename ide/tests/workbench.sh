#!/usr/bin/env bash
# Runs the GLiJ workbench tests inside the assembled IDE (under Xvfb when there is no display);
# fails unless they all ran and passed. Usage: workbench.sh JAVA TARGET_DIR EXAMPLE_DIR
set -euo pipefail
java=$1 target=$2 example=$(realpath "$3")
eclipse=$target/eclipse results=$target/workbench-tests.txt workspace=$target/workbench-workspace
rm -rf "$workspace" "$results"
launch=("$java" -Dglij.tests.results="$results" -Dglij.example="$example"
	-jar "$(ls "$eclipse"/plugins/org.eclipse.equinox.launcher_*.jar)"
	-configuration "$eclipse/configuration-tests" -data "$workspace" -consoleLog -clean)
if [ -z "${DISPLAY:-}" ]; then
	launch=(xvfb-run -a -s "-screen 0 1600x1000x24" "${launch[@]}")
fi
timeout 1200 "${launch[@]}" || true
[ -f "$results" ] || { echo "The workbench tests did not run"; exit 1; }
grep -q "^workbench: [0-9]* passed, 0 failed$" "$results"
