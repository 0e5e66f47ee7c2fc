#!/usr/bin/env python3
"""Stand-ins for what this project drives (not this project's code).

  devices.py cloud CONFIG          the device cloud: its hub and REST API over HTTPS on port 443
  devices.py site DIR PORT         the sample web site, served on loopback
  devices.py appium -p PORT        the local phone automation server (Appium)
  devices.py chromedriver ARGS     the local chromedriver of Android devices
  devices.py adb ARGS              the local devices' adb; devices.json lists the devices
  devices.py hprof-conv IN OUT     the Android heap dump converter

Every browser or app session is handed to Debian's chromedriver and Chromium on the X display
of DISPLAY (Xvfb), and the display is recorded with ffmpeg while the session runs. A request that
a phone automation server takes and chromedriver refuses gets the plain answer that lets the
caller go on. An app is a page of the sample site, named "URL#package" by the app capability.
"""
import base64
import glob
import json
import os
import re
import shlex
import shutil
import signal
import socket
import ssl
import struct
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
# The local devices: the proxy of each one's network settings and the apps installed on it.
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "devices.json")) as f:
    DEVICES = json.load(f)


def device_dir(device):
    """The device's storage: sdcard, data/local/tmp and what it runs in the foreground."""
    path = os.path.join(os.environ["NS_WDIR"], "devices", device)
    for folder in ("sdcard", "data/local/tmp"):
        os.makedirs(os.path.join(path, folder), exist_ok=True)
    return path


def child_pid(parent, name):
    for pid in filter(str.isdigit, os.listdir("/proc")):
        try:
            with open("/proc/%s/stat" % pid) as f:
                fields = f.read().split()
        except OSError:
            continue
        if int(fields[3]) == parent and name in fields[1]:
            return int(pid)
    return None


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


def cdp(port, session, cmd, params=None):
    """A DevTools command to the browser of a chromedriver session; returns its result."""
    body = json.dumps({"cmd": cmd, "params": params or {}}).encode()
    return json.loads(call("POST", "http://127.0.0.1:%d/session/%s/goog/cdp/execute" % (port, session), body)[1])["value"]


def stamp(t):
    """The time of a line of the Appium log, e.g. 2026-12-15 10:20:30:456."""
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(t)) + ":%03d" % (t * 1000 % 1000)


def answer(value):
    return 200, json.dumps({"value": value}).encode()


class Recorder:
    """A recording of the display into a file, complete once stopped."""

    def __init__(self, path):
        self.path = path
        self.process = subprocess.Popen(["ffmpeg", "-loglevel", "error", "-y", "-f", "x11grab", "-framerate", "10",
                                         "-video_size", "1024x768", "-i", os.environ.get("DISPLAY", ":99"),
                                         "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", path],
                                        stdin=subprocess.PIPE, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)

    def stop(self):
        if self.process.poll() is not None:
            return
        try:
            self.process.communicate(b"q", timeout=20)
        except subprocess.TimeoutExpired:
            self.process.kill()


