function showResults() {
  var q = new URLSearchParams(location.search).get("q") || "";
  document.getElementById("q").value = q;
  document.getElementById("results").textContent = "Results for " + q;
  document.cookie.split("; ").forEach(function (c) {
    if (c) document.getElementById("results").setAttribute("data-cookie-" + c.split("=")[0], c.split("=")[1]);
  });
}
function closeBanner() {
  document.getElementById("banner").style.display = "none";
}
// The app loads its deals a moment after it has started.
function loadDeals() {
  setTimeout(function () {
    fetch("deals.json").then(function (r) { return r.json(); }).then(function (deals) {
      document.getElementById("deals").textContent = "Deals: " + deals.join(", ");
    });
  }, 1500);
}
