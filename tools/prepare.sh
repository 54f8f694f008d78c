#!/usr/bin/env bash
# Prepares what the Maven build needs besides Maven artifacts; run by the pom
# (exec-maven-plugin, initialize phase, after maven-dependency-plugin listed the AARs):
#   bash tools/prepare.sh --application-id ID --aar-list target/libs/aars.txt
# Installs Debian's aapt and framework-res when missing, then hands over to
# tools/prepare.py (AAR classes and res, aapt, R sources, Robolectric config).
# Everything it writes goes under target/.
set -euo pipefail
here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "prepare: installing aapt and android-framework-res (apt-get)" >&2
  SUDO=""
  if [ "$(id -u)" != 0 ] && command -v sudo >/dev/null 2>&1; then SUDO="sudo"; fi
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -qq >&2
  $SUDO apt-get install -y -qq aapt android-framework-res >&2
fi

PY="$(command -v python3 || true)"
[ -x /usr/bin/python3 ] && PY=/usr/bin/python3
exec "$PY" "$here/prepare.py" --framework-res "$FRAMEWORK_RES" "$@"