class Session:
    """One chromedriver with one Chromium session. On the device cloud the display is recorded
    while the session runs; on a local device the session is the device's foreground app."""

    def __init__(self, caps, videos=None):
        self.port = free_port()
        self.started = time.time()
        self.status = "running"
        self.context = "CHROMIUM"
        self.screen = None
        self.device = caps.get("udid") or caps.get("deviceName")
        self.profile = tempfile.mkdtemp(prefix="chromium-")
        self.driver = subprocess.Popen(["chromedriver", "--port=%d" % self.port], stdout=subprocess.DEVNULL,
                                       stderr=subprocess.DEVNULL)
        for _ in range(100):
            try:
                call("GET", "http://127.0.0.1:%d/status" % self.port, timeout=1)
                break
            except OSError:
                time.sleep(0.1)
        self.video = videos and os.path.join(videos, "%d-%d.mp4" % (self.port, self.started))
        self.recorder = videos and Recorder(self.video)
        self.log = [stamp(self.started) + " [Appium] Creating new session"]
        status, body = call("POST", "http://127.0.0.1:%d/session" % self.port, json.dumps(self.chrome_caps(caps)).encode())
        self.created = (status, body)
        self.id = json.loads(body)["value"].get("sessionId") if status == 200 else None
        # An app session: the app is a page of the sample site, "URL#package"; the first app starts.
        # A local device's apps are those installed on it (devices.json).
        package = caps.get("appPackage") or caps.get("bundleId")
        installed = DEVICES.get(self.device, {}).get("apps", {})
        self.apps = [caps["app"]] + list(caps.get("otherApps") or []) if caps.get("app") else []
        if package in installed:
            self.apps = [installed[package] + "#" + package]
        self.activity = caps.get("appActivity", "")
        if self.id and self.apps:
            self.cdp("Performance.enable")
            self.log_line("[ADB] Running 'am start -W -n %s -a android.intent.action.MAIN -c android.intent.category.LAUNCHER'" % self.apps[0])
            self.open(self.apps[0])
            self.log_line("[ADB] App %s launched" % self.apps[0])
        if self.id and self.device in DEVICES:
            foreground = {"port": self.port, "session": self.id, "package": package or "com.android.chrome",
                          "pid": child_pid(self.driver.pid, "chromium")}
            with open(os.path.join(device_dir(self.device), "foreground.json"), "w") as f:
                json.dump(foreground, f)

    def log_line(self, text):
        self.log.append(stamp(time.time()) + " " + text)

    def open(self, url):
        return self.command("POST", "/url", json.dumps({"url": url}).encode())

    def cdp(self, cmd):
        return cdp(self.port, self.id, cmd)

    def find_app(self, package):
        return next((app for app in self.apps if app.endswith("#" + package)), None)

    def chrome_caps(self, caps):
        args = CHROMIUM_ARGS + ["--user-data-dir=" + self.profile]
        always = {"browserName": "chrome", "goog:chromeOptions": {"binary": "/usr/bin/chromium", "args": args}}
        prefs = caps.get("goog:loggingPrefs") or caps.get("loggingPrefs")
        if prefs:
            always["goog:loggingPrefs"] = prefs
        # A local device's traffic goes through the proxy set in its network settings.
        device_proxy = DEVICES.get(self.device, {}).get("proxy")
        proxy = caps.get("proxy") or (device_proxy and {"httpProxy": device_proxy, "sslProxy": device_proxy})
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
        if rest == "/appium/device/current_activity":
            return answer(self.activity)
        if rest == "/appium/device/app_installed":
            return answer(self.find_app(json.loads(body)["bundleId"]) is not None)
        if rest == "/appium/device/start_activity":
            activity = json.loads(body)
            app = self.find_app(activity["appPackage"])
            if app is None:
                return 500, json.dumps({"value": {"error": "unknown error", "message": "App not installed: " + activity["appPackage"]}}).encode()
            self.log_line("[ADB] Waiting for '%s' and '%s' to be focused" % (activity["appPackage"], activity["appActivity"]))
            self.open(app)
            self.activity = activity["appActivity"]
            self.log_line("[ADB] Activity %s/%s focused" % (activity["appPackage"], activity["appActivity"]))
            return answer(None)
        if rest == "/appium/start_recording_screen":
            if self.screen:
                self.screen.stop()
            self.screen = Recorder(os.path.join(self.profile, "screen-%d.mp4" % time.time()))
            return answer(None)
        if rest == "/appium/stop_recording_screen":
            self.screen.stop()
            with open(self.screen.path, "rb") as f:
                return answer(base64.b64encode(f.read()).decode())
        if re.search(r"/elements?$", rest) and method == "POST":
            locator = json.loads(body)
            if locator.get("using") in LOCATOR_CSS:
                css = LOCATOR_CSS[locator["using"]] % locator["value"]
                body = json.dumps({"using": "css selector", "value": css}).encode()
        return call(method, "http://127.0.0.1:%d/session/%s%s" % (self.port, self.id, rest), body)

    def stop(self):
        """Ends the recording with the file complete, then quits the browser. A cloud app session
        leaves its log and its app's profile (Chromium's performance metrics) beside the video."""
        if self.apps and self.video:
            with open(self.video + ".json", "w") as f:
                json.dump(self.cdp("Performance.getMetrics"), f)
            with open(self.video + ".log", "w") as f:
                f.write("\n".join(self.log + [stamp(time.time()) + " [Appium] Deleting session"]) + "\n")
        for recorder in (self.recorder, self.screen):
            if recorder:
                recorder.stop()
        call("DELETE", "http://127.0.0.1:%d/session/%s" % (self.port, self.id))
        self.driver.terminate()
        self.driver.wait()
        shutil.rmtree(self.profile, ignore_errors=True)
        self.status = "done"


class Hub:
    """The WebDriver hub of the stand-ins: sessions by id."""

    def __init__(self, videos=None):
        self.videos = videos
        self.sessions = {}

    def handle(self, method, path, body):
        if path == "/status":
            return answer({"ready": True, "message": "ready"})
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

    def stop(self, *args):
        for session in self.sessions.values():
            if session.status != "done":
                session.stop()
        sys.exit(0)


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


