#!/usr/bin/env bash
# Starts the stand-in server in ./run with the built plug-in: ./run.sh [--clearlag]
# The update-service stand-in serves ./run/updates and the Updater is pointed at it;
# bStats' own switch is set off so nothing tries to reach the metrics service.
set -e
cd "$(dirname "$0")"
mkdir -p run/plugins/bStats run/updates/files
cp 003_itemstayput/target/ItemStayPut.jar run/plugins/
[ -f run/plugins/bStats/config.yml ] || printf 'enabled: false\n' > run/plugins/bStats/config.yml
cd run
exec java -jar ../stubs/target/server.jar --updates updates "$@"
