#!/usr/bin/env python3
"""Stand-in for the recitation server (its addresses are not in the source).

Serves, on 127.0.0.1:8765 (or the port given as the first argument):
  /<file>   the files of the folder stubs/recitation/ (placeholder MP3s 001.mp3, 002.mp3 and the
            remote playlist file playlist.m3u);
  /stream   a live stream: an endless audio/mpeg body made of the placeholder MP3s' frames, sent
            at their own bitrate, from the position the broadcast has reached;
  /7.html   a SHOUTcast-v1-style status page, one CSV line in an HTML body:
            currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
            computed from this server's own state (the listeners it counts, the file it is playing).
Python 3 standard library only. Run: python3 stubs/recitation_server.py
"""

import os
import sys
import threading
import time
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HOST = "127.0.0.1"
FOLDER = os.path.join(os.path.dirname(os.path.abspath(__file__)), "recitation")
MAX_LISTENERS = 32

# MPEG-1 Layer III bitrates (kbit/s) and sample rates (Hz) by header index.
BITRATES = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0]
SAMPLE_RATES = [44100, 48000, 32000, 0]


def read_frames(path):
    """The MPEG-1 Layer III frames of a file, as (bytes, kbit/s, seconds) tuples."""
    data = open(path, "rb").read()
    frames, i = [], 0
    while i + 4 <= len(data):
        b1, b2, b3 = data[i + 1], data[i + 2], data[i + 3]
        if data[i] != 0xFF or (b1 & 0xFE) != 0xFA:
            i += 1
            continue
        kbps, rate = BITRATES[b2 >> 4], SAMPLE_RATES[(b2 >> 2) & 3]
        if not kbps or not rate:
            i += 1
            continue
        size = 144000 * kbps // rate + ((b2 >> 1) & 1)
        frames.append((data[i:i + size], kbps, 1152.0 / rate))
        i += size
    return frames


class Station:
    """The live stream: one broadcast clock over the MP3s' frames, and its listeners."""

    def __init__(self, folder):
        self.lock = threading.Lock()
        self.frames = []  # (frame bytes, kbit/s, seconds, song title)
        for name in sorted(os.listdir(folder)):
            if name.endswith(".mp3"):
                title = os.path.splitext(name)[0]
                self.frames += [f + (title,) for f in read_frames(os.path.join(folder, name))]
        self.cycle = sum(f[2] for f in self.frames)
        self.started = time.monotonic()
        self.listeners = 0
        self.peak = 0
        self.unique = set()

    def position(self):
        """Index of the frame on air now."""
        t = (time.monotonic() - self.started) % self.cycle
        for index, frame in enumerate(self.frames):
            t -= frame[2]
            if t < 0:
                return index
        return 0

    def join(self, client):
        with self.lock:
            if self.listeners >= MAX_LISTENERS:
                return False
            self.listeners += 1
            self.peak = max(self.peak, self.listeners)
            self.unique.add(client)
            return True

    def leave(self):
        with self.lock:
            self.listeners -= 1

    def status_line(self):
        with self.lock:
            frame = self.frames[self.position()]
            return "%d,1,%d,%d,%d,%d,%s" % (self.listeners, self.peak, MAX_LISTENERS,
                                            len(self.unique), frame[1], frame[3])


class Handler(SimpleHTTPRequestHandler):
    extensions_map = dict(SimpleHTTPRequestHandler.extensions_map,
                          **{".mp3": "audio/mpeg", ".m3u": "audio/x-mpegurl"})

    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=FOLDER, **kwargs)

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/7.html":
            self.send_status_page()
        elif path == "/stream":
            self.send_stream()
        else:
            super().do_GET()

    def send_status_page(self):
        body = ("<html><body>%s</body></html>" % self.server.station.status_line()).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_stream(self):
        station = self.server.station
        if not station.join(self.client_address[0]):
            self.send_error(503, "Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", "Recitation stream")
            self.send_header("Cache-Control", "no-cache")
            self.end_headers()
            index = station.position()
            sent = time.monotonic()
            while True:
                frame = station.frames[index]
                self.wfile.write(frame[0])
                self.wfile.flush()
                index = (index + 1) % len(station.frames)
                sent += frame[2]
                delay = sent - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave()
            self.close_connection = True


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer((HOST, port), Handler)
    server.daemon_threads = True
    server.station = Station(FOLDER)
    print("recitation server on http://%s:%d/ serving %s" % (HOST, port, FOLDER), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
