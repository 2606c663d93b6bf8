#!/usr/bin/env python3
"""Stand-in for the outside hosts Hammer Proxy contacts (stub, not the real services).

It stands in for: the Cloudflare-style trace (`/cdn-cgi/trace`, core/net/Region.kt,
core/Diagnostics.kt, core/ping/*), the country lookup (`/country/`, Region.kt), WARP
registration (`POST /v0a2483/reg`, core/net/WarpService.kt), the geo database mirrors
(core/geo/GeoAssets.kt), the speed-test download (`/__down?bytes=N`,
core/speed/ThroughputProbe.kt) and `generate_204` (Diagnostics.kt, ping URL setting).
It also accepts bare TCP connects (the diagnostics' reachability checks).

One port serves plain HTTP and TLS alike: the first byte of a connection decides
(0x16 = TLS handshake). The Host header is ignored; answers go by path. The app is
pointed here by its outside-address setting (`-Dhammer.outside=127.0.0.1:PORT`).

Start:
    python3 stubs/outside.py --port 8443 --country DE --geo-dir DIR --state DIR

At start a self-signed certificate for IP 127.0.0.1 / DNS localhost and a PKCS12 Java
truststore are made in the state dir with the openssl CLI and keytool (kept and reused
on later starts); the JVM flags that trust it are printed and written to
STATE/jvm.flags. Python 3 standard library only.
"""
import argparse
import base64
import json
import os
import secrets
import socket
import socketserver
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlsplit

CHUNK = 64 * 1024


def run(*cmd, data=None):
    return subprocess.run(cmd, input=data, check=True, capture_output=True).stdout


def make_tls(state):
    """Certificate, key and truststore in [state]; made once, reused afterwards."""
    os.makedirs(state, exist_ok=True)
    cert, key = os.path.join(state, "cert.pem"), os.path.join(state, "key.pem")
    store, pw_file = os.path.join(state, "truststore.p12"), os.path.join(state, "truststore.pass")
    if not (os.path.exists(cert) and os.path.exists(key)):
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
            "-subj", "/CN=localhost", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
            "-keyout", key, "-out", cert)
        for f in (store, pw_file):
            if os.path.exists(f):
                os.remove(f)
    if not os.path.exists(store):
        with open(pw_file, "w") as f:
            f.write(secrets.token_hex(12))
        run("keytool", "-importcert", "-noprompt", "-alias", "hammer-outside", "-file", cert,
            "-keystore", store, "-storetype", "PKCS12", "-storepass", open(pw_file).read())
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    return ctx, store, open(pw_file).read().strip()


