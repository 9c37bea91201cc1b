#!/usr/bin/env bash
# Starts the app: builds it, starts the stand-in server (stubs/server) on 127.0.0.1 with stubs/server/seed.json,
# and runs the app under Robolectric, its host here, from the launcher activity through sign-in to the home screen.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
