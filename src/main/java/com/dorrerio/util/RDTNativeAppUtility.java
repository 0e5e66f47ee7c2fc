/*
 * Captures a page's network traffic on a real-device test run and turns it into stats messages. It
 * starts a BrowserMob proxy and gives Selenium a proxy that points to it, then opens a new HAR for
 * each labelled action. On save it filters the HAR, writes it under the test run's
 * rbu_logs/harp_files directory, rewrites it, writes a pretty-printed copy and queues a
 * pipe-separated message that setRBUStats sends later. Helper processes (Appium and a connect
 * binary) are started with Runtime.exec, and their pids are kept so freeResource can signal their
 * children before it stops the proxy.
 */
package com.dorrerio.util;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.lightbody.bmp.BrowserMobProxyServer;
import net.lightbody.bmp.client.ClientUtil;
import net.lightbody.bmp.core.har.Har;
import net.lightbody.bmp.core.har.HarEntry;
import net.lightbody.bmp.core.har.HarLog;
import net.lightbody.bmp.proxy.CaptureType;

import org.openqa.selenium.Proxy;

import pac1.Bean.CmdExec;

import pacJnvmApi.NSApi;

/**
 * Holds one proxy, one partition lookup and one list of queued stats per instance; the proxy must
 * be started through initializeProxyServer or getSeleniumProxy before startProxyForAction, saveHar
 * or freeResource, which use it without a null check.
 */
public class RDTNativeAppUtility {
  private RDTDebugTrace rDTDebugTrace;
  private RDTDeviceTestingDataDto realTimeDeviceTestingDataDto;
  private NSApi nsApi;
  private String webClickFileList;
  private BrowserMobProxyServer proxy;
  /**
   * Built from the proxy; getSeleniumProxy takes null to mean the proxy server has not been set up
   * yet.
   */
  Proxy proxyselenium;
  /**
   * Root taken from the NS_WDIR environment variable; every log and HAR path below is built from
   * it.
   */
  private String workPath;
  private String sessId; 
  private String testId;
  /**
   * The value read from .curPartition, or the empty string when there is none; saveHar compares it
   * with "" to choose the output directory.
   */
  private Object partitionId;
  private RDTDebugLog rdtDebugLog = null; 
  private String className = "RDTNativeAppUtility";
  /**
   * Pids recorded by getPidOfProcess; stopAllProcess passes them all to a single pkill call.
   */
  private ArrayList<Long> processIds = new ArrayList<Long>();
  /**
   * Stays -1 until startBinaryToConnectBS records the binary's pid.
   */
  long binaryBS_processId = -1L;   //pid for binary process
  /**
   * The last saved page's overall time in milliseconds, from the earliest entry start to the
   * latest entry end.
   */
  private long overallTimeNew = 0;
  /**
   * Returns the value set in the constructor; the String overload below reads it from disk.
   */
  public Object getPartitionId() {
    return partitionId;
  }


