"""Stand-in for Manila, OpenStack's shared file system service (it drives storage machines; not rebuilt here).

In memory: create, show, the extend action and delete of shares, and the share-server list by share_network_id.
Shares settle a second after each request. Usage: python3 stubs/manila.py [port]  (default 8786)
"""
import json
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CAPACITY_GB = 1000  # what the backends hold together; a share that does not fit ends in error
shares = {}
servers = {}  # (share network id, backend host) -> share server
lock = threading.Lock()


def later(action):
    def run():
        with lock:
            action()
    threading.Timer(1.0, run).start()


def settle(share):
    used = sum(s["size"] for s in shares.values() if s["status"] not in ("creating", "error"))
    share["status"] = "error" if used + share["size"] > CAPACITY_GB else "available"


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body=None):
        data = b"" if body is None else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        url = urlsplit(self.path)
        m = re.fullmatch(r"/share/v2/([^/]+)/shares(?:/([^/]+))?(/action)?", url.path)
        return url, m, m and shares.get(m.group(2))

    def do_GET(self):
        url, m, share = self.route()
        with lock:
            if url.path == "/share/v2/share-servers":
                network = parse_qs(url.query).get("share_network_id", [None])[0]
                return self.answer(200, {"share_servers": [v for (n, _), v in servers.items() if n == network]})
            self.answer(200, {"share": share}) if share else self.answer(404, {"itemNotFound": {"code": 404}})

    def do_POST(self):
        url, m, share = self.route()
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        with lock:
            if m and not m.group(2):
                s = req.get("share", {})
                backend = "manila@netapp_" + ("ssd" if "SSD" in str(s.get("share_type")).upper() else "hdd")
                network = s.get("share_network_id")
                server = servers.setdefault((network, backend), {"id": str(uuid.uuid4()), "host": backend})
                sid = str(uuid.uuid4())
                share = shares[sid] = dict(
                    id=sid, project_id=m.group(1), name=s.get("name"), status="creating", size=int(s["size"]),
                    share_proto=s["share_proto"], share_type=s.get("share_type"), share_network_id=network,
                    host=backend + "#aggr1", share_server_id=server["id"], export_location="127.0.0.1:/share_" + sid)
                later(lambda: settle(share))
                return self.answer(200, {"share": share})
            if not share or not m.group(3):
                return self.answer(404, {"itemNotFound": {"code": 404}})
            new_size = req.get("extend", {}).get("new_size")
            share["status"] = "extending"
            later(lambda: share.update(status="available", size=new_size))
            self.answer(202)

    def do_DELETE(self):
        url, m, share = self.route()
        with lock:
            if not share:
                return self.answer(404, {"itemNotFound": {"code": 404}})
            share["status"] = "deleting"
            later(lambda: shares.pop(share["id"]))
            self.answer(202)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8786), Handler).serve_forever()
