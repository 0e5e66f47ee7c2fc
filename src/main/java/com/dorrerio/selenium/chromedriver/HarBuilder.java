/*
 * saveHarNew picks a reader by its mode argument, gathers HarEntry objects, attaches them to one
 * HarPage, stores the Har in the har field, and calls the inherited saveHar, which reads it back
 * through the getHar override. clearEntries, which uses the mode set by setMode, must run before
 * the next navigation so only that page's records are read. readPerformanceLog joins DevTools
 * Network events by request id, and readResourceTiming converts timing rows. Both poll every 100
 * ms until idle or until the navigation timeout.
 */
package com.dorrerio.selenium.chromedriver;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;
import com.dorrerio.util.RDTNativeAppUtility;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.core.har.HarNameValuePair;
import net.lightbody.bmp.core.har.HarNameVersion;
import net.lightbody.bmp.core.har.HarPage;
import net.lightbody.bmp.core.har.HarRequest;
import net.lightbody.bmp.core.har.HarResponse;
import net.lightbody.bmp.core.har.HarTimings;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.logging.LogEntry;

import pacJnvmApi.NSApi;

/**
 * Builds a page's HAR from what the browser itself recorded, for sessions without a proxy, and
 * saves it as the proxy HARs are saved. Mode 0 reads Chrome's performance log (its Network
 * events), mode 1 (iOS Safari) reads the page's resource timing entries.
 */
public class HarBuilder extends RDTNativeAppUtility
{
  /**
   * Each entry becomes an array of 14 values: 0 name, 1 initiator type, 2 absolute start in epoch
   * ms, 3 to 9 the relative timing marks, 10 startTime, 11 transferSize, 12 encodedBodySize, 13
   * status. Missing sizes become 0 and a missing status becomes 200. readResourceTiming reads
   * these by index, so the order must stay in step.
   */
  private static final String RESOURCE_TIMING_SCRIPT = "var t = performance.timeOrigin || performance.timing.navigationStart;"
      + " return performance.getEntriesByType('navigation').concat(performance.getEntriesByType('resource')).map(function(e) {"
      + " return [e.name, e.initiatorType, t + e.startTime, e.domainLookupStart, e.domainLookupEnd, e.connectStart, e.connectEnd,"
      + " e.requestStart, e.responseStart, e.responseEnd, e.startTime, e.transferSize || 0, e.encodedBodySize || 0, e.responseStatus || 200]; });";

  /**
   * Read only by clearEntries. saveHarNew uses its own mode parameter instead.
   */
  private int mode = 0;
  private Har har;
  private RDTDebugLog rdtDebugLog;
  private String className = "HarBuilder";

