/*
 * Runs one device test session for a native Android or iOS app through an Appium driver, timing
 * each page, recording video and, on Android, optionally profiling the app. onSessionStart must
 * run first: it fills in missing helpers, starts a local Appium on a free port for Android, builds
 * the driver, sets the base timestamp and starts Android video recording. Each page then runs
 * through onPageStart, which stamps the start offset, opens a new HAR and starts tracing or iOS
 * screen recording, and onPageDone, which stops them, saves the HAR and stores the PageTiming in a
 * list shared with the local CST utility and in a map. The element actions parse XPATH=, ID= and
 * VALUE= options and find elements with fluent waits. onSessionEnd stops recording, quits the
 * driver, post-processes the video and drains the executor.
 */
package com.dorrerio.localRDT;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.nativeProfiling.StartTraceParsing;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTCheckPointDto;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;
import com.dorrerio.util.RDTNativeAppUtility;
import com.dorrerio.util.RDTSessionInterface;
import com.google.common.base.Function;

import io.appium.java_client.MobileBy;
import io.appium.java_client.MobileElement;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSStartScreenRecordingOptions;
import io.appium.java_client.screenrecording.ScreenRecordingUploadOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pacJnvmApi.NSApi;

public class RDTLocalAppiumSession implements RDTSessionInterface {

  /**
   * Read once at class load; every adb, hprof-conv and platform-tools command below starts with
   * this path, so if the variable is unset those commands begin with the text null.
   */
  private static final String ANDROID_HOME = System.getenv("ANDROID_HOME");
  private WebDriver driver;
  private int pageStatus = 0;
  private long timeStamp = 0;
  /**
   * Set right after the driver is created, so page start times are offsets that leave out driver
   * setup.
   */
  private long baseTimeStamp = 0;
  /**
   * Keyed by page name, so a repeated page name replaces the earlier entry here while the list in
   * the local CST utility keeps both.
   */
  private HashMap<String, PageTiming> pageTimingMap = new HashMap<String, PageTiming>();
  /**
   * Timing of the current page: created in onPageStart and filled in onPageDone, so onPageDone
   * depends on a prior onPageStart for the same page.
   */
  private PageTiming pageTiming = null;
  private VideoRecorder recorder = null;
  /**
   * Set only when Android recording starts; onSessionEnd logs the elapsed time from it.
   */
  private long recordingStart = 0;
  private long jsProfiler_processId;
  private Process js_process;
  private RDTDebugTrace rDTDebugTrace;
  private RDTDebugLog rdtDebugLog;
  private NSApi nsApi = null;
  /**
   * Stays empty on iOS; on Android it becomes "adb -s <device> shell" and is appended to the
   * platform-tools path to form the profiling commands.
   */
  public String shellCmd = "";
  private static String className = "RDTLocalAppiumSession";
  private RDTDeviceTestingDataDto realTimeDeviceTestingDataDto = null;
  private long driverInitializeStartTime = 0;
  /**
   * Checkpoints read from registrations.spec when the DTO asks for checkpoints; empty otherwise.
   */
  private HashMap<String, ArrayList<RDTCheckPointDto>> checkPointMap = new HashMap<String, ArrayList<RDTCheckPointDto>>();
  private RDTBrowserUtility rDTBrowserUtility = null;
  private RDTNativeAppUtility rdtNativeAppUtility;
  private String zipped_jsonFileName;
  private String jsonFileName;
  private boolean isJSProfilingEnabled;
  private RDTLocalCSTUtility rdtLocalCSTUtility;
  private long driverInitializeEndTime = 0;
  private String startActivity;
  private ArrayList arrayList;
  private String uniqueSessionId;
  boolean isProfileKeywordPresent = false;
  /**
   * onSessionEnd waits for its tasks to finish and then shuts it down, and skips all of that when
   * it is null.
   */
  private ThreadPoolExecutor executor = null;

  /**
   * Any of these helpers may be null here; onSessionStart builds the missing log, trace and
   * browser utility, while the local CST utility is built now from the log and trace exactly as
   * passed.
   */
  public RDTLocalAppiumSession(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace, RDTBrowserUtility rDTBrowserUtility, NSApi nsApi) {
    this.rDTBrowserUtility = rDTBrowserUtility;
    this.rdtDebugLog = rdtDebugLog;
    this.rDTDebugTrace = rDTDebugTrace;
    this.nsApi = nsApi;
    rdtLocalCSTUtility = new RDTLocalCSTUtility(rdtDebugLog, rDTDebugTrace);
  }

  /**
   * Starts the device session: Appium, proxy, driver and (on Android) video recording.
   */
  @Override
  public void onSessionStart(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi) throws Exception {
    // Each helper is created only when absent, so helpers passed to the constructor or built by an
    // earlier call are kept.
    if (rdtDebugLog == null)
      rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true, nsApi);
    rdtDebugLog.debugLog(className, "onSessionStart", "", "", "Method Called.");
    if (rDTDebugTrace == null)
      rDTDebugTrace = new RDTDebugTrace(nsApi.ns_get_testid() + "");

