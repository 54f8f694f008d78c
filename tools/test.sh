#!/usr/bin/env bash
# Builds the app and runs its tests under Robolectric (the README's test command): the default
# suite, then the class that needs the UZS app's application id in a run under that id.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp test
mvn -B -ntp test -DapplicationId=ab.exchangerateuz -Dtest=UzAppTest
