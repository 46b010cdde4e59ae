#!/usr/bin/env python3
"""Stand-in for an ELM327 OBD-II adapter (the Wi-Fi kind: a TCP server) plugged into a running car.

Speaks the ELM327 text protocol on 127.0.0.1 as the app's Elm327 driver uses it: commands end with CR,
replies end with the '>' prompt; AT commands (Z, WS, D, I, @1, E0/1, L0/1, S0/1, H0/1, SP/TP, DP, DPN, RV,
AT0-2, ST, PC, ...); OBD services 01 (support bitmaps, live PIDs, several PIDs in one request), 02 (freeze
frame), 03/07/0A (stored/pending/permanent codes), 04 (clear), 06 (monitor tests) and 09 (VIN, calibration,
ECU name), framed as ISO 15765-4 CAN 11/500 (multi-frame answers as "0:", "1:" lines after a length line,
or with headers on as "7E8 10 ..", "7E8 21 .."). Echo, spaces, linefeeds and headers follow the AT settings.
The car behind it is simulated: rpm, speed, coolant and the rest follow a repeating drive; the car's fixed
data (VIN, codes, freeze frame, Mode 06 results) come from elm327_car.json beside this script.
The same server serves the serial job behind a pseudo-terminal:
    socat pty,link=/dev/ttyUSB7,raw,echo=0 tcp:127.0.0.1:PORT

Usage: elm327.py [--port N] [--data FILE]   (port 0 = any free port; the port is printed as the first line)
"""
import math
import random
import socketserver
import sys
import threading
import time

from serve import run

PROTOCOLS = {"1": "SAE J1850 PWM", "2": "SAE J1850 VPW", "3": "ISO 9141-2", "4": "ISO 14230-4 (KWP 5BAUD)",
             "5": "ISO 14230-4 (KWP FAST)", "6": "ISO 15765-4 (CAN 11/500)", "7": "ISO 15765-4 (CAN 29/500)",
             "8": "ISO 15765-4 (CAN 11/250)", "9": "ISO 15765-4 (CAN 29/250)", "A": "SAE J1939 (CAN 29/250)",
             "B": "USER1 CAN (11/125)", "C": "USER2 CAN (11/50)"}


def dtc_bytes(code):
    """"P0171" -> [0x01, 0x71]: letter in bits 7-6, first digit in bits 5-4, then three hex digits."""
    first = ("PCBU".index(code[0]) << 6) | (int(code[1]) << 4) | int(code[2], 16)
    return [first, int(code[3:5], 16)]


