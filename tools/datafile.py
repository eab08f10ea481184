"""Shared helpers for the data-writing scripts in tools/: a big-endian writer that matches
java.io.DataOutputStream, and blank placeholder PNGs.

RES is src/main/resources; paths given to save() and png() are resource names ("/s0", "/u_2.png").
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


class W(object):
    """Collects bytes the way DataOutputStream writes them."""

    def __init__(self):
        self.parts = []

    def byte(self, v):
        self.parts.append(struct.pack(">b", v) if v < 128 else struct.pack(">B", v))
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def short(self, v):
        self.parts.append(struct.pack(">h", v) if v < 32768 else struct.pack(">H", v))
        return self

    def int(self, v):
        self.parts.append(struct.pack(">i", v))
        return self

    def long(self, v):
        self.parts.append(struct.pack(">q", v))
        return self

    def utf(self, s):
        b = s.encode("utf-8")
        self.parts.append(struct.pack(">H", len(b)) + b)
        return self

    def raw(self, b):
        self.parts.append(b)
        return self

    def data(self):
        return b"".join(self.parts)

    def __len__(self):
        return sum(len(p) for p in self.parts)


def path(name):
    return os.path.join(RES, name.lstrip("/"))


def save(name, data):
    p = path(name)
    d = os.path.dirname(p)
    if not os.path.isdir(d):
        os.makedirs(d)
    with open(p, "wb") as f:
        f.write(data)


def png(name, w, h, rgba=(0, 0, 0, 0)):
    """Writes a blank w x h PNG of one colour (transparent by default)."""
    row = b"\0" + bytes(rgba) * w
    raw = row * h

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff))

    save(name, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
         + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
