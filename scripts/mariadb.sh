#!/usr/bin/env bash
# Starts a private MariaDB server for runs and tests: 127.0.0.1:${TXC_DB_PORT:-3307}, its own data directory,
# database txc_test, user txc / password txc. Table names are case-insensitive (lower_case_table_names=1):
# the SQL visitors write table names in upper case. Installs MariaDB from Debian's packages when absent. Idempotent.
set -euo pipefail
PORT=${TXC_DB_PORT:-3307}
DIR=${TXC_DB_DIR:-/tmp/txc-mariadb}
if ! command -v mariadbd >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
sql() { mariadb --protocol=socket -S "$DIR/mysqld.sock" -uroot "$@"; }
if sql -e 'SELECT 1' >/dev/null 2>&1; then
    echo "MariaDB already running on 127.0.0.1:$PORT"
    exit 0
fi
mkdir -p "$DIR"
if [ ! -d "$DIR/data/mysql" ]; then
    mariadb-install-db --user=root --datadir="$DIR/data" --auth-root-authentication-method=socket \
        --lower-case-table-names=1 >/dev/null
fi
nohup mariadbd --user=root --datadir="$DIR/data" --port="$PORT" --bind-address=127.0.0.1 \
    --socket="$DIR/mysqld.sock" --pid-file="$DIR/mysqld.pid" --log-error="$DIR/error.log" \
    --lower-case-table-names=1 --skip-name-resolve --max-connections=500 >/dev/null 2>&1 &
for _ in $(seq 1 60); do
    sql -e 'SELECT 1' >/dev/null 2>&1 && break
    sleep 1
done
sql <<'SQL'
CREATE DATABASE IF NOT EXISTS txc_test;
CREATE USER IF NOT EXISTS 'txc'@'127.0.0.1' IDENTIFIED BY 'txc';
CREATE USER IF NOT EXISTS 'txc'@'localhost' IDENTIFIED BY 'txc';
GRANT ALL ON txc_test.* TO 'txc'@'127.0.0.1';
GRANT ALL ON txc_test.* TO 'txc'@'localhost';
SQL
echo "MariaDB running on 127.0.0.1:$PORT (database txc_test, user txc)"
