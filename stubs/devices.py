#!/usr/bin/env python3
"""Stand-ins for what this project drives (not this project's code).

  devices.py cloud CONFIG          the device cloud: its hub and REST API over HTTPS on port 443
  devices.py site DIR PORT         the sample web site, served on loopback

Every browser or app session is handed to Debian's chromedriver and Chromium on the X display
of DISPLAY (Xvfb), and the display is recorded with ffmpeg while the session runs. A request that
a phone automation server takes and chromedriver refuses gets the plain answer that lets the
caller go on. An app is a page of the sample site, named "URL#package" by the app capability.
"""
import base64
import json
import os
import re
import shutil
import socket
import ssl
import subprocess
import sys
import tempfile
import threading
import time
import urllib.error
import urllib.request
from http.server import BaseHTTPRequestHandler, SimpleHTTPRequestHandler, ThreadingHTTPServer

CHROMIUM_ARGS = ["--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run", "--disable-background-networking",
                 "--disable-component-update", "--disable-sync", "--disable-dev-shm-usage", "--window-position=0,0",
                 "--window-size=1024,768", "--homepage=about:blank"]
LOCATOR_CSS = {"id": '[id="%s"]', "name": '[name="%s"]', "class name": ".%s"}


def free_port():
    with socket.socket() as s:
        s.bind(("127.0.0.1", 0))
        return s.getsockname()[1]


def call(method, url, body=None, timeout=600):
    """One HTTP request; returns the status and the body."""
    data = body if body is not None or method != "POST" else b"{}"
    req = urllib.request.Request(url, data=data, method=method, headers={"Content-Type": "application/json"})
    try:
        with urllib.request.urlopen(req, timeout=timeout) as r:
            return r.status, r.read()
    except urllib.error.HTTPError as e:
        return e.code, e.read()


def stamp(t):
    """The time of a line of the Appium log, e.g. 2026-12-15 10:20:30:456."""
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t)) + ":%03d" % (t * 1000 % 1000)


def answer(value):
    return 200, json.dumps({"value": value}).encode()


