#!/usr/bin/env bash
# Readies the local PostgreSQL server for each settings file named (conf/nfa.properties when none
# is): installs Debian's postgresql when it is missing, starts the cluster when it is down, makes
# the login and database of the file's db.url, db.user and db.password, and applies the cstore_fdw
# stand-in and the schema. Run as root; safe to run any number of times.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_lsclusters >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r version cluster _ status _ < <(pg_lsclusters -h | head -1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start

export PGOPTIONS="-c client_min_messages=warning"
as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }

for settings in "${@:-conf/nfa.properties}"; do
	setting() { sed -n "s/^$1=//p" "$settings" | tail -1; }
	url=$(setting db.url) user=$(setting db.user) password=$(setting db.password)
	db=${url##*/}
	db=${db%%\?*}
	[ "$(as_postgres -c "select 1 from pg_roles where rolname = '$user'")" = 1 ] ||
		as_postgres -c "create role \"$user\" login password '$password'"
	[ "$(as_postgres -c "select 1 from pg_database where datname = '$db'")" = 1 ] ||
		as_postgres -c "create database \"$db\" owner \"$user\""
	as_postgres -d "$db" < stubs/cstore_fdw.sql
	host_port=${url#jdbc:postgresql://}
	host_port=${host_port%%/*}
	PGPASSWORD=$password psql -v ON_ERROR_STOP=1 -q -h "${host_port%:*}" -p "${host_port##*:}" -U "$user" -d "$db" < conf/ndr_schema.sql
	echo "PostgreSQL ready: $url as $user"
done
