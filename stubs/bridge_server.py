#!/usr/bin/env python3
"""Stand-in for the bridge server that Retroddit reads, serving posts from a JSON data file.

The real bridge fetches from a public forum site that can't be reached here. This one answers the
two endpoints the app calls from the file it is given, which maps each subreddit's name to its
posts, each post with its own "comments" list (see bridge-data.json beside this file).

    python3 stubs/bridge_server.py <data.json> [port]

It listens on 127.0.0.1 only (port 4010 when none is given) and prints the base URL it serves.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DATA = {}


def find_subreddit(name):
    for key, posts in DATA.items():
        if key.lower() == name.lower():
            return key, posts
    return None, None


def listed(sub, post):
    item = {k: v for k, v in post.items() if k != "comments"}
    item["subreddit"] = sub
    item["numComments"] = len(post.get("comments", []))
    return item


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == "/api/sub":
            sub, posts = find_subreddit(query.get("name", ""))
            if posts is None:
                return self.answer(404, {"error": "unknown subreddit"})
            limit = int(query.get("limit") or 25)
            return self.answer(200, {"posts": [listed(sub, p) for p in posts[:limit]], "source": "stub"})
        if url.path == "/api/post":
            sub, posts = find_subreddit(query.get("sub", ""))
            found = [p for p in posts or [] if p.get("id") == query.get("id")]
            found = found or [p for p in posts or [] if query.get("permalink") and p.get("permalink") == query.get("permalink")]
            if not found:
                return self.answer(404, {"error": "unknown post"})
            post = found[0]
            return self.answer(200, {"post": listed(sub, post), "comments": post.get("comments", [])})
        self.answer(404, {"error": "unknown path"})

    def answer(self, code, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    if len(sys.argv) < 2:
        sys.exit("usage: bridge_server.py <data.json> [port]")
    with open(sys.argv[1], encoding="utf-8") as f:
        DATA.update(json.load(f))
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 4010
    server = HTTPServer(("127.0.0.1", port), Handler)
    print("bridge stand-in serving http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
