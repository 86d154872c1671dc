#!/bin/sh
# Drone for systems with /bin/sh: finds the Java VMs here. Run as drone.sh <vm.list words>.
# Prints the number of VMs found, then a line each: YES <path> when the VM's version begins
# with one of the words, else NO <path>; path is the launcher's real path.

IFS='
'
vms=$(for dir in $(echo "$PATH" | tr ':' '\n') "$JAVA_HOME/bin" /usr/java*/*/bin /usr/lib/jvm/*/bin /usr/local/*/bin /opt/*/bin; do
	for exe in "$dir/java" "$dir/jre"; do
		if [ -f "$exe" ] && [ -x "$exe" ]; then
			readlink -f "$exe"
		fi
	done
done | sort -u)

count=0
for vm in $vms; do
	count=$((count + 1))
done
echo $count

for vm in $vms; do
	version=$("$vm" -version 2>&1 | sed -n 's/.*version "\([^"]*\)".*/\1/p' | head -n 1)
	answer=NO
	for want in "$@"; do
		case "$version" in
		"$want"*) answer=YES;;
		esac
	done
	echo "$answer $vm"
done
