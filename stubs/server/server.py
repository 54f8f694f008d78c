#!/usr/bin/env python3
# Stand-in server for the app's rates backend, for the central banks' archive services and for the
# crypto price history API, used where those hosts can't be reached (tests, offline runs).
# The app sends every request here with the original path and query (host dropped); the answer is
# chosen from path + query only, from the data files beside this script.
#
#   python3 stubs/server/server.py [--port N] [--data DIR]      (default port 8765, data ./data)
#
# Paths answered:
#   /api/...json                        files under DATA/api (NB/<CC>.json, IB/<CC>.json,
#                                       exchangers/<CC>.json, resources/cryptocurrency.json,
#                                       resources/resources.json)
#   /img/....png                        a small generated placeholder picture (flags, logos, coins)
#   /data/histominute|histohour|histoday?fsym=&tsym=&limit=&aggregate=[&toTs=]
#                                       price history computed from DATA/crypto-base.json
#   archive services, one XML document per date, rates computed from DATA/archive/<CC>.json:
#   /currencies/dd.MM.yyyy.xml                                  AZN
#   /Services/XmlExRates.aspx?ondate=MM.dd.yyyy                 BYN
#   /rss/get_rates.cfm?fdate=dd.MM.yyyy                         KZT
#   /ru/official_exchange_rates?get_xml=1&date=dd.MM.yyyy       MDL
#   /scripts/XML_daily.asp?date_req=dd.MM.yyyy                  RUB (windows-1251)
#   /ru/kurs/export_xml.php?export=xmlout&date=yyyy-MM-dd       TJS
#   /NBUStatService/v1/statdirectory/exchange?date=yyyyMMdd     UAH (add &json for JSON)
#   /ru/arkhiv-kursov-valyut/xml/all/yyyy-MM-dd/                UZS
# Anything else: 404.

import argparse
import datetime as dt
import hashlib
import json
import math
import os
import re
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr

DEFAULT_PORT = 8765
DEFAULT_DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


# ---------------------------------------------------------------- deterministic numbers

def unit_noise(*parts):
    """A number in [0, 1) fixed by its arguments (the same on every run and machine)."""
    digest = hashlib.sha256("|".join(str(p) for p in parts).encode("utf-8")).digest()
    return struct.unpack(">Q", digest[:8])[0] / 2.0 ** 64


def archive_factor(code, day):
    """Multiplier around 1 for a currency on a day (date ordinal): slow waves plus daily noise."""
    p1 = unit_noise(code, "p1") * 2 * math.pi
    p2 = unit_noise(code, "p2") * 2 * math.pi
    return (1 + 0.03 * math.sin(day / 41.0 + p1) + 0.01 * math.sin(day / 6.7 + p2)
            + 0.004 * (unit_noise(code, day) - 0.5))


