#!/bin/sh
# Stand-in for RDA's rda.pl in the made-up RDA_HOME of the tests: the work is done by rda.sh
exec "$(dirname "$0")/rda.sh" "$@"