    if (rDTBrowserUtility == null)
      rDTBrowserUtility = new RDTBrowserUtility(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);

    if (rdtNativeAppUtility == null)
      rdtNativeAppUtility = new RDTNativeAppUtility(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);

    // The field keeps the first DTO it sees, but the rest of this method works on the parameter
    // passed in.
    if (this.realTimeDeviceTestingDataDto == null)
      this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;

    if (this.nsApi == null)
      this.nsApi = nsApi;

    rDTBrowserUtility.doAdvanceParamaAndSetData(realTimeDeviceTestingDataDto, nsApi);

    // Only Android gets a freshly picked free port and a local Appium start; the port is stored on
    // the DTO before startAppium is called, and shellCmd is prepared here for the profiling
    // commands.
    if (realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("Android")) {
      realTimeDeviceTestingDataDto.setAppiumPort((RDTBrowserUtility.getFreePort() + ""));
      rdtNativeAppUtility.startAppium();
      shellCmd = "adb -s " + realTimeDeviceTestingDataDto.getDeviceId() + " shell";
    }

    // The proxy is set up before the driver is built; onPageStart later asks it for a new HAR on
    // each page.
    if (realTimeDeviceTestingDataDto.isProxyMode()) rdtNativeAppUtility.initializeProxyServer();
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "Do advance param finished...");
    if (realTimeDeviceTestingDataDto.getIsToApplyCheckpoint()) {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Going to create checkpoint Map.");
      // The checkpoint file is looked up as registrations.spec directly under the test run script
      // path.
      checkPointMap = rDTBrowserUtility.getCheckPointHashMap((rDTBrowserUtility.getTestRunScriptPath(nsApi) + "/registrations.spec"));
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
        rDTDebugTrace.debugLog(nsApi, "Checkpoint Map created and size of Map = " + checkPointMap.size());
    }

    RDTLocalDriverBrowserCapabilities rdtCapabilities = new RDTLocalDriverBrowserCapabilities(rdtDebugLog, rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi);

    // The creation time is measured for the trace log; the name check ignores case, and any
    // browser name other than android is handed to the iOS driver builder.
    driverInitializeStartTime = System.currentTimeMillis();
    if (realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("android")) {
      driver = rdtCapabilities.getDriverForAndroidNative(realTimeDeviceTestingDataDto);
    } else {
      driver = rdtCapabilities.getDriverForIOSNative(realTimeDeviceTestingDataDto);
    }

    driverInitializeEndTime = System.currentTimeMillis();
    long time = driverInitializeEndTime - driverInitializeStartTime;
    rDTDebugTrace.debugLog(nsApi, "Driver initialized in  - " + time + "ms");
    {
      // A null driver ends the session and throws, so neither baseTimeStamp nor video recording is
      // set up and the caller must handle the exception.
      if (driver == null) {
        nsApi.ns_end_session();
        if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
          rDTDebugTrace.debugLog(nsApi, "Session stopped due to error in driver initialization..." + realTimeDeviceTestingDataDto.getDeviceName());
        throw new Exception("Stop session as not able to initialize RDT Driver......................");
      }
    }
    if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
      rDTDebugTrace.debugLog(nsApi, "Driver created successfully. Driver - " + driver);
    // Page start offsets are taken from here: with this stamp at 10000 ms and a page starting at
    // 12500 ms, the page start time is 2500.
    baseTimeStamp = System.currentTimeMillis();

    // Device video is recorded only on Android; iOS records per page in startIOSRecording instead.
    if (realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("android")) {
      recorder = new VideoRecorder(nsApi, rdtDebugLog, rDTDebugTrace, realTimeDeviceTestingDataDto.getDeviceId());
      recorder.startRecording();
      recordingStart = System.currentTimeMillis();
      rdtDebugLog.debugLog(className, "onSessionStart", "", "", "Video recording started.");
    }
  }

  /**
   * End device testing for a particular test script
   */
  @Override
  public void onSessionEnd() {
    // Steps run in a fixed order: stop the Android recorder, quit the driver, rename and split the
    // video, hand the speed index list on, set stats, free resources, close the trace stream, then
    // drain the executor; any exception other than one from quit is logged and skips the steps
    // after it.
    rdtDebugLog.debugLog(className, "onSessionEnd", "", "", "Method Called.");
    try {
      if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Session ended. Script Name - " + nsApi.getScriptName());
      driverInitializeEndTime = System.currentTimeMillis();
      rdtDebugLog.debugLog(className, "onSessionEnd", "", "", "Going to stop video recording.");
      rdtDebugLog.debugLog(className, "onSessionEnd", "", "", "Recording video Time - " + (System.currentTimeMillis() - recordingStart));
      if (recorder != null) {
        rDTDebugTrace.debugLog(nsApi, "stoprecording started -- ");
        recorder.stopRecording();
        rDTDebugTrace.debugLog(nsApi, "stoprecording Ended -- ");
      }

      // quit has its own try so a failing quit is logged and the video and stats steps still run.
      try {
        driver.quit();
      }

      catch (Exception e) {
        rdtDebugLog.stackTraceLog(className, "onSessionEnd", "", "", "Exception in driver.quit:  ", e);
      }

      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0){
        rDTDebugTrace.debugLog(nsApi, "Downloading session video for script - "+nsApi.getScriptName());
      }

      // The video is renamed before it is split, and the speed index list passed on is read only
      // after splitVideo has run.
      rdtLocalCSTUtility.renameVideo(nsApi);
      rdtLocalCSTUtility.splitVideo(nsApi);
      rdtNativeAppUtility.setSpeedIndexArraylist(rdtLocalCSTUtility.getSpeedIndexList());
      rdtNativeAppUtility.setRBUStats();
      rdtNativeAppUtility.freeResource();
      rDTDebugTrace.closeOutPutStream();

      /* Close executor service */
      if (null != executor) {
        // Polls every 3 seconds until the completed count catches up with the submitted count,
        // then shuts down and waits up to 30 seconds more.
        while (executor.getTaskCount() != executor.getCompletedTaskCount()) {
          if (realTimeDeviceTestingDataDto.getDebugLevel() > 3) {
            rdtDebugLog.debugLog(className, "onSessionEnd", "", "", "count=" + executor.getTaskCount() + "," + executor.getCompletedTaskCount());
          }

          Thread.sleep(3000);
        }

        executor.shutdown();
        executor.awaitTermination(30, TimeUnit.SECONDS);
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "onSessionEnd", "", "", "Exception in onSessionEnd(): ", e);
    }
  }

  /**
   * Stores page rennder time compared to lauch time, if session is first page then time will be 0
   * session will start and page timing will be initiated from page start event for each page
   * 
   * @param pageName name of the page which is start to load
   */
  @Override
  public void onPageStart(String pageName, String url) {
    // pageName and url are kept in fields because onPageDone, openUrl and the element actions read
    // them later.
    this.pageName = pageName;
    this.url = url;
    pageTiming = new PageTiming(nsApi);
    pageTiming.setPageStartTime(System.currentTimeMillis() - baseTimeStamp);
    this.timeStamp = System.currentTimeMillis();

    // Profiling needs both the session profiling flag and an Android browser name.
    if (realTimeDeviceTestingDataDto.getIsToProfileSession() && realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("Android")) {
      startProfiling(pageName);
    }
    // Each page gets a fresh HAR named by its url; openUrl passes an empty url.
    rdtNativeAppUtility.getBrowserMobProxy().newHar(url);
    // On Android the current activity is recorded and a failure is only logged; any other driver
    // is treated as iOS and starts a screen recording through a cast.
    if (driver instanceof AndroidDriver) {
      try {
        startActivity = ((AndroidDriver) driver).currentActivity();
      } catch (Exception e) {
        rdtDebugLog.stackTraceLog(className, "onPageStart", "", "", "Exception in onPageStart currentActivity(): ", e);
      }
    } else {
      startIOSRecording();
    }

  }

  /**
   * Device paths under /data/local/tmp set by startProfiling and read by stopProfiling,
   * generateProfilingData and convertHeap.
   */
  private String profilingFileName, heapDumpFileName;
  /**
   * Empty until startProfiling runs; onPageDone passes it to saveHar when session profiling is on.
   */
  private String newHarAfterProfile = "";
  private String pageName;
  private String url;
  /**
   * If pidof prints nothing, this keeps its value from an earlier page, or 0 before any.
   */
  private long app_process_id;

  /**
   * Looks up the app PID with pidof and reads it from the first output line; non-numeric output
   * raises NumberFormatException, which this IOException handler does not catch, so it reaches
   * onPageStart.
   */
  private void startProfiling(String pageName) {
    String methodName = "startProfiling";
    try {
      rdtDebugLog.debugLog(className, methodName, "", "", "profiling started ..");
      String getAppId = ANDROID_HOME + "/platform-tools/" + shellCmd + " pidof " + realTimeDeviceTestingDataDto.getAppPackage();
      Process p = Runtime.getRuntime().exec(getAppId);
      InputStreamReader isr = new InputStreamReader(p.getInputStream());
      BufferedReader br = new BufferedReader(isr);
      String line = "";
      if ((line = br.readLine()) != null) {
        app_process_id = Long.parseLong(line);
      }
      String fileName = rdtNativeAppUtility.calculateFileName(nsApi);
      // Files share one pattern: for page home and a computed name x this gives
      // T_home+default+x.trace, P_home+default+x.har and H_home+default+x.hprof.
      profilingFileName = "T_" + pageName + "+default+" + fileName + ".trace";
      newHarAfterProfile = "P_" + pageName + "+default+" + fileName + ".har";
      heapDumpFileName = "H_" + pageName + "+default+" + fileName + ".hprof";
      profilingFileName = "/data/local/tmp/" + profilingFileName;
      heapDumpFileName = "/data/local/tmp/" + heapDumpFileName;
      // Runtime.exec(String) splits the command on whitespace, so the adb shell words become
      // separate arguments and a page name with spaces would break the file path apart.
      String start_profiling_cmd = ANDROID_HOME + "/platform-tools/" + shellCmd + " am profile start " + app_process_id + " " + profilingFileName;
      String heap_path = ANDROID_HOME + "/platform-tools/" + shellCmd + " am dumpheap " + app_process_id + " " + heapDumpFileName;
      rdtDebugLog.debugLog(className, methodName, "", "", "app process id:" + app_process_id + ",\n start_profiling_cmd: " + start_profiling_cmd + "heapDump cmd" + heapDumpFileName);
      // Both commands are launched without waiting: the trace runs until stopProfiling, while the
      // heap dump is taken now, at page start.
      Runtime.getRuntime().exec(start_profiling_cmd);
      Runtime.getRuntime().exec(heap_path);
      rdtDebugLog.debugLog(className, methodName, "", "", "profiling started successfully  ..");
    } catch (IOException e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in starting profiling", e);
      e.printStackTrace();
    }
  }

  /**
   * Casts the driver to IOSDriver; the options set an empty remote upload path, restart any
   * running recording, use low quality and stop on their own after 500 seconds, so a longer page
   * gets a cut video.
   */
  private void startIOSRecording() {

    IOSStartScreenRecordingOptions startScreenRecordingOptions = new IOSStartScreenRecordingOptions();

    ScreenRecordingUploadOptions screenRecordingUploadOptions = new ScreenRecordingUploadOptions();
    screenRecordingUploadOptions.withRemotePath("");
    startScreenRecordingOptions.withUploadOptions(screenRecordingUploadOptions);
    startScreenRecordingOptions.enableForcedRestart();
    startScreenRecordingOptions.withVideoQuality(IOSStartScreenRecordingOptions.VideoQuality.LOW);

    startScreenRecordingOptions.withTimeLimit(Duration.ofSeconds(500));
    ((IOSDriver) driver).startRecordingScreen(startScreenRecordingOptions);
  }

  /**
   * Returns 0 in every case; pollTime and startTimeOut are not used here.
   */
  @Override
  public int onPageDone(int pollTime, int startTimeOut) throws Exception {

    // After profiling stops, the JS profiling flag is set to 0 only when the devTool directory
    // exists and is empty, and to 1 otherwise, including when it does not exist.
    if (realTimeDeviceTestingDataDto.getIsToProfileSession() && realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("Android")) {
      stopProfiling(pageName);
      String tempPath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/performance_trace/devTool/";
      File f = new File(tempPath);
      if (f.isDirectory() && f.list().length == 0)
        nsApi.ns_set_js_profiling(0);
      else
        nsApi.ns_set_js_profiling(1);
    }
    pageTiming.setPageName(pageName);
    // With session profiling on, the HAR is saved under the P_ name built in startProfiling.
    if (realTimeDeviceTestingDataDto.getIsToProfileSession())
      rdtNativeAppUtility.saveHar("default", pageName, "Android HttpURLConnection", newHarAfterProfile);
    else
      rdtNativeAppUtility.saveHar("default", pageName, "Android HttpURLConnection");
    rdtDebugLog.debugLog(className, "onPageDone", "", "", "PageName" + pageName + " Page load Time from har -" + rdtNativeAppUtility.getoverallTime());
    // The duration comes from the HAR overall time; on iOS stopIOSRecording later replaces it with
    // the video length.
    pageTiming.setPageDuration(rdtNativeAppUtility.getoverallTime());
    pageTiming.setPageName(pageName);
    // The list keeps pages in the order they finished and is the one stopIOSRecording updates.
    rdtLocalCSTUtility.arrayList.add(pageTiming);
    pageTimingMap.put(pageName, pageTiming);

    // The timing is added to the list first, so stopIOSRecording updates this page's entry as the
    // last one.
    if (driver instanceof IOSDriver) {
      rDTDebugTrace.debugLog(nsApi, "stop iOS recording started -- ");
      stopIOSRecording();
      rDTDebugTrace.debugLog(nsApi, "stop iOS recording Ended -- ");
    }
    return 0;
  }

  /**
   * Stops the trace, pulls the heap dump and then the trace file from the device into the test run
   * log folders, and then parses and converts them; any exception is logged and skips the
   * remaining steps.
   */
  private void stopProfiling(String pageName) {
    String methodName = "stopProfiling";
    try {
      String stop_profiling_cmd = ANDROID_HOME + "/platform-tools/" + shellCmd + " am profile stop " + app_process_id;
      Process process = Runtime.getRuntime().exec(stop_profiling_cmd);
      process.waitFor(5000, TimeUnit.MILLISECONDS);     // wait up to 5000ms for the profile stop command
      String data_file_path = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/trace_file/";
      File f = new File(data_file_path);
      // mkdir creates only the last level, so rbu_logs must already exist for this to succeed.
      if (!f.exists()) {
        f.mkdir();
      }

      String heapDumpfilePath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/" + "heapDump_file/";
      File heapDumpPath = new File(heapDumpfilePath);
      if (!heapDumpPath.exists()) {
        heapDumpPath.mkdir();
      }
      // The pull output is read to its end before waitFor, so the file is on disk before later
      // steps use it.
      String heap_file_cmd = ANDROID_HOME + "/platform-tools/adb -s " + realTimeDeviceTestingDataDto.getDeviceId() + " pull " + heapDumpFileName + " " + System.getenv("NS_WDIR") + "/logs/TR" +
        nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/heapDump_file/";
      rdtDebugLog.debugLog(className, "stopProfiling", "", "", " get_HeapDump_cmd : " + heap_file_cmd);
      process = Runtime.getRuntime().exec(heap_file_cmd);
      BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = "";
      String tempOutput = "";
      while ((line = br.readLine()) != null) {
        tempOutput += line;
      }
      rdtDebugLog.debugLog(className, "stopProfiling", "", "", " HeapDumpCmd Output : " + tempOutput);
      process.waitFor();

      // The trace file lands in trace_file, where generateProfilingData looks for it by its bare
      // name.
      String file_cmd = ANDROID_HOME + "/platform-tools/adb -s " + realTimeDeviceTestingDataDto.getDeviceId() + " pull " + profilingFileName + " " + System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/trace_file/";
      rdtDebugLog.debugLog(className, "stopProfiling", "", "", " get_ProfilingFile_cmd" + file_cmd);
      Process p1 = Runtime.getRuntime().exec(file_cmd);
      BufferedReader br1 = new BufferedReader(new InputStreamReader(p1.getInputStream()));
      String line1 = "";
      String tempOutput1 = "";
      while ((line1 = br1.readLine()) != null) {
        tempOutput1 += line1;
      }
      rdtDebugLog.debugLog(className, "stopProfiling", "", "", " ProfileTraceCmd Output : " + tempOutput1);
      p1.waitFor();
      // Parsing runs before the heap conversion, and both run only after both pulls have finished.
      generateProfilingData();
      convertHeap();
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in stopping profiling", e);
    }

  }

  /**
   * Strips the device folder, so /data/local/tmp/T_home+default+x.trace becomes
   * T_home+default+x.trace, the name adb pull gave the local copy.
   */
  private void generateProfilingData() throws Exception {
    String file_name = profilingFileName;
    if (file_name.indexOf("/data/local/tmp/") != -1) {
      file_name = file_name.split("/data/local/tmp/")[1];
    }

    String performance_trace_path = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/" + "performance_trace/devTool/";
    File peformance_file = new File(performance_trace_path);
    // mkdir creates only devTool, so performance_trace must already exist; onPageDone later checks
    // whether this folder is empty.
    if (!peformance_file.exists()) {
      peformance_file.mkdir();
    }
    String data_file_path = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/trace_file/" + file_name;
    // The parser is invoked through run() on the calling thread, so onPageDone waits for it.
    new StartTraceParsing(data_file_path).run();
  }

  /**
   * Runs hprof-conv on the pulled dump and writes the result beside it with a C prefix, e.g.
   * H_home+default+x.hprof gives CH_home+default+x.hprof; the command is not waited on.
   */
  private void convertHeap() {
    try {
      String heapDumpName = heapDumpFileName.substring(heapDumpFileName.lastIndexOf("/") + 1);

      String file = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + rdtNativeAppUtility.getPartitionId() + "/rbu_logs/" + "heapDump_file/";
      String heapDumpFilePath = file + heapDumpName;
      String heapC_fileName = file + "C" + heapDumpName;
      String heapC_fileCommand = ANDROID_HOME + "/platform-tools/hprof-conv " + heapDumpFilePath + " " + heapC_fileName;
      rdtDebugLog.debugLog(className, "convertHeap", "", "", "cmd :" + heapC_fileCommand);
      Runtime.getRuntime().exec(heapC_fileCommand);
      rdtDebugLog.debugLog(className, "convertHeap", "", "", "finished..");
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "convertHeap", "", "", "Exception in converting heap:", e);
    }
  }

  /**
   * The suffix ends with # and, in stopIOSRecording, the page id follows it directly.
   */
  private String getUniqueFileName() {
    // Append a unique id (nvm id, user id, sess inst, grp id) with the file name to identify the video files from multiple sessions
    return ("_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + "#");
  }

  /**
   * Saves the page's iOS recording, cuts it from second 0 to its whole-second length into a
   * per-page file, lists that file for the session and sets the last page's duration from the
   * video.
   */
  private void stopIOSRecording() {
    try {
      String base64String = ((IOSDriver) driver).stopRecordingScreen();

      // stopRecordingScreen returns the video as a Base64 string, decoded here into MP4 bytes.
      final byte[] decode = Base64.decodeBase64(base64String.getBytes());

      String file_suffix = getUniqueFileName();
      String tmpFile = "/tmp/tmp" + file_suffix + pageTiming.getUniquePageId() + ".mp4";
      String origFile = "/tmp/tmpOrig_" + pageTiming.getUniquePageId() + ".mp4";

      FileOutputStream fout = new FileOutputStream(origFile);
      ByteArrayOutputStream bout = new ByteArrayOutputStream(decode.length);
      bout.write(decode, 0, decode.length);
      bout.writeTo(fout);
      fout.close();
      rdtDebugLog.debugLog(className, "stopIOSRecording", "", "", "Page Start time = " + pageTiming.getPageStartTime() + " Get Page Duration " + pageTiming.getPageDuration() + "Video Length Actual " + getVideoLength(origFile));
      // The split tool is waited on, so tmpFile exists before it is listed; getVideoLength runs
      // ffmpeg again on each call.
      Runtime.getRuntime().exec(System.getenv("NS_WDIR") + "/bin/nsu_split_video -s " + 0 + " -t " + getVideoLength(origFile) + " -i " + origFile + " -d " + tmpFile).waitFor();

      // Opened in append mode, so each page adds one line to the same per-session list in ffmpeg
      // concat format.
      PrintWriter writer = new PrintWriter(new FileOutputStream("/tmp/file_" + file_suffix + ".txt", true));
      writer.println("file '" + tmpFile + "'");
      if (rdtLocalCSTUtility.arrayList.size() > 0) {
        // The length is in whole seconds and is turned into ms, e.g. 83 seconds gives 83000.
        rdtLocalCSTUtility.arrayList.get(rdtLocalCSTUtility.arrayList.size() - 1).setPageDuration(getVideoLength(origFile) * 1000);
        rdtDebugLog.debugLog(className, "stopScreenRecording", "", "", "inside if Page Timing arraylist -- " + rdtLocalCSTUtility.arrayList.get(rdtLocalCSTUtility.arrayList.size() - 1).getPageDuration());
        rdtDebugLog.debugLog(className, "stopScreenRecording", "", "", "inside if Page Name from array list -- " + rdtLocalCSTUtility.arrayList.get(rdtLocalCSTUtility.arrayList.size() - 1).getPageName());

      }
      writer.close();
    } catch (FileNotFoundException e) {
      rdtDebugLog.stackTraceLog(className, "stopIOSRecording", "", "", e.getMessage(), e);
    } catch (IOException e) {
      rdtDebugLog.stackTraceLog(className, "stopIOSRecording", "", "", e.getMessage(), e);
    } catch (InterruptedException e) {
      rdtDebugLog.stackTraceLog(className, "stopIOSRecording", "", "", e.getMessage(), e);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "stopIOSRecording", "", "", e.getMessage(), e);
    }
  }

  private int getVideoLength(String filename) throws Exception {

    // With no output file, ffmpeg prints the stream info, including the Duration line, to standard
    // error, which is why the error stream is read.
    Process process = Runtime.getRuntime().exec("ffmpeg -i " + filename);
    process.waitFor();
    String line = "";
    int videoLength = 0;
    BufferedReader stdInput = null;
    try {
      stdInput = new BufferedReader(new InputStreamReader(process.getErrorStream()));

    } catch (Exception e) {
      rdtDebugLog.debugLog(className, "getVideoLength", "", "", "Error in getting video size returning zero");
      // Returns 0 if the reader cannot be opened, the same value as when no Duration line is
      // found.
      return 0;
    }
    while ((line = stdInput.readLine()) != null) {
      if (line.contains("Duration")) {
        // ffmpeg prints a line such as "  Duration: 00:01:23.45, start: ..." and this keeps the
        // whole seconds: the comma split gives "  Duration: 00:01:23.45", the dot split gives
        // "  Duration: 00:01:23", and its colon fields 1 to 3 give 0 h, 1 min and 23 s, so 83.
        String[] duration = line.split(",")[0].split("\\.")[0].split(":");
        // Only the hours field is trimmed because it alone keeps the space that follows Duration:.
        videoLength = Integer.parseInt(duration[1].trim()) * 3600 + Integer.parseInt(duration[2]) * 60 + Integer.parseInt(duration[3]);
        break;
      }
    }
    stdInput.close();
    // destroy closes the streams of the process, which has exited.
    process.destroy();
    return videoLength;
  }

  /**
   * Send value to the editor with specific Id
   * 
   * @param pollTime Poll time to check element is exist or not
   * @param startTimeOut Timeout this is for fluent wait
   * @param options There are two option XPATH and ID both are optional but at least one should be
   *        present, values can be given with parameter variable
   * @return true if code run successfully else false
   * @throws Exception to be handle from the scripts
   */
  @Override
  public boolean sendKeys(int pollTime, int startTimeOut, String... options) throws Exception {
    // Options are matched by case-sensitive prefix; a later option of the same kind overwrites an
    // earlier one.
    String methodName = "sendKeys";
    try {
      rdtDebugLog.debugLog(className, methodName, "", "", "Input Arguments : pageName - " + pageName + ", polltime - " + pollTime +
          ", waitTime - " + startTimeOut + ", options " + options);

      String xpath = "", id = "";
      String value = "";
      for (String opt : options) {
        // XPATH and VALUE split at the first = only, so their values may contain =, but ID splits
        // at every =, so ID=a=b keeps just a.
        if (opt.startsWith("XPATH"))
          xpath = opt.split("=", 2)[1].trim();
        else if (opt.startsWith("ID"))
          id = opt.split("=")[1].trim();
        else if (opt.startsWith("VALUE"))
          value = opt.split("=", 2)[1].trim();
      }
      String idParamName = "", xpThParamName = "";
      // A non-empty parameter name is taken as the cue to evaluate the string through nsApi before
      // it is used.
      if (!xpath.equals("")) xpThParamName = rDTBrowserUtility.getParameterNameFromStr(xpath);
      if (!id.equals("")) idParamName = rDTBrowserUtility.getParameterNameFromStr(id);

      // The value is checked for a parameter even when it is empty.
      String valueParamName = rDTBrowserUtility.getParameterNameFromStr(value);

      if (!xpThParamName.equals("")) xpath = nsApi.ns_eval_string(xpath);
      if (!valueParamName.equals("")) value = nsApi.ns_eval_string(value);
      if (!idParamName.equals("")) id = nsApi.ns_eval_string(id);

      MobileElement element = null;


      // ID takes precedence: XPATH is tried only when no ID was given, not when the ID lookup
      // finds nothing.
      if (!id.equals("")) {
        element = waitForElementById(id, pollTime, startTimeOut);
      } else if (!xpath.equals("") && element == null) {
        element = waitForElementByXpath(xpath, pollTime, startTimeOut);
      }

      rdtDebugLog.debugLog(className, methodName, "", "", "XPATH : " + xpath + ", ID :" + id + ", VALUE : " + value);
      // A missing element skips typing but the method still returns true; only an exception gives
      // false.
      if (element != null) element.sendKeys(value);

      if (pageName != null && !pageName.trim().equals("")) {
      }

      return true;
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in onPageDone " + pageName, e);
      return false;
    }
  }

  /**
   * Click on Click xpath or Id
   * 
   * @param pollTime Poll time to check element is exist or not
   * @param startTimeOut Timeout this is for fluent wait
   * @param options There are two option XPATH and ID both are optional but at least one should be
   *        present, values can be given with parameter variable
   * @return true if code run successfully else false
   * @throws Exception to be handle from the scripts
   * 
   */
  @Override
  public boolean onClick(int pollTime, int startTimeOut, String... options) throws Exception {
    // Parsing, evaluation and the waits run outside the try, so an exception there reaches the
    // caller instead of returning false.
    String xpath = "", id = "";
    for (String opt : options) {
      if (opt.startsWith("XPATH")) {
        xpath = opt.split("=", 2)[1].trim();
      } else if (opt.startsWith("ID")) {
        id = opt.split("=")[1].trim();
      }
    }
    String xpNamePM = "", idParamName = "";
    if (!xpath.equals("")) xpNamePM = rDTBrowserUtility.getParameterNameFromStr(xpath);
    if (!xpNamePM.equals("")) xpath = nsApi.ns_eval_string(xpath);

    if (!id.equals("")) idParamName = rDTBrowserUtility.getParameterNameFromStr(id);
    if (!idParamName.equals("")) id = nsApi.ns_eval_string(id);

    MobileElement mobElement = null;
    // As in sendKeys, XPATH is used only when no ID was given.
    if (!id.equals("")) {
      mobElement = waitForElementById(id, pollTime, startTimeOut);
    } else if (!xpath.equals("") && mobElement == null) {
      mobElement = waitForElementByXpath(xpath, pollTime, startTimeOut);
    }

    try {
      if (pageName != null && !pageName.trim().equals("")) {
      }
      // The wait methods return null on timeout, so a missing element is logged and still counts
      // as success.
      if (mobElement == null) {
        rdtDebugLog.debugLog(className, "onClick", "", "", pageName + " element is null id :" + id + "xpath :" + xpath);
      } else {
        rdtDebugLog.debugLog(className, "onClick", "", "", pageName + " Going to click on element in onClickid :" + id + "xpath :" + xpath);
        mobElement.click();

      }
      return true;
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "onClick", "", "", "Exception in onClick method xpath :" + xpath + ", id = " + id, e);
      return false;
    }
  }

  /**
   * Click on popup close icon which get open
   * 
   * @param pollTime Poll time to check element is exist or not
   * @param startTimeOut Timeout this is for fluent wait
   * @param options There are two option XPATH and ID both are optional but at least one should be
   *        present, values can be given with parameter variable
   * @throws Exception to be handle from the scripts
   */
  @Override
  public void closePopup(int pollTime, int startTimeOut, String... options) throws Exception {

    // Unlike onClick and sendKeys, XPATH is also tried when the ID lookup returns null, so both
    // may be given as a fallback pair.
    try {
      String xpath = "", id = "";
      for (String opt : options) {
        if (opt.startsWith("XPATH"))
          xpath = opt.split("=", 2)[1].trim();
        else if (opt.startsWith("ID"))
          id = opt.split("=")[1].trim();
      }
      String xpNamePM = "";
      String idParamName = "";
      if (!xpath.equals("")) xpNamePM = rDTBrowserUtility.getParameterNameFromStr(xpath);
      if (!xpNamePM.equals("")) xpath = nsApi.ns_eval_string(xpath);
      if (!id.equals("")) idParamName = rDTBrowserUtility.getParameterNameFromStr(id);
      if (!idParamName.equals("")) id = nsApi.ns_eval_string(id);

      MobileElement mobElement = null;
      if (!id.equals(""))
        mobElement = waitForElementById(id, pollTime, startTimeOut);
      if (!xpath.equals("") && mobElement == null)
        mobElement = waitForElementByXpath(xpath, pollTime, startTimeOut);
      // Every failure, including a missing element, is logged only; the caller gets no signal.
      if (mobElement != null)
        mobElement.click();
      else
        rdtDebugLog.debugLog(className, "closePopup", "", "", "No such Element with id -" + id + ", xpath =" + xpath);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "closePopup", "", "", "Exception in closePopUp", e);
    }
  }

  @Override
  public void openUrl() {
    // Starts a new timing and HAR for the current page name with an empty url, replacing the
    // PageTiming from the earlier onPageStart.
    onPageStart(pageName, "");
  }

  @Override
  public void launchApp(String appName, String activityName) throws Exception {
    // Requires an Android driver, since the cast throws for any other; if several handles contain
    // NATIVE, the last one listed stays selected.
    for (String contextHandle : (Set<String>) ((AndroidDriver) driver).getContextHandles()) {
      if (contextHandle.contains("NATIVE")) {
        ((AndroidDriver) driver).context(contextHandle);
      }
    }

  }

  @Override
  public RemoteWebDriver getDeviceDriver() {
    // Returns null until onSessionStart has built the driver.
    return (RemoteWebDriver) driver;
  }

  /**
   * Polls every poll seconds for up to timeout seconds, ignoring NoSuchElementException, first
   * until the element exists and then until it is clickable, so it can wait up to twice the
   * timeout; on timeout the exception is logged and null returned.
   */
  public MobileElement waitForElementById(String elementId, int poll, int timeout) {
    String methodName = "waitForElementById";
    try {
      MobileElement mobElement = null;
      @SuppressWarnings("unchecked")
      FluentWait<WebDriver> wait = new FluentWait<WebDriver>(driver);
      wait.pollingEvery(poll, TimeUnit.SECONDS);
      wait.withTimeout(timeout, TimeUnit.SECONDS);
      wait.ignoring(NoSuchElementException.class);

      // FluentWait.until keeps polling while the function returns null, so a value returned here
      // is the found element.
      mobElement = wait.until(new Function<WebDriver, MobileElement>() {
        public MobileElement apply(WebDriver driver) {
          return (MobileElement) driver.findElement(By.id(elementId));
        }
      });
      // The second wait reuses the same poll and timeout settings, e.g. poll 1 and timeout 10
      // allow about ten checks per stage.
      mobElement = (MobileElement) wait.until(ExpectedConditions.elementToBeClickable(MobileBy.id(elementId)));

      if (mobElement != null) {
        return mobElement;
      } else {
        rdtDebugLog.debugLog(className, methodName, "", "", "found Null element by id :" + elementId);
        rDTDebugTrace.debugLog(nsApi, "Found Null element by id :" + elementId);

        return null;
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in waitForElementById for pageName " + pageName + " poll: " + poll + "timeout : " + timeout + " :- ", e);
    }
    return null;
  }

  /**
   * Same wait as waitForElementById with an XPath locator, but it waits only for the element to
   * exist, not for it to be clickable.
   */
  public MobileElement waitForElementByXpath(final String xperiment, int poll, int timeout) {
    String methodName = "waitForElementByXpath";
    try {
      MobileElement mobElement = null;
      @SuppressWarnings("unchecked")
      FluentWait<WebDriver> wait = new FluentWait<WebDriver>(driver);
      wait.pollingEvery(poll, TimeUnit.SECONDS);
      wait.withTimeout(timeout, TimeUnit.SECONDS);
      wait.ignoring(NoSuchElementException.class);

      mobElement = wait.until(new Function<WebDriver, MobileElement>() {
        public MobileElement apply(WebDriver driver) {
          return (MobileElement) driver.findElement(By.xpath(xperiment));
        }
      });

      if (mobElement != null) {
        return mobElement;
      } else {
        rdtDebugLog.debugLog(className, methodName, "", "", "found Null element by xpath :" + xperiment);
        rDTDebugTrace.debugLog(nsApi, "Found Null element by xpath :" + xperiment);
        return null;
      }
    } catch (Exception e) {
      // A timeout or any other failure is logged with the page name and wait settings, and null is
      // returned so callers treat it as not found.
      rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in waitForElementByXpath for pageName " + pageName + " poll: " + poll + "timeout : " + timeout + ":- ", e);
    }
    return null;
  }
}