class Session:
    """One chromedriver with one Chromium session, and the recording of the display."""

    def __init__(self, caps, videos):
        self.port = free_port()
        self.started = time.time()
        self.status = "running"
        self.context = "CHROMIUM"
        self.profile = tempfile.mkdtemp(prefix="chromium-")
        self.driver = subprocess.Popen(["chromedriver", "--port=%d" % self.port], stdout=subprocess.DEVNULL,
                                       stderr=subprocess.DEVNULL)
        for _ in range(100):
            try:
                call("GET", "http://127.0.0.1:%d/status" % self.port, timeout=1)
                break
            except OSError:
                time.sleep(0.1)
        self.video = os.path.join(videos, "%d-%d.mp4" % (self.port, self.started))
        self.recorder = subprocess.Popen(["ffmpeg", "-loglevel", "error", "-y", "-f", "x11grab", "-framerate", "10",
                                          "-video_size", "1024x768", "-i", os.environ.get("DISPLAY", ":99"),
                                          "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", self.video],
                                         stdin=subprocess.PIPE, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        self.log = [stamp(self.started) + " [Appium] Creating new session"]
        status, body = call("POST", "http://127.0.0.1:%d/session" % self.port, json.dumps(self.chrome_caps(caps)).encode())
        self.created = (status, body)
        self.id = json.loads(body)["value"].get("sessionId") if status == 200 else None
        # An app session: the app is a page of the sample site, "URL#package"; the first app starts.
        self.apps = [caps["app"]] + list(caps.get("otherApps") or []) if caps.get("app") else []
        if self.id and self.apps:
            self.cdp("Performance.enable")
            self.log_line("[ADB] Running 'am start -W -n %s -a android.intent.action.MAIN -c android.intent.category.LAUNCHER'" % self.apps[0])
            self.open(self.apps[0])
            self.log_line("[ADB] App %s launched" % self.apps[0])

    def log_line(self, text):
        self.log.append(stamp(time.time()) + " " + text)

    def open(self, url):
        return self.command("POST", "/url", json.dumps({"url": url}).encode())

    def cdp(self, cmd):
        return self.command("POST", "/goog/cdp/execute", json.dumps({"cmd": cmd, "params": {}}).encode())

    def find_app(self, package):
        return next((app for app in self.apps if app.endswith("#" + package)), None)

    def chrome_caps(self, caps):
        args = CHROMIUM_ARGS + ["--user-data-dir=" + self.profile]
        always = {"browserName": "chrome", "goog:chromeOptions": {"binary": "/usr/bin/chromium", "args": args}}
        prefs = caps.get("goog:loggingPrefs") or caps.get("loggingPrefs")
        if prefs:
            always["goog:loggingPrefs"] = prefs
        proxy = caps.get("proxy")
        if proxy:
            always["proxy"] = {k: v for k, v in proxy.items() if k in ("httpProxy", "sslProxy", "noProxy")}
            always["proxy"]["proxyType"] = "manual"
            args.append("--proxy-bypass-list=<-loopback>")
        if caps.get("pageLoadStrategy"):
            always["pageLoadStrategy"] = caps["pageLoadStrategy"]
        return {"capabilities": {"alwaysMatch": always}}

    def command(self, method, rest, body):
        """A WebDriver command of this session, rest being the path after /session/<id>."""
        if rest == "/context":
            if method == "POST":
                self.context = json.loads(body)["name"]
                return answer(None)
            return answer(self.context)
        if rest == "/contexts":
            return answer(["NATIVE_APP", "CHROMIUM"])
        if rest == "/appium/device/app_installed":
            return answer(self.find_app(json.loads(body)["bundleId"]) is not None)
        if rest == "/appium/device/start_activity":
            activity = json.loads(body)
            app = self.find_app(activity["appPackage"])
            if app is None:
                return 500, json.dumps({"value": {"error": "unknown error", "message": "App not installed: " + activity["appPackage"]}}).encode()
            self.log_line("[ADB] Waiting for '%s' and '%s' to be focused" % (activity["appPackage"], activity["appActivity"]))
            self.open(app)
            self.log_line("[ADB] Activity %s/%s focused" % (activity["appPackage"], activity["appActivity"]))
            return answer(None)
        if re.search(r"/elements?$", rest) and method == "POST":
            locator = json.loads(body)
            if locator.get("using") in LOCATOR_CSS:
                css = LOCATOR_CSS[locator["using"]] % locator["value"]
                body = json.dumps({"using": "css selector", "value": css}).encode()
        return call(method, "http://127.0.0.1:%d/session/%s%s" % (self.port, self.id, rest), body)

    def stop(self):
        """Ends the recording with the file complete, then quits the browser. An app session
        leaves its log and its app's profile (Chromium's performance metrics) beside the video."""
        if self.apps:
            with open(self.video + ".json", "w") as f:
                json.dump(json.loads(self.cdp("Performance.getMetrics")[1])["value"], f)
            with open(self.video + ".log", "w") as f:
                f.write("\n".join(self.log + [stamp(time.time()) + " [Appium] Deleting session"]) + "\n")
        try:
            self.recorder.communicate(b"q", timeout=20)
        except subprocess.TimeoutExpired:
            self.recorder.kill()
        call("DELETE", "http://127.0.0.1:%d/session/%s" % (self.port, self.id))
        self.driver.terminate()
        self.driver.wait()
        shutil.rmtree(self.profile, ignore_errors=True)
        self.status = "done"


class Hub:
    """The WebDriver hub of the stand-ins: sessions by id."""

    def __init__(self, videos):
        self.videos = videos
        self.sessions = {}

    def handle(self, method, path, body):
        if path == "/session" and method == "POST":
            request = json.loads(body)
            caps = dict(request.get("desiredCapabilities", {}))
            w3c = request.get("capabilities", {})
            caps.update(w3c.get("alwaysMatch", {}))
            caps.update((w3c.get("firstMatch") or [{}])[0])
            session = Session(caps, self.videos)
            if session.id is None:
                session.stop()
                return session.created
            self.sessions[session.id] = session
            return session.created
        m = re.match(r"/session/([^/]+)(.*)$", path)
        if not m or m.group(1) not in self.sessions:
            return 404, json.dumps({"value": {"error": "invalid session id", "message": path}}).encode()
        session = self.sessions[m.group(1)]
        if m.group(2) == "" and method == "DELETE":
            session.stop()
            return answer(None)
        return session.command(method, m.group(2), body)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, content_type="application/json", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")


class CloudHandler(Handler):
    """The device cloud's hub (/wd/hub) and REST API, for the user and key of RDTConfig.dat."""

    def route(self, method):
        body = self.body()
        if self.headers.get("Authorization") != "Basic " + self.server.credentials:
            return self.reply(401, b'{"message": "Unauthorized"}', headers=[("WWW-Authenticate", 'Basic realm="cloud"')])
        m = re.match(r"/(automate|app-automate)/sessions/([^/]+)\.json$", self.path)
        if self.path.startswith("/wd/hub/"):
            return self.reply(*self.server.hub.handle(method, self.path[7:], body))
        if m and m.group(2) in self.server.hub.sessions:
            session = self.server.hub.sessions[m.group(2)]
            files = "http://127.0.0.1:%d/%s" % (self.server.files_port, session.id)
            report = {"status": session.status, "video_url": files + "/video.mp4"}
            if session.apps:
                report["appium_logs_url"] = files + "/appium.log"
            return self.reply(200, json.dumps({"automation_session": report}).encode())
        self.reply(404, b'{"message": "not found"}')


class FilesHandler(Handler):
    """The cloud's files of a session that is done, on loopback: /<session id>/video.mp4, and for
    app sessions appium.log and appprofiling.json."""
    FILES = {"video.mp4": ("", "video/mp4"), "appium.log": (".log", "text/plain"), "appprofiling.json": (".json", "application/json")}

    def route(self, method):
        m = re.match(r"/([^/]+)/([^/]+)$", self.path)
        session = self.server.hub.sessions.get(m.group(1)) if m else None
        if session is None or session.status != "done" or m.group(2) not in self.FILES:
            return self.reply(404, b"not found", "text/plain")
        suffix, content_type = self.FILES[m.group(2)]
        with open(session.video + suffix, "rb") as f:
            self.reply(200, f.read(), content_type)


class SiteHandler(SimpleHTTPRequestHandler):
    """The sample site: images and scripts come late, as over a real network, and every page
    loads them again."""
    DELAYS = {".svg": 0.8, ".js": 0.4, ".css": 0.2}

    def log_message(self, fmt, *args):
        pass

    def end_headers(self):
        self.send_header("Cache-Control", "no-store")
        super().end_headers()

    def do_GET(self):
        time.sleep(self.DELAYS.get(os.path.splitext(self.path.split("?")[0])[1], 0))
        super().do_GET()


def cloud(config):
    with open(config) as f:
        creds = json.load(f)["credentials"]
    work = tempfile.mkdtemp(prefix="device-cloud-")
    hub = Hub(work)
    files = ThreadingHTTPServer(("127.0.0.1", 0), FilesHandler)
    files.hub = hub
    threading.Thread(target=files.serve_forever, daemon=True).start()
    server = ThreadingHTTPServer(("127.0.0.1", 443), CloudHandler)
    server.hub = hub
    server.files_port = files.server_address[1]
    server.credentials = base64.b64encode(("%s:%s" % (creds["userName"], creds["userKey"])).encode()).decode()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    wdir = os.environ["NS_WDIR"]
    context.load_cert_chain(os.path.join(wdir, "cloud-cert.pem"), os.path.join(wdir, "cloud-key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("device cloud ready", flush=True)
    server.serve_forever()


def site(directory, port):
    handler = lambda *a, **k: SiteHandler(*a, directory=directory, **k)
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), handler)
    print("site ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    {"cloud": cloud, "site": site}[sys.argv[1]](*sys.argv[2:])
