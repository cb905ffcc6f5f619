#!/usr/bin/env python3
"""Stand-in for the SSP ad server, which is not rebuilt here.

GET /ad?placement_id=ID: a new auction (request id, auction id, encrypted price) for a placement
listed in placements.json, else 404. POST /billing: checks the price, prints "billed <request id>
<price>". Usage: python3 stubs/ssp.py [PORT] (127.0.0.1; no PORT: a free one, printed at start)
"""
import base64, hashlib, hmac, json, os, struct, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PLACEMENTS = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "placements.json")))
KEY = os.urandom(32)


def seal(price, iv):  # the price XOR a keyed pad, and an integrity tag
    mac = lambda data: hmac.new(KEY, data, hashlib.sha256).digest()
    return bytes(a ^ b for a, b in zip(price, mac(b"pad" + iv))), mac(b"tag" + price + iv)[:4]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        placement_id = parse_qs(url.query).get("placement_id", [""])[0]
        listed = PLACEMENTS.get(placement_id)
        if url.path != "/ad" or listed is None:
            return self.answer(404, {"error": "unknown placement"})
        iv = os.urandom(16)
        price, tag = seal(struct.pack(">q", listed["price_micros"]), iv)
        billing = {k: base64.b64encode(v).decode() for k, v in
                   {"encrypted_price": price, "integrity_tag": tag, "initialization_vector": iv}.items()}
        bid = {"id": str(uuid.uuid4()), "adm": listed["creative"], "api": "MRAID_2", "ttl": listed.get("ttl", 3600),
               "bid_id": str(uuid.uuid4()), "imp_id": "1", "cid": listed["campaign"], "crid": listed["campaign"] + "-1",
               "bidder": {"name": listed["bidder"], "advanced_bidding": listed["bidder"]}, "encrypted_billing": billing}
        self.answer(200, {"bid_response": bid, "request_id": str(uuid.uuid4()),
                          "placement": {"id": placement_id, "type": listed["type"]}, **listed.get("parameters", {})})

    def do_POST(self):
        try:
            record = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
            billing = {k: base64.b64decode(v) for k, v in record["encrypted_billing"].items()}
            iv = billing["initialization_vector"]
            price = seal(billing["encrypted_price"], iv)[0]
            if self.path != "/billing" or not hmac.compare_digest(seal(price, iv)[1], billing["integrity_tag"]):
                raise ValueError("unknown path or integrity tag")
        except Exception as e:
            return self.answer(400, {"error": repr(e)})
        print("billed", record["request_id"], struct.unpack(">q", price)[0], flush=True)
        self.answer(200, {})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on", server.server_port, flush=True)
    server.serve_forever()
