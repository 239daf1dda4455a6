#!/usr/bin/env python3
"""Stand-in for the Aldetec service, which can't be had here: a small working replacement, with
its state in memory and its seed in stubs/seed.json. It also stands in for the captcha service (a
page with one button) and for the payment gateway (opening a payment page pays it). Start:
python3 stubs/aldetec_api.py --port 8080"""
import argparse, copy, json, re, secrets, struct, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

ACCESS_SECONDS = 600
SEED = json.loads((Path(__file__).parent / "seed.json").read_text(encoding="utf-8"))
state = copy.deepcopy(SEED)
state.update(access={}, refresh=set(), pin=None, orders=[], deposits={}, withdrawals=[])


class Reply(Exception):
    def __init__(self, status, message, data=None):
        super().__init__(message)
        self.status, self.message, self.data = status, message, data


def solid_png(size=96, rgb=(18, 104, 196)):
    row = b"\x00" + bytes(rgb) * size
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def new_session():
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    state["access"][access] = time.time() + ACCESS_SECONDS
    state["refresh"].add(refresh)
    return {"accessToken": access, "refreshToken": refresh}


def amount(body, name):
    value = body.get(name)
    if isinstance(value, str) and value.isdigit():
        return int(value)
    if isinstance(value, int) and not isinstance(value, bool):
        return value
    raise Reply(400, f"Nilai {name} tidak valid.")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self): self.handle_call("GET")
    def do_POST(self): self.handle_call("POST")
    def do_PUT(self): self.handle_call("PUT")

    def send(self, status, content_type, payload):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def handle_call(self, method):
        path = self.path.split("?")[0]
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            if not path.startswith("/api/"):
                raise Reply(404, "Alamat tidak ditemukan.")
            self.base = f"http://{self.headers.get('Host')}/api"
            result = self.route(method, path[4:], body if isinstance(body, dict) else {})
            if isinstance(result[1], bytes):
                return self.send(200, result[0], result[1])
            message, data = result
            self.send(200, "application/json", json.dumps({"message": message, "data": data}).encode())
        except json.JSONDecodeError:
            self.send(400, "application/json", json.dumps({"message": "Body bukan JSON."}).encode())
        except Reply as reply:
            self.send(reply.status, "application/json", json.dumps({"message": reply.message}).encode())

    def user(self):
        header = self.headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else None
        if token is None or state["access"].get(token, 0) < time.time():
            raise Reply(401, "Token invalid")
        return state["user"]

    def html(self, text):
        return "text/html; charset=utf-8", f"<!doctype html><meta charset='utf-8'><body>{text}</body>".encode()

    def route(self, method, path, body):
        user = state["user"]
        if (method, path) == ("GET", "/auth/mobile/turnstile"):
            token = secrets.token_urlsafe(16)
            return self.html("<p>Captcha pengganti</p><button onclick=\"AldetecTurnstile.onToken("
                             f"'{token}')\">Saya bukan robot</button>")
        if (method, path) == ("POST", "/auth/mobile/login"):
            if not str(body.get("turnstileToken") or "").strip():
                raise Reply(400, "Selesaikan captcha terlebih dahulu.")
            if body.get("identifier") not in (user["username"], user["email"]) or body.get("password") != user["password"]:
                raise Reply(401, "Username/email atau kata sandi salah.")
            token = secrets.token_urlsafe(24)
            state["access"][token] = time.time() + ACCESS_SECONDS
            return "Login berhasil.", {"accessToken": token}
        if (method, path) == ("POST", "/auth/mobile/session/setup"):
            self.user()
            if not re.fullmatch(r"\d{6}", str(body.get("pin") or "")):
                raise Reply(400, "PIN harus 6 angka.")
            state["pin"] = body["pin"]
            return "PIN aplikasi tersimpan.", new_session()
        if (method, path) == ("POST", "/auth/mobile/session/refresh"):
            if body.get("refreshToken") not in state["refresh"]:
                raise Reply(401, "Sesi sudah kedaluwarsa. Silakan masuk lagi.")
            state["refresh"].discard(body["refreshToken"])
            return "Sesi diperbarui.", new_session()
        if (method, path) == ("POST", "/auth/mobile/session/revoke"):
            state["refresh"].discard(body.get("refreshToken"))
            return "Sesi perangkat diakhiri.", None
        if (method, path) == ("GET", "/categories/public"):
            return "OK", state["categories"]
        if (method, path) == ("GET", "/product/list"):
            return "OK", state["products"]
        if method == "GET" and re.fullmatch(r"/qris/[\w-]+\.png", path):
            return "image/png", solid_png()
        if method == "GET" and (match := re.fullmatch(r"/pay/(order|deposit)/([\w-]+)", path)):
            return self.pay(*match.groups())

        user = self.user()
        if (method, path) == ("GET", "/user/profile"):
            return "OK", {k: user[k] for k in ("id", "username", "email", "phone", "phoneVerified", "balance", "level")}
        if (method, path) == ("GET", "/announcements"):
            return "OK", state["announcements"]
        if method == "PUT" and (match := re.fullmatch(r"/announcements/([\w-]+)/read", path)):
            item = next((a for a in state["announcements"] if a["id"] == match[1]), None)
            if item is None:
                raise Reply(404, "Pengumuman tidak ditemukan.")
            item["isRead"] = True
            return "Pengumuman ditandai dibaca.", {"id": item["id"], "isRead": True}
        if (method, path) == ("POST", "/transaction/create"):
            return self.create_order(user, body)
        if method == "GET" and (match := re.fullmatch(r"/transaction/status/([\w-]+)", path)):
            order = next((o for o in state["orders"] if o["invoiceCode"] == match[1]), None)
            if order is None:
                raise Reply(404, "Invoice tidak ditemukan.")
            return "OK", {k: order[k] for k in ("invoiceCode", "status", "paymentStatus")}
        if (method, path) == ("GET", "/transaction/last"):
            done = [o for o in state["orders"] if o["status"] == "success"]
            return "OK", {k: done[-1][k] for k in ("produk", "tujuan", "serverId")} if done else None
        if (method, path) == ("GET", "/deposit/methods"):
            return "OK", state["deposit"]
        if (method, path) == ("POST", "/deposit/create"):
            return self.create_deposit(body)
        if method == "GET" and (match := re.fullmatch(r"/deposit/status/([\w-]+)", path)):
            deposit = state["deposits"].get(match[1])
            if deposit is None:
                raise Reply(404, "Deposit tidak ditemukan.")
            return "OK", {"id": deposit["id"], "status": deposit["status"]}
        if (method, path) == ("GET", "/withdrawal/options"):
            return "OK", dict(state["withdrawal"], pgBalance=user["pgBalance"], restriction=restriction(user))
        if (method, path) == ("POST", "/withdrawal/create"):
            return self.create_withdrawal(user, body)
        raise Reply(404, "Alamat tidak ditemukan.")

    def create_order(self, user, body):
        product = next((p for p in state["products"] if p["id"] == body.get("produk")), None)
        if product is None:
            raise Reply(400, "Produk tidak ditemukan.")
        if not str(body.get("tujuan") or "").strip():
            raise Reply(400, "ID akun tujuan wajib diisi.")
        if state["pin"] is None or str(body.get("transactionPin")) != state["pin"]:
            raise Reply(400, "PIN transaksi salah.")
        order = {"invoiceCode": "INV" + secrets.token_hex(5).upper(), "produk": product["id"], "tujuan": body["tujuan"],
                 "serverId": str(body.get("serverId") or ""), "harga": product["price"]}
        if body.get("paymentMethod") == "saldo":
            if user["balance"] < product["price"]:
                raise Reply(400, "Saldo tidak mencukupi.")
            user["balance"] -= product["price"]
            order.update(status="success", paymentStatus="paid")
            state["orders"].append(order)
            return f"Pesanan {order['invoiceCode']} berhasil.", {k: order[k] for k in ("invoiceCode", "status", "harga")}
        if body.get("paymentMethod") != "qris":
            raise Reply(400, "Metode pembayaran tidak dikenal.")
        order.update(status="pending_payment", paymentStatus="pending")
        state["orders"].append(order)
        code = order["invoiceCode"]
        return "Silakan bayar dengan QRIS.", dict({k: order[k] for k in ("invoiceCode", "harga", "status", "paymentStatus")},
                                                  qrCodeUrl=f"{self.base}/qris/{code}.png", paymentPageUrl=f"{self.base}/pay/order/{code}")

    def create_deposit(self, body):
        value = amount(body, "amount")
        if value < state["deposit"]["minimum"]:
            raise Reply(400, f"Nominal minimum deposit adalah {rupiah(state['deposit']['minimum'])}.")
        method = next((m for m in state["deposit"]["methods"] if m["id"] == body.get("methodId")), None)
        if method is None:
            raise Reply(400, "Metode deposit tidak dikenal.")
        deposit = {"id": "DEP" + secrets.token_hex(4).upper(), "amount": value}
        if not method["isQris"]:
            if not str(body.get("proofUrl") or "").strip():
                raise Reply(400, "Link bukti transfer wajib diisi untuk metode manual.")
            deposit.update(status="pending", proofUrl=body["proofUrl"])
            state["deposits"][deposit["id"]] = deposit
            return "Deposit diterima dan menunggu pengecekan admin.", {"id": deposit["id"], "status": "pending"}
        deposit["status"] = "pending_payment"
        state["deposits"][deposit["id"]] = deposit
        return "Silakan bayar dengan QRIS.", {"id": deposit["id"], "status": "pending_payment",
                                              "qrCodeUrl": f"{self.base}/qris/{deposit['id']}.png",
                                              "paymentUrl": f"{self.base}/pay/deposit/{deposit['id']}"}

    def create_withdrawal(self, user, body):
        if restriction(user):
            raise Reply(400, "Akun ini belum memenuhi syarat penarikan saldo PG.")
        method = next((m for m in state["withdrawal"]["methods"] if m["id"] == body.get("methodId")), None)
        if method is None:
            raise Reply(400, "Metode pencairan tidak dikenal.")
        value = amount(body, "amount")
        if value < method["minimum"]:
            raise Reply(400, f"Minimal pencairan adalah {rupiah(method['minimum'])}.")
        if value > method["maximum"]:
            raise Reply(400, f"Maksimal pencairan adalah {rupiah(method['maximum'])}.")
        if value > user["pgBalance"]:
            raise Reply(400, "Saldo PG tidak mencukupi.")
        if value <= method["fee"]:
            raise Reply(400, "Jumlah harus lebih besar dari biaya pencairan.")
        account = None
        if method["id"] != "topup-saldo":
            account = next((a for a in state["withdrawal"]["accounts"]
                            if a["id"] == body.get("accountId") and a["methodType"] == method["id"]), None)
            if account is None:
                raise Reply(400, "Pilih akun tujuan pencairan.")
        user["pgBalance"] -= value
        withdrawal = {"id": "WD" + secrets.token_hex(4).upper(), "status": "pending"}
        if account is None:
            user["balance"] += value - method["fee"]
        state["withdrawals"].append(withdrawal)
        return "Pencairan diajukan.", withdrawal

    def pay(self, kind, code):
        if kind == "order":
            item = next((o for o in state["orders"] if o["invoiceCode"] == code), None)
        else:
            item = state["deposits"].get(code)
        if item is None:
            raise Reply(404, "Tagihan tidak ditemukan.")
        if item["status"] == "pending_payment":
            item["status"] = "success"
            if kind == "order":
                item["paymentStatus"] = "paid"
            else:
                state["user"]["balance"] += item["amount"]
        return self.html(f"<h1>Pembayaran {code} berhasil</h1>")


def rupiah(value):
    return f"Rp{value:,}".replace(",", ".")


def restriction(user):
    return None if user["phoneVerified"] else "Verifikasi nomor HP terlebih dahulu untuk menarik saldo PG."


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"Aldetec stand-in service at http://127.0.0.1:{port}/api", flush=True)
    server.serve_forever()
