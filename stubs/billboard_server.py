#!/usr/bin/env python3
"""Stand-in for the billboard server and its track log store, which cannot be had here (see README).

Usage: python3 stubs/billboard_server.py [PORT] [DATA_FILE]   (defaults: 8080, billboard_data.json)

Answers the billboard REST calls from its data file and from the read marks that it keeps per
uuid (in memory), serves the files that the data file lists under /files/, and records the track
events. Requests to /billboard must carry x-lc-id equal to client_id and a valid x-lc-sign,
"md5hex(timestamp + client_token),timestamp". Every request is printed.
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = "/billboard/rest-api/v1"


class Billboard:
    def __init__(self, data_file):
        with open(data_file, encoding="utf-8") as f:
            self.data = json.load(f)
        self.folder = os.path.dirname(os.path.abspath(data_file))
        self.marks = {}  # uuid -> set of read ids
        self.events = []  # track events, each a dict of its fields

    def signed(self, headers, query):
        client_id = self.data["client_id"]
        if headers.get("x-lc-id") != client_id or query.get("client_id", client_id) != client_id:
            return False
        digest, _, timestamp = (headers.get("x-lc-sign") or "").partition(",")
        expected = hashlib.md5((timestamp + self.data["client_token"]).encode()).hexdigest()
        return bool(timestamp) and digest == expected

    def absolute(self, value, base):
        """Turns the data's "/files/..." paths into URLs on the host that was asked."""
        if isinstance(value, dict):
            return {k: self.absolute(v, base) for k, v in value.items()}
        if isinstance(value, str) and value.startswith("/files/"):
            return base + value
        return value

    def unread(self, body):
        met = {(k, str(v)) for pair in body.get("dimension_list") or [] for k, v in pair.items()}
        read = self.marks.get(body.get("uuid"), set())
        ids = [a["id"] for a in self.data["announcements"]
               if a["template"] == body.get("template") and a["id"] not in read
               and set((k, str(v)) for k, v in a.get("dimensions", {}).items()) <= met]
        return {"success": True, "data_list": [{"id": i} for i in ids]}

    def details(self, query):
        ids = {int(i) for i in query.get("ids", "").split(",") if i.strip()}
        lang = query.get("lang", "")
        found = []
        for a in self.data["announcements"]:
            if a["id"] in ids:
                content = a["content"].get(lang, a["content"][self.data["default_lang"]])
                found.append({"id": a["id"], "template": a["template"], "content": content})
        return {"success": True, "data_list": found}

    def mark(self, body):
        self.marks.setdefault(body.get("uuid"), set()).update(int(i) for i in body.get("ids", []))
        return {"success": True}

    def unmark(self, body):
        self.marks.pop(body.get("uuid"), None)
        return {"success": True}

    def pattern(self, query, base):
        patterns = self.data["patterns"]
        if "template" not in query:
            return {"success": True, "data": self.absolute(patterns, base)}
        if query["template"] in patterns:
            return {"success": True, "data": self.absolute(patterns[query["template"]], base)}
        return {"success": False, "data": None}


class Handler(BaseHTTPRequestHandler):
    billboard = None

    def answer(self, code, payload, content_type="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        board = self.billboard
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        print(f"{self.command} {url.path} query={query} body={raw.decode(errors='replace')}", flush=True)
        base = "http://" + (self.headers.get("Host") or "localhost")
        if url.path.startswith("/files/"):
            name = url.path[len("/files/"):]
            if name not in board.data["files"]:
                return self.answer(404, {"error": "no such file"})
            with open(os.path.join(board.folder, name), "rb") as f:
                return self.answer(200, f.read(), "application/octet-stream")
        if url.path == "/logstores/web_tds_logs/track":
            board.events.append(query)
            print("  track event: " + ", ".join(f"{k}={v}" for k, v in sorted(query.items())), flush=True)
            return self.answer(200, {"success": True})
        if not url.path.startswith(API):
            return self.answer(404, {"error": "unknown path"})
        if not board.signed(self.headers, query):
            return self.answer(401, {"error": "bad x-lc-id or x-lc-sign"})
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            return self.answer(400, {"error": "body is not JSON"})
        route = url.path[len(API):]
        routes = {
            ("POST", "/announcement/unread"): lambda: board.unread(body),
            ("GET", "/announcement/detail/multi"): lambda: board.details(query),
            ("POST", "/announcement/mark"): lambda: board.mark(body),
            ("POST", "/announcement/unmark"): lambda: board.unmark(body),
            ("GET", "/pattern/detail"): lambda: board.pattern(query, base),
            ("GET", "/pattern/detail-all"): lambda: board.pattern({}, base),
        }
        action = routes.get((self.command, route))
        if action is None:
            return self.answer(404, {"error": "unknown path"})
        self.answer(200, action())

    do_GET = handle_request
    do_POST = handle_request

    def log_message(self, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    data_file = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "billboard_data.json")
    Handler.billboard = Billboard(data_file)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"billboard stand-in on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
