#!/bin/bash
# Installs (once) and starts Debian's Firebird 3 server on 127.0.0.1:3050 with SYSDBA/masterkey,
# the database behind the web service stand-in (stubs/java/stubs/ApolloWSStub.java).
set -e
if ! command -v isql-fb >/dev/null || [ ! -x /etc/init.d/firebird3.0 ]; then
  echo "firebird3.0-server shared/firebird/sysdba_password/first_install password masterkey" | debconf-set-selections
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends firebird3.0-server >/dev/null
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; then
  install -d -o firebird -g firebird -m 0770 /tmp/firebird
  echo "create or alter user SYSDBA password 'masterkey' using plugin Srp;" | isql-fb -q -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb
  chown firebird:firebird /var/lib/firebird/3.0/system/security3.fdb
  /etc/init.d/firebird3.0 start >/dev/null
  for i in $(seq 1 80); do (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null && break; sleep 0.25; done
fi
