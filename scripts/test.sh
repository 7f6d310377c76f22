#!/usr/bin/env bash
# Gets what the tests need (a private MariaDB with the undo table) and builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/mariadb.sh
mariadb --protocol=socket -S "${TXC_DB_DIR:-/tmp/txc-mariadb}/mysqld.sock" -uroot txc_test < src/main/resources/txc_undo_log.sql
mvn -B package "$@"
