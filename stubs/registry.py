# Stand-in for the API server registry.example (https://registry.example/api/v1/), which can't be had here.
# In-memory state, seeded at start; stubs/start runs it on 127.0.0.1:443 with a self-signed certificate.
import hashlib, json, secrets, ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

HERE = Path(__file__).parent
users = {1: {"name": "Ana", "login": "ana", "password": "ana-clave"}, 2: {"name": "Beto", "login": "beto", "password": "beto-clave"},
         3: {"name": "Carla", "login": "carla", "password": "carla-clave"}, 4: {"name": "Leo", "manager": 1}}
groups = {10: {"name": "Familia", "admins": {1}, "members": [1, 2, 4]}, 11: {"name": "Amigos", "admins": {1}, "members": [1, 3, 4]},
          12: {"name": "Oficina", "admins": {2}, "members": [2, 3]}}
events = {20: ("Navidad", 10), 21: ("Cumpleaños de Ana", 10), 22: ("Intercambio", 11), 23: ("Posada", 12)}
wishes = {30: (4, 10, 20, "Bicicleta"), 31: (2, 10, 20, "Canción de cuna en vinilo"), 32: (1, 10, 21, "Libro de cocina"),
          33: (2, 10, 21, "Reloj"), 34: (3, 11, 22, "Bufanda"), 35: (4, 11, 22, "Rompecabezas"), 36: (3, 12, 23, "Taza"),
          37: (2, 12, 23, "Agenda")}  # id: (owner, group, event, title)
commitments = {(1, 31): "gift", (1, 34): "cooperate"}  # (user, wish): kind
photos = {4: HERE / "leo.png"}
sessions, tokens = {}, {}  # cookie sid: csrf; bearer token: user


class Fail(Exception):
    pass


def refs(ids):
    return [{"id": g, "name": groups[g]["name"]} for g in ids]


def plan(v):
    found = [{"id": g, "name": x["name"], "candidates": [{"id": m, "name": users[m]["name"]} for m in x["members"] if m != v and "password" in users[m]]}
             for g, x in groups.items() if v in x["admins"]]
    found = [g for g in found if g["candidates"]]
    return {"version": hashlib.sha256(json.dumps(found, sort_keys=True).encode()).hexdigest(), "groups": found}


class Api(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        self.query, self.extra = parse_qs(url.query), []
        try:
            handler = getattr(self, self.command + "_" + url.path.removeprefix("/api/v1/").replace("-", "_"), None)
            if handler is None:
                raise Fail(404, "No encontramos lo que buscas.")
            self.body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
            code, result = 200, handler()
        except Exception as e:
            code, error = e.args if isinstance(e, Fail) else (400, "La solicitud no es válida.")
            result = {"ok": False, "error": error}
        data = result if isinstance(result, bytes) else json.dumps(result).encode()
        self.send_response(code)
        self.send_header("Content-Type", "image/png" if isinstance(result, bytes) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        for header in self.extra:
            self.send_header(*header)
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET

    def viewer(self):
        v = tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer "))
        if v is None:
            raise Fail(401, "Tu sesión terminó. Inicia sesión de nuevo.")
        return v

    def sid(self):
        pairs = (p.strip().split("=", 1) for p in self.headers.get("Cookie", "").split(";") if "=" in p)
        return {k: v.strip('"') for k, v in pairs}.get("sid")

    def GET_session(self):
        sid, csrf = secrets.token_hex(16), secrets.token_hex(16)
        sessions[sid] = csrf
        self.extra.append(("Set-Cookie", f"sid={sid}; Path=/api/v1/; Secure; HttpOnly"))
        return {"csrf": csrf}

    def POST_login(self):
        sid = self.sid()
        if sid not in sessions or self.headers.get("X-CSRF-Token") != sessions[sid]:
            raise Fail(403, "La sesión del formulario venció. Intenta de nuevo.")
        if not self.body.get("login") or not self.body.get("password"):
            raise Fail(400, "Escribe tu usuario y tu contraseña.")
        user = next((u for u, x in users.items() if x.get("login") == self.body["login"] and x.get("password") == self.body["password"]), None)
        if user is None:
            raise Fail(401, "Usuario o contraseña incorrectos.")
        token = secrets.token_hex(24)
        tokens[token] = user
        return {"token": token}

    def POST_logout(self):
        sessions.pop(self.sid(), None)
        return {}

    def GET_circle(self):
        v = self.viewer()
        mine = [g for g, x in groups.items() if v in x["members"]]
        circle = int(self.headers.get("X-Selbelix-Circle") or (mine or [0])[0])
        if circle not in mine:
            raise Fail(403, "No perteneces a este grupo.")
        return {"id": circle, "name": groups[circle]["name"], "viewer": v, "groups": refs(mine),
                "events": [{"id": e, "name": name} for e, (name, g) in events.items() if g == circle],
                "people": [{"id": m, "name": users[m]["name"], "managed": users[m].get("manager") == v,
                            "groups": refs(g for g in mine if m in groups[g]["members"])} for m in groups[circle]["members"]],
                "wishes": [{"id": w, "owner": o, "event": e, "title": t, "person": users[o]["name"], "managed": users[o].get("manager") == v,
                            "commitment": commitments.get((v, w), "")} for w, (o, g, e, t) in wishes.items() if g == circle]}

    def GET_account_deletion(self):
        return plan(self.viewer())

    def POST_account_deletion(self):
        v = self.viewer()
        current = plan(v)
        if self.body.get("password") != users[v]["password"]:
            raise Fail(403, "La contraseña no es correcta.")
        if self.body.get("confirmation") != "ELIMINAR":
            raise Fail(400, "Escribe ELIMINAR para confirmar.")
        if self.body.get("version") != current["version"]:
            raise Fail(409, "Tus grupos cambiaron. Revisa de nuevo quién los administrará.")
        chosen = self.body.get("successors") or {}
        for g in current["groups"]:
            if chosen.get(str(g["id"])) not in [c["id"] for c in g["candidates"]]:
                raise Fail(400, f"Elige quién administrará {g['name']}.")
        for g in current["groups"]:
            groups[g["id"]]["admins"].add(chosen[str(g["id"])])
        for x in groups.values():
            x["admins"].discard(v)
            if v in x["members"]:
                x["members"].remove(v)
        for t in [t for t, u in tokens.items() if u == v]:
            del tokens[t]
        for w in [w for w, x in wishes.items() if x[0] == v]:
            del wishes[w]
        del users[v]
        return {}

    def GET_participant_photo(self):
        self.viewer()
        photo = photos.get(int(self.query.get("id", ["0"])[0]))
        if photo is None:
            raise Fail(404, "Esta persona no tiene foto.")
        return photo.read_bytes()


server = ThreadingHTTPServer(("127.0.0.1", 443), Api)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(HERE / "out/registry.crt", HERE / "out/registry.key")
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
