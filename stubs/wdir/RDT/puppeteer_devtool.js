// Stand-in for the host's devtools viewer (not this project's code): opens the devtools address
// it is given and prints what the host's web server answered.
// Usage: node puppeteer_devtool.js URL
const http = require("http");

http.get(process.argv[2], response => {
  console.log("Opened " + process.argv[2] + ": HTTP " + response.statusCode);
  response.resume();
}).on("error", error => console.log("Could not open " + process.argv[2] + ": " + error.message));
