#!/usr/bin/env python3
"""Stand-in for a subscription provider and its panel (stub, not a real provider).

It serves what core/net/SubscriptionFetcher.kt, core/sub/SubscriptionService.kt and
core/panel/PanelService.kt call:
  GET /<name> or /sub/<name>        body of DIR/<name>; response headers from
                                    DIR/<name>.headers ("Header: value" per line,
                                    "Status: NNN" sets the status); 404 when absent
  GET /<sub-path>?format=info       account info JSON (status, usedTrafficBytes,
                                    trafficLimitBytes, expireAt, daysLeft), from the
                                    subscription-userinfo / x-sub-state headers
  GET  /<sub-path>/app/version      {"v": version, "poll": seconds}
  POST /<sub-path>/app/health       aggregate health JSON -> 200, 400 when malformed
  POST /<sub-path>/app/report       report JSON -> 200 {"id": n}, 400 when malformed
  POST /admin/bump/<name>           bumps the version by hand (tester's call)
The version of a subscription goes up whenever its body or headers file changes; each
body answer carries it as x-sub-version. Unless the headers file names them itself,
answers also announce x-panel-features (--features). With --sign-key the body is signed
(x-sub-signature: v1.<base64url Ed25519 over body + "\\n" + x-sub-state>, and x-sub-key
offers the public key) with the openssl CLI. Every request is appended to --log as one
JSON line (method, path, headers, body, status).

Start:
    python3 stubs/provider.py --port 8080 --dir DIR --log provider.jsonl
        [--sign-key KEY.pem] [--features version,health,report,info] [--state OUTSIDE_STATE]
--state takes the state dir of stubs/outside.py: its certificate is then used and
https is served on the same port (first byte 0x16 = TLS). Python 3 standard library only.
"""
import argparse
import base64
import hashlib
import json
import math
import os
import ssl
import subprocess
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, unquote, urlsplit

from outside import Server


