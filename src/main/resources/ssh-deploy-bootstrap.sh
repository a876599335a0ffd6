#!/bin/sh
# Runs on the remote machine as `/bin/sh -c '<this, on one line>'`: reads the deploy script that
# the app writes to standard input, printf-encoded a chunk a line, up to the line ~END BOOTSTRAP,
# and runs it with the same input and output. No single quotes in here: the line is quoted with them.
f="${TMPDIR:-/tmp}/tb-agent-deploy-$$.sh"
: > "$f"
while IFS= read -r l
do
[ "$l" = "~END BOOTSTRAP" ] && break
printf "%b" "$l" >> "$f"
done
sh "$f"
r=$?
rm -f "$f"
exit $r