  /**
   * Takes the session and test ids from nsApi as strings, then looks up the current partition in
   * the test run's log directory before opening its own debug log files.
   */
  public RDTNativeAppUtility(RDTDebugTrace rDTDebugTrace, RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi) {
    this.rDTDebugTrace = rDTDebugTrace;
    this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
    this.nsApi = nsApi;
    workPath = System.getenv("NS_WDIR");
    sessId = nsApi.ns_get_sessid() + "";
    testId = nsApi.ns_get_testid() + "";
    partitionId = getPartitionId(workPath + "/logs/TR" + testId + "/");
    this.rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true, nsApi);
  }

  /**
   * Same set-up as the other constructor, but it logs through a debug log the caller supplies.
   */
  public RDTNativeAppUtility(RDTDebugTrace rDTDebugTrace,
      RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi, RDTDebugLog rdtDebugLog) {
    this.rDTDebugTrace = rDTDebugTrace;
    this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
    this.nsApi = nsApi;
    workPath = System.getenv("NS_WDIR");
    sessId = nsApi.ns_get_sessid() + "";
    testId = nsApi.ns_get_testid() + "";
    partitionId = getPartitionId(workPath + "/logs/TR" + testId + "/");
    this.rdtDebugLog = rdtDebugLog;
  }


  /**
   * One message per processed HAR, appended by calcucateRBUStats and sent by setRBUStats; nothing
   * shown here clears it.
   */
  public ArrayList<String> rbuStatsArraylist = new ArrayList<String>();
  /**
   * Speed index values matched to rbuStatsArraylist by position.
   */
  public ArrayList<Integer> speedIndexArraylist = new ArrayList<Integer>();


  public ArrayList<Integer> getSpeedIndexArraylist() {
    return speedIndexArraylist;
  }
  public void setSpeedIndexArraylist(ArrayList<Integer> speedIndexArraylist) {
    this.speedIndexArraylist = speedIndexArraylist;
  }
  /**
   * Sends each queued message with its speed index after a pipe, so message M with index 1500 is
   * sent as "M|1500". An exception thrown while sending ends the loop, and later messages are not
   * sent.
   */
  public void setRBUStats() {
    try {
      for(int index = 0; index < rbuStatsArraylist.size(); index++) {
        String message_to_send = "";
        message_to_send = rbuStatsArraylist.get(index) + "|";
        try {
          // When there are fewer speed indexes than messages, get throws and "-1" is appended in
          // their place.
          String si = speedIndexArraylist.get(index) + "";
          message_to_send = message_to_send + si;
        }catch(Exception e) {
          message_to_send = message_to_send + "-1";
        }
        rdtDebugLog.debugLog(className,"setRBUStats", "", "", "For debugging purpose:- RBU Stats are "+message_to_send);
        nsApi.ns_send_rbu_stats(message_to_send);
      }
    } catch(Exception e) {
      rdtDebugLog.stackTraceLog(className,"setRBUStats", "", "", e.getMessage(), e);
    }
  }

  /**
   * Reads directory + ".curPartition" and returns the text after the first '=' on the first line
   * that starts with CurPartitionIdx, so "CurPartitionIdx=5" gives "5". It returns "" when the
   * file or that line is missing. It also returns "" when the line has nothing after '=' or
   * reading fails.
   */
  public String getPartitionId(String direcToFile) {
    try {
      File filePath = new File(direcToFile + ".curPartition");
      if (filePath.exists()) {
        String curPartitionData;
        BufferedReader br = new BufferedReader(new FileReader(filePath));
        while ((curPartitionData = br.readLine()) != null) {
          if (curPartitionData.startsWith("CurPartitionIdx")) {
            String[] curPartitionArray = curPartitionData.split("=");
            br.close();
            return curPartitionArray[1];
          }
        }
        br.close();
      }

      return "";
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className,"getPartitionId", "", "", e.getMessage(), e);
    }
    return "";
  }


  //This proxy is used for Selenium Driver
  public Proxy getSeleniumProxy(){
    // The first call starts the proxy server and later calls reuse it; if start-up failed, this
    // returns null and the next call tries again.
    if(proxyselenium == null) {
      initializeProxyServer();
    }
    return proxyselenium;
  }

  /**
   * Starts a BrowserMob proxy on the configured port with no added latency. It captures headers,
   * text and binary content, and cookies for both requests and responses, then derives the
   * Selenium proxy from it. Failures are only logged.
   */
  public void initializeProxyServer() {
    try {
      rdtDebugLog.debugLog(className, "initializeProxyServer", "", "", "Method Called.--------------------------------------------------------------");
      rdtDebugLog.debugLog(className, "initializeProxyServer", "", "", "Port -"+ realTimeDeviceTestingDataDto.getProxyPort() +"--------------------------------------------------------------");
      proxy = new BrowserMobProxyServer();
      proxy.start(realTimeDeviceTestingDataDto.getProxyPort());
      rdtDebugLog.debugLog(className, "initializeProxyServer", "", "", "Proxy start md called");
      Set<CaptureType> captureTypes = new TreeSet<CaptureType>();
      proxy.setLatency(0, TimeUnit.SECONDS);
      captureTypes.add(CaptureType.REQUEST_HEADERS);
      captureTypes.add(CaptureType.RESPONSE_HEADERS);
      captureTypes.add(CaptureType.REQUEST_CONTENT);
      captureTypes.add(CaptureType.RESPONSE_CONTENT);
      captureTypes.add(CaptureType.REQUEST_BINARY_CONTENT);
      captureTypes.add(CaptureType.RESPONSE_BINARY_CONTENT);
      captureTypes.add(CaptureType.REQUEST_COOKIES);
      captureTypes.add(CaptureType.RESPONSE_COOKIES);
      proxy.setHarCaptureTypes(captureTypes);

      rdtDebugLog.debugLog(className, "initializeProxyServer", "", "", "Proxy Server Started.");
      proxyselenium = ClientUtil.createSeleniumProxy(proxy);
      rdtDebugLog.debugLog(className, "initializeProxyServer", "", "", "Method Ended.--------------------------------------------------------------");
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className,"initializeProxyServer", "", "", e.getMessage(), e);
    }
  }

  /**
   * The HAR that saveHar writes: the proxy's. HarBuilder hands in the one it builds.
   */
  protected Har getHar() {
    return proxy.getHar();
  }

  /**
   * Starts a fresh HAR named after the label, so the next save holds only traffic captured after
   * this call.
   */
  public void startProxyForAction(String profileName) {
    rdtDebugLog.debugLog(className, "startProxyForAction", "", "", "Method Called for new Har proxy label - "+profileName);
    proxy.newHar(profileName);
  }

  
  /**
   * Set by the four-argument saveHar and cleared once saveHar has used it as the file name; while
   * null, a generated name is used.
   */
  String profileNameAvail = null;
  /**
   * Stores the profile name and passes it on; the three-argument call then uses it as the file
   * name, or har_file_name when there is no profile name.
   */
  public boolean saveHar(String har_file_name, String pageName, String browserType, String profileNameAvail){
    this.profileNameAvail = profileNameAvail;
    return saveHar(profileNameAvail == null || profileNameAvail.isEmpty() ? har_file_name : profileNameAvail, pageName, browserType);
  }
  
  /**
   * Filters the current HAR, writes it, then has calcucateRBUStats rewrite the file and queue a
   * stats message. It returns true once the file is written and processed. It returns false when
   * any step from writing onward throws, including when no HAR could be obtained.
   */
  public boolean saveHar(String har_file_name, String pageName, String browserType){
    try {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1) { //Full Logs
        rDTDebugTrace.debugLog(nsApi,"save Har initiated for Page- "+ pageName);
      }

      Har har = null;
      try {
        har = getHar();
        // Rebuild the log, keeping only entries that have a request and are not CONNECT requests.
        HarLog forceHarLog = new HarLog();

        forceHarLog.setBrowser(har.getLog().getBrowser());
        forceHarLog.setCreator(har.getLog().getCreator());
        forceHarLog.setComment(har.getLog().getComment());
        // Pages are copied as they are; only entries are filtered.
        har.getLog().getPages().forEach(page->
        {
          forceHarLog.addPage(page);
        });
        if(har != null){
          for(int i =0; i < har.getLog().getEntries().size();i++){
            // Entries without a request are dropped before getMethod is called on them.
            if(har.getLog().getEntries().get(i).getRequest() != null){
              if(!har.getLog().getEntries().get(i).getRequest().getMethod().equals("CONNECT")){
                forceHarLog.addEntry(har.getLog().getEntries().get(i));
              }
            }
          }
        }
        // The saved file and the stats come from this filtered copy; the proxy's own HAR object is
        // not replaced.
        har = new Har();
        har.setLog(forceHarLog);
        String stringHAR = har.toString();
        rdtDebugLog.debugLog(className, "saveHar", "", "", "HAR: " + stringHAR);

        if(har == null) {
          rdtDebugLog.debugLog(className, "saveHar", "", "", "har is null");
        }
        else {
          rdtDebugLog.debugLog(className, "saveHar", "", "", "har is not null");
        }
        
        
        
      } catch (Exception e) {
        rdtDebugLog.stackTraceLog(className,"saveHar", "", "", e.getMessage(), e);
      }



      //CalculateFilename.
      String filePath = workPath + "/logs/TR" + testId + "/";
      rdtDebugLog.debugLog(className, "saveHar", "", "", "filePath" + filePath);
      // Supplies the ids and local-time part of the generated file name.
      String value = calculateFileName(nsApi);


      //Har file goes to rbu_logs/harp_files, under the partition directory when there is one.
      String harName;
      if((this.profileNameAvail != null) && !(this.profileNameAvail.isEmpty())){
        harName = this.profileNameAvail;
        this.profileNameAvail = null;
      }
      else{
        // For page "Home" and har_file_name "h1" this gives "P_Home+h1+" followed by the
        // calculateFileName value and ".har".
        harName = "P_" + pageName+ "+" + har_file_name + "+" +value +".har";
      }
      rdtDebugLog.debugLog(className,"saveHar","","","harName :"+harName );
      try {
        String outputFile = "";
        
        
        // With no partition, files go straight under the test run directory; otherwise they go
        // under its partition subdirectory.
        if (partitionId.equals("")) {
          File logFolder = new File(filePath+"rbu_logs/");
          if(!logFolder.isDirectory()){
            // mkdir creates only the last directory, so the test run directory (and partition
            // directory) must already exist; otherwise opening the file below throws
            // FileNotFoundException and saveHar returns false.
            logFolder.mkdir();
          }
          outputFile = filePath + "rbu_logs/";
        }
        else {
          File logFolder = new File(filePath +partitionId+"/rbu_logs/");
          if(!logFolder.isDirectory()){
            logFolder.mkdir();
          }
          outputFile = filePath + partitionId+"/rbu_logs/";
        }



        File logFolder = new File(outputFile +"harp_files/");
        if(!logFolder.isDirectory()){
          logFolder.mkdir();
        }
        outputFile = outputFile + "harp_files/" + harName;

        FileOutputStream fos = new FileOutputStream(outputFile);
        // Writes the filtered HAR as JSON to the chosen path, replacing any file of the same name.
        har.writeTo(fos);
        fos.close();

        // Reads the file back from disk, so it must run after the stream is closed.
        calcucateRBUStats(outputFile, har, browserType);


        rdtDebugLog.debugLog(className,"saveHar","","","harName written:" );

        int status = 0;
        try{
          if (browserType.contains("safari-browser")) {
            status = 2;
          } else if (browserType.contains("chrome-browser")) {
            status = 1;
          } else if (browserType.contains("internet-explorer")) {
            status = 3;
          }
        }catch(Exception e){
          rdtDebugLog.stackTraceLog(className,"saveHar", "", "", e.getMessage(), e);
        }

        return true;
      } catch (Exception e) {
        rdtDebugLog.stackTraceLog(className,"saveHar", "", "", e.getMessage(), e);
      }
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className,"saveHar", "", "", e.getMessage(), e);
    }
    return false;
  }


  /**
   * Post-processes a written HAR file and turns the HAR's entries into one queued stats message.
   * It reads only the file's first line, changes it and writes back only that line. It then writes
   * a pretty-printed copy of the file beside it and derives counts, byte sums and times from the
   * in-memory HAR rather than from the rewritten file.
   */
  private void calcucateRBUStats(String inputHARFIlePath, Har har, String browserType) {
    //HAR FILE EDITING STARTS
    //Prepend cache provider and cache state keys to every serverIPAddress entry in the HAR file
    
    String ln_new = null;
    try {

      FileReader fr = new FileReader(inputHARFIlePath);
      BufferedReader br = new BufferedReader(fr);
      String ln_old = br.readLine(), ln = ln_old;
      br.close();

      // ln_new is set only when the key occurs; each "serverIPAddress" key is then preceded by
      // _cav_cache_provider "Origin" and _cav_cache_state "Hit".
      if(ln_old.contains("serverIPAddress"))
      {
        ln_new = "\"_cav_cache_provider\": \"Origin\","
            + "\"_cav_cache_state\": \"Hit\","
            + "\"serverIPAddress\"";
        rdtDebugLog.debugLog(className, "initializeProxyServer", "", "", "ln_new: " + ln_new);
      }
      //Remove the proxy's _error entries from the json
      if(ln_old.contains("_error")){
        // Each matched error field is removed together with its leading comma and replaced by a
        // space, keeping the JSON well formed. The host pattern accepts letters, digits, dots,
        // commas, colons and hyphens.
        ln = ln_old.replaceAll(",\"_error\":\"No response received\"", " ")
            .replaceAll(",\"_error\":\"Unable to connect to host\"", " ")
            .replaceAll(",\"_error\":\"Unable to resolve host: [a-z,A-Z,0-9,.,:,-]*\"", " ")
            .replaceAll("\"serverIPAddress\"", ln_new);
      }
      else{
        ln = ln_old.replaceAll("\"serverIPAddress\"", ln_new);
      }
      FileWriter fw = new FileWriter(inputHARFIlePath);
      BufferedWriter bw = new BufferedWriter(fw);
      bw.write(ln);
      bw.close();
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className,"calcucateRBUStats", "", "", e.getMessage(), e);
    }
    // Reads the rewritten file in full; on any failure the text stays empty.
    String text = "";
    BufferedReader br = null;   
    try {
      br = new BufferedReader(new FileReader(inputHARFIlePath));
      StringBuilder sb = new StringBuilder();
      String line = br.readLine();
      while (line != null) {
        sb.append(line);
        line = br.readLine();
      }
      text = sb.toString();
      br.close();
    } catch (Exception e) {
      try {
        br.close();
      } catch (Exception e2) {
        rdtDebugLog.stackTraceLog(className,"calcucateRBUStats", "", "", e.getMessage(), e2);
      }
      text = "";
    }
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    JsonParser jp = new JsonParser();
    JsonElement je = jp.parse(text);
    String prettyJsonString = gson.toJson(je);
    // The copy is the pretty-printed JSON wrapped as the call onInputData(...); on its own lines.
    String harFileInput = "onInputData(\n" + prettyJsonString + "\n);";
    // Appends "p" to the path, so "x.har" gives the copy "x.harp".
    String outputJSONPath = inputHARFIlePath + "p";
    BufferedWriter brWriter = null;
    try {
      brWriter = new BufferedWriter(new FileWriter(outputJSONPath));
      brWriter.write(harFileInput);
      brWriter.close();
    } catch (Exception e) {
      try {
        brWriter.close();
      } catch (Exception e2) {
        rdtDebugLog.stackTraceLog(className,"calcucateRBUStats", "", "", e.getMessage(), e2);
      }
    }


    // Several of these are never changed below and go into the message with these starting values.
    long secondResponseStartTime = -1;
    long firstResponseEndtime = -1;
    long overallTime = 0;
    int base64FaviconCount = -1;
    int downloadNoOfRequestRetransmitted = -1;
    int downloadNoOfRequestDropped = -1;
    int reqCount = 0;
    int downloadBytesReceived = 0;
    int downloadBytesTransmitted = 0;
    int successStatus = 0;
    int downloadJSBytesReceived = 0;
    int downloadHTMLBytesReceived = 0;
    int downloadIMGBytesReceived = 0;
    int downloadCSSBytesReceived = 0;
    int downloadTotalBytesReceived = 0;
    int downloadSocketExceed = 0;
    int downloadNoOfThreadExceed = -1;
    long dnsTiming = 0;
    int writeTime = 0;
    int readTime = 0;
    long earliestStartTime = 0;
    long latestEndTime = 0;
    int errorPage = 0;
    long firstEntryStartTime = 0;
    String browserTypeString = "0";
    
    // Counts come from the filtered HAR held in memory, so the cache keys added to the file do not
    // affect them.
    HarLog harlog= har.getLog();
    String browser ="";
    try{
      // If the HAR records no browser, the exception path falls back to the caller's browserType.
      browser = harlog.getBrowser().getName();
      rdtDebugLog.debugLog(className,"calcucateRBUStats", "","", "browserType"+ browserTypeString);
    }catch(Exception e){  
      rdtDebugLog.debugLog(className,"calcucateRBUStats", "","", "BrowserType was not obtained");
      browser = browserType;      
    }
    
    // Known names map to the codes "2", "1" and "3"; any other name sends the caller's browserType
    // unchanged, so browserType "4" with an unmatched name gives "4".
    if (browser.contains("safari-browser")) {
      browserTypeString = "2";
    } else if (browser.contains("chrome-browser")) {
      browserTypeString = "1";
    } else if (browser.contains("internet-explorer")) {
      browserTypeString = "3";
    }else{
      browserTypeString = browserType;
    }
    Iterator<HarEntry> harIT = harlog.getEntries().iterator();
    while (harIT.hasNext()) {
      HarEntry entry = harIT.next();
      // The first entry seeds the time window. It alone feeds dnsTiming, which sums its DNS,
      // connect, wait and receive times and counts non-positive values (HAR uses -1 for not
      // applicable) as 0.
      if (reqCount == 0) {
        firstEntryStartTime = entry.getStartedDateTime().getTime();
        earliestStartTime = entry.getStartedDateTime().getTime();
        latestEndTime = entry.getStartedDateTime().getTime() + entry.getTime();
        dnsTiming += entry.getTimings().getDns() > 0 ? entry.getTimings().getDns() : 0;
        dnsTiming += entry.getTimings().getConnect() > 0 ? entry.getTimings().getConnect() : 0;
        dnsTiming += entry.getTimings().getWait() > 0 ? entry.getTimings().getWait() : 0;
        dnsTiming += entry.getTimings().getReceive() > 0 ? entry.getTimings().getReceive() : 0;
      }
      // Later entries widen the window. For example, entries starting at 1000 ms lasting 300 and
      // at 1100 ms lasting 500 span 1000 to 1600, giving an overallTime of 600.
      if (reqCount >= 1) {
        earliestStartTime = earliestStartTime > entry.getStartedDateTime().getTime() ? entry.getStartedDateTime().getTime() : earliestStartTime;
        long stTime  = entry.getStartedDateTime().getTime() + entry.getTime() ;
        latestEndTime = latestEndTime < stTime ? stTime : latestEndTime;
      }
      reqCount++;
      // Received bytes add each response's body and header sizes; transmitted bytes add the
      // request's.
      downloadBytesReceived += entry.getResponse().getBodySize();
      downloadBytesReceived += entry.getResponse().getHeadersSize();
      downloadBytesTransmitted += entry.getRequest().getBodySize();
      downloadBytesTransmitted += entry.getRequest().getHeadersSize();
      String contentType = entry.getResponse().getContent().getMimeType();
      long contentSize = entry.getResponse().getBodySize();
      // Mime types match case-insensitively, and a type matching none of the four words adds
      // nothing to downloadTotalBytesReceived.
      if (contentType.toLowerCase().contains("javascript")) {
        downloadJSBytesReceived += contentSize;
      }
      if (contentType.toLowerCase().contains("html")) {
        downloadHTMLBytesReceived += contentSize;
      }
      if (contentType.toLowerCase().contains("image")) {
        downloadIMGBytesReceived += contentSize;
      }
      if (contentType.toLowerCase().contains("css")) {
        downloadCSSBytesReceived += contentSize;
      }
      downloadTotalBytesReceived = downloadHTMLBytesReceived + downloadCSSBytesReceived + downloadIMGBytesReceived + downloadJSBytesReceived;
      int status = entry.getResponse().getStatus();
      // The condition holds only for status 200 or 304; once any entry has one, successStatus
      // stays 1.
      if (status != 301 && status != 302 && status != 307 && status != 401 && status != 407
          && (status == 304 || status == 200)) {
        successStatus = 1;
      }
    }
    overallTime = latestEndTime - earliestStartTime;
    overallTimeNew = overallTime;
    // The field order fixes the message layout; -1 marks values not measured here, and the HAR file
    // path follows the read time.
    String finalData =
        firstResponseEndtime + "|" + secondResponseStartTime + "|" + overallTime + "|" + base64FaviconCount + "|" + downloadNoOfRequestRetransmitted + "|" + downloadNoOfRequestDropped + "|"
            + reqCount + "|" + -1 + "|" + downloadBytesReceived + "|" + downloadBytesTransmitted + "|" + downloadTotalBytesReceived + "|" + downloadJSBytesReceived + "|"
            + downloadCSSBytesReceived + "|" + downloadIMGBytesReceived + "|" + downloadSocketExceed + "|" + downloadNoOfThreadExceed + "|" + errorPage + "|" + dnsTiming + "|"
            + successStatus + "|" + writeTime + "|" + readTime + "|" + inputHARFIlePath + "|" + browserTypeString + "|" + firstEntryStartTime;

     
    // Appends the page status, device name and JS profiling value from nsApi to complete the
    // message.
    String message = finalData + "|" + nsApi.getPageStatus() + "|"+ nsApi.getRDTDeviceName() + "|" + nsApi.ns_get_js_profiling();
    rdtDebugLog.debugLog(className,"calcucateRBUStats","","","message : "+message);

    // Passed in whole seconds by integer division, so 2600 ms gives 2.
    nsApi.ns_set_page_loadTime(overallTimeNew / 1000);
    try {
      rdtDebugLog.debugLog(className,"ns_send_rbu_stats message","","",message);
      
      // Queued rather than sent; setRBUStats sends it with its speed index.
      rbuStatsArraylist.add(message);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className,"calcucateRBUStats", "", "", e.getMessage(), e);
    }

    //HAR FILE EDITING ENDS
  }

  /**
   * Builds the file-name part from the nsApi ids and the local time. The order is host id, date as
   * yyyy-MM-dd, time as HH-mm-ss, then nvm id, user id, session instance, page instance, a fixed
   * 0, group id, session id, page id and a trailing 0. Fields are joined by '+', '-' or '_' as
   * shown.
   */
  public String calculateFileName(NSApi nsApi){
    int group_id = nsApi.ns_get_host_id();
    int vectorId = nsApi.ns_get_nvmid();
    int clientId = nsApi.ns_get_userid();
    int sessionInstance = nsApi.ns_get_sessinst();
    int pageInstance = nsApi.ns_get_pageInstance();
    int groupId = nsApi.ns_get_groupid();
    int sessionId = nsApi.ns_get_sessid();
    int pageId = nsApi.ns_get_pageId();
    Date d1 = new Date();

    // Date counts months from zero and years from 1900, hence the +1 and +1900; each part below 10
    // gets a leading zero, so month 3 becomes "03".
    int month = d1.getMonth() + 1;
    String monthString;
    if(month < 10){
      monthString = "0" + month;
    }
    else{
      monthString = month + "";
    }

    int date = d1.getDate();
    String dateString;
    if(date < 10){
      dateString = "0" + date;
    }
    else{
      dateString = date + "";
    }

    int hours = d1.getHours();
    String hourString;
    if(hours < 10){
      hourString = "0" + hours;
    }
    else{
      hourString = hours + "";
    }

    int min = d1.getMinutes();
    String minString;
    if(min < 10){
      minString = "0" + min;
    }
    else{
      minString = min + "";
    }

    int sec = d1.getSeconds();
    String secString;
    if(sec < 10){
      secString = "0" + sec;
    }
    else{
      secString = sec + "";
    }

    String value = group_id + "+"
      + (d1.getYear() + 1900) + "-" + monthString + "-" + dateString + "+" + hourString + "-" + minString + "-" + secString + "+"
      + vectorId + "_" + clientId + "_" + sessionInstance + "_" + pageInstance + "_0_" + groupId + "_" + sessionId + "_" + pageId + "_"
      + 0;
    return value;
  }

  /**
   * Signals the helpers' child processes if any pids were recorded, then closes the current HAR
   * and stops the proxy.
   */
  public void freeResource() {
    rdtDebugLog.debugLog(className, "freeResource", "", "", "Method called to free resources.");
    if(processIds.size() > 0){
      stopAllProcess();
    }
    proxy.endHar();
    proxy.stop();
  }

  public BrowserMobProxyServer getBrowserMobProxy() {
    return proxy;
  }



  public void stopAllProcess() {
    String methodName = "stopAllProcess";
    try {
      // Sends TERM to each process whose parent is one of the recorded pids, all in one call, so
      // pids 101 and 202 give "pkill -TERM -P 101,202". The pid list is not cleared afterwards.
      String cmd = "pkill -TERM -P " + processIds.stream().map(Object::toString).collect(Collectors.joining(","));
      rdtDebugLog.debugLog(className, methodName, "", "", "Method Started.with kill cmd" + cmd);
      Runtime.getRuntime().exec(cmd);
      rdtDebugLog.debugLog(className, methodName, "", "", "Method Ended.");

    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, methodName, "", "", e.getMessage(), e);
    }
  }

  /**
   * Takes this host's first IP address from hostname -I piped to awk, keeping the last output
   * line. It then launches the connect binary with the user key, the proxy port, that host and an
   * id of NS_TEST_ plus the port, and finally records the binary's pid.
   */
  public void startBinaryToConnectBS(){
    String methodName = "startBinaryToCnnectBS";
    rdtDebugLog.debugLog(className,methodName,"","","startBinaryToCnnectBS method Started");
    try {
      String host=null;
      CmdExec cmd = new CmdExec();
      Vector<String> outBuffer = new Vector();
      String task = "hostname";
      String input = "-I | awk '{print $1}'";
      int exectionResult = 1;
      String usid="<user>"; String ps = "<password>";

      cmd.getResultByCommand (outBuffer, task, input, exectionResult,usid,ps);
      Iterator<String> iterator = outBuffer.iterator();
      while(iterator.hasNext()) {
        host = iterator.next();
      }
      rdtDebugLog.debugLog(className,methodName,"","","HOST: "+host);
      String binaryPath = "nsu_connect_with_BS_RDT";
      String userKey = " -k "+realTimeDeviceTestingDataDto.getUserKey();
      String port = userKey + " -p "+realTimeDeviceTestingDataDto.getProxyPort();
      String proxyhost = port+" -h "+host+" -i NS_TEST_" + realTimeDeviceTestingDataDto.getProxyPort();
      rdtDebugLog.debugLog(className,methodName,"","","Started BrowserStackBinary :"+ binaryPath + proxyhost);

      Process process = Runtime.getRuntime().exec(binaryPath + proxyhost);
      DataInputStream ds = new DataInputStream(process.getInputStream());
      String line;
      int j=0;
      // Logs at most five output lines and stops early at the ready message, so the method goes on
      // without waiting for that message beyond five lines.
      while((line=ds.readLine())!=null){
        j++;
        rdtDebugLog.debugLog(className,methodName,"","",""+line);
        if(line.equals("You can now access your local server(s) in our remote browser.") || j==5 ){
          break;
        }
      }
      binaryBS_processId = getPidOfProcess(process);
    }
    catch (Exception e) {
      rdtDebugLog.stackTraceLog(methodName,methodName,"","",e.getMessage(), e);
    }
  }


  public long getoverallTime(){
    return overallTimeNew;
  }
  /**
   * Gives -1 when the platform cannot tell the pid. Each pid found is added to processIds, which
   * stopAllProcess later uses.
   */
  public long getPidOfProcess(Process p) {
    String methodName = "getPidOfProcess";
    rdtDebugLog.debugLog(className, methodName, "", "", "Method called.");
    long pid = -1;

    try {
      pid = p.pid();
      processIds.add(pid);
      rdtDebugLog.debugLog(className, methodName, "", "", "Process Id - " + pid);
    } catch (Exception e) {
      pid = -1;
      rdtDebugLog.stackTraceLog(className, methodName, "", "", e.getMessage(), e);
    }
    return pid;
  }
  
  /**
   * Copies the rest of the stream on a background thread, appending it to the named file in the
   * test run's log directory until the stream ends. Each line is followed by two line separators,
   * so a blank line follows every copied line.
   */
  public void printAppuimLog(DataInputStream ds, String fileNm) {
    
    new Thread() {
      public void run() {
        try {
          //save appium log into logs/TRxx
          String FILENAME = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + fileNm;
          FileOutputStream fileOutputStream = new FileOutputStream(new File(FILENAME), true);
          String line=null;
          while((line = ds.readLine())!= null) {
            line = line + System.lineSeparator();
            byte[] contentInBytes = line.getBytes();
            fileOutputStream.write(contentInBytes);
            contentInBytes = System.lineSeparator().getBytes();
            fileOutputStream.write(contentInBytes);
          }
          fileOutputStream.close();
        } catch (FileNotFoundException ex) {
          ex.printStackTrace();
        } catch (IOException ex) {
         ex.printStackTrace();
        }
      }
    }.start();    
   }

  /**
   * Launches Appium on the configured port, records its pid, and reads its output up to the
   * listener-started line. After that, the rest of the output is either saved to a per-device file
   * or discarded on a separate thread.
   */
  public void startAppium () {
    try{
      String cmd = "appium -p "+realTimeDeviceTestingDataDto.getAppiumPort();
      Process process = Runtime.getRuntime().exec(cmd);
      // Recording the pid lets freeResource signal Appium's child processes later.
      getPidOfProcess(process);
      DataInputStream ds = new DataInputStream(process.getInputStream());
      String line;
      while((line = ds.readLine())!= null) {
        // The expected text ends with a space, so it matches only when more text follows "started"
        // on that line.
        if(line.contains("Appium REST http interface listener started ")) {
          rDTDebugTrace.debugLog(nsApi,"Appium started--"+ realTimeDeviceTestingDataDto.getAppiumPort());
          break;
        }
      }
      // Appium output ended before the listener started.
      if (line == null) {
        return;
      }
      //Appium log saved; else its output is still read, so that Appium never blocks on a full pipe.
      if (realTimeDeviceTestingDataDto.isEnableAppiumLog())
        printAppuimLog(ds, realTimeDeviceTestingDataDto.getDeviceName() + "_" + realTimeDeviceTestingDataDto.getAppiumPort() + "_" + nsApi.ns_get_userid() + ".txt");
      else
        new Thread(() -> {
          try {
            // Reads and discards the output until the stream ends.
            ds.transferTo(OutputStream.nullOutputStream());
          } catch (IOException e) {
            rdtDebugLog.stackTraceLog(className, "startAppium", "", "", e.getMessage(), e);
          }
        }).start();
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className,"startAppium", "", "", e.getMessage(), e);
    }
  }
}
