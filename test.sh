#!/bin/sh
# Starts a program from the built classes: sh test.sh CLASS [ARGS]
# CLASS is a class of com.prisatro.test or com.prisatro.util.
dir=$(cd "$(dirname "$0")" && pwd)
if [ $# -lt 1 ]; then
	printf "Usage:\nsh test.sh CLASS [ARGS]\n"
	exit 1
fi
class=com.prisatro.test.$1
[ -f "$dir/target/classes/com/prisatro/test/$1.class" ] || class=com.prisatro.util.$1
shift
exec java -Djava.library.path="$dir/target/native" -cp "$dir/target/classes" "$class" "$@"
