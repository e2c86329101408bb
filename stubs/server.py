#!/usr/bin/env python3
"""A plain stand-in for the Offer Wall SDK's back end (an ad service). Usage: server.py PORT SECURITY_TOKEN.
Serves /configs, /odt, the wall /ofw (its offers credit coins in /ofw/take), /vcs, POST /events."""
import hashlib, hmac, json, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

OFFERS = [("Install a game", 50), ("Answer a survey", 20), ("Watch a video", 5)]
taken, paid, lock = {}, {}, threading.Lock()  # (appid, uid, currency): coins per offer taken; how many paid


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, header=("Content-Type", "application/json")):
        self.send_response(code)
        self.send_header(*header)
        self.end_headers()
        self.wfile.write(body.encode())

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        user = (q.get("appid", ""), q.get("uid", ""))
        if url.path == "/configs":
            self.answer(200, json.dumps({"one_dt_id": {"enabled": bool(user[0])}}))
        elif url.path == "/odt":
            self.answer(200, json.dumps({"id": "odt-%s-%s" % user}))
        elif url.path == "/ofw":
            self.answer(200, "".join('<p><a href="/ofw/take?%s">%s: %d coins</a>' % (urlencode(
                {"appid": user[0], "uid": user[1], "offer": i}), name, coins) for i, (name, coins) in enumerate(OFFERS)),
                ("Content-Type", "text/html"))
        elif url.path == "/ofw/take":
            with lock:
                taken.setdefault(user + ("coins",), []).append(OFFERS[int(q["offer"])][1])
            self.answer(302, "", ("Location", "market://details?id=offer" + q["offer"]))
        elif url.path == "/vcs":
            unsigned, _, signature = url.query.partition("&signature=")
            if not hmac.compare_digest(signature, hmac.new(TOKEN, unsigned.encode(), hashlib.sha256).hexdigest()):
                return self.answer(401, json.dumps({"message": "The signature does not match the token"}))
            key = user + (q.get("currency_id", "coins"),)
            with lock:
                coins = taken.get(key, [])
                delta, paid[key] = sum(coins[paid.get(key, 0):]), len(coins)
            self.answer(200, json.dumps({"delta_of_coins": delta, "currency_id": key[2], "currency_name": key[2],
                                         "latest_transaction_id": "%s-%d" % (user[1], len(coins))}))
        else:
            self.answer(404, json.dumps({"message": "No such endpoint"}))

    def do_POST(self):
        print("event:", self.rfile.read(int(self.headers["Content-Length"])).decode(), flush=True)
        self.answer(200, "{}")


TOKEN = sys.argv[2].encode()
ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