class Warp:
    """Registrations: a server X25519 key pair of its own, addresses and client ids by counter."""

    def __init__(self, state):
        self.path = os.path.join(state, "warp-accounts.json")
        key = os.path.join(state, "warp-server.pem")
        if not os.path.exists(key):
            run("openssl", "genpkey", "-algorithm", "X25519", "-out", key)
        # The DER public key ends with the raw 32-byte u-coordinate.
        der = run("openssl", "pkey", "-in", key, "-pubout", "-outform", "DER")
        self.server_pub = base64.b64encode(der[-32:]).decode()
        self.accounts = json.load(open(self.path)) if os.path.exists(self.path) else []
        self.lock = threading.Lock()

    def register(self, req, endpoint_host):
        key = req.get("key", "")
        try:
            raw = base64.b64decode(key, validate=True)
        except ValueError:
            raw = b""
        if len(raw) != 32:
            return 400, {"success": False, "errors": [{"message": "key must be 32 bytes, base64"}]}
        with self.lock:
            n = len(self.accounts) + 1
            acct = {
                "id": "reg-%06d" % n,
                "key": key,
                "client_id": base64.b64encode(n.to_bytes(3, "big")).decode(),
                "v4": "172.16.%d.%d" % ((n - 1) // 250, (n - 1) % 250 + 2),
                "v6": "fd01:5ca1:ab1e::%x" % (n + 1),
                "tos": req.get("tos"), "type": req.get("type"), "locale": req.get("locale"),
                "install_id": req.get("install_id"), "created": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()),
            }
            self.accounts.append(acct)
            with open(self.path, "w") as f:
                json.dump(self.accounts, f, indent=1)
        return 200, {
            "id": acct["id"], "type": acct["type"], "key": key, "tos": acct["tos"],
            "locale": acct["locale"], "created": acct["created"],
            "config": {
                "client_id": acct["client_id"],
                "peers": [{"public_key": self.server_pub,
                           "endpoint": {"host": "%s:2408" % endpoint_host}}],
                "interface": {"addresses": {"v4": acct["v4"], "v6": acct["v6"]}},
            },
        }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "hammer-outside-stub"

    def log_message(self, fmt, *a):
        sys.stdout.write("%s %s %s\n" % (self.client_address[0], "https" if self.tls else "http", fmt % a))
        sys.stdout.flush()

    @property
    def tls(self):
        return isinstance(self.connection, ssl.SSLSocket)

    def reply(self, code, body=b"", ctype="text/plain", length=None):
        self.send_response(code)
        if code != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body) if length is None else length))
        self.end_headers()
        if self.command != "HEAD" and body:
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        u = urlsplit(self.path)
        p, q = u.path, parse_qs(u.query)
        if p.endswith("/cdn-cgi/trace"):
            lines = [
                "h=" + (self.headers.get("Host") or ""),
                "ip=" + self.client_address[0],
                "ts=%.3f" % time.time(),
                "visit_scheme=" + ("https" if self.tls else "http"),
                "uag=" + (self.headers.get("User-Agent") or ""),
                "http=" + self.request_version.lower(),
                "loc=" + self.server.country,
                "tls=" + (self.connection.version() if self.tls else "off"),
                "warp=off",
            ]
            self.reply(200, ("\n".join(lines) + "\n").encode())
        elif p.rstrip("/") == "/country":
            self.reply(200, (self.server.country + "\n").encode())
        elif p.endswith("/generate_204"):
            self.reply(204)
        elif p.endswith("/__down"):
            self.download(int((q.get("bytes") or ["0"])[0]))
        else:
            self.geo(os.path.basename(p))

    def download(self, n):
        self.reply(200, ctype="application/octet-stream", length=n)
        if self.command == "HEAD":
            return
        block = bytes(CHUNK)
        while n > 0:
            self.wfile.write(block[:min(n, CHUNK)])
            n -= CHUNK

    def geo(self, name):
        d = self.server.geo_dir
        f = os.path.join(d, name) if d and name and not name.startswith(".") else None
        if not f or not os.path.isfile(f):
            return self.reply(404, b"not found\n")
        with open(f, "rb") as fh:
            self.reply(200, fh.read(), "application/octet-stream")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if not urlsplit(self.path).path.endswith("/reg"):
            return self.reply(404, b"not found\n")
        try:
            req = json.loads(body or b"{}")
        except ValueError:
            return self.reply(400, b'{"success":false}', "application/json")
        host = self.connection.getsockname()[0]
        code, out = self.server.warp.register(req if isinstance(req, dict) else {}, host)
        self.reply(code, json.dumps(out).encode(), "application/json")


class Server(socketserver.ThreadingTCPServer):
    """Plain HTTP and TLS on one port (stubs/provider.py serves through it too)."""
    daemon_threads = True
    allow_reuse_address = True
    tls = None

    def finish_request(self, sock, addr):
        # A bare TCP connect sends nothing and closes: nothing to answer.
        sock.settimeout(10)
        try:
            first = sock.recv(1, socket.MSG_PEEK)
            if not first:
                return
            if first[0] == 0x16 and self.tls:
                sock = self.tls.wrap_socket(sock, server_side=True)
        except (OSError, ssl.SSLError) as e:
            print("%s connection dropped: %s" % (addr[0], e), flush=True)
            return
        try:
            self.RequestHandlerClass(sock, addr, self)
        finally:
            if isinstance(sock, ssl.SSLSocket):
                sock.close()


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the outside hosts Hammer Proxy contacts.")
    ap.add_argument("--port", type=int, default=8443)
    ap.add_argument("--country", default="DE", help="two-letter code for loc= and /country/")
    ap.add_argument("--geo-dir", default=None, help="folder whose files (geosite.dat, geoip.dat) are served")
    ap.add_argument("--state", default="outside-state", help="certificate, truststore and WARP state")
    a = ap.parse_args()
    ctx, store, pw = make_tls(a.state)
    srv = Server(("127.0.0.1", a.port), Handler)
    srv.tls, srv.country, srv.geo_dir = ctx, a.country.upper(), a.geo_dir
    srv.warp = Warp(a.state)
    flags = "-Dhammer.outside=127.0.0.1:%d -Djavax.net.ssl.trustStore=%s " \
            "-Djavax.net.ssl.trustStorePassword=%s -Djavax.net.ssl.trustStoreType=PKCS12" % (
                a.port, os.path.abspath(store), pw)
    with open(os.path.join(a.state, "jvm.flags"), "w") as f:
        f.write(flags + "\n")
    print("outside stand-in on 127.0.0.1:%d (http and https), country %s" % (a.port, srv.country))
    print("JVM flags: " + flags, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
