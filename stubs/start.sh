#!/usr/bin/env bash
# Starts the stand-in game with the mod, then reads typed commands from standard input, one a line.
#   bash stubs/start.sh [--loader fabric|neoforge] [--mods yacl,iris,dh,voxy] [--backend opengl|vulkan]
#                       [--multiplayer] [--dir run] [--dh-no-proxy-texture]
# Defaults: fabric, no optional mods, opengl, singleplayer, game folder ./run (its config/ holds
# dynamic-clouds.json). Needs a display: xvfb-run -a bash stubs/start.sh ...
# Commands: frames N | shot FILE | config | close | click X Y | drag X1 Y1 X2 Y2 | scroll X Y AMOUNT |
#   key NAME | weather clear|rain|thunder | time TICKS | tp X Y Z | look YAW PITCH | glide on|off |
#   shaders on|off (with iris) | status | quit
# Builds first when needed (mvn -o package -DskipTests); BUILD_SUFFIX=-x builds into target-x/.
set -euo pipefail
if [[ "${1:-}" == "--help" || "${1:-}" == "-h" ]]; then sed -n '2,9p' "$0" | cut -c3-; exit 0; fi
top="$(cd "$(dirname "$0")/.." && pwd)"
S="${BUILD_SUFFIX:-}"
jar="$top/mod/target$S/dynamic-clouds-1.0.0.jar"
cpfile="$top/stubs/game/target$S/runtime.classpath"
if [[ ! -f "$jar" || ! -f "$cpfile" || -n "$(find "$top/src/main" "$top/stubs" "$top/pom.xml" -newer "$jar" -type f \
        -not -path '*/target*' -not -name start.sh -print -quit)" ]]; then
    (cd "$top" && mvn -q -B -o package -DskipTests -Dbuild.suffix="$S")
    dep=(org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile="$cpfile"
         -Dmdep.includeScope=runtime -Dbuild.suffix="$S" -pl stubs/game)
    (cd "$top" && { mvn -q -B -o "${dep[@]}" >/dev/null 2>&1 || mvn -q -B "${dep[@]}"; })
    touch "$jar"
fi
cp="$(cat "$cpfile")"
for m in game fabric neoforge modmenu yacl iris dh voxy; do cp="$cp:$top/stubs/$m/target$S/stub-$m-1.0.0.jar"; done
exec java -cp "$cp" -Dstandin.mod="$jar" net.minecraft.client.main.Main "$@"