class Car:
    """The simulated car: a repeating 80 s drive, warming engine, and the codes/tests of the data file."""

    def __init__(self, data):
        self.d = data
        self.lock = threading.Lock()
        self.t0 = time.time()
        self.stored = list(data["stored"])
        self.pending = list(data["pending"])
        self.permanent = list(data["permanent"])
        self.freeze = dict(data["freeze"])
        self.km_clear = float(data["km_since_clear"])
        self.last = self.t0
        self.cleared = False

    def t(self):
        return time.time() - self.t0

    def speed(self):
        p = self.t() % 80
        if p < 8: return 0.0                                    # waiting at the lights
        if p < 20: return (p - 8) / 12 * 50                     # pulling away
        if p < 40: return 50 + 3 * math.sin(p / 3)              # town
        if p < 50: return 50 + (p - 40) / 10 * 40               # onto the main road
        if p < 65: return 90 + 2 * math.sin(p / 2)
        return 90 * (1 - (p - 65) / 15)                         # braking to a stop

    def accelerating(self):
        p = self.t() % 80
        return 8 <= p < 20 or 40 <= p < 50

    def rpm(self):
        v = self.speed()
        if v < 1: return 780 + random.uniform(-15, 15)
        ratio = [0, 110, 65, 45, 35, 28][1 if v < 15 else 2 if v < 30 else 3 if v < 45 else 4 if v < 65 else 5]
        return max(900.0, v * ratio) + (300 if self.accelerating() else 0) + random.uniform(-20, 20)

    def load(self):
        return 20.0 if self.speed() < 1 else 65.0 if self.accelerating() else 32.0

    def coolant(self):
        return min(90.0, 25 + self.t() * 0.5)

    def tick(self):
        """Distance since the codes were cleared grows with the simulated speed."""
        with self.lock:
            now = time.time()
            self.km_clear += self.speed() * (now - self.last) / 3600
            self.last = now

    def clear(self):
        with self.lock:
            self.stored, self.pending, self.freeze = [], [], {}
            self.km_clear, self.cleared = 0.0, True

    def pid(self, pid):
        """Mode 01 data bytes for a PID, or None when the car does not support it."""
        r, v, load = self.rpm(), self.speed(), self.load()
        w2 = lambda x: [(int(round(x)) >> 8) & 0xFF, int(round(x)) & 0xFF]
        if pid in (0x00, 0x20, 0x40):
            bits = 0
            for p in SUPPORTED:
                if pid < p <= pid + 32: bits |= 1 << (32 - (p - pid))
            return list(bits.to_bytes(4, "big"))
        values = {
            # MIL and code count; misfire/fuel/components complete; catalyst, evap, O2, O2 heater
            # supported, all incomplete right after a clear
            0x01: lambda: [(0x80 if self.stored else 0) | len(self.stored), 0x07, 0x65, 0x65 if self.cleared else 0x00],
            0x04: lambda: [round(load * 2.55)],
            0x05: lambda: [round(self.coolant() + 40)],
            0x06: lambda: [round(128 + 3 * math.sin(self.t() * 2) * 1.28)],
            0x07: lambda: [round(128 + (2 if self.cleared else 14) * 1.28)],
            0x0B: lambda: [round(30 if v < 1 else load * 0.9 + 15)],
            0x0C: lambda: w2(r * 4),
            0x0D: lambda: [round(v)],
            0x0E: lambda: [round(((6 if v < 1 else 18 + math.sin(self.t())) + 64) * 2)],
            0x0F: lambda: [round(min(45.0, 18 + self.t() * 0.05) + 40)],
            0x10: lambda: w2((r / 1000 * load / 100 * 9 + 1.5) * 100),
            0x11: lambda: [round((3 if v < 1 else 35 if self.accelerating() else 14) * 2.55)],
            0x14: lambda: [max(10, min(190, round((0.45 + 0.4 * math.sin(self.t() * 4)) * 200))), 0x80],
            0x15: lambda: [round(0.68 * 200), 0xFF],
            0x1C: lambda: [6],                                  # EOBD
            0x1F: lambda: w2(self.t()),
            0x21: lambda: w2(self.d["mil_km"] if self.stored else 0),
            0x2F: lambda: [round(max(5.0, 55 - self.t() / 200) * 2.55)],
            0x31: lambda: w2(self.km_clear),
            0x33: lambda: [101],
            0x3C: lambda: w2((380 + v * 3 + 40) * 10),
            0x42: lambda: w2((14.1 + random.uniform(-0.08, 0.08)) * 1000),
            0x46: lambda: [18 + 40],
            0x51: lambda: [1],                                  # petrol
            0x5C: lambda: [round(min(96.0, 22 + self.t() * 0.35) + 40)],
            0x5E: lambda: w2((0.8 if v < 1 else 9.5 if self.accelerating() else 4.2) * 20),
        }
        f = values.get(pid)
        return None if f is None else f()

    def codes(self, service):
        return {0x03: self.stored, 0x07: self.pending, 0x0A: self.permanent}[service]

    def mode06(self, mid):
        tests = self.d["mode06"]
        if mid % 0x20 == 0:
            mids = sorted({t[0] for t in tests})
            bits = 0
            for m in mids + ([mid + 32] if any(x > mid + 32 for x in mids) else []):
                if mid < m <= mid + 32: bits |= 1 << (32 - (m - mid))
            return [mid] + list(bits.to_bytes(4, "big"))
        out = []
        for m, tid, uas, val, lo, hi in tests:
            if m == mid:
                if self.cleared and m >= 0xA1: val = 0
                out += [m, tid, uas, val >> 8, val & 0xFF, lo >> 8, lo & 0xFF, hi >> 8, hi & 0xFF]
        return out or None

    def mode09(self, info):
        text = {0x02: self.d["vin"], 0x04: self.d["calibration"].ljust(16, "\0"), 0x0A: self.d["ecu_name"]}
        if info == 0x00: return [0x00, 0x50, 0x40, 0x00, 0x00]      # 02, 04, 0A supported
        if info not in text: return None
        return [info, 0x01] + [ord(c) for c in text[info]]


SUPPORTED = [0x01, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x14, 0x15, 0x1C, 0x1F,
             0x20, 0x21, 0x2F, 0x31, 0x33, 0x3C, 0x40, 0x42, 0x46, 0x51, 0x5C, 0x5E]


