#!/bin/sh
# Stand-in for the CES CAT's load command: it loads nothing, it names the file
# and the data service, writes the status file and an error file that is empty
# when the update file exists and holds an error line when it does not.
# Usage: CESDBLoad.sh <appServerHome> <catPath> <exploreJS> <server> -f file -ds service [option] [-c] -sf stat -ef err -uf upr
shift 4
while [ $# -gt 0 ]
do
	case "$1" in
		-f) file="$2"; shift ;;
		-ds) service="$2"; shift ;;
		-sf) statFile="$2"; shift ;;
		-ef) errFile="$2"; shift ;;
	esac
	shift
done
echo "Loading $file with data service $service"
if [ -f "$file" ]
then
	: > "$errFile"
	echo "Loaded $file" > "$statFile"
else
	echo "Error: update file $file not found." > "$errFile"
	echo "Failed $file" > "$statFile"
fi
