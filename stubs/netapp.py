"""Stand-in for the NetApp gateway (the internal service behind kt.netapp.api-endpoint that drives the NetApp storage).

Keeps in memory the JSON objects POSTed to any /ncs/... path and lists them back on GET of that path,
filtered by the query string's fields. Usage: python3 stubs/netapp.py [port]  (default 8090)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

store = {}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        path = urlsplit(self.path).path
        obj = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)))
        store.setdefault(path, []).append(obj)
        self.answer(201, obj)

    def do_GET(self):
        url = urlsplit(self.path)
        wanted = parse_qsl(url.query)
        self.answer(200, [o for o in store.get(url.path, []) if all(str(o.get(k)) == v for k, v in wanted)])


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Handler).serve_forever()
