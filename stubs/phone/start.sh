#!/usr/bin/env bash
# Starts the app on the stand-in phone (stubs/phone) with the stand-in Beam TV, DLNA TV and Chromecast
# "Bedroom TV" (on 10.77.0.1, the phone's own stand-in), alone in
# a network namespace (../shared/android-build.md point 7): lo up with the multicast route on it, so
# the app's SSDP searches reach the stand-ins and nothing leaves the machine, and 10.77.0.1 on lo, a
# non-loopback address where the DLNA TV and the phone meet (a phone refuses its loopback address
# facing a TV). Builds first, while the registry can still be reached. Type the phone's commands;
# when the phone ends, so do the TVs (the namespace has its own process ids).
#   stubs/phone/start.sh [key=value ...]   the beam_mobile preferences the phone holds, if any
# BEAM_LIBRARY names the library folder (default /tmp/beam-library, made with ffmpeg when missing).
# The TVs' output goes to target/beam-tv.log and target/dlna-tv.log.
set -euo pipefail
cd "$(dirname "$0")/../.."
lib=${BEAM_LIBRARY:-/tmp/beam-library}
[ -d "$lib/movies" ] || stubs/beam-tv/make-sample-library.sh "$lib" </dev/null >&2
mvn -B -q test-compile exec:help
exec unshare -rnpf bash -c 'set -e
  ip link set lo up && ip addr add 10.77.0.1/24 dev lo && ip route add 224.0.0.0/4 dev lo
  mvn -B -o -q exec:java -Dexec.mainClass=beamtv.BeamTvMainKt -Dexec.args="--port 8091 --library '\''$0'\'' --name '\''Beam TV'\''" >target/beam-tv.log 2>&1 &
  tv=$!
  mvn -B -o -q exec:java -Dexec.mainClass=dlnatv.DlnaTvKt -Dexec.args="--name '\''Living Room TV'\'' --port 8095 --host 10.77.0.1" >target/dlna-tv.log 2>&1 &
  until (exec 3<>/dev/tcp/127.0.0.1/8091) 2>/dev/null; do kill -0 $tv || { cat target/beam-tv.log; exit 1; }; sleep 0.5; done
  mvn -B -o -q exec:java -Dexec.mainClass=phone.PhoneKt -Dphone.chromecast="Bedroom TV@10.77.0.1" -Dexec.args="$*"
' "$lib" "$@"
