#!/usr/bin/env python3
"""Writes the silent placeholder sounds src/main/resources/sound<id>.wav (0.1 s, 8 kHz, 16-bit mono).

Usage: python3 tools/silent_wav.py [id ...]   (default ids: 0 1 2)
"""
import os
import struct
import sys

RATE = 8000
SAMPLES = RATE // 10

def silent_wav():
    data = b"\0\0" * SAMPLES
    fmt = struct.pack("<HHIIHH", 1, 1, RATE, RATE * 2, 2, 16)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)

out = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
for sound_id in sys.argv[1:] or ["0", "1", "2"]:
    with open(os.path.join(out, "sound%s.wav" % sound_id), "wb") as f:
        f.write(silent_wav())
