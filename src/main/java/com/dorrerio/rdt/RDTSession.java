/*
 * Runs one browser test session on a remote Selenium driver, from driver creation through per-page
 * navigation to video download at the end. Calls are expected in the order onSessionStart, then
 * onPageStart, openUrl and onPageDone for each page, then onSessionEnd. The fields carry state
 * between these calls: the driver, the snapshot thread, the current page name and URL, and the
 * per-page timing records. onPageDone waits for the load to finish, records timings, saves a page
 * dump and a HAR file, and runs text checkpoints against the page source. A checkpoint that fails
 * can end the session with a CVFailException.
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
import com.dorrerio.util.RDTSessionInterface;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.Select;

import pacJnvmApi.CVFailException;
import pacJnvmApi.NSApi;

public class RDTSession implements RDTSessionInterface
{
  /**
   * Stays null until onSessionStart builds it, so any page or element method called before then
   * has no driver to use.
   */
  RemoteWebDriver driver = null;
  /**
   * Created in every onSessionStart, whether or not capture is enabled, because onPageStart and
   * onSessionEnd synchronize on it and call notify.
   */
  RDTSnapShotThread snapshotThread= null;
  RDTDebugTrace rDTDebugTrace;
  HarBuilder harBuilder;

  /*
   * this is the map in which key will be "All_Pages_checkPoint*" or the page name
   * and the value is ArrayList<RDTCheckPointDto>
   * */
  HashMap<String, ArrayList<RDTCheckPointDto>> checkPointMap = new HashMap<String, ArrayList<RDTCheckPointDto>>();
  /**
   * This field and the debug trace, log and NSApi fields may arrive null from the constructor;
   * onSessionStart fills in each missing one.
   */
  RDTBrowserUtility rDTBrowserUtility = null;
  RDTDeviceTestingDataDto realTimeDeviceTestingDataDto = null;
  NSApi nsApi = null;
  private int pageStatus = 0 ;
  /**
   * Zero until the first openUrl, so onPageStart uses zero to detect the first page of the
   * session.
   */
  private long pageStartTime = 0;
  private long pageEndTime = 0;
  private long driverInitializeStartTime = 0;
  private long driverInitializeEndTime = 0;
  /**
   * Recorded once, on the first page, and then passed as the session's start partition to the
   * video download and clip split.
   */
  private String pageStartPartion = "";
  /**
   * Keyed by page name in insertion order, so the clip split sees pages in visit order. Reusing a
   * page name replaces its record but keeps the first position.
   */
  private LinkedHashMap<String, RDTPageStartEndDto> linkedMap = new LinkedHashMap<String, RDTPageStartEndDto>();
  private String className = "RDTSession";
  private RDTPageStartEndDto rDTPageStartEndDto;
  private String pageName = null;
  private String url = null;
  private RDTDebugLog rdtDebugLog;