def crypto_close(sym, t):
    """Close price factor of a coin at Unix time t; continuous waves plus per-minute jitter, so
    overlapping windows (minute, hour, day) agree with each other."""
    p = [unit_noise(sym, "w", i) * 2 * math.pi for i in range(4)]
    x = (0.12 * math.sin(2 * math.pi * t / (86400 * 97.0) + p[0])
         + 0.06 * math.sin(2 * math.pi * t / (86400 * 11.3) + p[1])
         + 0.02 * math.sin(2 * math.pi * t / (3600 * 7.1) + p[2])
         + 0.004 * math.sin(2 * math.pi * t / 1130.0 + p[3])
         + 0.002 * (unit_noise(sym, t // 60) - 0.5))
    return math.exp(x)


def round_price(v):
    if v <= 0:
        return 0.0
    digits = max(2, 6 - int(math.floor(math.log10(v))) - 1)
    return round(v, digits)


# ---------------------------------------------------------------- crypto history

HISTO_UNITS = {"histominute": 60, "histohour": 3600, "histoday": 86400}


def crypto_history(kind, q, data_dir):
    def err(msg):
        return {"Response": "Error", "Message": msg, "HasWarning": False, "Type": 2,
                "RateLimit": {}, "Data": []}

    with open(os.path.join(data_dir, "crypto-base.json"), encoding="utf-8") as f:
        base = json.load(f)
    fsym = (q.get("fsym") or "").upper()
    tsym = (q.get("tsym") or "USD").upper()
    if not fsym:
        return err("fsym param is empty or null.")
    if fsym not in base["base"]:
        return err("There is no data for the symbol %s ." % fsym)
    if tsym not in base["tsym"]:
        return err("There is no data for the toSymbol %s ." % tsym)
    try:
        limit = int(q.get("limit") or 30)
        aggregate = int(q.get("aggregate") or 1)
        to_ts = int(q["toTs"]) if q.get("toTs") else int(time.time())
    except ValueError:
        return err("limit, aggregate and toTs must be integers.")
    limit = min(max(limit, 1), 2000)
    aggregate = min(max(aggregate, 1), 30)
    unit = HISTO_UNITS[kind]
    step = unit * aggregate
    end = to_ts - to_ts % unit
    price = base["base"][fsym] * base["tsym"][tsym]
    points = []
    for i in range(limit, -1, -1):
        t = end - i * step
        close = price * crypto_close(fsym, t)
        open_ = price * crypto_close(fsym, t - step)
        hi = max(open_, close) * (1 + 0.006 * unit_noise(fsym, t, "h") * math.sqrt(step / 60.0) / 10)
        lo = min(open_, close) * (1 - 0.006 * unit_noise(fsym, t, "l") * math.sqrt(step / 60.0) / 10)
        volfrom = (step / 60.0) * (1 + unit_noise(fsym, t, "v")) * 50000.0 / max(price, 1e-9) ** 0.5
        points.append({"time": t, "high": round_price(hi), "low": round_price(lo),
                       "open": round_price(open_), "volumefrom": round(volfrom, 2),
                       "volumeto": round(volfrom * close, 2), "close": round_price(close),
                       "conversionType": "direct", "conversionSymbol": ""})
    return {"Response": "Success", "Type": 100, "Aggregated": aggregate > 1,
            "TimeTo": points[-1]["time"], "TimeFrom": points[0]["time"],
            "FirstValueInArray": True, "ConversionType": {"type": "direct", "conversionSymbol": ""},
            "Data": points, "RateLimit": {}, "HasWarning": False}


# ---------------------------------------------------------------- archive services

def load_archive(data_dir, country):
    with open(os.path.join(data_dir, "archive", country + ".json"), encoding="utf-8") as f:
        return json.load(f)


def rate_on(entry, day, places):
    return round(entry["rate"] * archive_factor(entry["code"], day), places)


def f4(v):
    return "%.4f" % v


def xml_azn(doc, d):
    day = d.toordinal()
    ds = d.strftime("%d.%m.%Y")
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<ValCurs Date="%s" Name="AZN məzənnələri" Description="Azərbaycan Respublikası Mərkəzi Bankının rəsmi məzənnələri">' % ds,
           '  <ValType Type="Bank metalları">']
    for m in doc["metals"]:
        out.append('    <Valute Code="%s"><Nominal>%s</Nominal><Name>%s</Name><Value>%s</Value></Valute>'
                   % (m["code"], escape(m["nominal"]), escape(m["name"]), f4(rate_on(m, day, 4))))
    out.append('  </ValType>')
    out.append('  <ValType Type="Xarici valyutalar">')
    for c in doc["currencies"]:
        out.append('    <Valute Code="%s"><Nominal>%d</Nominal><Name>%s</Name><Value>%s</Value></Valute>'
                   % (c["code"], c["nominal"], escape("%d %s" % (c["nominal"], c["name"])),
                      f4(rate_on(c, day, 4))))
    out.append('  </ValType>')
    out.append('</ValCurs>')
    return "\n".join(out) + "\n"


def xml_byn(doc, d):
    day = d.toordinal()
    out = ['<?xml version="1.0" encoding="utf-8"?>',
           '<DailyExRates Date="%s">' % d.strftime("%m/%d/%Y")]
    for c in doc["currencies"]:
        out.append('  <Currency Id="%d"><NumCode>%03d</NumCode><CharCode>%s</CharCode><Scale>%d</Scale>'
                   '<Name>%s</Name><Rate>%s</Rate></Currency>'
                   % (c["id"], c["num"], c["code"], c["nominal"], escape(c["name"]), f4(rate_on(c, day, 4))))
    out.append('</DailyExRates>')
    return "\n".join(out) + "\n"


def xml_kzt(doc, d):
    day = d.toordinal()
    out = ['<?xml version="1.0" encoding="utf-8"?>', '<rates>',
           '  <generator>Alternate RSS Builder</generator>',
           '  <title>Official exchange rates of National Bank of Republic Kazakhstan</title>',
           '  <link>https://www.national-bank.example/</link>',
           '  <description>Official exchange rates of National Bank of Republic Kazakhstan</description>',
           '  <copyright>National Bank</copyright>',
           '  <date>%s</date>' % d.strftime("%d.%m.%Y")]
    for c in doc["currencies"]:
        now, prev = rate_on(c, day, 2), rate_on(c, day - 1, 2)
        ch = round(now - prev, 2)
        index = "UP" if ch > 0 else ("DOWN" if ch < 0 else "NONE")
        out.append('  <item><fullname>%s</fullname><title>%s</title><description>%.2f</description>'
                   '<quant>%d</quant><index>%s</index><change>%s</change></item>'
                   % (escape(c["name"]), c["code"], now, c["nominal"], index,
                      ("+%.2f" % ch) if ch > 0 else ("%.2f" % ch)))
    out.append('</rates>')
    return "\n".join(out) + "\n"


def xml_mdl(doc, d):
    day = d.toordinal()
    out = ['<?xml version="1.0" encoding="UTF-8"?>',
           '<ValCurs Date="%s" name="Обменные ставки">' % d.strftime("%d.%m.%Y")]
    for c in doc["currencies"]:
        out.append('  <Valute ID="%d"><NumCode>%03d</NumCode><CharCode>%s</CharCode><Nominal>%d</Nominal>'
                   '<Name>%s</Name><Value>%s</Value></Valute>'
                   % (c["id"], c["num"], c["code"], c["nominal"], escape(c["name"]), f4(rate_on(c, day, 4))))
    out.append('</ValCurs>')
    return "\n".join(out) + "\n"


def xml_rub(doc, d):
    day = d.toordinal()
    parts = ['<?xml version="1.0" encoding="windows-1251"?>',
             '<ValCurs Date="%s" name="Foreign Currency Market">' % d.strftime("%d.%m.%Y")]
    for c in doc["currencies"]:
        value = rate_on(c, day, 4)
        parts.append('<Valute ID=%s><NumCode>%03d</NumCode><CharCode>%s</CharCode><Nominal>%d</Nominal>'
                     '<Name>%s</Name><Value>%s</Value><VunitRate>%s</VunitRate></Valute>'
                     % (quoteattr(c["id"]), c["num"], c["code"], c["nominal"], escape(c["name"]),
                        f4(value).replace(".", ","),
                        ("%.8g" % (value / c["nominal"])).replace(".", ",")))
    parts.append('</ValCurs>')
    return "".join(parts)


def xml_tjs(doc, d):
    day = d.toordinal()
    out = ['<?xml version="1.0" encoding="utf-8" ?>',
           '<ValCurs Date="%s" name="Foreign Currency Market">' % d.strftime("%Y-%m-%d")]
    for c in doc["currencies"]:
        out.append('<Valute ID="%d"><CharCode>%s</CharCode><Nominal>%d</Nominal><Name>%s</Name>'
                   '<Value>%s</Value></Valute>'
                   % (c["num"], c["code"], c["nominal"], escape(c["name"]), f4(rate_on(c, day, 4))))
    out.append('</ValCurs>')
    return "\n".join(out) + "\n"


def uah_rows(doc, d):
    day = d.toordinal()
    return [(c, rate_on(c, day, 4)) for c in doc["currencies"]]


def xml_uah(doc, d):
    ds = d.strftime("%d.%m.%Y")
    out = ['<?xml version="1.0" encoding="utf-8"?>', '<exchange>']
    for c, r in uah_rows(doc, d):
        out.append('  <currency><r030>%d</r030><txt>%s</txt><rate>%s</rate><cc>%s</cc>'
                   '<exchangedate>%s</exchangedate></currency>'
                   % (c["num"], escape(c["name"]), f4(r), c["code"], ds))
    out.append('</exchange>')
    return "\n".join(out) + "\n"


def json_uah(doc, d):
    ds = d.strftime("%d.%m.%Y")
    return [{"r030": c["num"], "txt": c["name"], "rate": r, "cc": c["code"], "exchangedate": ds}
            for c, r in uah_rows(doc, d)]


def xml_uzs(doc, d):
    day = d.toordinal()
    ds = d.strftime("%d.%m.%Y")
    out = ['<?xml version="1.0" encoding="UTF-8"?>', '<CBU_Curr name="CBU Currency XML by ISO 4217">']
    for c in doc["currencies"]:
        out.append('  <CcyNtry ID="%d"><Ccy>%s</Ccy><CcyNm_RU>%s</CcyNm_RU><CcyNm_UZ>%s</CcyNm_UZ>'
                   '<CcyNm_UZC>%s</CcyNm_UZC><CcyNm_EN>%s</CcyNm_EN><CcyMnrUnts>%d</CcyMnrUnts>'
                   '<Nominal>%d</Nominal><Rate>%.2f</Rate><date>%s</date></CcyNtry>'
                   % (c["num"], c["code"], escape(c["name"]), escape(c["name_uz"]), escape(c["name_uzc"]),
                      escape(c["name_en"]), c["minor"], c["nominal"], rate_on(c, day, 2), ds))
    out.append('</CBU_Curr>')
    return "\n".join(out) + "\n"


def parse_date(text, fmt):
    try:
        return dt.datetime.strptime(text, fmt).date()
    except (TypeError, ValueError):
        return None


# ---------------------------------------------------------------- placeholder pictures

def png(name, size=32):
    """A small solid square whose colour follows from the name."""
    r, g, b = (int(64 + 160 * unit_noise(name, k)) for k in "rgb")
    raw = b"".join(b"\x00" + bytes((r, g, b)) * size for _ in range(size))

    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xffffffff))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- HTTP

