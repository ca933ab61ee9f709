#!/usr/bin/env python3
"""Stand-in for the library's HTTP API, used for the example and local runs.

A small in-memory server speaking the same protocol as the real API
(application/vnd.garlador.v2+json). Python 3 standard library only.

    python3 stubs/api_server.py --port 8765 --id CLIENT_ID --secret CLIENT_SECRET

It listens on 127.0.0.1 and prints one line per request to stdout.
"""
import argparse
import base64
import hashlib
import json
import re
import signal
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, parse_qsl, urlencode, urlsplit

JSON_TYPE = "application/vnd.garlador.v2+json"
LINK_ID = re.compile(r"^[0-9a-f]{8}$")

LOCK = threading.Lock()
EVENTS = {}   # link id -> every event posted by that identity
WAITING = {}  # link id -> events not yet delivered
SHARES = {}   # link id + share id -> share
GIFS = {}     # link id + share id -> bytes
ISSUES = []


class BadRequest(Exception):
    pass


def now():
    return datetime.now(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def link_id(identity):
    return hashlib.sha1(identity.encode("utf-8")).hexdigest()[:8]


def share_form(code, share):
    return {"id": code, "url": share.get("url"), "state": share.get("state", "sent"),
            "createdAt": share.get("createdAt"), "updatedAt": share.get("updatedAt"),
            "data": share.get("data") or {}}


def link_path(url):
    """Path and query of the deep link, without the _m parameter."""
    if not url:
        return "/"
    parts = urlsplit(url)
    path = parts.path
    if parts.scheme == "https":  # a share link: its first segment is the sharing path
        path = "/" + path.lstrip("/").partition("/")[2]
    query = urlencode([(k, v) for k, v in parse_qsl(parts.query, keep_blank_values=True) if k != "_m"])
    return (path or "/") + ("?" + query if query else "")


def take_waiting(me):
    return WAITING.pop(me, [])


class Handler(BaseHTTPRequestHandler):
    server_version = "GarladorStub/1"

    def log_message(self, *args):
        pass  # one line per request is printed by reply()

    def reply(self, status, body, note):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", JSON_TYPE)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print("%s %s %d %s" % (self.command, self.path, status, note), flush=True)

    def body_bytes(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length > 0 else b""

    def body_json(self):
        try:
            body = json.loads(self.body_bytes().decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise BadRequest("malformed JSON")
        if not isinstance(body, dict):
            raise BadRequest("JSON body is not an object")
        return body

    def client_id(self):
        """Client id from a valid Authorization header, else None."""
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Basic "):
            return None
        try:
            cid, _, secret = base64.b64decode(auth[6:].strip()).decode("utf-8").partition(":")
        except (ValueError, UnicodeDecodeError):
            return None
        return cid if (cid, secret) == (self.server.creds) else None

    def handle_any(self):
        cid = self.client_id()
        if cid is None:
            return self.reply(401, {"error": "unauthorized"}, "bad credentials")
        identity = self.headers.get("X-Garlador-Identity")
        if not identity:
            return self.reply(400, {"error": "missing X-Garlador-Identity"}, "no identity")
        parts = urlsplit(self.path)
        route = getattr(self, "%s_%s" % (self.command.lower(), parts.path.strip("/").replace("/", "_")), None)
        if route is None:
            return self.reply(404, {"error": "not found"}, "no such endpoint")
        try:
            with LOCK:
                route(cid, link_id(identity), parse_qs(parts.query))
        except BadRequest as e:
            self.reply(400, {"error": str(e)}, str(e))

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any

    def post_events(self, cid, me, query):
        events = self.body_json().get("data")
        if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
            raise BadRequest("data must be a list of events")
        EVENTS.setdefault(me, []).extend(events)
        opened = []
        for ev in events:
            code = ev.get("referralCode") or ""
            if ev.get("type") != "link" or len(code) < 8 or not LINK_ID.match(code[:8]) or code[:8] == me:
                continue
            owner = code[:8]
            share = SHARES.get(code)
            data = {"url": link_path(ev.get("url")), "senderUserId": owner, "receiverUserId": me}
            base = {"data": data, "isFirstSession": bool(ev.get("firstSession")), "createdAt": now()}
            if share is not None:
                share["state"], share["updatedAt"] = "clicked", now()
                base["share"] = share_form(code, share)
            WAITING.setdefault(me, []).append(dict(base, type="receivedShareOpened"))
            WAITING.setdefault(owner, []).append(dict(base, type="sentShareOpened"))
            opened.append(code + ("" if share is not None else " (unknown share)"))
        out = take_waiting(me)
        note = "%s kept %d event(s)" % (me, len(events))
        if opened:
            note += ", link opened: " + ", ".join(opened)
        self.reply(200, {"referralCode": me, "token": cid.lower(), "events": out},
                   note + ", delivered %d waiting" % len(out))

    def post_shares(self, cid, me, query):
        share = self.body_json().get("data")
        if not isinstance(share, dict):
            raise BadRequest("data must be a share object")
        if share.get("id"):
            share_id = str(share["id"])[8:]
        else:
            share_id = str(share.get("shareId") or "")
        if not share_id:
            raise BadRequest("share has neither id nor shareId")
        code = me + share_id
        SHARES[code] = {"url": share.get("url"), "state": share.get("state") or "sent",
                        "createdAt": share.get("createdAt") or now(), "updatedAt": share.get("updatedAt"),
                        "data": share.get("data") or {}}
        self.reply(200, {"referralCode": code}, "kept share %s" % code)

    def get_shares(self, cid, me, query):
        codes = [c for c in ",".join(query.get("ids", [])).split(",") if c]
        found = [share_form(c, SHARES[c]) for c in codes if c in SHARES]
        out = take_waiting(me)
        self.reply(200, {"data": found, "notifications": out},
                   "%d of %d share(s) known, delivered %d waiting to %s" % (len(found), len(codes), len(out), me))

    def post_gifs(self, cid, me, query):
        share_id = (query.get("shareId") or [""])[0]
        if not share_id:
            raise BadRequest("shareId missing")
        GIFS[me + share_id] = gif = self.body_bytes()
        self.reply(200, {"size": len(gif)}, "kept %d GIF bytes for %s" % (len(gif), me + share_id))

    def post_issues(self, cid, me, query):
        issue = self.body_json()
        lines = issue.get("data")
        lines = lines if isinstance(lines, list) else []
        ISSUES.append(dict(issue, reporter=me))
        self.reply(200, {"received": len(lines)}, "kept issue from %s with %d line(s)" % (me, len(lines)))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--id", required=True, help="app token client id")
    parser.add_argument("--secret", required=True, help="app token client secret")
    args = parser.parse_args()

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.creds = (args.id, args.secret)

    def stop(signum, frame):
        raise KeyboardInterrupt

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("API stand-in listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        print("API stand-in stopped", flush=True)


if __name__ == "__main__":
    main()