//constructor of RDTSession
  public RDTSession(RDTDebugLog rdtDebugLog,RDTDebugTrace rDTDebugTrace, RDTBrowserUtility rDTBrowserUtility, NSApi nsApi)
  {

    // Any of these may be null; onSessionStart creates replacements from its own NSApi and device
    // data.
    this.rDTBrowserUtility = rDTBrowserUtility;
    this.rdtDebugLog = rdtDebugLog;
    this.rDTDebugTrace = rDTDebugTrace;
    this.nsApi = nsApi;
  }

  /*
   * start the session.
   * */
  @Override
  public void onSessionStart(RDTDeviceTestingDataDto deviceTestingDataDto, NSApi nsApi1) throws Exception
  {
    // Each helper is built lazily only when the constructor was given null, so injected instances
    // are kept and reused.
    if(rdtDebugLog == null)
      rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi1.ns_get_testid(), true);

    if(rDTDebugTrace == null)
      rDTDebugTrace = new RDTDebugTrace(nsApi1.ns_get_testid() + "");

    if(rDTBrowserUtility == null)
      rDTBrowserUtility = new RDTBrowserUtility(rDTDebugTrace, deviceTestingDataDto, nsApi1, rdtDebugLog);

    if(this.realTimeDeviceTestingDataDto == null)
      this.realTimeDeviceTestingDataDto = deviceTestingDataDto;

    if(this.nsApi == null)
      this.nsApi = nsApi1;

    if(deviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi1, "Session started. Script Name - " + nsApi1.getScriptName());
  
    // Credentials are loaded before the driver is created, since capability building follows and
    // may depend on them.
    rDTBrowserUtility.getUserKeyAndPassword(deviceTestingDataDto);
    if(deviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi1, "Do advance param finished...");
    
    if(deviceTestingDataDto.getIsToApplyCheckpoint())
    {
      if(deviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi1, "Going to create checkpoint Map.");
      // Checkpoints come from registrations.spec in the test run's script directory and replace
      // the empty default map. When checkpoints are disabled, the map stays empty and every lookup
      // returns null, so no checkpoint runs.
      checkPointMap = rDTBrowserUtility.getCheckPointHashMap(getTestRunScriptPath(nsApi1) + "/registrations.spec");
      
      if(deviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi1, "Checkpoint Map created and size of Map = " + checkPointMap.size());

    }
    // Create RDTDriverBrowserCapability object for browser and device capabilities
    RDTDriverBrowserCapability rDTDriverBrowserCapability = new RDTDriverBrowserCapability(rDTDebugTrace, deviceTestingDataDto, nsApi1, rdtDebugLog);
    
    // Marks the session's start time. onSessionEnd later passes it to splitClipIntoPageVideo to
    // place page clips inside the session video.
    driverInitializeStartTime = System.currentTimeMillis();
    driver = rDTDriverBrowserCapability.getRealBrowserRemoteWebDriver(deviceTestingDataDto);

    // A null driver means setup failed: the NS session is ended first, then the exception stops
    // the script, since no page step can run without a driver.
    if (driver == null)
    {
      nsApi1.ns_end_session();
      if(deviceTestingDataDto.getDebugLevel() > 0) 
        rDTDebugTrace.debugLog(nsApi1, "Session stopped due to error in driver initislization...");
     
      throw new Exception("Stop session as not able to initialize RDT Driver......................"); 
    }
    
    if(deviceTestingDataDto.getDebugLevel() > 0) 
      rDTDebugTrace.debugLog(nsApi1, "Driver initialized: Session id - " + driver.getSessionId());
    
    if(deviceTestingDataDto.getDebugLevel() > 2) 
      rDTDebugTrace.debugLog(nsApi1, "Driver created successfully. Driver - " + driver);
  
    // The HAR builder is created after the driver exists; onPageStart clears its entries and
    // onPageDone saves them for each page.
    harBuilder = new HarBuilder(nsApi1);
    /*
     * Before going to start the snapshot thread we have to check the snapshot capture flag. If it is true then
     * we will start the thread otherwise we will not start thread
     * */
    snapshotThread = new RDTSnapShotThread(nsApi1, driver, 100L);
    // The thread only runs when snapshot capture is enabled. Otherwise it stays unstarted, and
    // later notify calls on it have no effect on capture.
    if(deviceTestingDataDto.getIsToCaptureSnapShot())
    {
      snapshotThread.start();
      if(deviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi1, "Snapshot thread started -  " + driver);
    }
  
  }

  /*
   * Prepare the page and start capturing snapshot
   * */
  @Override
  public void onPageStart(String pageName, String pageURL) 
  {
    int isRealMobile = 0;
    // Stored for openUrl, which navigates to this URL, and for onPageDone, which uses both the
    // name and the URL for records and HAR output.
    this.pageName = pageName;
    this.url = pageURL;
    
    if(realTimeDeviceTestingDataDto.getIsRealMobile())
      isRealMobile = 1;
    
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
      rDTDebugTrace.debugLog(nsApi, "Starting Execution of page - " + pageName);
    
    // pageStartTime is still zero only before the first openUrl, so the partition is captured once
    // per session.
    if (pageStartTime == 0)  // save partition for session start time
    {
      pageStartPartion = rDTBrowserUtility.getCurrentPartition(nsApi);
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
      {
        rDTDebugTrace.debugLog(nsApi, "First page execution start time - " + pageStartTime);
        rDTDebugTrace.debugLog(nsApi, "Session start partition number - " + pageStartPartion);
      }
    }

    // Clear all har entries, as before starting every page we need to start new enteries
    harBuilder.clearEntries(driver);
  
    // IF Real mobile then for each page before Navigating URL, navigate to Blank page 
    if (isRealMobile == 1)
    {
      // Example: if the blank page loads in 500 ms, the thread sleeps 3500 ms, about 4000 ms in
      // all. If it took 2000 ms or more, there is no sleep.
      long currentTimeInMilisecond = System.currentTimeMillis();
      driver.get("about:blank");
      long afterBlankPageTimeInMilisecond = System.currentTimeMillis();
      try 
      {
        long differenceOfBlankPage = afterBlankPageTimeInMilisecond - currentTimeInMilisecond;
        if(differenceOfBlankPage < 2000)
        {
          Thread.sleep((4000 - differenceOfBlankPage)); // sleep between blank page and next page
        }

      } catch(Exception exception)
      {
        rdtDebugLog.stackTraceLog(className,  "onPageStart", "", "", exception.getMessage(), exception);
      }
    }

    // notify thread to start capturing snapshot
    synchronized (snapshotThread) 
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Notified snapshot Thread to capture snapshot.");
      snapshotThread.startCapturingScreenShot();
      snapshotThread.notify();
    }
  }

  /**
   * Navigates to the URL saved by onPageStart and creates a fresh start/end record that onPageDone
   * completes. Navigation errors are only logged, so onPageDone still runs on whatever page
   * loaded.
   */
  @Override
  public void openUrl()
  {
    try
    {
    
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
         rDTDebugTrace.debugLog(nsApi, "Starting Navigation for URL - " + url);

      // This assignment also makes pageStartTime non-zero, so later onPageStart calls skip the
      // partition capture.
      pageStartTime  = System.currentTimeMillis();
      rDTPageStartEndDto = new RDTPageStartEndDto();
      rDTPageStartEndDto.setPageStartTimeInMilis(pageStartTime);
      driver.get(url);
      
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
         rDTDebugTrace.debugLog(nsApi, "Finished Navigation for URL - " + url);
      
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
        rDTDebugTrace.debugLog(nsApi, "Error: in navigating URL - " + url);
      rdtDebugLog.stackTraceLog(className, "openUrl", "", "", e.getMessage(), e);
    }
  }


  /**
   * Uses the interface defaults for page-load wait and idle timeout.
   */
  public int onPageDone() throws Exception
  {
    return onPageDone(PAGELOAD_WAIT_TIME, IDLE_TIMEOUT);
  }

  /*
   * This function is used for to check checkpoint, save har report
   * */
  @Override
  public int onPageDone(int navigationTimeout, int idleTimeOut) throws Exception
  {
    rdtDebugLog.debugLog(className, "onPageDone", "", "", "Input Arguments : pageName-" + pageName + ", url - " + url + ", pageLoadWaitTime - " + navigationTimeout + ", idleTimeOut - " + idleTimeOut );
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Execution of page completed. page - " + pageName);
    
    // wait for true load event to get
    waitForPageLoad(navigationTimeout);
    // The browser's Navigation Timing values are epoch milliseconds. The script result is cast to
    // long before widening to double.
    double pageNavigateStartTimeInMiliNs = (long) driver.executeScript("return window.performance.timing.navigationStart;");
    
    rDTPageStartEndDto.setPageEndTimeInMilis(pageEndTime);
    // Example: navigationStart 1000 and loadEventEnd 3500 give (3500 − 1000) / 1000 = 2.5, stored
    // as the page interval in seconds.
    pageEndTime = (long) driver.executeScript("return window.performance.timing.loadEventEnd;");
    double totalPageInterVal = pageEndTime - pageNavigateStartTimeInMiliNs;
    totalPageInterVal  = totalPageInterVal/1000;
    rDTPageStartEndDto.setTotalPageInterValTime(totalPageInterVal);
    rDTPageStartEndDto.setPagePartition(pageStartPartion);
    rDTPageStartEndDto.setPageVideoName(rDTBrowserUtility.getPageVideoName(nsApi));
    rDTPageStartEndDto.setPageImageClipFormat(rDTBrowserUtility.getClipNameFormat(nsApi));
    // Adds or replaces the record for this page name. The split step in onSessionEnd reads these
    // records.
    linkedMap.put(pageName, rDTPageStartEndDto);

    // The same source string feeds both the page dump and the checkpoint matching, so both see one
    // snapshot of the DOM.
    String pageSource = driver.getPageSource();
    
    // Create page dump
    rDTBrowserUtility.createPageDumapFromSource(pageName, pageSource, nsApi);
    //stop capturing screen shot for a page once page done
    snapshotThread.stopCapturingScreenShot();
    
    boolean abortSessionStatus = false;
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
      rDTDebugTrace.debugLog(nsApi, "Going to apply checkpoint on page - " + pageName);
    abortSessionStatus = applyCheckPointOnPage(pageName, pageSource);
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
      rDTDebugTrace.debugLog(nsApi, "All checkpoints applied on page - " + pageName);
    
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Saving har file for page - " + pageName + ", URL - " + url);
    
    // check device type using device name
    String deviceName = realTimeDeviceTestingDataDto.getDeviceName().trim().toLowerCase();
    // Device names containing "iphone" or "ipad" on a MOBILE run get a HAR built with flag 1 and
    // "safari-browser". Every other device uses flag 0 and "chrome-browser".
    if (realTimeDeviceTestingDataDto != null && realTimeDeviceTestingDataDto.getTestingDeviceType() == MOBILE &&(deviceName.contains("iphone") || deviceName.contains("ipad")))
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Creating Har file for IOS. page Name - " + pageName);
      harBuilder.saveHarNew(driver, url, "default", pageName, 1, "safari-browser", idleTimeOut, navigationTimeout);
    } 
    else 
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Creating Har file for Android. page Name - " + pageName);
      harBuilder.saveHarNew(driver, url, "default", pageName, 0, "chrome-browser", idleTimeOut, navigationTimeout);
    }

    if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
      rDTDebugTrace.debugLog(nsApi, "Report saved for page - " + pageName);

    // The abort happens only after the HAR is saved, so the failed page's report is kept.
    // onSessionEnd runs before the NS session ends so the video is still downloaded.
    if(abortSessionStatus)
    {
      // throw ns exception to abort the session  
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
        rDTDebugTrace.debugLog(nsApi, "Session aborted due to stop on CVFail - " + pageName + ", URL - " + url);
      onSessionEnd();
      nsApi.ns_end_session();
      throw new CVFailException("CV Fail exception at page " + pageName) ;

    }
    // get page status on basis of validation of new checkpoint
    int pagestatus = nsApi.getPageStatus();
    nsApi.setPageStatus(0);
    return pagestatus;
  }

  @Override
  public void onSessionEnd()
  {
    try
    {
      // Loading a blank page before quitting gives the recording a clear end; the 2 s sleep lets
      // that frame land before the thread and driver stop.
      driver.get("about:blank");
      Thread.sleep(2000);

      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Session ended. Script Name - " + nsApi.getScriptName());

      // notify snapshot Thread to stop capturing and finish
      synchronized (snapshotThread) 
      {
        snapshotThread.stopCapturingScreenShot();
        snapshotThread.stopThread();
        snapshotThread.notify();
      }
      // Read before quit, because the download and split below need the session id after the
      // driver has closed.
      String sessionId = driver.getSessionId().toString();
      driverInitializeEndTime = System.currentTimeMillis();
      
      driver.quit();
      
      //Downloading session video 
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1) 
        rDTDebugTrace.debugLog(nsApi, "Downloading session video for script - " + nsApi.getScriptName());
      // Any exception earlier in this block skips the video download and the split; the driver is
      // still quit and the trace stream closed.
      rDTBrowserUtility.downloadVideoForSession(nsApi, sessionId, realTimeDeviceTestingDataDto, pageStartTime, pageStartPartion);
      // split session clip into page videos
      rDTBrowserUtility.splitClipIntoPageVideo(driverInitializeStartTime, sessionId, nsApi, pageStartPartion, linkedMap, harBuilder, null);
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "onSessionEnd", "", "", e.getMessage(), e);
    }
    finally
    {
      // Runs whether or not the block above failed, so the driver is released and the trace stream
      // is closed in every case.
      rDTBrowserUtility.quitDriver(driver);
      rDTDebugTrace.closeOutPutStream();
    }
  }


  @Override
  public RemoteWebDriver getDeviceDriver()
  {
    return driver;
  }

  /*
   * Doing advance parameter and update Testing device data Dto and setting device name 
   * in setRDTDevice function of NSApi
   * */
  private void doAdvanceParamaAndSetData(RDTDeviceTestingDataDto deviceDataDto, NSApi nsApi)
  {
    try
    {
      String displayName = readJsonFile(deviceDataDto.getNetworkType());
      if(deviceDataDto.getTestingDeviceType() == MOBILE)
      {
        nsApi.ns_advance_param("device");
        String browserName = nsApi.ns_eval_string("{browserName}");
        String deviceName = nsApi.ns_eval_string("{device}");
        String isRealMobile = nsApi.ns_eval_string("{realmobile}");
        String mobileOSVersion = nsApi.ns_eval_string("{os_version}");

        if(deviceDataDto.getDebugLevel() > 0)
          rDTDebugTrace.debugLog(nsApi, "Device details - MOBILE:" + browserName + ":" + mobileOSVersion + ":" + deviceName + ":" + "Real Mobile");

        String deviceNameForReport = "Mobile:";
        if(browserName.equals("android"))
        {
          deviceNameForReport +="Android:"+deviceName+"("+displayName+")";
        }
        else
        {
          deviceNameForReport += browserName + ":" + deviceName+"("+displayName+")";
        }
        nsApi.setRDTDeviceName(deviceNameForReport);
        deviceDataDto.setBrowserName(browserName);
        deviceDataDto.setDeviceName(deviceName);
        // Boolean.valueOf yields true only for the text "true", in any case; any other value,
        // including null, gives false.
        deviceDataDto.setIsRealMobile(Boolean.valueOf(isRealMobile));
        deviceDataDto.setOs_version(mobileOSVersion);

      }
      else if(deviceDataDto.getTestingDeviceType() == DESKTOP)
      {
        // do advance parameter
        nsApi.ns_advance_param("os");
        String browserName = nsApi.ns_eval_string("{browser}");
        String browserVersion = nsApi.ns_eval_string("{browser_version}");
        String os = nsApi.ns_eval_string("{os}");
        String os_version = nsApi.ns_eval_string("{os_version}");
        // Example: browser B, version V and display name Y give "Desktop:B:V(Y)". Other device
        // types set nothing.
        nsApi.setRDTDeviceName("Desktop:" + browserName + ":" + browserVersion+"("+displayName+")");
        if(deviceDataDto.getDebugLevel() > 0)
          rDTDebugTrace.debugLog(nsApi, "Device details - DESKTOP:" + browserName + ":" + browserVersion + ":" + os + ":" + os_version);
        deviceDataDto.setBrowser(browserName);
        deviceDataDto.setBrowserVersion(browserVersion);
        deviceDataDto.setOs(os);
        deviceDataDto.setOs_version(os_version);
      }
    } catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "doAdvanceParamaAndSetData", "", "", e.getMessage(), e);
    }

  }

  /*
   * applying checkpoints for all pages and then for the particular page at end of each page
   * */
  private boolean applyCheckPointOnPage(String pageName, String pageSource) 
  {
    boolean abortSessionStatus = false;
    try
    {
      abortSessionStatus =  getAbortSessionStatusForCheckPoint(checkPointMap.get("All_Pages_checkPoint*"), pageSource,pageName);
      if(abortSessionStatus)
      {
        if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
          rDTDebugTrace.debugLog(nsApi, "Got abort session status signal from checkpoint validation.");
        return abortSessionStatus;
      }
      // this will return the checkpoint only for particular page
      else
      {
        abortSessionStatus = getAbortSessionStatusForCheckPoint(checkPointMap.get(pageName), pageSource,pageName);
      }

    } catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "applyCheckPointOnPage", "", "", e.getMessage(), e);
    }
    return abortSessionStatus;
  }

  /*
   * This will get all the checkpoint and call function for getting result of particular checkpoint 
   * and return the status that abort session or not
   * */
  private boolean getAbortSessionStatusForCheckPoint(ArrayList<RDTCheckPointDto> checkPointList,String pageSource, String pageUrl)
  {
    boolean abortSessionStatus = false;
    try
    {
      int listSize = 0;
      if(checkPointList != null && (listSize = checkPointList.size()) > 0)
      {
        RDTCheckPointDto rdtCheckPointDto;
        for(int counter = 0; counter < listSize; counter++)
        {
          // get results from particular checkpoint and update page status on the basis of status 
          rdtCheckPointDto = checkPointList.get(counter);
          abortSessionStatus = getCheckPointResult(rdtCheckPointDto, pageSource, pageUrl);
          if(abortSessionStatus)
          {
            return abortSessionStatus;
          }
        }
      }       
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "getAbortSessionStatusForCheckPoint", "", "", e.getMessage(), e);
    }
    return abortSessionStatus;
  }

  /*
   * Escaping characters which are special in regular expressions
   * */
  private String handleDanglingCharacter(String checkPoint)
  {
    try
    {
      checkPoint = RDTBrowserUtility.escapeHTML(checkPoint);
      StringBuffer escapedText = new StringBuffer();
      if (checkPoint == null) 
        return checkPoint;

      int text_length = checkPoint.length();
      // Example: "a.b(c)" becomes "a\.b\(c\)", so the dot and parentheses match themselves.
      for (int counter = 0; counter < text_length; counter++)
      {
        escapeDanglingChar(escapedText, checkPoint.charAt(counter));
      }
      return escapedText.toString();

    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "handleDanglingCharacter", "", "", e.getMessage(), e);
    }
    return  checkPoint;
  }
  
  /**
   * Appends ch to escapedText, preceded by a backslash when ch is one of the listed regex
   * metacharacters. Any other character is appended as is.
   */
  public void escapeDanglingChar(StringBuffer escapedText, char ch) 
  {
    switch (ch) {
      case '.': case '?': case '$': case '^': case '[': case ']': case '{': case '}': case '|': case '\\':
        escapedText.append('\\').append(ch);
      break;
      case '+':
        escapedText.append("\\+");
      break;
      case '*':
        escapedText.append("\\*");
      break;
      case '(':
        escapedText.append("\\(");
      break;
      case ')':
        escapedText.append("\\)");
      break;
      default:
      escapedText.append(ch);
    }
  }

  /*
   * After validating the checkpoint action that we have to take we will update the pagStatus further
   * */
  private boolean getCheckPointResult(RDTCheckPointDto rdtCheckPointDto, String pageSource, String pageName)
  {
    String checkPointText;
    Pattern regex;
    java.util.regex.Matcher matcher;
    boolean foundTextStatus = false;
    boolean abortSession = false;
    try
    {
      // Literal two-character \n sequences from the spec become real newlines before unescaping
      // and regex escaping.
      checkPointText = rdtCheckPointDto.getCheckPointStr().replace("\\n", "\n");
      checkPointText = unHandleSpecialCharacter(checkPointText);  
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
        rDTDebugTrace.debugLog(nsApi, "Applying Checkpoint. Text - " + checkPointText);
      // Every regular-expression metacharacter is escaped, so checkpoint text is matched as written.
      regex = Pattern.compile(handleDanglingCharacter(checkPointText));
      matcher = regex.matcher(pageSource);
      // matcher gives the ouput in true and false
      if(matcher.find())
      {
        foundTextStatus = true;
      }

      // A found text whose fail condition is "NOTFOUND" is a pass and falls through to the Pass
      // log below.
      if(foundTextStatus)
      {
        //In this condition the status of CheckPoint is true
        if(!rdtCheckPointDto.getFail().equals("NOTFOUND"))
        {
          nsApi.setPageStatus(33);
          if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
            rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - CVFail");
          if(rdtCheckPointDto.getActionOnFail().equals("CONTINUE"))
          {
            abortSession = false;
          }
          else
          {
            abortSession = true;
          }
          rdtDebugLog.debugLog(className, "getCheckPointResult", "", "", "status of check point = FOUND, Condition = FOUND, Action = " + (abortSession ? "FAIL" : "CONTINUE") + ", Abort session = " + abortSession);
          if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
            rDTDebugTrace.debugLog(nsApi, "status of check point = FOUND, Condition = FOUND, Action = " + (abortSession ? "FAIL" : "CONTINUE") + ", Abort session = " + abortSession);
          return abortSession;
        }

      }
      else
      {
        // matcher will return false so checkpoint find status will be false
        // here we are checking whether the condition is to find the checkpoint
        // but the result is that checkpoint is not found, so we will return that
        //abortSession status will be true or false
        if(rdtCheckPointDto.getFail().equals("NOTFOUND"))
        {
          nsApi.setPageStatus(33);
          if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
            rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - CVFail");
          if(rdtCheckPointDto.getActionOnFail().equals("CONTINUE"))
          {
            abortSession = false;
          }
          else
          {
            abortSession = true;
          }
          rdtDebugLog.debugLog(className, "getCheckPointResult", "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = " + (abortSession ? "FAIL" : "CONTINUE") + ", Abort session = " + abortSession);
          if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
            rDTDebugTrace.debugLog(nsApi, "status of check point = NOTFOUND, Condition = NOTFOUND, Action = " + (abortSession ? "FAIL" : "CONTINUE") + ", Abort session = " + abortSession);
          return abortSession;
        }
      }
    } catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Error: Exception occurs while applying checkpoint. See TestRunOutput.log for more details.");
      rdtDebugLog.stackTraceLog(className, "getCheckPointResult", "", "", e.getMessage(), e);
      nsApi.setPageStatus(33);
      // An error while matching counts as a failure: status 33, and an abort unless the action is
      // CONTINUE.
      return !"CONTINUE".equals(rdtCheckPointDto.getActionOnFail());
    }
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
      rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - Pass");
    return abortSession;
  }
  /*
   * This function returns the script path of the test run
   * */
  private String getTestRunScriptPath(NSApi nsApi)
  {
    String path = "";
    try 
    {
      path = System.getenv("NS_WDIR") + "/logs/" + "TR" + nsApi.ns_get_testid() + "/scripts/" + nsApi.getProjectName() + "/" + nsApi.getSubProjectName() + "/" + nsApi.getScriptName();
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "getTestRunScriptPath", "", "", e.getMessage(), e);
    }
    return path;
  }

  /**
   * findElement throws NoSuchElementException when the XPath matches nothing. This method and the
   * other XPath helpers below let that exception propagate.
   */
  public void onClick(String xpath) 
  {
    driver.findElement(By.xpath(xpath)).click();
  }

  public void sendKeys(String xpath, String value)
  {
    driver.findElement(By.xpath(xpath)).sendKeys(value);
  }

  public RemoteWebDriver getWebDriver()
  {
    return driver;
  }

  /**
   * Zero or negative waits return at once; an interrupt or other error is only logged.
   */
  public void waitFor(long milisecond)
  {
    try 
    {
      if(milisecond > 0)
        Thread.sleep(milisecond);
      
    } catch(Exception exception)
    {
      rdtDebugLog.stackTraceLog(className, "waitFor", "", "", exception.getMessage(), exception);
    }
  }

  /**
   * Picks the option whose visible text equals selectString in the select element found by XPath.
   */
  public void onSelect(String buttonXpath, String selectString) 
  {
    WebElement defaultDdl = driver.findElement(By.xpath(buttonXpath)); 
    Select select = new Select(defaultDdl);
    select.selectByVisibleText(selectString);
  }
  
  public void scrollTo(String xpath)
  {
    WebElement element = driver.findElement(By.xpath(xpath)); //Find the element
    // Passing true aligns the element's top with the top of the visible area.
    driver.executeScript("arguments[0].scrollIntoView(true);", element);
  }
  
  /**
   * Undoes spec-file escaping: \" becomes ", \\ becomes \, and \' becomes '. Example: say \"hi\"
   * becomes say "hi".
   */
  private String unHandleSpecialCharacter(String checkpointStr) 
  {
    try
    {
      checkpointStr = checkpointStr.replace("\\\"", "\"");
      checkpointStr = checkpointStr.replace("\\\\", "\\");
      checkpointStr = checkpointStr.replace("\\\'", "'");
      checkpointStr = checkpointStr.replace("\\'", "'");
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "unHandleSpecialCharacter", "", "", e.getMessage(), e);
    }
    return checkpointStr;
  }
  
  /**
   * The script returns false on about:blank. On any other page it tries the standard buffer
   * setter, then the webkit-prefixed one, to allow 500 resource-timing entries, and returns true
   * even if neither setter exists. A script error leaves the result false.
   */
  public boolean increaseRTBuffer()
  {
    boolean status = false;
    long startTime = System.currentTimeMillis();

    String increaseBuffer = " if(window && window.location.href != 'about:blank') { if(typeof window.performance.setResourceTimingBufferSize === \"function\")\n" +
    "   window.performance.setResourceTimingBufferSize(500); \n" +
    " else if(typeof window.performance.webkitSetResourceTimingBufferSize === \"function\")\n" +
    "   window.performance.webkitSetResourceTimingBufferSize(500);  return true;} else return false;";

    try
    {
      status = (Boolean) driver.executeScript(increaseBuffer);
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Error: Failed to increase resource timing entries buffersize");
    }

    if (status && realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "Increased resource timing entries buffersize to 500, time taken - " + (System.currentTimeMillis() - startTime));
    return status;
  }
 
  /**
   * Polls every 100 ms until document.readyState is "complete". A waitCount of 0 means a 60000 ms
   * limit. Only sleep time counts toward the limit, not time spent in script calls; for example, a
   * limit of 5000 allows at most 50 sleeps.
   */
  public void waitForPageLoad(int waitCount)
  {
    String readyState = null;
    String resourceBufferIncreaseScript = "return [document.readyState, new Date().getTime()];";

    int sleepTime = 0;
    int timeout = 0;
    if(waitCount == 0)
      timeout = 60000;
    else 
      timeout = waitCount;
    
    
    boolean resourceBufferIncreased = false;
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
      rDTDebugTrace.debugLog(nsApi, "waitForPageLoad called, timeout - " + timeout);

    try {
      resourceBufferIncreased = increaseRTBuffer();

      while(sleepTime < timeout)
      {
        readyState = "complete";
        String currURL = (String) driver.executeScript("return window.location.href");

        // Time spent on about:blank counts toward the timeout, and the readyState check waits
        // until navigation has left the blank page.
        if(currURL.equals("about:blank"))
        {
          sleepTime += 100;
          Thread.sleep(100);
          continue;
        }

        // The buffer increase is retried on each poll until it succeeds, since it returns false
        // while the page is still blank.
        if(!resourceBufferIncreased)
          if(increaseRTBuffer())
            resourceBufferIncreased = true;

        ArrayList<Object> states = (ArrayList<Object>)(driver.executeScript(resourceBufferIncreaseScript));
        readyState = states.get(0).toString();
        // Saves the browser clock from each poll; onPageDone later overwrites pageEndTime with
        // loadEventEnd.
        pageEndTime = Long.parseLong(states.get(1).toString());
        if(readyState == null || !readyState.equals("complete"))
        {
          sleepTime += 100;
          Thread.sleep(100);
        }
        else
          break; 
      }
    }
    catch (Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Exception : waitForPageLoad");

      rdtDebugLog.stackTraceLog(className, "waitForPageLoad", "", "", e.getMessage(), e);
      // On an error the wait ends early and the timeout message is not logged; onPageDone then
      // goes on with timing reads.
      return;
    }

    if(sleepTime >= timeout)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "Error: waitForPageLoad timeout!");
    }
    else
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
        rDTDebugTrace.debugLog(nsApi, "waitForPageLoad: page loaded successfully, total time taken - " + sleepTime + " ms");
    }
  }
  
  /**
   * Reads $NS_WDIR/RDT/config/RDTConfig.dat as JSON and returns the display name stored for key
   * under "networkType". If the file is missing or unreadable, or the key is absent, it returns
   * the empty string.
   */
  public String readJsonFile(String key)
  {
    JSONParser parser = null;
    String networktype="";
    JSONObject mainObj = null;
    rdtDebugLog.debugLog(className, "readJsonFile", "", "", "networkType" + key);
    try
    {
      parser = new JSONParser();
      String configDir = System.getenv("NS_WDIR") + "/RDT/config";
      File  file= new File(configDir + "/" + "RDTConfig.dat");
      if(!file.exists()){
        rdtDebugLog.debugLog(className, "readJsonFile", "", "", "Configuration file doesn't exists.");
      }
      // A missing file is only logged above, so FileReader throws here and the catch below returns
      // the empty default.
      try (FileReader reader = new FileReader(file))
      {
        mainObj = (JSONObject)parser.parse(reader);
      }
      JSONObject networkTypeObj =  (JSONObject)mainObj.get("networkType");
      if(networkTypeObj != null){
      rdtDebugLog.debugLog(className, "readJsonFile", "", "", "networkTypeObj" + networkTypeObj.toString());
      Set<String> keyset = networkTypeObj.keySet();
      for(String networkProfile : keyset)
      {
        rdtDebugLog.debugLog(className, "readJsonFile", "", "", "networkProfile" + networkProfile);
        String displayName =(String)networkTypeObj.get(networkProfile);
        rdtDebugLog.debugLog(className, "readJsonFile", "", "", "displayName" + displayName);
        // The loop visits every profile to log it, but only the entry whose name equals key sets
        // the result.
        if(networkProfile.equals(key))
        {
          networktype=displayName;
        }
      }
      }
    } 
    catch(Exception exception)
    {
      rdtDebugLog.stackTraceLog(className, "readJsonFile", "", "", exception.getMessage(), exception);
    }
    return networktype;
  }

  /**
   * This overload and the three interface methods below always throw, because they are not
   * supported in URL-type scripts; use the XPath-based helpers instead.
   */
  @Override
  public boolean sendKeys(int TrLabelId, int characterDelay, String... elementArgs) throws Exception
  {
    throw new Exception("sendKeys not supported in URL type Script");
  }

  @Override
  public boolean onClick(int TrLabelId, int characterDelay, String... elementArgs) throws Exception 
  {
    throw new Exception("onClick not supported in URL type Script");
  }

  @Override
  public void closePopup(int waitForPopupTime, int pollInterval, String... winHandles) throws Exception
  {
    throw new Exception("closePopup not supported in URL type Script");
  }

  @Override
  public void launchApp(String appPackage, String appActivity) throws Exception 
  {
    throw new Exception("launchApp not supported in URL type Script");
  }

}
