#!/bin/sh
# Stand-in for RDA's rda.sh in a made-up RDA_HOME ($RDA_HOME/rda.sh). It answers from the
# files of RDA_HOME: profiles/<name>.prf (line 1 its title, line 2 its modules) and
# modules/<name>.mod (line 1 its title, then the shell commands it collects with).
# A run writes RDA_<module>.txt per module in the directory named by -s, the setup
# file <setup>.cfg, and with the P flag a zip RDA.<setup>.zip next to them (env JAR,
# else the jar on the PATH).
JAR=${JAR:-jar}
RDA_HOME=$(cd "$(dirname "$0")" && pwd)
title() { head -1 "$1"; }
flags=""; setup=""; profile=""; modules=""; list=""; man=""
while [ $# -gt 0 ]; do
  case "$1" in
    -V) echo "RDA 8.20.19.10.1 (build 2019-10-01) - Remote Diagnostic Agent"; exit 0 ;;
    -cv) echo "Checking the RDA installation ..."
         for f in "$RDA_HOME"/modules/*.mod; do [ -r "$f" ] || { echo "Missing module file $f"; exit 1; }; done
         echo "No issues found in the RDA installation"; exit 0 ;;
    -h) echo "Usage: rda.sh [-cdfilntvwxyCDILRSV] [-e list] [-m dir] [-p prof] [-s name] [module...]"
        echo "  -L profiles|modules  list the profiles or modules"
        echo "  -M topic             show the manual page of a module or profile"
        echo "  -p prof              run the modules of a profile"
        echo "  -s name              setup (and output) name"
        echo "  -V                   show the version"; exit 0 ;;
    -L) list="$2"; shift ;;
    -M) man="$2"; shift ;;
    -s) setup="$2"; shift ;;
    -p) profile="$2"; shift ;;
    -e*) ;;
    -*) flags="$flags${1#-}" ;;
    *) modules="$modules $(echo "$1" | tr ',' ' ')" ;;
  esac
  shift
done
if [ -n "$list" ]; then
  case "$list" in
    profiles|profile) dir=profiles; ext=prf ;;
    *) dir=modules; ext=mod ;;
  esac
  echo "Available $dir:"
  for f in "$RDA_HOME/$dir"/*.$ext; do
    [ -r "$f" ] && printf '  %-33s%s\n' "$(basename "$f" .$ext)" "$(title "$f")"
  done
  exit 0
fi
if [ -n "$man" ]; then
  for f in "$RDA_HOME/modules/$man.mod" "$RDA_HOME/profiles/$man.prf"; do
    if [ -r "$f" ]; then echo "NAME"; echo "    $man - $(title "$f")"; exit 0; fi
  done
  echo "No manual page for $man"; exit 1
fi
if [ -n "$profile" ]; then
  p=$(ls "$RDA_HOME"/profiles/*.prf 2>/dev/null | grep -i "/$profile.prf$" | head -1)
  [ -z "$p" ] && { echo "Error: unknown profile $profile"; exit 1; }
  modules="$modules $(sed -n 2p "$p" | tr ',' ' ')"
fi
[ -z "$modules" ] && { echo "Error: no module to run"; exit 1; }
[ -z "$setup" ] && setup="$PWD/setup"
mkdir -p "$setup"
echo "# setup of $(date)" > "$setup.cfg"
echo "Processing Initialization module ..."
for m in $modules; do
  f="$RDA_HOME/modules/$m.mod"
  [ -r "$f" ] || { echo "Error: unknown module $m"; exit 1; }
  echo "Processing $m module ..."
  echo "RDA_MODULE=$m" >> "$setup.cfg"
  sed 1d "$f" | sh > "$setup/RDA_$m.txt" 2>&1
done
case "$flags" in
  *P*) zip="$(dirname "$setup")/RDA.$(basename "$setup").zip"
       "$JAR" cfM "$zip" -C "$setup" .
       echo "Packaging the reports in $zip" ;;
esac
echo "Processing End module ..."
exit 0
