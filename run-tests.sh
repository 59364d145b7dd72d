#!/bin/bash
# Builds the project and runs all its tests. NetworkShareFileCopy's test needs a Windows
# share: Samba stands in for it, on 127.0.0.1 with one share and one user, configured
# under a temporary folder and stopped when the tests end.
set -e
cd "$(dirname "$0")"
if ! command -v smbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq samba >/dev/null
fi
SMB_DIR=$(mktemp -d)
mkdir "$SMB_DIR/share"
cat > "$SMB_DIR/smb.conf" <<EOF
[global]
	interfaces = 127.0.0.1
	bind interfaces only = yes
	private dir = $SMB_DIR
	lock directory = $SMB_DIR
	state directory = $SMB_DIR
	cache directory = $SMB_DIR
	pid directory = $SMB_DIR
	ncalrpc dir = $SMB_DIR/ncalrpc
	log file = $SMB_DIR/smbd.log
	map to guest = never
[share]
	path = $SMB_DIR/share
	read only = no
EOF
printf 'Share-Pass1\nShare-Pass1\n' | smbpasswd -c "$SMB_DIR/smb.conf" -s -a root >/dev/null
smbd --foreground --configfile="$SMB_DIR/smb.conf" &
trap "kill $!; rm -rf '$SMB_DIR'" EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && break; sleep 0.2; done
export SMB_SHARE='\\127.0.0.1\share' SMB_SHARE_DIR="$SMB_DIR/share" SMB_USER=root SMB_PASS=Share-Pass1
mvn -B package
