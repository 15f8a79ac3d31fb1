#!/usr/bin/env python3
"""Stand-in for the Swan backend and the push-tracking webhook, which can't be had here.

It serves HTTPS for the SDK's own host names (a hosts file and a trust store made by run.sh
point them at this machine) and does the backend's work from what the SDK sends: it registers
devices, stores events and answers per event, maps login identifiers to CDIDs, applies logouts,
merges profile enrichments, records push subscriptions and push-tracking acks. Each request is
printed with what was stored and answered. Standard library only.

    python3 stubs/swan_stub.py --port 443 --cert cert.pem --key key.pem [--static DIR]

--static DIR also serves the files of DIR under /static/ (the images a run's pushes show).
"""
import argparse
import json
import os
import ssl
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


class Backend:
    """What the stub remembers; every method runs under one lock."""

    def __init__(self):
        self.lock = threading.Lock()
        self.devices = {}  # deviceId -> {"appId", "generatedCDID", "currentCDID", "events"}
        self.identifiers = {}  # (appId, identifier) -> CDID
        self.profiles = {}  # CDID -> merged attributes
        self.subscriptions = {}  # CDID -> {"token", "status"}
        self.acks = []

    def register(self, app_id, body):
        if not app_id:
            return 400, {"success": False, "message": "appId is required"}
        device_id, cdid = "dev-" + uuid.uuid4().hex, "cdid-" + uuid.uuid4().hex
        self.devices[device_id] = {
            "appId": app_id, "generatedCDID": cdid, "currentCDID": None, "events": [],
            "details": body.get("deviceDetails"), "platform": body.get("platform"),
        }
        return 200, {"success": True, "message": "device registered",
                     "deviceId": device_id, "generatedCDID": cdid}

    def track(self, app_id, body):
        common = body.get("common") or {}
        device = self.devices.get(common.get("deviceId"))
        results = []
        for event in body.get("events") or []:
            results.append(self._event(app_id, device, event))
        return 200, {"success": all(r["success"] for r in results), "results": results}

    def _event(self, app_id, device, event):
        result = {"id": event.get("id", ""), "success": False}
        name = event.get("name")
        if not result["id"] or not name:
            result["error"] = "event needs an id and a name"
        elif device is None or device["appId"] != app_id:
            result["error"] = "unknown device"
        elif name == "userLogin":
            identifier = (event.get("data") or {}).get("identifier")
            if not identifier:
                result["error"] = "userLogin needs data.identifier"
                return result
            key = (app_id, identifier)
            cdid = self.identifiers.setdefault(key, "cdid-" + uuid.uuid4().hex)
            device["currentCDID"] = cdid
            result.update(success=True, CDID=cdid,
                          profileSwitched=cdid != event.get("currentCDID"))
        else:
            if name == "userLogout":
                device["currentCDID"] = None
            result["success"] = True
        if result["success"]:
            device["events"].append(event)
        return result

    def enrich(self, app_id, body):
        cdid = body.pop("CDID", None)
        if not cdid:
            return 400, {"success": False, "message": "CDID is required"}
        self.profiles.setdefault(cdid, {}).update(body)
        return 200, {"success": True, "CDID": cdid, "profile": self.profiles[cdid]}

    def subscribe(self, app_id, body):
        cdid, status = body.get("CDID"), body.get("status")
        if not cdid or status not in ("updated", "revoked"):
            return 400, {"success": False, "message": "CDID and status updated/revoked are required"}
        token = (body.get("subscription") or {}).get("pushNotificationToken")
        if status == "updated" and not token:
            return 400, {"success": False, "message": "subscription.pushNotificationToken is required"}
        self.subscriptions[cdid] = {"token": token if status == "updated" else None, "status": status}
        return 200, {"success": True, "CDID": cdid, "subscription": self.subscriptions[cdid]}

    def ack(self, body, header_device_id):
        missing = [k for k in ("commId", "event", "CDID", "deviceId") if not body.get(k)]
        if missing:
            return 400, {"success": False, "message": "missing " + ", ".join(missing)}
        record = {k: body[k] for k in ("commId", "appId", "event", "CDID", "deviceId", "type", "linkId")
                  if k in body}
        record["headerDeviceId"] = header_device_id
        self.acks.append(record)
        return 200, {"success": True, "recorded": record}


class Handler(BaseHTTPRequestHandler):
    backend = Backend()
    static_dir = None

    def do_POST(self):
        url = urlsplit(self.path)
        app_id = (parse_qs(url.query).get("appId") or [None])[0]
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self._answer(400, {"success": False, "message": "body is not JSON"}, None)
        routes = {
            "/api/v2/device/register": lambda: self.backend.register(app_id, body),
            "/api/v2/trackEvent": lambda: self.backend.track(app_id, body),
            "/api/v2/customer/enrich-profile": lambda: self.backend.enrich(app_id, body),
            "/api/device/push-subscription": lambda: self.backend.subscribe(app_id, body),
            "/api/mobile-push-tracking":
                lambda: self.backend.ack(body, self.headers.get("X-Swan-Device-Id")),
        }
        route = routes.get(url.path)
        with self.backend.lock:
            code, answer = route() if route else (404, {"success": False, "message": "no such path"})
        self._answer(code, answer, body)

    def do_GET(self):
        name = urlsplit(self.path).path[len("/static/"):]
        path = os.path.join(self.static_dir or "", os.path.basename(name))
        if not self.path.startswith("/static/") or not self.static_dir or not os.path.isfile(path):
            return self._answer(404, {"success": False, "message": "no such file"}, None)
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "image/png")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"[stub] GET {self.path} -> 200 ({len(data)} bytes)", flush=True)

    def _answer(self, code, answer, body):
        data = json.dumps(answer).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"[stub] {self.command} {self.headers.get('Host')}{self.path} "
              f"received {json.dumps(body)} -> {code} {answer and json.dumps(answer)}", flush=True)

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="localhost")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--static")
    args = parser.parse_args()
    Handler.static_dir = args.static
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"[stub] Swan backend and push-tracking webhook stand-in on https://{args.host}:{args.port}",
          flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main())
