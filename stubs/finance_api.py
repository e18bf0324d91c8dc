"""Stand-in for the Personal Finance server, for running the app on this machine.

A small working replacement of the API that PersonalApi calls (../shared/api.md), in memory,
with Python's standard library only: python3 stubs/finance_api.py [port] (default 8765).
Billing is not rebuilt and always answers unpaid: plan.plus is false and the Plus calls are
refused. Google sign-in and the AI model are not rebuilt either: plain stand-ins replace them.
"""
import base64
import calendar
import csv
import datetime
import email.parser
import email.policy
import hashlib
import io
import json
import re
import secrets
import sys
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = "/api/mobile/personal-finance"
CURRENCY = "EUR"
CATEGORIES = ["Groceries", "Housing", "Transport", "Leisure", "Health"]
AI_LIMIT = 5
PAGE = 20

lock = threading.Lock()
users, sessions, tickets = {}, {}, {}
accounts, categories, movements, rules = {}, {}, {}, {}
next_id = [0]


class Failure(Exception):
    def __init__(self, status, message, code, **extra):
        super().__init__(message)
        self.body = {"ok": False, "message": message, "code": code, **extra}
        self.status = status


def new_id():
    next_id[0] += 1
    return next_id[0]


def create_user(name, mail, password):
    user = {"id": new_id(), "name": name, "email": mail, "password": password, "active": False, "chat": {}}
    users[mail] = user
    for category in CATEGORIES:
        key = new_id()
        categories[key] = {"id": key, "user": user["id"], "name": category}
    return user


def sign_in(user):
    token = secrets.token_urlsafe(24)
    sessions[token] = user
    return {"token": token, "needs_activation": not user["active"]}


def owned(table, user, key):
    row = table.get(int(key)) if str(key).isdigit() else None
    if row is None or row["user"] != user["id"]:
        raise Failure(404, "Not found.", "not_found")
    return row


def month_of(query):
    value = query.get("month", "")
    if not re.fullmatch(r"\d{4}-(0[1-9]|1[0-2])", value):
        raise Failure(400, "The month is not valid.", "invalid_month")
    return value


def shift(month, offset):
    year, number = divmod(int(month[:4]) * 12 + int(month[5:]) - 1 + offset, 12)
    return "%04d-%02d" % (year, number + 1)


def parse_date(value):
    for pattern in ("%Y-%m-%d", "%d/%m/%Y", "%d.%m.%Y"):
        try:
            return datetime.datetime.strptime(value.strip(), pattern).strftime("%Y-%m-%d")
        except ValueError:
            pass
    return None


def parse_amount(value):
    text = re.sub(r"[^\d,.\-]", "", value or "")
    if "," in text and "." in text:
        text = text.replace("." if text.rfind(",") > text.rfind(".") else ",", "")
    try:
        return round(float(text.replace(",", ".")), 2)
    except ValueError:
        return None


def shown(row):
    category = categories.get(row["category_id"])
    return {"id": row["id"], "account_id": row["account"], "category_id": row["category_id"],
            "category": category["name"] if category else "", "description": row["description"],
            "date": row["date"], "amount": row["amount"], "currency": CURRENCY}


def user_movements(user, month=None):
    rows = [row for row in movements.values() if row["user"] == user["id"] and (month is None or row["date"].startswith(month))]
    return sorted(rows, key=lambda row: (row["date"], row["id"]), reverse=True)


def ruled(user, description):
    for rule in sorted((rule for rule in rules.values() if rule["user"] == user["id"]), key=lambda rule: rule["id"]):
        if any(word.strip() and word.strip().lower() in description.lower() for word in rule["keywords"].split(",")):
            return rule["category_id"]
    return None


def spending(user, month):
    totals = {}
    for row in user_movements(user, month):
        if row["amount"] < 0:
            name = shown(row)["category"]
            totals[name] = round(totals.get(name, 0) - row["amount"], 2)
    return totals


def quota(user):
    today = datetime.datetime.now(datetime.timezone.utc).date()
    reset = datetime.datetime.combine(today + datetime.timedelta(days=1), datetime.time())
    return {"remaining": AI_LIMIT - user["chat"].get(today.isoformat(), 0), "limit": AI_LIMIT,
            "reset_at": reset.strftime("%Y-%m-%dT%H:%M:%SZ")}


