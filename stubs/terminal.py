#!/usr/bin/env python3
"""Stand-in for a face-recognition terminal (a device, not rebuilt here).

It does what a terminal does with jovisionsocket: gets a token from /api/getAccessToken,
connects to the host and port it is handed in tcp_port, sends keepalive and then
sw_device_sync_data, keeps a face library in memory and answers each face command from it.
With --push CARD_ID NAME it also pushes one face-compare record to /api/face/push.

    python3 stubs/terminal.py http://127.0.0.1:8080 T0001 KEY0001 00:11:22:33:44:55 [--push 1001 Alice]
"""
import argparse
import base64
import codecs
import json
import socket
import time
import urllib.parse
import urllib.request

NOT_HELD = -2100  # this stand-in's own code for an index_id it does not hold


def post_json(url, obj):
    req = urllib.request.Request(url, json.dumps(obj).encode(), {"Content-Type": "application/json"})
    with urllib.request.urlopen(req) as resp:
        return json.loads(resp.read())


def is_jpeg(img_data):
    try:
        return base64.b64decode(img_data or "")[:3] == b"\xff\xd8\xff"
    except ValueError:
        return False


def store(library, param):
    attribute = param.get("attribute", {})
    library[param["index_id"]] = {k: attribute.get(k) for k in ("name", "card_id", "gender")}


def answer(library, method, param):
    """Applies one command to the library; returns the terminal's errorcode."""
    index_id = param.get("index_id")
    if method == "sw_server_add_pic":
        if not is_jpeg(param.get("img_data")):
            return -2004
        store(library, param)
    elif method == "sw_server_update_pic":
        if index_id not in library:
            return NOT_HELD
        if "img_data" in param and not is_jpeg(param["img_data"]):
            return -2004
        store(library, param)
    elif method == "sw_server_del_pic":
        if library.pop(index_id, None) is None:
            return NOT_HELD
    return 0


def push(base_url, uuid, mac, card_id, name):
    record = {"method": "sw_face_compare_push", "uuid": uuid, "mac": mac, "host": "127.0.0.1",
              "product_name": "terminal stand-in", "device_type": 1,
              "data": {"channel": 0, "index_id": 1, "pic_name": "capture.jpg",
                       "capture_time": time.strftime("%Y-%m-%d %H:%M:%S"), "match_score": 92,
                       "face_name": name, "face_num": card_id, "img_data": "",
                       "temperature": {"realtime_t": "36.5"},
                       "attribute": {"gender": 1, "age": 30},
                       "data": {"x": 120, "y": 80, "w": 200, "h": 220}}}
    print("push:", post_json(base_url + "/api/face/push", record), flush=True)


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("base_url")
    parser.add_argument("uuid")
    parser.add_argument("device_key")
    parser.add_argument("mac")
    parser.add_argument("--push", nargs=2, metavar=("CARD_ID", "NAME"))
    args = parser.parse_args()

    token_reply = post_json(args.base_url + "/api/getAccessToken", {
        "method": "accesstoken", "uuid": args.uuid, "device_key": args.device_key,
        "device_type": 1, "mac": args.mac, "timestamp": int(time.time())})
    print("token:", token_reply, flush=True)
    data = token_reply["dataObject"]
    address = urllib.parse.urlparse(data["tcp_port"])
    conn = socket.create_connection((address.hostname, address.port))

    def messages():
        decoder = json.JSONDecoder()
        utf8 = codecs.getincrementaldecoder("utf-8")()  # a read may end inside a character
        buffer = ""
        while True:
            buffer = buffer.lstrip()
            try:
                obj, end = decoder.raw_decode(buffer)
                buffer = buffer[end:]
                yield obj
                continue
            except ValueError:
                pass
            chunk = conn.recv(65536)
            if not chunk:
                return
            buffer += utf8.decode(chunk)

    incoming = messages()
    for method in ("keepalive", "sw_device_sync_data"):
        conn.sendall(json.dumps({"method": method, "uuid": args.uuid, "mac": args.mac, "device_type": 1,
                                 "timestamp": int(time.time()), "soft_version": "stand-in",
                                 "token": data["token"]}).encode())
        print("reply:", next(incoming), flush=True)
    if args.push:
        push(args.base_url, args.uuid, args.mac, *args.push)

    library = {}
    for message in incoming:
        command = message.get("data", {})
        method, param = command.get("method"), command.get("param")
        shown = json.loads(json.dumps(command))
        for entry in shown.get("param") if isinstance(param, list) else [shown.get("param") or {}]:
            if entry.get("img_data"):
                entry["img_data"] = entry["img_data"][:16] + "..."
        print("command:", shown, flush=True)
        time.sleep(0.5)  # the server listens for the answer only after it has sent the command
        if isinstance(param, list):
            result = [{"index_id": p.get("index_id"), "errorcode": answer(library, "sw_server_add_pic", p)}
                      for p in param]
            reply = {"method": method, "uuid": args.uuid, "result": result}
        else:
            reply = {"method": method, "uuid": args.uuid, "index_id": param.get("index_id"),
                     "result": {"errorcode": answer(library, method, param)}}
        conn.sendall(json.dumps(reply).encode())
        print("answer:", reply, flush=True)
        print("library:", library, flush=True)


if __name__ == "__main__":
    main()
