/*
 * Drives one browser test session on a remote real device and records per-page timing, HAR data
 * and checkpoint results. onSessionStart must run first: it builds the helpers, optionally starts
 * a proxy, loads checkpoints, creates the RemoteWebDriver and the HarBuilder. Each page then goes
 * through onPageStart, openUrl and onPageDone. onPageDone waits for the document to be ready,
 * stores a timing entry in linkedMap, dumps the page source, checks it against checkpoints and
 * saves a HAR. onSessionEnd quits the driver and splits the session video into per-page clips
 * using linkedMap, so page entries must be complete before it runs.
 */
package com.dorrerio.rdt;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.dto.RDTPageStartEndDto;
import com.dorrerio.selenium.chromedriver.HarBuilder;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTCheckPointDto;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;
import com.dorrerio.util.RDTDriverBrowserCapability;
import com.dorrerio.util.RDTNativeAppUtility;
import com.dorrerio.util.RDTSessionInterface;
import com.google.common.base.Function;

import io.appium.java_client.MobileBy;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.WebDriverWait;

import pacJnvmApi.CVFailException;
import pacJnvmApi.NSApi;

/**
 * A single instance carries state from one callback to the next. pageStartTime,
 * currentExecutingPage and rDTPageStartEndDto are written in one call and read in a later one, so
 * the lifecycle methods depend on being called in order.
 */
public class RDTCSTSession implements RDTSessionInterface {

  RDTDebugTrace rDTDebugTrace;

  RemoteWebDriver driver = null;
  RDTSnapShotThread snapshotThread = null;
  HarBuilder harBuilder;
  /**
   * Maps a page name to its checkpoints, plus the key "All_Pages_checkPoint*" for checkpoints
   * applied to every page. It stays empty unless checkpoints are enabled in onSessionStart, and
   * then every lookup returns null.
   */
  HashMap<String, ArrayList<RDTCheckPointDto>> checkPointMap = new HashMap<String, ArrayList<RDTCheckPointDto>>();
  RDTBrowserUtility rDTBrowserUtility = null;
  RDTDeviceTestingDataDto realTimeDeviceTestingDataDto = null;

  NSApi nsApi = null;

  private int pageStatus = 0;
  /**
   * Zero means no page has started yet, and onPageStart uses that to spot the first page. Both
   * onPageStart and openUrl overwrite it, and onSessionEnd passes the latest value on to the video
   * download.
   */
  private long pageStartTime = 0;
  /**
   * Set by waitForPageLoad to the browser clock read at its last poll, then replaced in onPageDone
   * by loadEventEnd when that value is positive.
   */
  private long pageEndTime = 0;
  /**
   * Wall-clock time taken just before the driver is created, so driver startup falls inside the
   * span. onSessionEnd uses it as the base time when it cuts the session video into page clips.
   */
  private long driverInitializeStartTime = 0;
  private long driverInitializeEndTime = 0;
  /**
   * Partition number captured once, when the first page starts, and reused for every page entry
   * and for the video calls.
   */
  private String pageStartPartion = "";
  /**
   * Name of the page most recently started. The next onPageStart uses it as the key to stamp think
   * time on that page's entry. It starts as "", so the first page finds no earlier entry.
   */
  private String currentExecutingPage = "";
  /**
   * Insertion-ordered map from page name to timing entry, read at session end to cut clips.
   * Putting a name that already exists replaces the value but keeps the key's first position, so a
   * page run twice keeps only its latest timings, in its first slot.
   */
  private LinkedHashMap<String, RDTPageStartEndDto> linkedMap = new LinkedHashMap<String, RDTPageStartEndDto>();
  /**
   * Entry created by onPageStart and filled in by onPageDone, which dereferences it; calling
   * onPageDone with no earlier onPageStart fails inside its try block and is only logged.
   */
  private RDTPageStartEndDto rDTPageStartEndDto;
  private RDTDebugLog rdtDebugLog;
  private RDTNativeAppUtility rdtNativeAppUtility;
  private String className = "RDTCSTSession";
  /**
   * Set by onPageStart. openUrl navigates to url, and onPageDone uses both values for logging, the
   * HAR and the map key.
   */
  private String pageName = null;
  private String url = null;

  /**
   * Any argument may be null; onSessionStart creates or fills in whatever is missing.
   */
  public RDTCSTSession(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace, RDTBrowserUtility rDTBrowserUtility, NSApi nsApi) {
    this.rDTBrowserUtility = rDTBrowserUtility;
    this.rdtDebugLog = rdtDebugLog;
    this.rDTDebugTrace = rDTDebugTrace;
    this.nsApi = nsApi;
  }

  @Override
  public void onSessionStart(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi) throws Exception {

    // A log is created here only when none was injected, and it is named after the test id.
    if (this.rdtDebugLog == null)
      rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true);
    if (this.rDTDebugTrace == null)
      rDTDebugTrace = new RDTDebugTrace(nsApi.ns_get_testid() + "");

    if (rDTBrowserUtility == null)
      rDTBrowserUtility = new RDTBrowserUtility(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);
    if (rdtNativeAppUtility == null)
      rdtNativeAppUtility = new RDTNativeAppUtility(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);
    // The first DTO stored is kept. The rest of this method reads the parameter, while every other
    // method reads the field.
    if (this.realTimeDeviceTestingDataDto == null)
      this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
    if (this.nsApi == null)
      this.nsApi = nsApi;

    if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Session started. Script Name - " + nsApi.getScriptName());

    rDTBrowserUtility.getUserKeyAndPassword(realTimeDeviceTestingDataDto);