class LocalHandler(Handler):
    """A local automation server: Appium (/wd/hub) or chromedriver; Appium prints its requests."""

    def route(self, method):
        body = self.body()
        path = self.path[7:] if self.path.startswith("/wd/hub/") else self.path
        if self.server.verbose:
            print("[HTTP] --> %s %s" % (method, self.path), flush=True)
        self.reply(*self.server.hub.handle(method, path, body))


def serve_locally(port, verbose):
    hub = Hub()
    signal.signal(signal.SIGTERM, hub.stop)
    server = ThreadingHTTPServer(("127.0.0.1", int(port)), LocalHandler)
    server.hub = hub
    server.verbose = verbose
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return hub


def appium(*args):
    """appium -p PORT: app and Safari sessions of the local devices. It ends with the program that
    started it."""
    port = args[args.index("-p") + 1]
    parent = os.getppid()
    hub = serve_locally(port, True)
    print("[Appium] Welcome to Appium (device stand-in)", flush=True)
    print("[Appium] Appium REST http interface listener started on 127.0.0.1:%s" % port, flush=True)
    while os.getppid() == parent:
        time.sleep(1)
    hub.stop()


def chromedriver(*args):
    """chromedriver --port=PORT ...: Chrome on an Android device (androidPackage) is Chromium on
    the display."""
    port = next(a.split("=", 1)[1] for a in args if a.startswith("--port="))
    serve_locally(port, False)
    print("Starting ChromeDriver (device stand-in) on port %s" % port, flush=True)
    signal.pause()


class SiteHandler(SimpleHTTPRequestHandler):
    """The sample site: images and scripts come late, as over a real network, and every page
    loads them again."""
    DELAYS = {".svg": 0.8, ".js": 0.4, ".css": 0.2, ".json": 0.5}

    def log_message(self, fmt, *args):
        pass

    def end_headers(self):
        self.send_header("Cache-Control", "no-store")
        super().end_headers()

    def do_GET(self):
        time.sleep(self.DELAYS.get(os.path.splitext(self.path.split("?")[0])[1], 0))
        super().do_GET()


def adb(*args):
    """adb [-s DEVICE] shell COMMAND | pull DEVICE_PATH LOCAL_PATH, on a local device whose
    storage is a folder of the work dir."""
    args = list(args)
    device = args[1] if args[:1] == ["-s"] else next(iter(DEVICES)) if len(DEVICES) == 1 else None
    args = args[2:] if args[:1] == ["-s"] else args
    if device not in DEVICES:
        sys.exit("error: device '%s' not found" % device)
    root = device_dir(device)
    if args[0] == "pull":
        target = os.path.join(args[2], os.path.basename(args[1])) if os.path.isdir(args[2]) else args[2]
        shutil.copyfile(root + args[1], target)
        print("%s: 1 file pulled" % args[1])
    elif args[0] == "shell":
        shell(root, shlex.split(" ".join(args[1:])))


def shell(root, argv):
    """The device's shell commands the library runs."""
    if argv[0] == "screenrecord":
        recorder = Recorder(root + argv[-1])
        for sig in (signal.SIGTERM, signal.SIGINT):
            signal.signal(sig, lambda *a: recorder.stop() or sys.exit(0))
        recorder.process.wait()
    elif argv[0] == "ls":
        found = sorted(glob.glob(root + argv[1]))
        if not found:
            sys.exit("ls: %s: No such file or directory" % argv[1])
        print("\n".join(path[len(root):] for path in found))
    elif argv[0] == "pidof":
        app = foreground(root)
        if app["package"] != argv[1]:
            sys.exit(1)
        print(app["pid"])
    elif argv[:2] == ["am", "profile"] or argv[:2] == ["am", "dumpheap"]:
        app = foreground(root)
        if str(app["pid"]) != argv[-2 if argv[1] == "dumpheap" or argv[2] == "start" else -1]:
            sys.exit("No process found for: " + argv[-2])
        state = os.path.join(root, "profiling.json")
        if argv[1] == "dumpheap":
            facts = dict(cdp(app["port"], app["session"], "Runtime.getHeapUsage"), **cdp(app["port"], app["session"], "Memory.getDOMCounters"))
            write_hprof(root + argv[-1], facts)
        elif argv[2] == "start":
            cdp(app["port"], app["session"], "Profiler.enable")
            cdp(app["port"], app["session"], "Profiler.setSamplingInterval", {"interval": 100})
            cdp(app["port"], app["session"], "Profiler.start")
            with open(state, "w") as f:
                json.dump({"file": argv[-1]}, f)
        else:
            with open(state) as f:
                trace = json.load(f)["file"]
            write_trace(root + trace, cdp(app["port"], app["session"], "Profiler.stop")["profile"])
            os.remove(state)
    else:
        sys.exit("/system/bin/sh: %s: not found" % argv[0])