def figures(user, month):
    rows = user_movements(user, month)
    income = round(sum(row["amount"] for row in rows if row["amount"] > 0), 2)
    expenses = round(-sum(row["amount"] for row in rows if row["amount"] < 0), 2)
    return {"income": income, "expenses": expenses, "net": round(income - expenses, 2)}


def dashboard(user, query):
    if not user["active"]:
        raise Failure(403, "Activate your plan first.", "personal_plan_required")
    month = month_of(query)
    previous = shift(month, -1)
    now, before = spending(user, month), spending(user, previous)
    last = {(row["description"], row["amount"]) for row in user_movements(user, previous)}
    subscriptions = {(row["description"], row["amount"]) for row in user_movements(user, month) if row["amount"] < 0 and (row["description"], row["amount"]) in last}
    return {
        "user": {"name": user["name"]}, "profile": {"currency": CURRENCY}, "plan": {"plus": False}, "can_write": True,
        "accounts": [{"id": row["id"], "name": row["name"], "currency": CURRENCY} for row in accounts.values() if row["user"] == user["id"]],
        "categories": [{"id": row["id"], "name": row["name"]} for row in categories.values() if row["user"] == user["id"]],
        "summary": {**figures(user, month), "categories": [{"name": name, "amount": amount} for name, amount in sorted(now.items(), key=lambda item: -item[1])]},
        "insights": {
            "months": [{"month": shift(month, offset), **figures(user, shift(month, offset))} for offset in range(-5, 1)],
            "tips": [{"category": name or "Uncategorized", "increase": round(amount - before.get(name, 0), 2)} for name, amount in now.items() if amount > before.get(name, 0)],
            "subscriptions": [{"name": name, "amount": -amount} for name, amount in sorted(subscriptions)],
        },
        "recent_transactions": [shown(row) for row in user_movements(user, month)[:10]],
        "ai_quota": quota(user),
    }


def movement_fields(user, body):
    account = owned(accounts, user, body.get("account_id"))
    amount = parse_amount(str(body.get("amount", "")))
    date = parse_date(str(body.get("date", "")))
    if body.get("direction") not in ("expense", "income") or not amount or amount <= 0 or not date:
        raise Failure(422, "Check the amount, the type and the date.", "invalid_movement")
    category = body.get("category_id")
    return {"account": account["id"], "date": date, "description": str(body.get("description", "")).strip(),
            "amount": -amount if body["direction"] == "expense" else amount,
            "category_id": owned(categories, user, category)["id"] if category is not None else None}


def store(user, fields):
    key = new_id()
    if fields["category_id"] is None:
        fields["category_id"] = ruled(user, fields["description"])
    movements[key] = {"id": key, "user": user["id"], **fields}


def pdf_lines(data):
    lines = []
    for header, stream in re.findall(rb"<<(.*?)>>\s*stream\r?\n(.*?)\r?\nendstream", data, re.S):
        if b"/FlateDecode" in header:
            try:
                stream = zlib.decompress(stream)
            except zlib.error:
                continue
        for shown_text in re.findall(rb"\[(.*?)\]\s*TJ|\(((?:\\.|[^\\)])*)\)\s*Tj", stream, re.S):
            parts = re.findall(rb"\(((?:\\.|[^\\)])*)\)", shown_text[0]) if shown_text[0] else [shown_text[1]]
            text = b"".join(re.sub(rb"\\(.)", rb"\1", part) for part in parts)
            lines.append(text.decode("latin-1"))
    return lines


def statement_rows(data, mapping):
    if data.startswith(b"%PDF-"):
        found = (re.fullmatch(r"\s*(\S+)\s+(.*?)\s+(-?[\d.,]+)\s*", line) for line in pdf_lines(data))
        return [(match[1], match[2], match[3]) for match in found if match]
    text = data.decode("utf-8-sig", "replace")
    header = text.splitlines()[0] if text else ""
    delimiter = ";" if header.count(";") > header.count(",") else ","
    reader = csv.DictReader(io.StringIO(text), delimiter=delimiter)
    reader.fieldnames = [name.strip() for name in reader.fieldnames or []]
    if mapping.get("date") not in reader.fieldnames or mapping.get("amount") not in reader.fieldnames:
        raise Failure(422, "The chosen columns are not in the file.", "invalid_mapping")
    return [(row[mapping["date"]] or "", (row.get(mapping["description"]) if "description" in mapping else "") or "", row[mapping["amount"]] or "") for row in reader]