    // In proxy mode the proxy server and the connecting binary are started before the driver,
    // because the driver is built below with rdtNativeAppUtility.getSeleniumProxy().
    if (realTimeDeviceTestingDataDto.isProxyMode()) {
      rdtNativeAppUtility.initializeProxyServer();
      rdtNativeAppUtility.startBinaryToConnectBS();
    }

    if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "Do advance param finished...");

    if (realTimeDeviceTestingDataDto.getIsToApplyCheckpoint()) {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Going to create checkpoint Map.");
      // Checkpoints are read from registrations.spec in the test run's script directory, and this
      // replaces the empty default map.
      checkPointMap = rDTBrowserUtility.getCheckPointHashMap(rDTBrowserUtility.getTestRunScriptPath(nsApi) + "/registrations.spec");
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Checkpoint Map created and size of Map = " + checkPointMap.size());
    }
    // Start all driver and Open device page
    RDTDriverBrowserCapability capability = new RDTDriverBrowserCapability(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);
    // The driver is created with the Selenium proxy in proxy mode and without it otherwise.
    this.driverInitializeStartTime = System.currentTimeMillis();
    if (realTimeDeviceTestingDataDto.isProxyMode())
      this.driver = capability.getRealBrowserRemoteWebDriver(realTimeDeviceTestingDataDto, rdtNativeAppUtility.getSeleniumProxy());
    else
      this.driver = capability.getRealBrowserRemoteWebDriver(realTimeDeviceTestingDataDto);

    // When no driver is created, proxy resources are freed and the NS session is ended before the
    // exception is thrown, so the caller receives the failure after cleanup.
    if (driver == null) {
      if (realTimeDeviceTestingDataDto.isProxyMode())
        rdtNativeAppUtility.freeResource();
      nsApi.ns_end_session();
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Session stopped due to error in driver initislization...");

      throw new Exception("Stop session as not able to initialize RDT Driver......................");
    }

    if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Driver initialized: Session id - " + driver.getSessionId());
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "Driver created successfully. Driver - " + driver);

    // Create an instance of HarBuilder
    harBuilder = new HarBuilder(nsApi);
    // The name is lower-cased so that, for example, "iPhone 12" matches "iphone". iPhone or iPad
    // names on the MOBILE type select HAR mode 1 and everything else selects mode 0; onPageDone
    // applies the same test to pick the safari-browser or chrome-browser label.
    String deviceName = realTimeDeviceTestingDataDto.getDeviceName().trim().toLowerCase();
    if (realTimeDeviceTestingDataDto != null && realTimeDeviceTestingDataDto.getTestingDeviceType() == MOBILE && (deviceName.contains("iphone") || deviceName.contains("ipad")))
      harBuilder.setMode(1);
    else
      harBuilder.setMode(0);

    // When loading about:blank takes under 2000 ms, the thread sleeps until about 4000 ms have
    // passed. For example, a diff of 500 gives a sleep of 3500. A diff of 2000 or more gives no
    // sleep at all, so a diff of 2500 ends after 2500 ms.
    long oldTime = System.currentTimeMillis();
    driver.get("about:blank");
    long diff = System.currentTimeMillis() - oldTime;
    try {
      if (diff < 2000)
        Thread.sleep(4000 - diff);
    } catch (Exception e) {
      // An interrupted sleep is logged and not rethrown, so session start still succeeds.
      rdtDebugLog.stackTraceLog(className, "onSessionStart", "", "", e.getMessage(), e);
    }
  }

  /**
   * The whole body is in one try block, so any failure, such as a null driver after a failed
   * start, is logged and nothing is thrown.
   */
  @Override
  public void onSessionEnd() {
    try {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Session ended. Script Name - " + nsApi.getScriptName());

      // The session id is read before quit(), which ends the remote session, because the video
      // download and clip split below need it.
      String sessionId = driver.getSessionId().toString();
      driverInitializeEndTime = System.currentTimeMillis();

      /* Close Driver */
      try {
        // A failed quit is logged and the video steps still run.
        this.driver.quit();
      } catch (Exception e) {
        rdtDebugLog.stackTraceLog(className, "onSessionEnd", "", "", e.getMessage(), e);
      }
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Downloading session video for script - " + nsApi.getScriptName());
      // Passes the most recent page start time and the first page's partition along with the
      // session id.
      rDTBrowserUtility.downloadVideoForSession(nsApi, sessionId, realTimeDeviceTestingDataDto, pageStartTime, pageStartPartion);

      // Proxy mode hands the clip splitter the native utility and no HarBuilder, and frees the
      // proxy afterwards; otherwise it gets the HarBuilder. In both cases linkedMap supplies
      // per-page timings in the order pages first ran.
      if (realTimeDeviceTestingDataDto.isProxyMode()) {
        rDTBrowserUtility.splitClipIntoPageVideo(driverInitializeStartTime, sessionId, nsApi, pageStartPartion, linkedMap, null, rdtNativeAppUtility);
        rdtNativeAppUtility.freeResource();
      } else
        rDTBrowserUtility.splitClipIntoPageVideo(driverInitializeStartTime, sessionId, nsApi, pageStartPartion, linkedMap, harBuilder, null);

      rDTDebugTrace.closeOutPutStream();
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "onSessionEnd", "", "", e.getMessage(), e);
    }
  }

  /**
   * Records the page name and URL used later by openUrl and onPageDone, and starts that page's
   * timing entry.
   */
  @Override
  public void onPageStart(String pageName, String url) {
    this.pageName = pageName;
    this.url = url;
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Starting Execution of page - " + pageName);

    // True only before any page has started or any URL has been opened, so the partition is
    // captured once per session.
    if (pageStartTime == 0) {
      pageStartPartion = rDTBrowserUtility.getCurrentPartition(nsApi);
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2) {
        rDTDebugTrace.debugLog(nsApi, "First page execution start time - " + pageStartTime);
        rDTDebugTrace.debugLog(nsApi, "Session start partition number - " + pageStartPartion);
      }
    }
    // Resets HAR capture for the new page: proxy mode opens a new HAR named after the page, and
    // otherwise the HarBuilder's collected entries are cleared.
    if (realTimeDeviceTestingDataDto.isProxyMode())
      rdtNativeAppUtility.getBrowserMobProxy().newHar(pageName);
    else
      harBuilder.clearEntries(driver);
    // The start time is taken after the HAR reset, and openUrl overwrites it again just before it
    // navigates.
    pageStartTime = System.currentTimeMillis();
    rDTPageStartEndDto = new RDTPageStartEndDto();
    rDTPageStartEndDto.setPageStartTimeInMilis(pageStartTime);
    // Finds the previous page's entry, which exists only if that page finished onPageDone, and
    // stamps this start time as its think time. For example, after page A is done,
    // onPageStart("B") finds "A" and sets the value on it. The first page looks up "" and finds
    // nothing.
    RDTPageStartEndDto psDtoForLastPage = linkedMap.get(currentExecutingPage);
    if (psDtoForLastPage != null)
      psDtoForLastPage.setPageThinkTimeInMillis(pageStartTime);
    currentExecutingPage = pageName;
  }

  /**
   * The first argument is passed to waitForPageLoad as a timeout in milliseconds, with 0 meaning
   * 60000. Both arguments are handed on to saveHarNew. Errors, including checkpoint aborts, are
   * caught and logged. The return value is the page status held by nsApi.
   */
  @Override
  public int onPageDone(int pageEventHandledProperty, int timeInterval) throws Exception {
    rdtDebugLog.debugLog(className, "onPageDone", "","", "Input Arguments : "+ "pageName-"+pageName + ", "
        + "url" + " - "+url+", pageLoadWaitTime - "+pageEventHandledProperty+", idleTimeOut - " + timeInterval);
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Execution of page completed. page - " + pageName);
    try {
      // The wait leaves pageEndTime at the browser clock of its last poll.
      waitForPageLoad(pageEventHandledProperty);
      long psEpochTime = (long) driver.executeScript("return window.performance.timing.navigationStart;");
      // The entry receives pageEndTime as the wait left it, before the loadEventEnd replacement
      // below is applied.
      rDTPageStartEndDto.setPageEndTimeInMilis(pageEndTime);
      long loadEventEnd = (long) driver.executeScript("return window.performance.timing.loadEventEnd;");
      // loadEventEnd is 0 until the load event has finished; the browser's time at the end of the
      // wait stands then.
      if (loadEventEnd > 0)
        pageEndTime = loadEventEnd;

      // The interval runs from navigationStart to pageEndTime and is stored in seconds. For
      // example, navigationStart 1000 and loadEventEnd 3500 give 2500 ms, stored as 2.5.
      double totalPageIntervalInmillies = pageEndTime - psEpochTime;
      double totalSeconds = totalPageIntervalInmillies / 1000.0d;
      rDTPageStartEndDto.setTotalPageInterValTime(totalSeconds);
      rDTPageStartEndDto.setPagePartition(pageStartPartion);
      rDTPageStartEndDto.setPageVideoName(rDTBrowserUtility.getPageVideoName(nsApi));
      rDTPageStartEndDto.setPageImageClipFormat(rDTBrowserUtility.getClipNameFormat(nsApi));
      // The entry is stored under the page name before the checkpoint and HAR steps, so a later
      // failure still leaves it in the map for clip splitting.
      linkedMap.put(pageName, rDTPageStartEndDto);

      // A single snapshot of the page source serves both the page dump and checkpoint matching.
      String DOMText = driver.getPageSource();

      rDTBrowserUtility.createPageDumapFromSource(pageName, DOMText, nsApi);

      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Going to apply checkpoint on page - " + pageName);
      // The abort decision is acted on only after the HAR and load time are saved, so an aborted
      // page still keeps its HAR.
      boolean checkPointAbort = applyCheckPointOnPage(pageName, DOMText);
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "All checkpoints applied on page - " + pageName);

      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Saving har file for page - " + pageName + ", URL - " + url);

      String deviceName = realTimeDeviceTestingDataDto.getDeviceName().trim().toLowerCase();
      if (realTimeDeviceTestingDataDto != null && realTimeDeviceTestingDataDto.getTestingDeviceType() == MOBILE && (deviceName.contains("iphone") || deviceName.contains("ipad"))) {
        if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
          rDTDebugTrace.debugLog(nsApi, "Creating Har file for IOS. page Name - " + pageName);
        if (realTimeDeviceTestingDataDto.isProxyMode())
          rdtNativeAppUtility.saveHar("default", pageName, "safari-browser");
        else
          harBuilder.saveHarNew(driver, url, "default", pageName, 1, "safari-browser", timeInterval, pageEventHandledProperty);
      } else {
        if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
          rDTDebugTrace.debugLog(nsApi, "Creating Har file for Android. page Name - " + pageName);
        if (realTimeDeviceTestingDataDto.isProxyMode())
          rdtNativeAppUtility.saveHar("default", pageName, "chrome-browser");
        else
          harBuilder.saveHarNew(driver, url, "default", pageName, 0, "chrome-browser", timeInterval, pageEventHandledProperty);
      }

      // Load time comes from nsApi, not from the navigation timing computed above.
      rDTPageStartEndDto.setPageLoadTime(nsApi.ns_get_page_loadTime());
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)

        rDTDebugTrace.debugLog(nsApi, "Report saved for page - " + pageName);

      // When a checkpoint asks for an abort, the session is torn down through onSessionEnd and
      // then ns_end_session before CVFailException is thrown.
      if (checkPointAbort) {
        if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
          rDTDebugTrace.debugLog(nsApi, "Session aborted due to stop on CVFail - " + pageName + ", URL - " + url);
        onSessionEnd();
        nsApi.ns_end_session();
        throw new CVFailException("CV Fail exception at page " + pageName);
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "onPageStart", "", "", e.getMessage(), e);
    }
    // Returns the status that checkpoints may have set (33 when a checkpoint fails) and then
    // resets it to 0 so the next page starts clear.
    int pageStatus = nsApi.getPageStatus();
    nsApi.setPageStatus(0);
    return pageStatus;
  }

  /**
   * Finds an element, clears it, types VALUE and submits. It returns false on any failure, such as
   * a malformed parameter, no element found, or a null element; exceptions are logged rather than
   * thrown.
   */
  @Override
  public boolean sendKeys(int driverWaitTime, int frequency, String... params) throws Exception {
    String methodName = "sendKeys";
    try {
      String URL = null;
      String ID = null;
      String XPATH = null;
      String CSSPATH = null;
      String VALUE = null;
      // Each parameter is "KEY=value", split at the first '='. For example, "XPATH=//a[@x='1']"
      // gives the key XPATH and the value //a[@x='1']. Unknown keys are ignored, a repeated key
      // keeps its last value, and a parameter with no '=' throws and returns false.
      for (String param : params) {
        String arr[] = param.split("=", 2);
        String key = arr[0];
        String value = arr[1];
        switch (key) {
          case "URL":
            URL = value;
            break;
          case "XPATH":
            XPATH = value;
            break;
          case "ID":
            ID = value;
            break;
          case "CSSPATH":
            CSSPATH = value;
            break;
          case "VALUE":
            VALUE = value;
            break;
        }
      }
      // A value is passed through ns_eval_string only when getParameterNameFromStr reports a
      // parameter name in it; otherwise it is used literally.
      if (!rDTBrowserUtility.getParameterNameFromStr(ID).equals(""))
        ID = nsApi.ns_eval_string(ID);
      if (!rDTBrowserUtility.getParameterNameFromStr(URL).equals(""))
        URL = nsApi.ns_eval_string(URL);

      if (!rDTBrowserUtility.getParameterNameFromStr(XPATH).equals(""))
        XPATH = nsApi.ns_eval_string(XPATH);

      if (!rDTBrowserUtility.getParameterNameFromStr(CSSPATH).equals(""))
        CSSPATH = nsApi.ns_eval_string(CSSPATH);

      if (!rDTBrowserUtility.getParameterNameFromStr(VALUE).equals(""))
        VALUE = nsApi.ns_eval_string(VALUE);

      rdtDebugLog.debugLog(className, methodName, "", "", "Input Arguments :- ID = "+ID+", URL = "+ ", Xpath = "+XPATH+", CssPath =  "+CSSPATH);
      // An empty class name is passed, so the lookup tries ID, then XPATH, then CSS selector, then
      // link text, in that order.
      WebElement element = findElementRDT(ID, XPATH, "", CSSPATH,URL, driverWaitTime, frequency);

      // Clear input text field
      element.clear();

      Thread.sleep(2000);
      // After typing, submit() submits the form that holds the element.
      element.sendKeys(VALUE);
      element.submit();
      if (pageName != null && !pageName.trim().equals("")) {
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in " + methodName + " - ", e);
      return false;
    }
    return true;
  }

  /**
   * Takes parameters in the same KEY=value format as sendKeys and clicks the element found. A null
   * or missing element causes an exception that is caught, and the method returns false.
   */
  @Override
  public boolean onClick(int driverWaitTime, int frequency, String... params) throws Exception {
    String methodName = "onClick";

    try {
      String URL = null;
      String ID = null;
      String XPATH = null;
      String CSSPATH = null;
      String VALUE = null;
      for (String param : params) {
        String arr[] = param.split("=", 2);
        String key = arr[0];
        String value = arr[1];
        switch (key) {
          case "URL":
            URL = value;
            break;
          case "XPATH":
            XPATH = value;
            break;
          case "ID":
            ID = value;
            break;
          case "CSSPATH":
            CSSPATH = value;
            break;
          case "VALUE":
            VALUE = value;
            break;
        }
      }
      // Check for parameters
      if (!rDTBrowserUtility.getParameterNameFromStr(ID).equals(""))
        ID = nsApi.ns_eval_string(ID);
      if (!rDTBrowserUtility.getParameterNameFromStr(URL).equals(""))
        URL = nsApi.ns_eval_string(URL);

      if (!rDTBrowserUtility.getParameterNameFromStr(XPATH).equals(""))
        XPATH = nsApi.ns_eval_string(XPATH);

      if (!rDTBrowserUtility.getParameterNameFromStr(CSSPATH).equals(""))
        CSSPATH = nsApi.ns_eval_string(CSSPATH);

      rdtDebugLog.debugLog(className, methodName, "", "", "Input Arguments :- ID = "+ID+", URL = "+ "" + ", Xpath = "+XPATH+", CssPath =  "+CSSPATH);

      // The same fallback chain as sendKeys is used, so ID wins over XPATH when both are given.
      WebElement element = findElementRDT(ID, XPATH, "", CSSPATH,URL, driverWaitTime, frequency);

      if (pageName != null && !pageName.trim().equals("")) {
      }
      element.click();
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", pageName + "Exception in onClick method -", e);
      return false;
    }
    return true;
  }

  /**
   * Switches Android or iOS drivers to the NATIVE_APP context to reach a native popup, clicks it
   * by ID or XPath, and always switches back to CHROMIUM in the finally block. Other driver types
   * get no context switch and click nothing.
   */
  @Override
  public void closePopup(int driverWaitTime, int frequency, String... params) {
    try {
      int closeFlag = 0;
      if (driver instanceof AndroidDriver) {
        System.out.println("AndroidDriver instance found");
        (((AndroidDriver) driver)).context("NATIVE_APP");
      }
      if (driver instanceof IOSDriver) {
        System.out.println("IOSDriver instance found");
        (((IOSDriver) driver)).context("NATIVE_APP");
      }

      String xpathValue = "";
      String idValue = "";
      // Parameters are matched by prefix, so "XPATH=..." fills the XPath and "ID=..." fills the
      // ID; the value after the first '=' is trimmed, and a later match overwrites an earlier one.
      for (String param : params) {
        if (param.startsWith("XPATH"))
          xpathValue = param.split("=", 2)[1].trim();
        else
          if (param.startsWith("ID"))
            idValue = param.split("=", 2)[1].trim();
      }
      String xpathParamName = "";
      String idParamName = "";
      if (!xpathValue.equals(""))
        xpathParamName = rDTBrowserUtility.getParameterNameFromStr(xpathValue);
      if (!xpathParamName.equals(""))
        xpathValue = nsApi.ns_eval_string(xpathValue);

      if (!idValue.equals(""))
        idParamName = rDTBrowserUtility.getParameterNameFromStr(idValue);
      if (!idParamName.equals(""))
        idValue = nsApi.ns_eval_string(idValue);
      rdtDebugLog.debugLog(className, "closePop", "", "","Xpath:"+xpathValue +", id :"+ idValue);
      // ID is tried first, waiting up to 5 seconds for visibility. closeFlag then stops the XPath
      // attempt once an ID click has happened. An exception at any step is logged, and the finally
      // block still restores the context.
      if (!idValue.equals("")) {
        if (driver instanceof AndroidDriver) {
          new WebDriverWait(driver, 5).until(ExpectedConditions.visibilityOf(((AndroidDriver) driver).findElementById(idValue)));
          (((AndroidDriver) driver).findElementById(idValue)).click();
          closeFlag = 1;
        }
        if (driver instanceof IOSDriver) {
          new WebDriverWait(driver, 5).until(ExpectedConditions.visibilityOf(((IOSDriver) driver).findElementById(idValue)));
          (((IOSDriver) driver).findElementById(idValue)).click();
          closeFlag = 1;
        }
      }
      if (!xpathValue.equals("") && closeFlag == 0) {
        if (driver instanceof AndroidDriver) {
          new WebDriverWait(driver, 5).until(ExpectedConditions.visibilityOf(((AndroidDriver) driver).findElementByXPath(xpathValue)));
          (((AndroidDriver) driver).findElementByXPath(xpathValue)).click();
          closeFlag = 1;
        }
        if (driver instanceof IOSDriver) {
          new WebDriverWait(driver, 5).until(ExpectedConditions.visibilityOf(((IOSDriver) driver).findElementByXPath(xpathValue)));
          (((IOSDriver) driver).findElementByXPath(xpathValue)).click();
          closeFlag = 1;
        }
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "closePopup", "", "", "Exception in closePopUp", e);
    } finally {
      if (driver instanceof AndroidDriver)
        (((AndroidDriver) driver)).context("CHROMIUM");
      if (driver instanceof IOSDriver)
        (((IOSDriver) driver)).context("CHROMIUM");
    }
  }

  /**
   * Navigates to the url from the last onPageStart and resets pageStartTime to just before
   * navigation. A navigation error is logged and not thrown, so onPageDone still runs.
   */
  @Override
  public void openUrl() {
    try {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Starting Navigation for URL - " + url);
      pageStartTime = System.currentTimeMillis();
      long startTime= System.currentTimeMillis();
      driver.get(url);
      long endTime= System.currentTimeMillis();
      rdtDebugLog.debugLog(className, "openUrl", "", "","page initialization time stamps start and end - "+startTime+", "+endTime+", diff :"+ (endTime-startTime));
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Finished Navigation for URL - " + url);
    } catch (Exception e) {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Error: in navigating URL - " + url);
      rdtDebugLog.stackTraceLog(className, "onPageStart", "", "", e.getMessage(), e);
    }
  }


  /**
   * Always throws, because app launch is not supported for this script type.
   */
  @Override
  public void launchApp(String packageName, String activity) throws Exception {
    throw new Exception("Launch App not supported in click Type Script.");
  }
  /**
   * Returns null until onSessionStart has created a driver.
   */
  @Override
  public RemoteWebDriver getDeviceDriver() {
    return this.driver;
  }

  /**
   * Global checkpoints run first, and an abort among them skips the page's own checkpoints. A page
   * with no entry in the map yields a null list, which counts as no abort.
   */
  private boolean applyCheckPointOnPage(String pageNameStr, String DOMText) {
    boolean abortSesion = false;
    try {
      // Applying global check point
      abortSesion = getAbortSessionStatusForCheckPoint(checkPointMap.get("All_Pages_checkPoint*"), DOMText, pageNameStr);
      if (abortSesion) {
        if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
          rDTDebugTrace.debugLog(nsApi, "Got abort session status signal from checkpoint validation.");
        return abortSesion;
      }
      abortSesion = getAbortSessionStatusForCheckPoint(checkPointMap.get(pageNameStr), DOMText, pageNameStr);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "applyCheckPointOnPage", "", "", e.getMessage(), e);
    }
    return abortSesion;
  }

  /**
   * Checkpoints run in list order, and the first one asking for an abort ends the loop.
   * Checkpoints that failed earlier with CONTINUE may already have set the page status. A null or
   * empty list returns false.
   */
  private boolean getAbortSessionStatusForCheckPoint(ArrayList<RDTCheckPointDto> arrCheckPointDtos, String DOMText, String pageNameStr) {
    try {
      if (arrCheckPointDtos != null && arrCheckPointDtos.size() > 0) {
        for (int i = 0; i < arrCheckPointDtos.size(); i++) {
          boolean abortSessionStatus = getCheckPointResult(arrCheckPointDtos.get(i), DOMText, pageNameStr);
          if (abortSessionStatus) {
            return abortSessionStatus;
          }
        }
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "getAbortSessionStatusForCheckPoint", "", "", e.getMessage(), e);
    }
    return false;
  }

  /**
   * HTML-escapes the text and then escapes regex metacharacters one at a time, so the text is
   * matched literally against the page source. Null gives null. When an exception occurs it is
   * logged and the HTML-escaped text is returned without regex escaping.
   */
  private String handleDanglingCharacter(String arg) {
    try {
      arg = RDTBrowserUtility.escapeHTML(arg);

      StringBuffer resultStr = new StringBuffer();
      if (arg == null) {
        return arg;
      }
      int length = arg.length();
      for (int i = 0; i < length; ++i) {
        escapeDanglingChar(resultStr, arg.charAt(i));
      }
      return resultStr.toString();
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "handleDanglingCharacter", "", "", e.getMessage(), e);
    }
    return arg;
  }

  /**
   * Puts a backslash in front of each regex metacharacter and copies every other character
   * unchanged. For example, "1+1" becomes "1\+1" and "a.b" becomes "a\.b".
   */
  public void escapeDanglingChar(StringBuffer resultStr, char character) {
    switch (character) {
      case '.': case '?': case '$': case '^': case '[': case ']': case '{': case '}': case '|': case '\\':
        resultStr.append('\\').append(character);
        break;
      case '(':
        resultStr.append("\\(");
        break;
      case ')':
        resultStr.append("\\)");
        break;
      case '*':
        resultStr.append("\\*");
        break;
      case '+':
        resultStr.append("\\+");
        break;
      default:
        resultStr.append(character);
    }
  }

  /**
   * When the fail condition is "NOTFOUND", the checkpoint fails if the text is absent; any other
   * condition fails it if the text is present. On failure the page status becomes 33, and the
   * method returns false for action CONTINUE and true (abort) for any other action. A passing
   * check logs Pass and returns false.
   */
  private boolean getCheckPointResult(RDTCheckPointDto checkPointDto, String DOMText, String pageName) {

    boolean abortSesion = false;
    try {
      // The two-character sequence backslash-n in the stored checkpoint becomes a real newline
      // before the other escapes are undone.
      String checkPointFound = unHandleSpecialCharacter(checkPointDto.getCheckPointStr().replace("\\n", "\n"));
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Applying Checkpoint. Text - " + checkPointFound);

      // Every regex metacharacter is escaped, after escapeHTML, so the checkpoint text is matched
      // as written. For example, "a(b)+" is compiled as "a\(b\)\+".
      Pattern r = Pattern.compile(handleDanglingCharacter(checkPointFound));
      Matcher m = r.matcher(DOMText);

      // find() succeeds if the text occurs anywhere in the page source, not only if it is the
      // whole source.
      if (m.find()) {
        if (!checkPointDto.getFail().equals("NOTFOUND")) {
          nsApi.setPageStatus(33);
          if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
            rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - CVFail");
          if (checkPointDto.getActionOnFail().equals("CONTINUE")) {
            if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
              rDTDebugTrace.debugLog(nsApi, "status of check point = FOUND, Condition = FOUND, Action = CONTINUE, Abort session = false");
            return false;
          } else {
            if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
              rDTDebugTrace.debugLog(nsApi, "status of check point = FOUND, Condition = FOUND, Action = FAIL, Abort session = true");

            return true;
          }
        }
      } else {
        if (checkPointDto.getFail().equals("NOTFOUND")) {
          nsApi.setPageStatus(33);
          if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
            rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - CVFail");
          if (checkPointDto.getActionOnFail().equals("CONTINUE")) {
            if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
              rDTDebugTrace.debugLog(nsApi, "status of check point = NOTFOUND, Condition = NOTFOUND, Action = CONTINUE, Abort session = false");
            return false;
          } else {
            if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
              rDTDebugTrace.debugLog(nsApi, "status of check point = NOTFOUND, Condition = NOTFOUND, Action = FAIL, Abort session = true");
            return true;
          }
        }
      }
    } catch (Exception e) {
      // Any error while checking, such as a null condition or action, counts as a failure: the
      // status is set to 33, and the session aborts unless the action is exactly CONTINUE.
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Error: Exception occurs while applying checkpoint. See TestRunOutput.log for more details.");
      rdtDebugLog.stackTraceLog(className, "getCheckPointResult", "", "", e.getMessage(), e);
      nsApi.setPageStatus(33);
      return !"CONTINUE".equals(checkPointDto.getActionOnFail());
    }
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)

      rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - Pass");

    return abortSesion;
  }

  /**
   * Undoes backslash escapes in this order: \" to a quote, \\ to one backslash, then \' to an
   * apostrophe. For example, say \"hi\" becomes say "hi".
   */
  private String unHandleSpecialCharacter(String checkPointFound) {
    try {
      checkPointFound = checkPointFound.replace("\\\"", "\"");
      checkPointFound = checkPointFound.replace("\\\\", "\\");
      checkPointFound = checkPointFound.replace("\\'", "'");
      checkPointFound = checkPointFound.replace("\\'", "'");
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "unHandleSpecialCharacter", "", "", e.getMessage(), e);
    }
    return checkPointFound;
  }

  /**
   * Raises the browser's resource timing buffer to 500 entries, using the standard or the
   * webkit-prefixed function. The script returns false on about:blank and true on any other page,
   * even when neither function exists. A script error is logged at debug level and gives false.
   */
  public boolean increaseRTBuffer() {
    boolean ret = false;
    long oldTime = System.currentTimeMillis();
    String removeRefererScript = " if(window && window.location.href != 'about:blank') { if(typeof window.performance.setResourceTimingBufferSize === \"function\")\n" + "   window.performance.setResourceTimingBufferSize(500); \n" + " else if(typeof window.performance.webkitSetResourceTimingBufferSize === \"function\")\n" + "   window.performance.webkitSetResourceTimingBufferSize(500);  return true;} else return false;";
    try {
      ret = (Boolean) driver.executeScript(removeRefererScript);
    } catch (Exception e) {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Error: Failed to increase resource timing entries buffersize");
    }
    if (ret && realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "Increased resource timing entries buffersize to 500, time taken - " + (System.currentTimeMillis() - oldTime));
    return ret;
  }

  /**
   * Polls every 100 ms until document.readyState is "complete" or the timeout in milliseconds runs
   * out, with 0 meaning 60000. Only sleep time counts toward the timeout, so script calls add wall
   * time beyond it. For example, a timeout of 250 sleeps three times (100, 200, 300) before the
   * timeout is logged.
   */
  public void waitForPageLoad(int timeout) {
    int idlePollingInterval = 100;
    int timeTaken = 0;
    if (timeout == 0)
      timeout = 60000;
    boolean rtBufferIncreased = false;
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "waitForPageLoad called, timeout - " + timeout);
    try {
      if (increaseRTBuffer())
        rtBufferIncreased = true;
      while (timeTaken < timeout) {
        String readyState = "complete";

        // While the browser is still on about:blank the loop waits without checking readiness, and
        // that time counts toward the timeout.
        String cur_url = (String) driver.executeScript("return window.location.href");
        if (cur_url.equals("about:blank")) {
          timeTaken += idlePollingInterval;
          Thread.sleep(idlePollingInterval);
          continue;
        }

        // Until the buffer increase succeeds it is retried on every poll, because the script
        // refuses to run on about:blank.
        if (rtBufferIncreased == false)
          if (increaseRTBuffer())
            rtBufferIncreased = true;

        // Reads the ready state and the browser's own clock in one call, and each poll overwrites
        // pageEndTime with that clock value.
        ArrayList<Object> obj = (ArrayList<Object>) driver.executeScript("return [document.readyState, new Date().getTime()];");
        readyState = obj.get(0).toString();

        pageEndTime = Long.parseLong(obj.get(1).toString());
        if (readyState == null || !readyState.equals("complete")) {
          timeTaken += idlePollingInterval;
          Thread.sleep(idlePollingInterval);
          continue;
        } else
          break;
      }
    } catch (Exception e) {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Exception : waitForPageLoad");
      rdtDebugLog.stackTraceLog(className, "waitForPageLoad", "", "", e.getMessage(), e);
      // On an exception the method returns at once, and pageEndTime keeps its value from the last
      // completed poll.
      return;
    }
    if (timeTaken >= timeout) {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Error: waitForPageLoad timeout!");
    } else {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "waitForPageLoad: page loaded successfully, total time taken - " + timeTaken + " ms");
    }
  }
  /**
   * Tries each non-empty locator in order: id, xpath, class name, CSS selector, then link text.
   * Each stage runs only while nothing has been found, and any exception in a stage is swallowed.
   * The method can therefore return null when every locator fails or none is given.
   */
  private WebElement findElementRDT(final String id, final String xpath, final String className, final String cssPath, final String href,final int driverWaitTime,final int frequency) {

    rdtDebugLog.debugLog(className, "findElementRDT", "", "", pageName +", Input Arguments :- "+"id = "+id+", "+"xpath=" +xpath+", "+"className =" + className+", "+"selector= "+cssPath+", "
        + "href= " + href);
    WebElement element = null;
    String[] arr_ele = new String[0];
    // Several XPath alternatives may be joined by "@@@@". For example, "//a@@@@//button" tries //a
    // first and then //button; blank alternatives are skipped and the first match wins.
    if (xpath != null && !xpath.equals("") && xpath.indexOf("@@@@") != -1) {
      arr_ele = xpath.split("@@@@");
    }
    
    // An element found by id makes every later stage's null check fail, so the method falls
    // through to the final return.
    try {// find by id
      if (id != null && !id.equals("")) {
        element = waitForElement(id, "ID", driverWaitTime, frequency);
      }
    } catch(Exception e) {}
    
    try{
      if (xpath != null && !xpath.equals("") && element == null) {
        if (arr_ele.length > 0) {
          for (int idex = 0; idex < arr_ele.length; idex++)
          {
            try{
              if (!arr_ele[idex].trim().isEmpty())
                element = waitForElement(arr_ele[idex], "XPATH", driverWaitTime, frequency);
              if (element != null) {
                break;
              }
            } catch(Exception e) {
              continue;
            }
          }
        } else {
          element = waitForElement(xpath, "XPATH", driverWaitTime, frequency);
        }
        if (element != null) {
          return element;
        }
      }
    }catch(Exception e){}

    try {
      if (className != null && !className.equals("") && element == null) {
        element = waitForElement(className, "CLASSNAME", driverWaitTime, frequency);
        return element;
      }
    }catch(Exception e){}

    try {
      if (cssPath != null && !cssPath.equals("") && element == null) {

        element = waitForElement(cssPath, "CSSPATH", driverWaitTime, frequency);
        return element;
      }
    }catch(Exception e){}

    try {
      if (href != null && !href.equals("") && element == null) {

        element = waitForElement(href, "HREF", driverWaitTime, frequency);
      }
    }catch(Exception e) {
    return element;
    }
    return element;
  }
  /**
   * elmType holds the locator text and expression its kind (XPATH, CSSPATH, CLASSNAME, HREF or
   * ID). driverWaitTime sets the polling interval and frequency the timeout, both in seconds.
   * First it waits for presence, then it uses the same wait for clickability. A timeout throws to
   * the caller.
   */
  private WebElement waitForElement(final String elmType, final String expression, int driverWaitTime, int frequency) throws Exception {

    rdtDebugLog.debugLog(className, "waitForElement", "", "", pageName +", Input Arguments :- "+ "type = " +elmType +","+ "expression :" +expression);
    WebElement element = null;
    FluentWait wait = new FluentWait(driver);

    wait.pollingEvery(driverWaitTime, TimeUnit.SECONDS);
    wait.withTimeout(frequency, TimeUnit.SECONDS);
    wait.ignoring(NoSuchElementException.class);

    // NoSuchElementException is ignored while polling. An unknown kind returns null, and
    // FluentWait keeps polling on null until it times out.
    element = (WebElement) wait.until(new Function<WebDriver, WebElement>() {
      public WebElement apply(WebDriver driver) {
        switch (expression) {
          case "XPATH":
            return driver.findElement(By.xpath(elmType));
          case "CSSPATH":
            return driver.findElement(By.cssSelector(elmType));
          case "CLASSNAME":
            return driver.findElement(By.className(elmType));
          case "HREF":
            return driver.findElement(By.linkText(elmType));
          case "ID":
            return driver.findElement(By.id(elmType));
          default:
            return null;
        }
      }
    });
    // The clickability check finds the element again with the same locator and returns that
    // element.
    switch (expression) {
      case "XPATH":
        element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.xpath(elmType))));
        break;
      case "CSSPATH":
        element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.cssSelector(elmType))));
        break;
      case "CLASSNAME":
        element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.className(elmType))));
        break;
      case "HREF":
        element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.linkText(elmType))));
        break;
      case "ID":
        element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.id(elmType))));
        break;
      default:
        element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.id(elmType))));
        break;
    }
    return element;
  }
  
  /**
   * Waits for presence and then clickability by id, with driverWaitTime as the polling interval
   * and frequency as the timeout, both in seconds. Any exception, including a timeout, is logged
   * and null is returned.
   */
  public WebElement waitForElementById(final String id, int driverWaitTime, int frequency) {
    final String methodName = "waitForElementById";
    try {
      WebElement element = null;
      
      FluentWait wait = new FluentWait(driver);
      wait.pollingEvery(driverWaitTime, TimeUnit.SECONDS);
      wait.withTimeout(frequency, TimeUnit.SECONDS);
      wait.ignoring(NoSuchElementException.class);
      element = (WebElement) wait.until(new Function<RemoteWebDriver, WebElement>() {
        public WebElement apply(RemoteWebDriver driver) {
          return driver.findElement(By.id(id));
        }
      });
      element = (WebElement) wait.until(ExpectedConditions.elementToBeClickable((MobileBy.id(id))));
      
      if (element != null)
        return element;
      else
        rdtDebugLog.debugLog(className, methodName,"", "","found Null element by id :" + id);
      // Reached only when the clickability wait produced null, because a found element returns
      // above.
      rDTDebugTrace.debugLog(nsApi, "Found Null element by id :" + id);
    }catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName,"","","Exception in waitForElementById for pageName " + nsApi.ns_get_pageName() + ":- ", e);
    }
    return null;
  }
  
  /**
   * Same waiting scheme as waitForElementById, but it checks only that the element is present, not
   * that it is clickable. It returns null after logging any exception.
   */
  public WebElement waitForElementByXpath(final String xpath, int driverWaitTime, int frequency) {
    final String methodName = "waitForElementByXpath";
    try {
      WebElement element = null;
      
      FluentWait wait = new FluentWait(driver);
      wait.pollingEvery(driverWaitTime, TimeUnit.SECONDS);
      wait.withTimeout(frequency, TimeUnit.SECONDS);
      wait.ignoring(NoSuchElementException.class);
      element = (WebElement) wait.until(new Function<RemoteWebDriver, WebElement>() {
        public WebElement apply(RemoteWebDriver driver) {
          return driver.findElement(By.xpath(xpath));
        }
       });
      if (element != null)
        return element;
      else
        rdtDebugLog.debugLog(className, methodName,"", "","found Null element by xpath :" + xpath);
      rDTDebugTrace.debugLog(nsApi, "Found Null element by xpath :" + xpath);
    }catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName,"","","Exception in waitForElementByXpath for pageName " + nsApi.ns_get_pageName() + ":- ", e);
    }
    return null;
  }
}