class Elm:
    """One adapter session: the AT settings and the request handling."""

    def __init__(self, car):
        self.car = car
        self.reset()
        self.last = ""

    def reset(self):
        self.echo, self.lf, self.spaces, self.headers = True, False, True, False
        self.proto, self.auto, self.found = "0", True, False

    def fmt(self, b):
        return (" " if self.spaces else "").join("%02X" % x for x in b)

    def frames(self, data):
        """One ECU message as ISO 15765-4 frames, the way the ELM327 prints them."""
        sep = " " if self.spaces else ""
        head = self.car.d["ecu"] + sep if self.headers else ""
        if len(data) <= 7:
            return [head + (self.fmt([len(data)]) + sep if self.headers else "") + self.fmt(data)]
        chunks = [data[:6]] + [data[i:i + 7] for i in range(6, len(data), 7)]
        chunks[-1] = chunks[-1] + [0] * (7 - len(chunks[-1]))        # the last frame is padded
        if self.headers:
            first = [0x10 | (len(data) >> 8), len(data) & 0xFF] + chunks[0]
            return [head + self.fmt(first)] + [head + self.fmt([0x20 | (i % 16)] + c) for i, c in enumerate(chunks[1:], 1)]
        return ["%03X" % len(data)] + ["%X:%s%s" % (i % 16, sep, self.fmt(c)) for i, c in enumerate(chunks)]

    def at(self, c):
        """AT command (without 'AT') -> reply lines."""
        v = self.car.d["version"]
        if c in ("Z", "WS"):
            self.reset()
            return ["", v]
        if c == "D":
            self.reset()
            return ["OK"]
        if c == "I": return [v]
        if c == "@1": return [self.car.d["device"]]
        if c == "RV": return ["%.1fV" % (14.1 + random.uniform(-0.1, 0.1))]
        if c == "DP":
            name = PROTOCOLS.get(self.car.d["protocol"] if self.auto and self.found else self.proto, "AUTO")
            return [("AUTO, " if self.auto and name != "AUTO" else "") + name]
        if c == "DPN":
            p = self.car.d["protocol"] if self.auto and self.found else self.proto
            return [("A" if self.auto else "") + p]
        flags = {"E0": ("echo", False), "E1": ("echo", True), "L0": ("lf", False), "L1": ("lf", True),
                 "S0": ("spaces", False), "S1": ("spaces", True), "H0": ("headers", False), "H1": ("headers", True)}
        if c in flags:
            setattr(self, *flags[c])
            return ["OK"]
        for pre in ("SPA", "SP", "TPA", "TP"):
            if c.startswith(pre) and len(c) == len(pre) + 1 and c[-1] in "0123456789ABC":
                p = c[-1]
                self.auto, self.proto, self.found = p == "0" or pre.endswith("A"), p, False
                return ["OK"]
        if c == "PC":
            self.found = False
            return ["OK"]
        if c in ("AT0", "AT1", "AT2", "M0", "M1", "CAF0", "CAF1", "AL", "NL") or c.startswith(("ST", "SH")):
            return ["OK"]
        return ["?"]

    def obd(self, c):
        """OBD request (hex) -> reply lines."""
        if len(c) < 2 or len(c) % 2 or any(x not in "0123456789ABCDEF" for x in c):
            return ["?"]
        b = [int(c[i:i + 2], 16) for i in range(0, len(c), 2)]
        proto = self.car.d["protocol"]
        if not self.auto and self.proto != proto:
            return ["UNABLE TO CONNECT"] if self.proto in "12345" else ["NO DATA"] if self.proto in "79" else ["CAN ERROR"]
        pre = []
        if self.auto and not self.found:
            pre, self.found = ["SEARCHING..."], True
        self.car.tick()
        msg = self.answer(b[0], b[1:])
        return pre + (["NO DATA"] if msg is None else self.frames(msg))

    def answer(self, service, args):
        car = self.car
        if service == 0x01 and 1 <= len(args) <= 6:
            out = []
            for p in args:
                d = car.pid(p) if p in SUPPORTED or p == 0 else None
                if d is not None: out += [p] + d
            return [0x41] + out if out else None
        if service == 0x02 and len(args) == 2:
            p = args[0]
            if not car.freeze: return None
            if p == 0x00: return [0x42, 0, 0, 0x5E, 0x38, 0x80, 0x00]   # 02, 04-07, 0B-0D, 11
            raw = car.freeze.get("%02X" % p)
            return None if raw is None else [0x42, p, args[1]] + list(bytes.fromhex(raw))
        if service in (0x03, 0x07, 0x0A) and not args:
            codes = car.codes(service)
            return [0x40 + service, len(codes)] + [x for code in codes for x in dtc_bytes(code)]
        if service == 0x04 and not args:
            car.clear()
            return [0x44]
        if service == 0x06 and len(args) == 1:
            d = car.mode06(args[0])
            return None if d is None else [0x46] + d
        if service == 0x09 and len(args) == 1:
            d = car.mode09(args[0])
            return None if d is None else [0x49] + d
        return None

    def handle(self, line):
        """A command line -> the full reply text up to and including the prompt."""
        c = "".join(ch for ch in line.upper() if ch > " ")
        if not c: c = self.last                     # a bare CR repeats the last command
        self.last = c
        echo = line + "\r" if self.echo else ""
        lines = self.at(c[2:]) if c.startswith("AT") else ["?"] if not c or c.startswith("ST") else self.obd(c)
        eol = "\r\n" if self.lf else "\r"
        return echo + "".join(l + eol for l in lines) + eol + ">"


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        elm = Elm(self.server.data)
        buf = b""
        while True:
            data = self.request.recv(1024)
            if not data: return
            buf += data
            while b"\r" in buf:
                line, buf = buf.split(b"\r", 1)
                text = line.replace(b"\n", b"").replace(b"\0", b"").decode("ascii", "replace")
                self.request.sendall(elm.handle(text).encode("ascii", "replace"))


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    run(Handler, "elm327_car.json", Server, port=35000, description="ELM327 adapter stand-in", load=Car)


if __name__ == "__main__":
    sys.exit(main())