def import_statement(user, form):
    account = owned(accounts, user, form.get("account_id", ""))
    try:
        mapping = json.loads(form.get("mapping") or "{}")
    except ValueError:
        mapping = {}
    rows, skipped = [], 0
    stored = {(row["account"], row["date"], row["amount"], row["description"]) for row in movements.values()}
    for date, description, amount in statement_rows(form.get("file", b""), mapping):
        date, amount, description = parse_date(date), parse_amount(amount), description.strip()
        if not date or amount is None:
            continue
        if (account["id"], date, amount, description) in stored:
            skipped += 1
            continue
        stored.add((account["id"], date, amount, description))
        rows.append({"account": account["id"], "date": date, "amount": amount, "description": description, "category_id": ruled(user, description)})
    if not rows and not skipped:
        raise Failure(422, "No movements could be read from this file.", "statement_unreadable")
    if form.get("confirm") == "true":
        for row in rows:
            store(user, row)
        return {"imported": len(rows)}
    return {"count": len(rows), "skipped_duplicates": skipped, "movements": [shown({"id": 0, **row}) for row in rows]}


def chat(user, query, body):
    month = month_of(query)
    today = datetime.datetime.now(datetime.timezone.utc).date().isoformat()
    if quota(user)["remaining"] <= 0:
        raise Failure(429, "You have used today's questions.", "ai_quota_exceeded", quota=quota(user))
    user["chat"][today] = user["chat"].get(today, 0) + 1
    if body.get("share_summary") is True:
        sums = figures(user, month)
        top = sorted(spending(user, month).items(), key=lambda item: -item[1])[:1]
        answer = "In %s your income was %.2f %s and your expenses %.2f %s, leaving %.2f %s." % (month, sums["income"], CURRENCY, sums["expenses"], CURRENCY, sums["net"], CURRENCY)
        if top:
            answer += " You spent most on %s: %.2f %s." % (top[0][0] or "uncategorized movements", top[0][1], CURRENCY)
    else:
        answer = "No figures were shared, so I can only answer in general terms. Share the month's summary for an answer about your own money."
    return {"answer": answer, "quota": quota(user)}


def register(body):
    mail, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
    if body.get("legal_consent") is not True:
        raise Failure(422, "Accept the terms and the privacy policy.", "legal_consent_required")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", mail):
        raise Failure(422, "Enter a valid e-mail address.", "invalid_email")
    if len(password) < 8:
        raise Failure(422, "The password needs at least 8 characters.", "password_too_short")
    if password != body.get("password_confirm"):
        raise Failure(422, "The passwords do not match.", "password_mismatch")
    if mail in users:
        raise Failure(409, "An account with this e-mail already exists.", "email_taken")
    create_user(str(body.get("name", "")).strip() or mail.split("@")[0], mail, password)
    return {}


def login(body):
    if body.get("legal_consent") is not True:
        raise Failure(422, "Accept the terms and the privacy policy.", "legal_consent_required")
    user = users.get(str(body.get("email", "")).strip().lower())
    if user is None or user["password"] != body.get("password"):
        raise Failure(401, "Wrong e-mail or password.", "invalid_credentials")
    return sign_in(user)


def google_exchange(body):
    ticket = tickets.pop(str(body.get("ticket", "")), None)
    verifier = str(body.get("verifier", "")).encode()
    if ticket is None or base64.urlsafe_b64encode(hashlib.sha256(verifier).digest()).rstrip(b"=").decode() != ticket["challenge"]:
        raise Failure(401, "Google sign-in could not be confirmed.", "invalid_ticket")
    return sign_in(users.get("google.user@localhost") or create_user("Google user", "google.user@localhost", secrets.token_urlsafe(24)))


def plus_required(*_):
    raise Failure(403, "This needs Personal Finance Plus.", "plus_required")


def rule_list(user):
    mine = sorted((rule for rule in rules.values() if rule["user"] == user["id"]), key=lambda rule: rule["id"])
    return {"rules": [{"id": rule["id"], "category": categories[rule["category_id"]]["name"], "keywords": rule["keywords"]} for rule in mine]}


def add_rule(user, body):
    keywords = str(body.get("keywords", "")).strip()
    if not keywords:
        raise Failure(422, "Enter at least one keyword.", "invalid_rule")
    key = new_id()
    rules[key] = {"id": key, "user": user["id"], "keywords": keywords, "category_id": owned(categories, user, body.get("category_id"))["id"]}
    return {}


def add_account(user, body):
    name = str(body.get("name", "")).strip()
    if not name:
        raise Failure(422, "Enter the account's name.", "invalid_account")
    key = new_id()
    accounts[key] = {"id": key, "user": user["id"], "name": name}
    return {}


