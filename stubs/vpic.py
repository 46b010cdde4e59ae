#!/usr/bin/env python3
"""Stand-in for the NHTSA vPIC VIN decoder (https://vpic.nhtsa.dot.gov), as used by CarIdent.online.

Answers GET /api/vehicles/DecodeVinValuesExtended/<VIN>?format=json on 127.0.0.1 by decoding the VIN it
is asked: the maker from the WMI (characters 1-3), the model year from the 10th character, and the model,
engine, body, drive and gearbox from the entries of a small data file (vpic_data.json beside this script)
matched by WMI and the start of the descriptor section (characters 4-8).

Usage: vpic.py [--port N] [--data FILE]   (port 0 = any free port; the port is printed as the first line)
"""
import datetime
import json
import re
import sys
from http.server import BaseHTTPRequestHandler
from urllib.parse import unquote, urlparse

from serve import run

YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"   # 30-year cycle, from 1980 / 2010
FIELDS = ["Make", "Manufacturer", "Model", "Series", "Trim", "ModelYear", "EngineModel", "EngineCylinders",
          "EngineConfiguration", "DisplacementCC", "DisplacementL", "EngineHP", "EngineKW", "FuelTypePrimary",
          "ElectrificationLevel", "BodyClass", "DriveType", "TransmissionStyle", "TransmissionSpeeds",
          "PlantCountry"]


def model_year(vin):
    """Year from the 10th character. North American VINs (1-5) pick the cycle by position 7 (digit: older,
    letter: newer); the rest take the newer cycle unless it lies more than a year ahead."""
    i = YEAR_CODES.find(vin[9])
    if i < 0:
        return ""
    lo, hi = 1980 + i, 2010 + i
    if vin[0] in "12345":
        return str(lo if vin[6].isdigit() else hi)
    return str(hi if hi <= datetime.date.today().year + 1 else lo)


def decode(vin, data):
    res = {k: "" for k in FIELDS}
    res["VIN"] = vin
    errors = []
    if len(vin) != 17 or not re.fullmatch(r"[A-HJ-NPR-Z0-9]{17}", vin):
        errors.append("6 - Incomplete VIN; or invalid characters")
    wmi = vin[:3]
    # longest WMI prefix first: "WDD" before "JT"
    maker = next((data["wmi"][k] for k in sorted(data["wmi"], key=len, reverse=True) if wmi.startswith(k)), None)
    if maker is None:
        errors.append("7 - Manufacturer is not registered with NHTSA")
    else:
        res["Make"] = maker["make"]
        res["Manufacturer"] = maker.get("manufacturer", maker["make"])
        res["PlantCountry"] = maker.get("country", "")
    if len(vin) >= 10 and not errors:
        res["ModelYear"] = model_year(vin)
    if maker is not None and len(vin) >= 8:
        vds = vin[3:8]
        year = int(res["ModelYear"] or 0)
        # the longest matching descriptor wins; an entry whose years hold the model year comes first
        best = None
        for e in data["models"]:
            if not wmi.startswith(e["wmi"]) or not vds.startswith(e["vds"]):
                continue
            rank = (e.get("from", 0) <= year <= e.get("to", 9999), len(e["vds"]))
            if best is None or rank > best[0]:
                best = (rank, e)
        best = best and best[1]
        if best is None:
            errors.append("8 - No detailed data available currently")
        else:
            res.update({k: str(v) for k, v in best["fields"].items()})
    res["ErrorCode"] = ",".join(e.split(" ")[0] for e in errors) or "0"
    res["ErrorText"] = "; ".join(errors) or "0 - VIN decoded clean. Check Digit (9th position) is correct"
    return res


def main():
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            u = urlparse(self.path)
            m = re.fullmatch(r"/api/vehicles/DecodeVinValuesExtended/([^/]*)", u.path)
            if not m:
                self.send_error(404)
                return
            vin = unquote(m.group(1)).strip().upper()
            body = json.dumps({"Count": 1, "Message": "Results returned successfully",
                               "SearchCriteria": "VIN:" + vin, "Results": [decode(vin, self.server.data)]}).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, *a):
            pass

    run(Handler, "vpic_data.json")


if __name__ == "__main__":
    sys.exit(main())
