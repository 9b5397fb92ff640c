"""Stand-in for Manila, OpenStack's shared file system service (it drives real storage machines and is not rebuilt here).

An in-memory share API for the calls the gateway makes: create, show, the extend action, delete and the
share-server list by share_network_id. Shares settle a moment after each request, as Manila's do.
Usage: python3 stubs/manila.py [port]  (default 8786)
"""
import json
import re
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CAPACITY_GB = 1000  # what the backends hold together; a share that does not fit ends in error
SETTLE_SECONDS = 1.0
shares = {}
servers = {}  # (share network id, backend host) -> share server
lock = threading.Lock()


def later(action):
    def run():
        with lock:
            action()
    threading.Timer(SETTLE_SECONDS, run).start()


def settle_created(share):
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

    def body(self):
        return json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")

    def share(self):
        m = re.fullmatch(r"/share/v2/[^/]+/shares/([^/]+)(/action)?", urlsplit(self.path).path)
        return shares.get(m.group(1)) if m else None

    def do_GET(self):
        url = urlsplit(self.path)
        with lock:
            if url.path == "/share/v2/share-servers":
                network = parse_qs(url.query).get("share_network_id", [None])[0]
                return self.answer(200, {"share_servers": [v for (n, _), v in servers.items() if n == network]})
            share = self.share()
            self.answer(200, {"share": share}) if share else self.answer(404, {"itemNotFound": {"code": 404}})

    def do_POST(self):
        path = urlsplit(self.path).path
        req = self.body()
        with lock:
            if re.fullmatch(r"/share/v2/[^/]+/shares", path):
                s = req.get("share", {})
                if not s.get("share_proto") or not s.get("size"):
                    return self.answer(400, {"badRequest": {"message": "share_proto and size are required"}})
                backend = "manila@netapp_ssd" if "SSD" in str(s.get("share_type")).upper() else "manila@netapp_hdd"
                network = s.get("share_network_id")
                server = servers.setdefault((network, backend), {"id": str(uuid.uuid4()), "host": backend,
                                                                 "share_network_id": network, "status": "active"})
                share_id = str(uuid.uuid4())
                share = shares[share_id] = {
                    "id": share_id, "project_id": path.split("/")[3], "name": s.get("name"),
                    "description": s.get("description"), "status": "creating", "size": int(s["size"]),
                    "share_proto": s["share_proto"], "share_type": s.get("share_type"), "share_network_id": network,
                    "host": backend + "#aggr1", "share_server_id": server["id"],
                    "export_location": "127.0.0.1:/share_" + share_id}
                later(lambda: settle_created(share))
                return self.answer(200, {"share": share})
            share = self.share()
            if not share or not path.endswith("/action"):
                return self.answer(404, {"itemNotFound": {"code": 404}})
            new_size = req.get("extend", {}).get("new_size")
            if not isinstance(new_size, int) or new_size <= share["size"]:
                return self.answer(400, {"badRequest": {"message": "new_size must be larger than the size"}})
            share["status"] = "extending"
            later(lambda: share.update(status="available", size=new_size))
            self.answer(202)

    def do_DELETE(self):
        with lock:
            share = self.share()
            if not share:
                return self.answer(404, {"itemNotFound": {"code": 404}})
            share["status"] = "deleting"
            later(lambda: shares.pop(share["id"]))
            self.answer(202)


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8786), Handler).serve_forever()