def transactions(user, query):
    words = query.get("q", "").strip().lower()
    rows = [row for row in user_movements(user, month_of(query)) if words in row["description"].lower()]
    offset = int(query.get("offset") or 0)
    return {"transactions": [shown(row) for row in rows[offset:offset + PAGE]], "has_more": len(rows) > offset + PAGE}


def activate(user):
    user["active"] = True
    return {}


def patch_movement(user, key, body):
    owned(movements, user, key).update(movement_fields(user, body))
    return {}


def removed(table):
    def remove(user, key):
        del table[owned(table, user, key)["id"]]
        return {}
    return remove


# (method, path pattern, whether a token is needed, handler(user, query, body, *path groups))
ROUTES = [
    ("GET", r"/config", False, lambda *_: {"supported_languages": ["en"], "google_login_available": True}),
    ("POST", r"/register", False, lambda user, query, body: register(body)),
    ("POST", r"/login", False, lambda user, query, body: login(body)),
    ("POST", r"/google/exchange", False, lambda user, query, body: google_exchange(body)),
    ("POST", r"/activate", True, lambda user, query, body: activate(user)),
    ("GET", r"/dashboard", True, lambda user, query, body: dashboard(user, query)),
    ("GET", r"/transactions", True, lambda user, query, body: transactions(user, query)),
    ("POST", r"/transactions", True, lambda user, query, body: store(user, movement_fields(user, body)) or {}),
    ("PATCH", r"/transactions/(\w+)", True, lambda user, query, body, key: patch_movement(user, key, body)),
    ("DELETE", r"/transactions/(\w+)", True, lambda user, query, body, key: removed(movements)(user, key)),
    ("POST", r"/accounts", True, lambda user, query, body: add_account(user, body)),
    ("POST", r"/import", True, lambda user, query, body: import_statement(user, body)),
    ("GET", r"/rules", True, lambda user, query, body: rule_list(user)),
    ("POST", r"/rules", True, lambda user, query, body: add_rule(user, body)),
    ("DELETE", r"/rules/(\w+)", True, lambda user, query, body, key: removed(rules)(user, key)),
    ("POST", r"/chat", True, lambda user, query, body: chat(user, query, body)),
    ("GET", r"/budgets|/recurring|/export", True, plus_required),
    ("POST", r"/budgets|/recurring(/generate)?", True, plus_required),
    ("DELETE", r"/(budgets|recurring)/\w+", True, plus_required),
]


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, headers=()):
        data = json.dumps(body).encode()
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        kind = self.headers.get("Content-Type", "")
        if kind.startswith("multipart/form-data"):
            message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(b"Content-Type: " + kind.encode() + b"\r\n\r\n" + data)
            return {part.get_param("name", header="content-disposition"): part.get_payload(decode=True) if part.get_filename() else part.get_content()
                    for part in message.iter_parts()}
        try:
            return json.loads(data or b"{}")
        except ValueError:
            raise Failure(400, "The request is not valid JSON.", "invalid_json")

    def google_start(self, query):
        ticket = secrets.token_urlsafe(24)
        tickets[ticket] = {"challenge": query.get("client_challenge", "")}
        target = query.get("mobile_return", "") + "?" + urllib.parse.urlencode({"status": "success", "client_state": query.get("client_state", ""), "ticket": ticket})
        self.send_response(302)
        self.send_header("Location", target)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        with lock:
            if self.command == "GET" and url.path == "/app/login/google/start":
                return self.google_start(query)
            try:
                path = url.path[len(ROOT):] if url.path.startswith(ROOT + "/") else None
                for method, pattern, authenticated, handler in ROUTES:
                    match = path is not None and method == self.command and re.fullmatch(pattern, path)
                    if match:
                        user = None
                        if authenticated:
                            header = self.headers.get("Authorization", "")
                            user = sessions.get(header[7:]) if header.startswith("Bearer ") else None
                            if user is None:
                                raise Failure(401, "Sign in again.", "unauthenticated")
                        body = self.body() if method in ("POST", "PATCH") else {}
                        return self.answer(200, {"ok": True, **handler(user, query, body, *match.groups())})
                raise Failure(404, "Not found.", "not_found")
            except Failure as failure:
                return self.answer(failure.status, failure.body)

    do_GET = do_POST = do_PATCH = do_DELETE = handle_any


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("Personal Finance stand-in on http://localhost:%d" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
