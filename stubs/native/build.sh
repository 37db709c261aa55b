#!/bin/sh
# Builds the host stand-ins of the JNI libraries that the SDK and the app load with
# System.loadLibrary (see each .c file's top) as OUTDIR/lib<Name>.so, handing on to Debian 12's
# libraries (x86_64 or aarch64). Needs gcc, pkg-config, a JDK (JAVA_HOME, else the one javac belongs
# to) and libopus-dev libcodec2-dev libavcodec-dev libavformat-dev libavutil-dev libturbojpeg0-dev
# libspeexdsp-dev.
# Usage: build.sh OUTDIR
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"

# lib NAME SOURCE "PKG-CONFIG MODULES" [CFLAGS...]
lib() {
    name=$1 file=$2 pkgs=$3
    shift 3
    gcc -shared -fPIC -O2 -Wall -Wl,--no-undefined -I"$jdk/include" -I"$jdk/include/linux" \
        $(pkg-config --cflags $pkgs) "$@" "$src/$file" -o "$out/lib$name.so" $(pkg-config --libs $pkgs)
}

lib OpusEncoder OpusEncoder.c opus
lib OpusDecoder OpusDecoder.c opus
lib Codec2Encoder codec2.c codec2 -DENCODER
lib Codec2Decoder codec2.c codec2
lib H264-decoder avdecoder.c "libavcodec libavutil" -DCLS=H264
lib H265-decoder avdecoder.c "libavcodec libavutil" -DCLS=H265
lib TurboJpeg1510 TurboJpeg1510.c libturbojpeg
lib Denoiser dsp.c speexdsp -DCLS=Denoiser
lib JustVoice dsp.c speexdsp -DCLS=JustVoice
lib MP4UploadMuxer mp4mux.c "libavformat libavcodec libavutil"
lib MP4Muxer mp4mux.c "libavformat libavcodec libavutil"
# Names loaded only so that they load: H264/H265Decoder load them before their decoder, the app
# loads sqlcipher before opening its databases (the Java SQLCipher stand-in does that work).
for name in avutil-55 avcodec-57 sqlcipher; do
    gcc -shared -fPIC -x c /dev/null -o "$out/lib$name.so"
done