def b64url(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


class Provider:
    def __init__(self, folder, log, features, sign_key):
        self.dir, self.log_path, self.features, self.key = os.path.abspath(folder), log, features, sign_key
        self.versions = log + ".versions"   # file -> [content hash, version], kept across restarts
        self.seen = json.load(open(self.versions)) if os.path.exists(self.versions) else {}
        self.reports = 0
        self.lock = threading.Lock()
        self.pub = None
        if sign_key:
            if not os.path.exists(sign_key):
                subprocess.run(["openssl", "genpkey", "-algorithm", "ed25519", "-out", sign_key], check=True)
            der = subprocess.run(["openssl", "pkey", "-in", sign_key, "-pubout", "-outform", "DER"],
                                 check=True, capture_output=True).stdout
            self.pub = b64url(der[-32:])

    def file(self, name):
        """DIR/<name>, or DIR/<name without a leading sub/>; None when absent or outside DIR."""
        for n in (name, name[4:] if name.startswith("sub/") else None):
            if not n or n.endswith(".headers"):
                continue
            f = os.path.abspath(os.path.join(self.dir, n))
            if f.startswith(self.dir + os.sep) and os.path.isfile(f):
                return f
        return None

    @staticmethod
    def headers(f):
        out = []
        if os.path.exists(f + ".headers"):
            with open(f + ".headers", encoding="utf-8") as h:
                for line in h:
                    k, sep, v = line.strip().partition(":")
                    if sep and k.strip() and not k.startswith("#"):
                        out.append((k.strip(), v.strip()))
        return out

    def version(self, f, bump=False):
        data = open(f, "rb").read() + b"\0" + (open(f + ".headers", "rb").read() if os.path.exists(f + ".headers") else b"")
        h = hashlib.sha256(data).hexdigest()
        with self.lock:
            old_h, v = self.seen.get(f, (None, 0))
            if bump or h != old_h:
                v += 1
            if self.seen.get(f) != [h, v]:
                self.seen[f] = [h, v]
                with open(self.versions, "w") as out:
                    json.dump(self.seen, out)
        return str(v)

    def sign(self, body, state):
        with tempfile.NamedTemporaryFile() as m:
            m.write(body + b"\n" + state.encode())
            m.flush()
            sig = subprocess.run(["openssl", "pkeyutl", "-sign", "-rawin", "-inkey", self.key, "-in", m.name],
                                 check=True, capture_output=True).stdout
        return "v1." + b64url(sig)

    def info(self, f):
        """Account info from the subscription's own headers."""
        hd = {k.lower(): v for k, v in self.headers(f)}
        ui = {}
        for part in hd.get("subscription-userinfo", "").split(";"):
            k, sep, v = part.partition("=")
            if sep:
                try:
                    ui[k.strip().lower()] = int(float(v))
                except ValueError:
                    pass
        out = {"usedTrafficBytes": ui.get("upload", 0) + ui.get("download", 0)}
        if ui.get("total"):
            out["trafficLimitBytes"] = ui["total"]
        exp = ui.get("expire", 0)
        if exp > 0:
            out["expireAt"] = exp
            out["daysLeft"] = max(0, math.ceil((exp - time.time()) / 86400))
        out["status"] = hd.get("x-sub-state") or ("expired" if 0 < exp < time.time() else "active")
        return out

    def record(self, entry):
        with self.lock, open(self.log_path, "a", encoding="utf-8") as f:
            f.write(json.dumps(entry, ensure_ascii=False) + "\n")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "hammer-provider-stub"

    def log_message(self, fmt, *a):
        sys.stdout.write("%s %s\n" % (self.client_address[0], fmt % a))
        sys.stdout.flush()

    def send(self, code, body=b"", headers=(), ctype="application/json"):
        self.send_response_only(code)
        hs = list(headers)
        if not any(k.lower() == "content-type" for k, _ in hs):
            hs.append(("Content-Type", ctype))
        for k, v in hs + [("Content-Length", str(len(body)))]:
            # Raw UTF-8 bytes, as providers send them; the app repairs the charset.
            self._headers_buffer.append(("%s: %s\r\n" % (k, v)).encode("utf-8"))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)
        self.log_request(code)
        self.status = code

    def json(self, code, obj):
        self.send(code, json.dumps(obj).encode())

    def handle_one(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        self.status = None
        u = urlsplit(self.path)
        path, q = unquote(u.path), parse_qs(u.query)
        try:
            self.route(path.strip("/"), q, body)
        finally:
            try:
                text = body.decode("utf-8")
            except UnicodeDecodeError:
                text = "base64:" + base64.b64encode(body).decode()
            self.server.provider.record({
                "time": time.strftime("%Y-%m-%dT%H:%M:%S"), "remote": self.client_address[0],
                "tls": isinstance(self.connection, ssl.SSLSocket), "method": self.command,
                "path": self.path, "headers": dict(self.headers.items()), "body": text,
                "status": self.status})

    do_GET = do_HEAD = do_POST = handle_one

    def route(self, path, q, body):
        p = self.server.provider
        if path.startswith("admin/bump/"):
            f = p.file(path[len("admin/bump/"):])
            return self.json(200, {"v": p.version(f, bump=True)}) if f else self.json(404, {"error": "no such subscription"})
        sub, sep, method = path.rpartition("/app/")
        if sep and "/" not in method:
            f = p.file(sub)
            if not f:
                return self.json(404, {"error": "no such subscription"})
            return self.app(method, f, body)
        f = p.file(path)
        if not f:
            return self.send(404, b"not found\n", ctype="text/plain")
        if "info" in (q.get("format") or []):
            return self.json(200, p.info(f))
        self.subscription(f)

    def subscription(self, f):
        p = self.server.provider
        body = open(f, "rb").read()
        hs = p.headers(f)
        names = {k.lower() for k, _ in hs}
        code = next((int(v) for k, v in hs if k.lower() == "status"), 200)
        hs = [(k, v) for k, v in hs if k.lower() not in ("status", "content-length")]
        if "x-sub-version" not in names:
            hs.append(("x-sub-version", p.version(f)))
        feats = p.features + (",sig" if p.key and "sig" not in p.features.split(",") else "")
        if feats.strip(",") and not names & {"x-panel-features", "panel-features"}:
            hs.append(("x-panel-features", feats.strip(",")))
        if p.key:
            state = next((v for k, v in hs if k.lower() == "x-sub-state"), "")
            hs += [("x-sub-key", p.pub), ("x-sub-signature", p.sign(body, state))]
        self.send(code, body, hs, "text/plain; charset=utf-8")

    def app(self, method, f, body):
        p = self.server.provider
        if method == "version" and self.command == "GET":
            return self.json(200, {"v": p.version(f), "poll": self.server.poll})
        if method not in ("health", "report"):
            return self.json(404, {"error": "unknown method"})
        if self.command != "POST":
            return self.json(405, {"error": "POST expected"})
        try:
            o = json.loads(body)
        except ValueError:
            return self.json(400, {"error": "body is not JSON"})
        key = "results" if method == "health" else "attempts"
        if not isinstance(o, dict) or not isinstance(o.get(key), list):
            return self.json(400, {"error": "'%s' list missing" % key})
        if method == "health":
            return self.json(200, {"ok": True, "results": len(o["results"])})
        with p.lock:
            p.reports += 1
            n = p.reports
        self.json(200, {"id": n})


def main():
    ap = argparse.ArgumentParser(description="Stand-in for a subscription provider and its panel.")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--dir", required=True, help="folder of subscription bodies (+ NAME.headers)")
    ap.add_argument("--log", default="provider-requests.jsonl", help="JSONL record of every request")
    ap.add_argument("--features", default="version,health,report,info",
                    help="x-panel-features announced when a headers file names none ('' = none)")
    ap.add_argument("--sign-key", default=None, help="Ed25519 PEM key (made if missing); signs every body")
    ap.add_argument("--poll", type=int, default=60, help="poll hint in /app/version, seconds")
    ap.add_argument("--state", default=None, help="state dir of stubs/outside.py: serve https with its certificate")
    a = ap.parse_args()
    srv = Server(("127.0.0.1", a.port), Handler)
    srv.provider, srv.poll = Provider(a.dir, a.log, a.features, a.sign_key), a.poll
    if a.state:
        srv.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        srv.tls.load_cert_chain(os.path.join(a.state, "cert.pem"), os.path.join(a.state, "key.pem"))
    print("provider stand-in on 127.0.0.1:%d (%s), serving %s, log %s" % (
        a.port, "http and https" if srv.tls else "http", srv.provider.dir, a.log))
    if srv.provider.pub:
        print("signing key (x-sub-key / signKey): " + srv.provider.pub)
    sys.stdout.flush()
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