  public HarBuilder(NSApi nsApi)
  {
    this(nsApi, new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true, nsApi));
  }

  private HarBuilder(NSApi nsApi, RDTDebugLog rdtDebugLog)
  {
    super(new RDTDebugTrace(nsApi.ns_get_testid() + ""), new RDTDeviceTestingDataDto(), nsApi, rdtDebugLog);
    this.rdtDebugLog = rdtDebugLog;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  /**
   * Drops what the browser recorded so far, so the next HAR holds only the next page's requests.
   */
  public void clearEntries(WebDriver driver)
  {
    try
    {
      if (mode == 1)
        ((JavascriptExecutor) driver).executeScript("performance.clearResourceTimings();");
      else
        driver.manage().logs().get("performance");
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "clearEntries", "", "", e.getMessage(), e);
    }
  }

  /**
   * Waits until the page's network has been idle for idleTimeOut ms (at most navigationTimeout ms),
   * builds its HAR and saves it. Returns false when nothing could be read or saved.
   */
  public boolean saveHarNew(WebDriver driver, String url, String harName, String pageName, int mode, String browserType, int idleTimeOut, int navigationTimeout)
  {
    try
    {
      HarLog harLog = new HarLog();
      harLog.setBrowser(new HarNameVersion(browserType, ""));
      HarPage page = new HarPage(pageName, url);
      harLog.addPage(page);
      List<HarEntry> entries = (mode == 1) ? readResourceTiming(driver, idleTimeOut, navigationTimeout) : readPerformanceLog(driver, idleTimeOut, navigationTimeout);
      for (HarEntry entry : entries)
      {
        entry.setPageref(pageName);
        harLog.addEntry(entry);
      }
      if (!entries.isEmpty())
        page.setStartedDateTime(entries.get(0).getStartedDateTime());
      rdtDebugLog.debugLog(className, "saveHarNew", "", "", "Page " + pageName + ", mode " + mode + ", entries " + entries.size());
      har = new Har();
      har.setLog(harLog);
      return saveHar(harName, pageName, browserType);
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "saveHarNew", "", "", e.getMessage(), e);
    }
    return false;
  }

  @Override
  protected Har getHar()
  {
    return har;
  }

  private List<HarEntry> readPerformanceLog(WebDriver driver, int idleTimeOut, int navigationTimeout) throws InterruptedException
  {
    Map<String, HarEntry> entries = new LinkedHashMap<String, HarEntry>();
    Map<String, Double> requestTimes = new LinkedHashMap<String, Double>();
    Map<String, JsonObject> sentHeaders = new LinkedHashMap<String, JsonObject>();
    long start = System.currentTimeMillis();
    long lastEvent = start;
    // Polls until the network is idle or navigationTimeout ms pass, whichever comes first.
    while (System.currentTimeMillis() - start < navigationTimeout)
    {
      for (LogEntry logEntry : driver.manage().logs().get("performance"))
      {
        JsonObject message = JsonParser.parseString(logEntry.getMessage()).getAsJsonObject().getAsJsonObject("message");
        String method = message.get("method").getAsString();
        if (!method.startsWith("Network."))
          continue;
        // Only Network events count as activity for the idle check.
        lastEvent = System.currentTimeMillis();
        JsonObject params = message.getAsJsonObject("params");
        // Events without a requestId share the key "".
        String id = params.has("requestId") ? params.get("requestId").getAsString() : "";
        HarEntry entry = entries.get(id);
        if (method.equals("Network.requestWillBeSent"))
        {
          JsonObject request = params.getAsJsonObject("request");
          // Non-http URLs, such as data: URLs, get no entry, so their later events find none and
          // are skipped.
          if (!request.get("url").getAsString().startsWith("http"))
            continue;
          // A redirect reuses the request id: the earlier hop ends with the redirect response.
          if (entry != null && params.has("redirectResponse"))
          {
            setResponse(entry, params.getAsJsonObject("redirectResponse"));
            setReceive(entry, requestTimes.remove(id), params.get("timestamp").getAsDouble(), 0);
            // The earlier hop moves to "<id>#<size>", where size is taken before the removal: with
            // 3 entries it becomes "abc#3". It moves to the end of the map, and the new hop then
            // goes in after it under the plain id.
            entries.put(id + "#" + entries.size(), entries.remove(id));
          }
          entry = new HarEntry();
          entry.setStartedDateTime(new Date((long) (params.get("wallTime").getAsDouble() * 1000)));
          HarRequest harRequest = new HarRequest(request.get("method").getAsString(), request.get("url").getAsString(), "HTTP/1.1");
          addHeaders(harRequest.getHeaders(), request.getAsJsonObject("headers"));
          harRequest.setBodySize(request.has("postData") ? request.get("postData").getAsString().length() : 0);
          entry.setRequest(harRequest);
          entry.setResponse(new HarResponse(0, "", "HTTP/1.1"));
          entry.getResponse().getContent().setMimeType("");
          entries.put(id, entry);
          // requestTimes holds only open requests. Finishing, failing or redirecting removes them,
          // and the idle check waits for it to empty.
          requestTimes.put(id, params.get("timestamp").getAsDouble());
        }
        else if (method.equals("Network.requestWillBeSentExtraInfo"))
          sentHeaders.put(id, params.getAsJsonObject("headers")); // as sent, with the cookies
        else if (entry == null)
          continue;
        else if (method.equals("Network.responseReceived"))
          setResponse(entry, params.getAsJsonObject("response"));
        else if (method.equals("Network.loadingFinished"))
          setReceive(entry, requestTimes.remove(id), params.get("timestamp").getAsDouble(), params.get("encodedDataLength").getAsLong());
        else if (method.equals("Network.loadingFailed"))
        {
          entry.getResponse().setError(params.get("errorText").getAsString());
          setReceive(entry, requestTimes.remove(id), params.get("timestamp").getAsDouble(), 0);
        }
      }
      // Stops early only when no request is open, at least one entry exists, and no Network event
      // has come for idleTimeOut ms.
      if (requestTimes.isEmpty() && !entries.isEmpty() && System.currentTimeMillis() - lastEvent >= idleTimeOut)
        break;
      Thread.sleep(100);
    }
    for (Map.Entry<String, HarEntry> entry : entries.entrySet())
    {
      HarRequest request = entry.getValue().getRequest();
      if (sentHeaders.containsKey(entry.getKey()))
      {
        // The ExtraInfo headers replace the ones from requestWillBeSent, for requests that have
        // them.
        request.getHeaders().clear();
        addHeaders(request.getHeaders(), sentHeaders.get(entry.getKey()));
      }
      // request line, header lines and the empty line
      long headersSize = request.getMethod().length() + request.getUrl().length() + 13;
      for (HarNameValuePair header : request.getHeaders())
        headersSize += header.getName().length() + header.getValue().length() + 4;
      request.setHeadersSize(headersSize);
    }
    return new ArrayList<HarEntry>(entries.values());
  }

  private static void setResponse(HarEntry entry, JsonObject response)
  {
    HarResponse harResponse = entry.getResponse();
    harResponse.setStatus(response.get("status").getAsInt());
    harResponse.setStatusText(response.has("statusText") ? response.get("statusText").getAsString() : "");
    if (response.has("protocol"))
      harResponse.setHttpVersion(response.get("protocol").getAsString().toUpperCase());
    addHeaders(harResponse.getHeaders(), response.getAsJsonObject("headers"));
    harResponse.getContent().setMimeType(response.has("mimeType") ? response.get("mimeType").getAsString() : "");
    // Stored as the header size, or -1 when the response has no encodedDataLength.
    harResponse.setHeadersSize(response.has("encodedDataLength") ? response.get("encodedDataLength").getAsLong() : -1);
    if (response.has("remoteIPAddress"))
      entry.setServerIPAddress(response.get("remoteIPAddress").getAsString());
    HarTimings timings = entry.getTimings();
    JsonObject timing = response.getAsJsonObject("timing");
    // Without a timing object the phase timings keep their defaults, and setReceive still computes
    // the receive time.
    if (timing == null)
      return;
    double dnsStart = timing.get("dnsStart").getAsDouble(), connectStart = timing.get("connectStart").getAsDouble();
    double sendStart = timing.get("sendStart").getAsDouble(), sendEnd = timing.get("sendEnd").getAsDouble();
    // The CDP marks are ms offsets from the request's start, with -1 for a phase that did not
    // happen. Blocked runs up to the first phase that has a mark: dnsStart -1, connectStart -1 and
    // sendStart 2.4 give 2 ms. A missing DNS or connect phase is stored as -1.
    timings.setBlocked(Math.round(dnsStart >= 0 ? dnsStart : (connectStart >= 0 ? connectStart : sendStart)), TimeUnit.MILLISECONDS);
    timings.setDns(dnsStart >= 0 ? Math.round(timing.get("dnsEnd").getAsDouble() - dnsStart) : -1, TimeUnit.MILLISECONDS);
    timings.setConnect(connectStart >= 0 ? Math.round(timing.get("connectEnd").getAsDouble() - connectStart) : -1, TimeUnit.MILLISECONDS);
    timings.setSend(Math.round(sendEnd - sendStart), TimeUnit.MILLISECONDS);
    timings.setWait(Math.round(timing.get("receiveHeadersEnd").getAsDouble() - sendEnd), TimeUnit.MILLISECONDS);
  }

  /**
   * The receive time is what is left of the request's whole time (in CDP seconds) after the other
   * timings.
   */
  private static void setReceive(HarEntry entry, Double requestTime, double endTime, long encodedDataLength)
  {
    HarTimings timings = entry.getTimings();
    // Example: requestTime 100.000 s and endTime 100.250 s give 250 ms. With blocked 2, dns -1,
    // connect -1, send 1 and wait 200, the parts sum to 203, since -1 counts as 0, so receive is
    // 47. A missing request time gives 0.
    long total = requestTime == null ? 0 : Math.round((endTime - requestTime) * 1000);
    long other = 0;
    for (Long part : new Long[] {timings.getBlocked(), timings.getDns(), timings.getConnect(), timings.getSend(), timings.getWait()})
      other += Math.max(0, part);
    timings.setReceive(Math.max(0, total - other), TimeUnit.MILLISECONDS);
    long headersSize = entry.getResponse().getHeadersSize();
    // Example: 5000 bytes received with 300 bytes of headers gives a body of 4700. A header size
    // of -1 counts as 0, and the result never goes below 0.
    entry.getResponse().setBodySize(Math.max(0, encodedDataLength - Math.max(0, headersSize)));
    entry.getResponse().getContent().setSize(entry.getResponse().getBodySize());
  }

  private static void addHeaders(List<HarNameValuePair> list, JsonObject headers)
  {
    // A missing headers object adds nothing.
    if (headers == null)
      return;
    for (Map.Entry<String, JsonElement> header : headers.entrySet())
      list.add(new HarNameValuePair(header.getKey(), header.getValue().getAsString()));
  }

  /**
   * Reads the resource timing entries once their number has not changed for idleTimeOut ms.
   */
  private List<HarEntry> readResourceTiming(WebDriver driver, int idleTimeOut, int navigationTimeout) throws InterruptedException
  {
    long start = System.currentTimeMillis();
    long lastChange = start;
    List<Object> timing = null;
    // Starting at -1 makes the first read always count as a change. Since stopping needs count >
    // 0, an empty list keeps polling until the timeout.
    int count = -1;
    while (System.currentTimeMillis() - start < navigationTimeout)
    {
      timing = (List<Object>) ((JavascriptExecutor) driver).executeScript(RESOURCE_TIMING_SCRIPT);
      if (timing.size() != count)
      {
        count = timing.size();
        lastChange = System.currentTimeMillis();
      }
      else if (count > 0 && System.currentTimeMillis() - lastChange >= idleTimeOut)
        break;
      Thread.sleep(100);
    }
    List<HarEntry> entries = new ArrayList<HarEntry>();
    for (Object row : timing)
    {
      // Round-trips each row through Gson so its values can be read by index with type conversion.
      JsonArray e = JsonParser.parseString(new Gson().toJson(row)).getAsJsonArray();
      HarEntry entry = new HarEntry();
      entry.setStartedDateTime(new Date(e.get(2).getAsLong()));
      // Resource timing carries no method or request headers, so every request is GET and its
      // header size is -1.
      entry.setRequest(new HarRequest("GET", e.get(0).getAsString(), "HTTP/1.1"));
      entry.getRequest().setHeadersSize(-1);
      HarResponse response = new HarResponse(e.get(13).getAsInt(), "", "HTTP/1.1");
      String type = e.get(1).getAsString();
      // The MIME type is guessed from the initiator type, with "" for any other type.
      response.getContent().setMimeType(type.equals("navigation") ? "text/html" : type.equals("script") ? "application/javascript" : type.equals("img") ? "image" : type.equals("css") || type.equals("link") ? "text/css" : "");
      response.setBodySize(e.get(12).getAsLong());
      // Header size is transfer size minus body size: 5300 - 5000 gives 300. A cached response
      // with transfer size 0 gives -5000, which is clamped to -1.
      response.setHeadersSize(Math.max(-1, e.get(11).getAsLong() - e.get(12).getAsLong()));
      entry.setResponse(response);
      double startTime = e.get(10).getAsDouble(), requestStart = e.get(7).getAsDouble(), responseStart = e.get(8).getAsDouble();
      HarTimings timings = entry.getTimings();
      timings.setDns(Math.round(e.get(4).getAsDouble() - e.get(3).getAsDouble()), TimeUnit.MILLISECONDS);
      timings.setConnect(Math.round(e.get(6).getAsDouble() - e.get(5).getAsDouble()), TimeUnit.MILLISECONDS);
      // Blocked time runs from the entry's start to the DNS lookup, never below 0.
      timings.setBlocked(Math.round(Math.max(0, e.get(3).getAsDouble() - startTime)), TimeUnit.MILLISECONDS);
      timings.setSend(0, TimeUnit.MILLISECONDS);
      // Without Timing-Allow-Origin the request and response marks are 0: the whole time is wait.
      timings.setWait(Math.round(requestStart > 0 ? responseStart - requestStart : e.get(9).getAsDouble() - startTime), TimeUnit.MILLISECONDS);
      // Receive time runs from the first response byte to the end, and is 0 when the request marks
      // are missing.
      timings.setReceive(Math.round(requestStart > 0 ? e.get(9).getAsDouble() - responseStart : 0), TimeUnit.MILLISECONDS);
      entries.add(entry);
    }
    return entries;
  }
}
