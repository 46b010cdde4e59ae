#!/usr/bin/env python3
"""Stand-in for the car facts API (obd/CarFacts.kt, https://api.carfacts.example/obd/v1/car): the
maker's server for recalls, complaints, service bulletins, specs and MOT statistics per make/model.

Answers from a small data file (carfacts.json beside this script, or --data FILE), filtered by the
request's parameters:
  /obd/v1/car?make=&model=[&year=]&l=&region=   facts for one car (year 0/absent = all years)
  /obd/v1/car/makes?region=                     {"makes": [...]}
  /obd/v1/car/models?region=&make=              {"models": [...]}
  /obd/v1/car/search?region=&q=                 {"results": [{"make", "model"}]}
Usage: carfacts.py --port 0   (0 = any free port; the port is printed as the first line)
Python 3 standard library only.
"""
import copy
import json
import re
import sys
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

from serve import run

BASE = "/obd/v1/car"


def norm(s):
    """'C-Class (W204)' and 'c class' both become 'cclass'."""
    return re.sub(r"[^0-9a-z]", "", re.sub(r"\(.*?\)", "", s.lower()))


def in_years(item, year):
    ys = item.get("years")
    return not year or not ys or ys[0] <= year <= ys[1]


def localise(items, lang):
    """Items may carry "tr": {lang: {field: text}}; the requested language replaces the English text."""
    out = []
    for it in items:
        it = copy.deepcopy(it)
        tr = it.pop("tr", {})
        if lang in tr:
            it.update(tr[lang])
            it["lang"] = lang
        it.pop("years", None)
        out.append(it)
    return out


class Handler(BaseHTTPRequestHandler):
    def cars(self, region):
        return [c for c in self.server.data["cars"] if c["region"] == region]

    def send(self, code, obj):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        region = q.get("region", "eu")
        if u.path == BASE + "/makes":
            return self.send(200, {"makes": sorted({c["make"] for c in self.cars(region)})})
        if u.path == BASE + "/models":
            mk = norm(q.get("make", ""))
            return self.send(200, {"models": sorted({c["model"] for c in self.cars(region) if norm(c["make"]) == mk})})
        if u.path == BASE + "/search":
            words = [norm(w) for w in q.get("q", "").split() if norm(w)]
            hits = [{"make": c["make"], "model": c["model"]} for c in self.cars(region)
                    if words and all(w in norm(c["make"] + c["model"]) for w in words)]
            return self.send(200, {"results": hits})
        if u.path == BASE:
            return self.send(200, self.facts(q, region))
        self.send(404, {"error": "not found"})

    def facts(self, q, region):
        make, model = q.get("make", ""), q.get("model", "")
        year = int(q.get("year", "0") or 0)
        lang = q.get("l", "en")
        out = {"make": make, "model": model, "year": year}
        # A model asked with its generation ("Golf VII") finds the model's entry ("Golf").
        car = next((c for c in self.cars(region)
                    if norm(c["make"]) == norm(make) and norm(model).startswith(norm(c["model"]))), None)
        if car is None:  # unknown car: an empty answer
            return out
        out["years"] = car.get("years", [])
        out["pending"] = car.get("pending", 0)
        out["sources"] = {k: self.server.data["sources"][k] for k in car.get("sources", [])}
        mots = [m for m in car.get("mot", []) if m.get("year", 0) == year]
        if mots:
            mot = copy.deepcopy(mots[0])
            mot["defects"] = localise(mot.get("defects", []), lang)
            mot["sections"] = localise(mot.get("sections", []), lang)
            out["mot"] = mot
        out["specs"] = [s for s in car.get("specs", []) if not year or s.get("year") == year]
        for key in ("recalls", "tsb", "complaints"):
            out[key] = localise([i for i in car.get(key, []) if in_years(i, year)], lang)
        return out

    def log_message(self, fmt, *args):
        sys.stderr.write("carfacts: " + (fmt % args) + "\n")


def main():
    run(Handler, "carfacts.json", description="car facts API stand-in")


if __name__ == "__main__":
    main()
