#!/usr/bin/env bash
# Starts the project's own MariaDB instance (own data folder, port 13306 on 127.0.0.1),
# installs mariadb-server from Debian's packages when it is missing, creates the database
# and its user and loads src/main/resources/schema.sql and data.sql. Running it twice is harmless.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
DATA=$ROOT/.mariadb/data
RUN=$ROOT/.mariadb/run
PORT=${DIS_DB_PORT:-13306}
SOCK=$RUN/mysqld.sock

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
PATH=$PATH:/usr/sbin
mkdir -p "$RUN"
if [ ! -d "$DATA/mysql" ]; then
	mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DATA" --auth-root-authentication-method=normal >/dev/null
fi
if ! mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
	nohup mariadbd --no-defaults --user="$(id -un)" --datadir="$DATA" --socket="$SOCK" \
		--port="$PORT" --bind-address=127.0.0.1 --pid-file="$RUN/mysqld.pid" \
		--lower-case-table-names=1 --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci \
		--log-error="$RUN/error.log" >/dev/null 2>&1 &
	for i in $(seq 1 60); do
		mariadb-admin --no-defaults --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb --no-defaults --socket="$SOCK" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS dis CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'dis'@'127.0.0.1' IDENTIFIED BY 'dis';
CREATE USER IF NOT EXISTS 'dis'@'localhost' IDENTIFIED BY 'dis';
GRANT ALL PRIVILEGES ON dis.* TO 'dis'@'127.0.0.1';
GRANT ALL PRIVILEGES ON dis.* TO 'dis'@'localhost';
SQL
mariadb --no-defaults --socket="$SOCK" -uroot --default-character-set=utf8mb4 dis < src/main/resources/schema.sql
mariadb --no-defaults --socket="$SOCK" -uroot --default-character-set=utf8mb4 dis < src/main/resources/data.sql
echo "MariaDB ready on 127.0.0.1:$PORT, database dis"