def foreground(root):
    with open(os.path.join(root, "foreground.json")) as f:
        return json.load(f)


def write_trace(path, profile):
    """An Android method trace (version 3, dual clock, one thread) from a JavaScript CPU profile:
    each function is a method, entered and left where the sampled stacks change."""
    nodes = {node["id"]: node for node in profile["nodes"]}
    parents = {child: node["id"] for node in profile["nodes"] for child in node.get("children", [])}
    methods = {}

    def stack(node_id):
        frames = []
        while node_id in nodes:
            frame = nodes[node_id]["callFrame"]
            if not frame["functionName"].startswith("("):
                key = (frame["url"] or "native", frame["functionName"] or "anonymous", frame["lineNumber"])
                frames.append(methods.setdefault(key, 0x1000 + 4 * len(methods)))
            node_id = parents.get(node_id)
        return frames[::-1]

    records, current, now = [], [], 0
    for node_id, delta in zip(profile["samples"], profile["timeDeltas"]):
        now += delta
        new = stack(node_id)
        same = 0
        while same < min(len(current), len(new)) and current[same] == new[same]:
            same += 1
        records += [(method | 1, now) for method in reversed(current[same:])] + [(method, now) for method in new[same:]]
        current = new
    records += [(method | 1, now) for method in reversed(current)]
    header = "*version\n3\ndata-file-overflow=false\nclock=dual\nelapsed-time-usec=%d\nnum-method-calls=%d\nvm=art\n" \
             "*threads\n1\tmain\n*methods\n" % (now, len(records) // 2)
    for (url, name, line), method in methods.items():
        header += "0x%x\t%s\t%s\t()V\t%s\t%d\n" % (method, url.split("://")[-1].replace("/", "."), name, os.path.basename(url), line + 1)
    data = struct.pack("<IHHQH", 0x574f4c53, 3, 32, int(profile["startTime"]), 14).ljust(32, b"\0")
    data += b"".join(struct.pack("<HIII", 1, method, int(t), int(t)) for method, t in records)
    with open(path, "wb") as f:
        f.write((header + "*end\n").encode() + data)


def hprof_record(tag, body):
    return struct.pack(">BII", tag, 0, len(body)) + body


def write_hprof(path, facts):
    """An Android heap dump (HPROF 1.0.3) of the app's JavaScript heap: its figures are interned
    strings, roots of the "app" heap."""
    strings = ["app"] + ["%s=%s" % item for item in sorted(facts.items())]
    data = b"JAVA PROFILE 1.0.3\0" + struct.pack(">IQ", 4, int(time.time() * 1000))
    data += b"".join(hprof_record(0x01, struct.pack(">I", i) + text.encode()) for i, text in enumerate(strings, 1))
    heap = struct.pack(">BII", 0xFE, ord("A"), 1) + b"".join(struct.pack(">BI", 0x89, i) for i in range(2, len(strings) + 1))
    with open(path, "wb") as f:
        f.write(data + hprof_record(0x1C, heap) + hprof_record(0x2C, b""))


def hprof_conv(source, target):
    """hprof-conv IN OUT: an Android heap dump in the standard format (HPROF 1.0.2), without the
    Android heap records, its own roots being unknown roots there."""
    with open(source, "rb") as f:
        data = f.read()
    if not data.startswith(b"JAVA PROFILE 1.0.3\0"):
        sys.exit("ERROR: expecting HPROF file format 1.0.3")
    out, pos = [b"JAVA PROFILE 1.0.2\0", data[19:31]], 31
    while pos < len(data):
        tag, stamp_, length = struct.unpack(">BII", data[pos:pos + 9])
        body, pos = data[pos + 9:pos + 9 + length], pos + 9 + length
        if tag in (0x0C, 0x1C):
            records, i = b"", 0
            while i < len(body):
                if body[i] == 0xFE:
                    i += 9
                elif body[i] in (0x89, 0xFF):
                    records, i = records + b"\xff" + body[i + 1:i + 5], i + 5
                else:
                    sys.exit("ERROR: unknown heap record 0x%02x" % body[i])
            body = records
        out.append(struct.pack(">BII", tag, stamp_, len(body)) + body)
    with open(target, "wb") as f:
        f.write(b"".join(out))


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
    {"cloud": cloud, "site": site, "appium": appium, "chromedriver": chromedriver, "adb": adb,
     "hprof-conv": hprof_conv}[sys.argv[1]](*sys.argv[2:])
