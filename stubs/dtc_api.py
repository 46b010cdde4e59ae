#!/usr/bin/env python3
"""Stand-in for the online DTC description API (https://api.obd-data.example/obd/v1/dtc), the maker's
server that obd/DtcOnline.kt asks for code descriptions. It is not reachable, so this small HTTP server on
127.0.0.1 answers the same request from a data file (dtc_api.json beside this file):

    GET /obd/v1/dtc?c=P0301,P0171&b=<brand key>&l=<lang>

For each asked code it returns the generic entries (scope "") and those of the asked brand, in the asked
language, or in English when the code has no text in that language yet (as the real server does before
its translation catches up). Codes with no entry are left out. Sources named by the entries are listed.

    python3 stubs/dtc_api.py [--port 0] [--data stubs/dtc_api.json]

The first line on stdout is the port. Point the app at it with -Dallelio.dtcApi=http://127.0.0.1:PORT
"""
import json
import sys
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

from serve import run


def answer(data, codes, brand, lang):
    out, used = {}, set()
    for code in codes:
        rows = [e for e in data["entries"] if e["code"] == code and e.get("scope", "") in ("", brand)]
        for scope in sorted({e.get("scope", "") for e in rows}):
            same = [e for e in rows if e.get("scope", "") == scope]
            pick = [e for e in same if e["lang"] == lang] or [e for e in same if e["lang"] == "en"]
            for e in pick:
                out.setdefault(code, {"entries": []})["entries"].append({k: v for k, v in e.items() if k != "code"})
                used.add(e.get("src", ""))
    sources = {k: v for k, v in data["sources"].items() if k in used}
    return {"codes": out, "sources": sources}


def main():
    class H(BaseHTTPRequestHandler):
        def do_GET(self):
            u = urlparse(self.path)
            if u.path.rstrip("/") != "/obd/v1/dtc":
                self.send_error(404)
                return
            q = parse_qs(u.query)
            codes = [c.strip().upper() for c in q.get("c", [""])[0].split(",") if c.strip()]
            if not codes:
                self.send_error(400, "c is required")
                return
            body = json.dumps(answer(self.server.data, codes, q.get("b", [""])[0], q.get("l", ["en"])[0]),
                              ensure_ascii=False).encode("utf-8")
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            sys.stderr.write("dtc_api: " + (fmt % args) + "\n")

    run(H, "dtc_api.json")


if __name__ == "__main__":
    main()
