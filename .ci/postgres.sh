#!/usr/bin/env bash
# Installs (if absent) and starts Debian's PostgreSQL on 127.0.0.1:5432 with the role magic,
# loopback connections trusted, as the database tests and the harnesses (FrameWork, TestUtil, FxFrameWork) expect.
set -e
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver main" || pg_createcluster "$ver" main >/dev/null
hba=/etc/postgresql/$ver/main/pg_hba.conf
grep -q "^host all all 127.0.0.1/32 trust" "$hba" || sed -i '1i host all all 127.0.0.1/32 trust\nhost all all ::1/128 trust' "$hba"
pg_ctlcluster "$ver" main status >/dev/null 2>&1 && pg_ctlcluster "$ver" main reload || pg_ctlcluster "$ver" main start
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
su postgres -c "psql -q -h /var/run/postgresql -tc \"SELECT 1 FROM pg_roles WHERE rolname='magic'\"" | grep -q 1 ||
  su postgres -c "psql -q -h /var/run/postgresql -c 'CREATE ROLE magic LOGIN SUPERUSER'"
