#!/usr/bin/env bash
# Makes a small sample library for the stand-in Beam TV (stubs/beam-tv) with Debian's ffmpeg:
# a few seconds of test pattern and tone per title, two movies (one for kids) and a show with two
# seasons. Usage: stubs/beam-tv/make-sample-library.sh [DIR]   (default /tmp/beam-library)
set -euo pipefail
dir=${1:-/tmp/beam-library}
if ! command -v ffmpeg >/dev/null; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -q ffmpeg
fi
mkdir -p "$dir/movies" "$dir/shows/Signal Lines (2019)"

# clip OUT SECONDS PATTERN HZ: test pattern and a tone, H.264 and AAC (MP4 or MKV by the name).
clip() {
  ffmpeg -loglevel error -y -f lavfi -i "$3=size=320x180:rate=25:duration=$2" \
    -f lavfi -i "sine=frequency=$4:duration=$2" -c:v libx264 -preset ultrafast -pix_fmt yuv420p \
    -c:a aac -b:a 64k -shortest "$1"
}

clip "$dir/movies/Test Card Heist (2021).mp4" 30 testsrc2 440
cat > "$dir/movies/Test Card Heist (2021).json" <<'EOF'
{"g": [28, 53], "imdb": 7.1, "rt": 84, "rated": "PG-13", "released": "2021-05-14", "meta": 68, "tr": 7.3,
 "overview": "Four colour bars plan one last job.", "director": "Ada Pattern", "writer": "Sam Tone",
 "awards": "1 win", "cast": [{"n": "Rita Red", "c": "The planner"}, {"n": "Gus Green", "c": "The driver"}]}
EOF
clip "$dir/movies/Little Sine Wave (2018).mp4" 20 smptebars 660
cat > "$dir/movies/Little Sine Wave (2018).json" <<'EOF'
{"g": [16, 10751], "imdb": 6.4, "rt": 91, "kids": true, "rated": "G",
 "overview": "A small tone learns to sing.", "director": "Mo Hertz", "cast": [{"n": "Lou Low", "c": "Sine"}]}
EOF

show="$dir/shows/Signal Lines (2019)"
clip "$show/S01E01 Pilot.mkv" 10 testsrc 330
clip "$show/S01E02 Crosstalk.mkv" 10 testsrc 350
clip "$show/S02E01 Return Path.mp4" 10 rgbtestsrc 370
cat > "$show/show.json" <<'EOF'
{"g": [18, 9648], "imdb": 8.0, "rt": 77, "overview": "Engineers chase a signal nobody sent.",
 "director": "Ivy Carrier", "cast": [{"n": "Ned Noise", "c": "Chief engineer"}],
 "air": {"S01E01": "2019-03-01", "S01E02": "2019-03-08", "S02E01": "2020-04-03"}}
EOF
echo "Sample library in $dir"
