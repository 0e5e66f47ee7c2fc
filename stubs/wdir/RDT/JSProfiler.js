// Stand-in for the host's JavaScript profiler (not this project's code): profiles the page open
// in the browser of the local device in use until it is stopped with SIGTERM, then writes the
// profile to JSON_FILE and, gzipped, to GZ_FILE.
// Usage: node JSProfiler.js JSON_FILE GZ_FILE
const fs = require("fs");
const http = require("http");
const path = require("path");
const zlib = require("zlib");

const [jsonFile, gzFile] = process.argv.slice(2);
const devices = path.join(process.env.NS_WDIR, "devices");
// the device in use: the one whose foreground app started last
const foreground = fs.readdirSync(devices).map(d => path.join(devices, d, "foreground.json")).filter(f => fs.existsSync(f))
  .sort((a, b) => fs.statSync(b).mtimeMs - fs.statSync(a).mtimeMs)[0];
const app = JSON.parse(fs.readFileSync(foreground));

function cdp(cmd, params) {
  return new Promise((resolve, reject) => {
    const request = http.request({host: "127.0.0.1", port: app.port, method: "POST", path: "/session/" + app.session + "/goog/cdp/execute",
      headers: {"Content-Type": "application/json"}}, response => {
      let body = "";
      response.on("data", chunk => body += chunk);
      response.on("end", () => resolve(JSON.parse(body).value));
    });
    request.on("error", reject);
    request.end(JSON.stringify({cmd: cmd, params: params || {}}));
  });
}

const started = cdp("Profiler.enable").then(() => cdp("Profiler.start"));
process.on("SIGTERM", async () => {
  await started;
  const json = JSON.stringify((await cdp("Profiler.stop")).profile);
  fs.mkdirSync(path.dirname(jsonFile), {recursive: true});
  fs.writeFileSync(jsonFile, json);
  fs.writeFileSync(gzFile, zlib.gzipSync(json));
  process.exit(0);
});
setInterval(() => {}, 1000);