class Handler(BaseHTTPRequestHandler):
    server_version = "RatesStandIn/1.0"
    data_dir = DEFAULT_DATA

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def send(self, status, body, ctype):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, status=200):
        self.send(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def send_xml(self, text, status=200):
        self.send(status, text, "application/xml; charset=utf-8")

    def not_found(self):
        self.send(404, "Not Found\n", "text/plain; charset=utf-8")

    def bad_request(self, msg="Bad Request"):
        self.send(400, msg + "\n", "text/plain; charset=utf-8")

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        try:
            self.route()
        except (BrokenPipeError, ConnectionResetError):
            pass
        except Exception as e:  # keep serving; report the fault to the client
            self.log_message("error: %r", e)
            try:
                self.send(500, "Internal Server Error\n", "text/plain; charset=utf-8")
            except Exception:
                pass

    def route(self):
        parts = urlsplit(self.path)
        path = unquote(parts.path)
        raw_q = parse_qs(parts.query, keep_blank_values=True)
        q = {k: v[-1] for k, v in raw_q.items()}
        lpath = path.lower()
        data = self.data_dir

        if path.startswith("/api/") and path.endswith(".json"):
            return self.serve_file(path[1:])
        if path.startswith("/img/") and lpath.endswith(".png"):
            return self.send(200, png(path), "image/png")

        m = re.fullmatch(r"/data/(histominute|histohour|histoday)/?", path)
        if m:
            return self.send_json(crypto_history(m.group(1), q, data))

        today = dt.date.today()

        m = re.fullmatch(r"/currencies/([^/]+)\.xml", path)
        if m:  # AZN: the date is the file name; a name that isn't a date is a missing file
            d = parse_date(m.group(1), "%d.%m.%Y")
            return self.send_xml(xml_azn(load_archive(data, "AZN"), d)) if d else self.not_found()

        if lpath == "/services/xmlexrates.aspx":  # BYN: no date = today
            s = q.get("ondate", "")
            d = parse_date(s, "%m.%d.%Y") or parse_date(s, "%m/%d/%Y") or parse_date(s, "%Y-%m-%d") \
                if s else today
            return self.send_xml(xml_byn(load_archive(data, "BYN"), d)) if d else self.bad_request()

        if lpath == "/rss/get_rates.cfm":  # KZT
            d = parse_date(q.get("fdate", ""), "%d.%m.%Y") if "fdate" in q else today
            return self.send_xml(xml_kzt(load_archive(data, "KZT"), d)) if d else self.bad_request()

        if path.rstrip("/") == "/ru/official_exchange_rates" and q.get("get_xml") == "1":  # MDL
            d = parse_date(q.get("date", ""), "%d.%m.%Y") if "date" in q else today
            return self.send_xml(xml_mdl(load_archive(data, "MDL"), d)) if d else self.bad_request()

        if lpath == "/scripts/xml_daily.asp":  # RUB: windows-1251; bad date -> error document
            s = q.get("date_req", "")
            d = (parse_date(s, "%d.%m.%Y") or parse_date(s, "%d/%m/%Y")) if s else today
            if not d:
                text = '<?xml version="1.0" encoding="windows-1251"?><ValCurs>Error in parameters</ValCurs>'
            else:
                text = xml_rub(load_archive(data, "RUB"), d)
            return self.send(200, text.encode("cp1251"), "application/xml; charset=windows-1251")

        if path == "/ru/kurs/export_xml.php" and q.get("export") == "xmlout":  # TJS
            d = parse_date(q.get("date", ""), "%Y-%m-%d") if "date" in q else today
            return self.send_xml(xml_tjs(load_archive(data, "TJS"), d)) if d else self.bad_request()

        if path.rstrip("/") == "/NBUStatService/v1/statdirectory/exchange":  # UAH
            d = parse_date(q.get("date", ""), "%Y%m%d") if "date" in q else today
            want_json = "json" in raw_q
            if not d:  # the service answers an empty list for a date it can't read
                return self.send_json([]) if want_json else \
                    self.send_xml('<?xml version="1.0" encoding="utf-8"?>\n<exchange>\n</exchange>\n')
            doc = load_archive(data, "UAH")
            return self.send_json(json_uah(doc, d)) if want_json else self.send_xml(xml_uah(doc, d))

        m = re.fullmatch(r"/ru/arkhiv-kursov-valyut/xml/all/([^/]+)/?", path)
        if m:  # UZS
            d = parse_date(m.group(1), "%Y-%m-%d")
            return self.send_xml(xml_uzs(load_archive(data, "UZS"), d)) if d else self.not_found()

        return self.not_found()

    def serve_file(self, rel):
        root = os.path.realpath(self.data_dir)
        full = os.path.realpath(os.path.join(root, rel))
        if not full.startswith(root + os.sep) or not os.path.isfile(full):
            return self.not_found()
        with open(full, "rb") as f:
            body = f.read()
        self.send(200, body, "application/json; charset=utf-8")


def main(argv=None):
    ap = argparse.ArgumentParser(description="Stand-in for the rates backend, archive services "
                                             "and crypto history API.")
    ap.add_argument("--port", type=int, default=DEFAULT_PORT, help="port (default %d; 0 = any free)"
                    % DEFAULT_PORT)
    ap.add_argument("--data", default=DEFAULT_DATA, help="data directory (default: data beside this file)")
    args = ap.parse_args(argv)
    Handler.data_dir = os.path.abspath(args.data)
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.daemon_threads = True
    print("serving %s on http://127.0.0.1:%d" % (Handler.data_dir, httpd.server_address[1]), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
