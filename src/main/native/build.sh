#!/bin/bash
# Builds the JNI libraries. Usage (from the project root): bash src/main/native/build.sh OUTDIR
set -e
OUT="$1"
mkdir -p "$OUT"
JAVA_HOME=$(dirname $(dirname $(readlink -f $(command -v javac))))
CFLAGS="-shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"

gcc $CFLAGS -o "$OUT/libbuffer.so" src/main/native/buffer.c
gcc $CFLAGS -o "$OUT/libgifgenerator.so" src/main/native/gifgenerator.c -lgif
gcc $CFLAGS -o "$OUT/librecording.so" stubs/native/recording.c
