"""Shared start-up of the stand-in servers in this folder (dtc_api.py, vpic.py, carfacts.py, elm327.py).

run() reads --port and --data (a JSON file beside the scripts), loads the data, binds the server on
127.0.0.1, prints the bound port as the first line on stdout and serves until interrupted. Handlers find
the loaded data as self.server.data. Python 3 standard library only.
"""
import argparse
import json
import os
from http.server import ThreadingHTTPServer


def run(handler, data_file, server=ThreadingHTTPServer, port=0, description=None, load=lambda d: d):
    ap = argparse.ArgumentParser(description=description)
    ap.add_argument("--port", type=int, default=port)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), data_file))
    a = ap.parse_args()
    with open(a.data, encoding="utf-8") as f:
        data = load(json.load(f))
    srv = server(("127.0.0.1", a.port), handler)
    srv.data = data
    print(srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
