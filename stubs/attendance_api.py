#!/usr/bin/env python3
"""Stand-in for the attendance API (an outside server, not rebuilt here).

Receives the records that jovisionsocket forwards from /api/face/push: accepts a POST on any
path, parses the JSON body, prints the path and the record (Image shortened) and answers 200.

    python3 stubs/attendance_api.py 5000
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        record = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        if len(record.get("Image") or "") > 32:
            record["Image"] = record["Image"][:32] + "..."
        print(self.path, flush=True)
        for key, value in record.items():
            print(f"  {key}: {value}", flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.end_headers()
        self.wfile.write(b'{"code":0}')


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Receiver).serve_forever()
