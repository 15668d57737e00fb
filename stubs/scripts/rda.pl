#!/bin/sh
# Stand-in for RDA's rda.pl in a made-up RDA_HOME: the work is done by rda.sh
exec "$(dirname "$0")/rda.sh" "$@"
