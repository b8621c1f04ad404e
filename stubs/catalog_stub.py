#!/usr/bin/env python3
"""Stand-in for the free catalogue's server (the ccmixter.org query API and its audio files).

Not the real service: a small HTTPS server for tests and local runs, written from what
data/FreeCatalog.kt sends and reads. It serves, from the folder it is given:
  GET /api/query   the track records in <folder>/*.json (each file one record or a list of them),
                   newest upload_id first, filtered by ids, tags, lic and search, then offset and limit
  GET /content/... the files under <folder>/content/, with a strong ETag, Range: bytes=N- and If-Range
Anything else is 404. It listens on port 443 of 127.0.0.1 with stubs/catalog-stub.pem; the app keeps
its URLs because the JVM resolves ccmixter.org through stubs/hosts and trusts stubs/catalog-stub.p12
(see README). Records are read on every request, so a test may change them between calls.

    python3 stubs/catalog_stub.py FOLDER [PORT]
"""
import hashlib
import json
import os
import ssl
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def records(folder):
    found = []
    for name in sorted(os.listdir(folder)):
        if name.endswith(".json"):
            with open(os.path.join(folder, name), encoding="utf-8") as handle:
                data = json.load(handle)
            found.extend(data if isinstance(data, list) else [data])
    return sorted(found, key=lambda record: int(record.get("upload_id", 0)), reverse=True)


def matches(record, query):
    ids = query.get("ids")
    if ids and str(record.get("upload_id")) not in ids.replace("+", ",").split(","):
        return False
    tags = {tag.strip().lower() for tag in record.get("upload_tags", "").split(",")}
    wanted = query.get("tags", "").replace("+", ",").replace(" ", ",").lower().split(",")
    if any(tag and tag not in tags for tag in wanted):
        return False
    licence = query.get("lic")
    if licence and f"/licenses/{licence}/" not in record.get("license_url", ""):
        return False
    text = " ".join(str(record.get(key, "")) for key in
                    ("upload_name", "user_name", "user_real_name", "upload_tags", "upload_description_plain")).lower()
    return all(word in text for word in query.get("search", "").lower().split())


class Handler(BaseHTTPRequestHandler):
    folder = "."

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path == "/api/query":
            self.query(dict(urllib.parse.parse_qsl(url.query)))
        elif url.path.startswith("/content/"):
            self.audio(urllib.parse.unquote(url.path))
        else:
            self.send_error(404)

    def query(self, query):
        if query.get("f") != "json":
            return self.send_error(400, "only f=json is served")
        offset = int(query.get("offset", 0))
        limit = int(query.get("limit", 10))
        page = [record for record in records(self.folder) if matches(record, query)][offset:offset + limit]
        body = json.dumps(page).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def audio(self, path):
        root = os.path.realpath(os.path.join(self.folder, "content"))
        file = os.path.realpath(os.path.join(self.folder, path.lstrip("/")))
        if not file.startswith(root + os.sep) or not os.path.isfile(file):
            return self.send_error(404)
        size = os.path.getsize(file)
        stat = os.stat(file)
        etag = '"%s"' % hashlib.sha1(f"{file}:{size}:{stat.st_mtime_ns}".encode()).hexdigest()[:16]
        start = 0
        ranged = self.headers.get("Range", "")
        if ranged.startswith("bytes=") and ranged.endswith("-") and self.headers.get("If-Range", etag) == etag:
            start = int(ranged[6:-1])
            if start >= size:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.end_headers()
                return
        self.send_response(206 if start else 200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("ETag", etag)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(size - start))
        if start:
            self.send_header("Content-Range", f"bytes {start}-{size - 1}/{size}")
        self.end_headers()
        with open(file, "rb") as handle:
            handle.seek(start)
            self.wfile.write(handle.read())

    def log_message(self, format, *args):
        sys.stderr.write("catalog stub: " + format % args + "\n")


def main():
    Handler.folder = os.path.abspath(sys.argv[1])
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "catalog-stub.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"catalog stub serving {Handler.folder} on https://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
