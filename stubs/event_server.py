#!/usr/bin/env python3
"""Stand-in for the event server, which cannot be had here: a small working replacement to try the library
against. GET /app/database?event_id=E lists the zips of event E in FOLDER; GET /files/NAME serves a zip,
with Range (206, and 416 from its end on). A zip is named EVENT_DB_COUNTER_TIMECOMMON_TIMEACCOUNTS.zip;
its "size" is its unpacked size. With --credentials user:password, a request without them gets 401.

    python3 stubs/event_server.py FOLDER [--port 8080] [--credentials user:password]
"""
import argparse, base64, json, os, re, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

NAME = re.compile(r"(\d+)_(\d+)_(\d+)_(\d+)_(\d+)\.zip$")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if args.credentials and self.headers.get("Authorization") != "Basic " + base64.b64encode(
                args.credentials.encode()).decode():
            return self.answer(401, b"")
        url = urlsplit(self.path)
        path = os.path.join(args.folder, os.path.basename(url.path))
        if url.path == "/app/database":
            event = parse_qs(url.query).get("event_id", [""])[0]
            self.answer(200, json.dumps(self.files(event)).encode(), "application/json")
        elif url.path.startswith("/files/") and os.path.isfile(path):
            self.send_zip(path)
        else:
            self.answer(404, b"")

    def files(self, event):
        files = []
        for name in sorted(os.listdir(args.folder)):
            match = NAME.match(name)
            if match and match[1] == event:
                with zipfile.ZipFile(os.path.join(args.folder, name)) as zip_file:
                    size = sum(info.file_size for info in zip_file.infolist())
                version = {"counter": int(match[3]), "event": int(match[1]), "size": size, "db": int(match[2])}
                files.append({"version": quote(json.dumps(version)), "timestamp": f"{match[4]},{match[5]}",
                              "url": f"http://{self.headers['Host']}/files/{name}"})
        return files

    def send_zip(self, path):
        with open(path, "rb") as file:
            data = file.read()
        start = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if not start:
            return self.answer(200, data, "application/zip")
        start = int(start[1])
        if start >= len(data):
            return self.answer(416, b"", headers={"Content-Range": f"bytes */{len(data)}"})
        self.answer(206, data[start:], "application/zip",
                    {"Content-Range": f"bytes {start}-{len(data) - 1}/{len(data)}"})

    def answer(self, code, body, content_type="text/plain", headers={}):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers.items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)


parser = argparse.ArgumentParser(description="Stand-in for the event server.")
parser.add_argument("folder")
parser.add_argument("--port", type=int, default=8080)
parser.add_argument("--credentials", help="user:password that every request must carry")
args = parser.parse_args()
ThreadingHTTPServer(("localhost", args.port), Handler).serve_forever()
