/*
 * Turns a recorded real-device test session into per-page results. It parses checkpoint files into
 * per-page lists, reads credentials and device settings from the RDT config, downloads the remote
 * session video and native-app logs, and cuts that video into page videos with snapshots and a
 * speed index per page. The usual order is downloadVideoForSession first, which saves the video
 * and sets nativeAppVideoOffset, then splitClipIntoPageVideo, which cuts page clips either by
 * detected separator frames or from a time offset. Each clip path is appended to the list file
 * named by webClickFileList, the clips are joined back into the session video with ffmpeg, and
 * speedIndexArraylist goes to a HAR builder or native-app utility. Almost every method catches and
 * logs its own exceptions and returns an empty or default value.
 */
package com.dorrerio.util;

import com.dorrerio.dto.RDTAboutBlankStartEndDTO;
import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.dto.RDTPageStartEndDto;
import com.dorrerio.localRDT.RDTLocalAppiumSession;
import com.dorrerio.localRDT.RDTLocalCSTSession;
import com.dorrerio.rdt.RDTAppiumSession;
import com.dorrerio.rdt.RDTCSTSession;
import com.dorrerio.rdt.RDTSession;
import com.dorrerio.selenium.chromedriver.HarBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.openqa.selenium.WebDriver;

import pac1.Bean.CmdExec;
import pac1.Bean.Config;

import pacJnvmApi.NSApi;

/**
 * Instances carry state between calls: webClickFileList, nativeAppVideoOffset and
 * speedIndexArraylist are filled by one method and read by another, so calls for different
 * sessions on one instance share them, and speedIndexArraylist is never cleared here.
 */
public class RDTBrowserUtility 
{
  private RDTDebugTrace     rDTDebugTrace;
  private RDTDeviceTestingDataDto realTimeDeviceTestingDataDto;
  private NSApi       nsApi;
  /**
   * Path of the text file that lists page clips as "file <path>" lines for the ffmpeg concat step;
   * assigned by splitClipIntoPageVideo or splitVideoPageWiseOnOffset before any clip is appended,
   * and read again by joinPageVideos, which adds ".mp4" to name the joined output.
   */
  private String webClickFileList;
  /**
   * Seconds between session start and app launch, taken from the appium logs in
   * downloadVideoForSession; stays 0 until then, and becomes -1 when the logs cannot be fetched or
   * the two timestamps are not found.
   */
  private int nativeAppVideoOffset;
  /**
   * Assigned in the constructor; every catch block here writes its stack trace through it, so a
   * null value would make error handling itself throw.
   */
  private RDTDebugLog rdtDebugLog = null;
  /**
   * Tag passed as the first argument of every rdtDebugLog call so log lines can be traced to this
   * class.
   */
  private String className = "RDTBrowserUtility";

  //speed index of each page video
   public ArrayList<Integer> speedIndexArraylist = new ArrayList<Integer>();
    

   
  /**
   * Loads the native OpenCV library when the class is first used, because createSpeedIndex calls
   * into it; if NS_WDIR is unset or the library is missing, class initialization fails with an
   * error before any instance exists.
   */
  static
  {  
    System.load(System.getenv("NS_WDIR") + "/thirdparty/lib/libopencv_java.so"); 
  }

  /**
   * The DTO given here is the one whose debug level gates the rDTDebugTrace messages throughout
   * the class, even in methods that receive a different DTO as a parameter.
   */
  public RDTBrowserUtility(RDTDebugTrace rDTDebugTrace, RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi, RDTDebugLog rdtDebugLog)
  {
    this.rDTDebugTrace = rDTDebugTrace;
    this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
    this.nsApi = nsApi;
    this.rdtDebugLog = rdtDebugLog;
  }

  //method to parse user passed checkpoint path and create a map of checkpoint
  public HashMap<String, ArrayList<RDTCheckPointDto>> getCheckPointHashMap(String checkPointFilePath)
  {    
    // Starts empty so that a missing file or any parsing error still yields a usable, empty map
    // rather than null.
    HashMap<String, ArrayList<RDTCheckPointDto>>  checkPointDtoListHashMap = new HashMap<String, ArrayList<RDTCheckPointDto>> ();
    try
    {
      File checkPointFile = new File(checkPointFilePath);
      // A missing checkpoint file is not an error: the caller simply gets no checkpoints.
      if(!checkPointFile.exists())
        return checkPointDtoListHashMap;
      checkPointDtoListHashMap = readFileAndGetCheckPointMap(checkPointFilePath);
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: in creating checkpoint map. Error msg = "+ e.getMessage());
      rdtDebugLog.stackTraceLog(className, "getCheckPointHashMap", "", "", e.getMessage(), e);
    }
    return checkPointDtoListHashMap;
  }

  //create maps and add into single map with key page name
  private HashMap<String, ArrayList<RDTCheckPointDto>> readFileAndGetCheckPointMap(String checkPointFilePath)
  {
    HashMap<String, ArrayList<RDTCheckPointDto>>  checkPointDtoListHashMap = new HashMap<String, ArrayList<RDTCheckPointDto>> ();
    BufferedReader bf;
    String line = "";
    try
    {
      // The reader is closed only when the whole file parses without an exception.
      bf = new BufferedReader(new FileReader(new File(checkPointFilePath)));
      while( (line = bf.readLine()) != null)
      {
        // Blank lines and lines starting with "//" are skipped; any other line that does not begin
        // with nsl_web_find is ignored as well.
        if(line.trim().equals("") || line.startsWith("//"))
          continue;
        if(line.startsWith("nsl_web_find"))
        {
          // The text is whatever lies between TEXT=" and the next ", PAGE="; for
          // nsl_web_find(TEXT="Welcome", PAGE=home, FAIL=FOUND, ActionOnFail=STOP); it is Welcome.
          // A line lacking either marker makes substring throw, which abandons the rest of the
          // file and keeps only pages added so far.
          String cpText = line.substring(line.indexOf("TEXT=\"") + 6, line.indexOf("\", PAGE="));
          // Defaults used when the line gives no ActionOnFail or FAIL argument.
          String actionOnFail = "CONTINUE";
          String status = "NOTFOUND";
          String pageName = "";
          if(line.contains(", ActionOnFail="))
          {
            // 15 is the length of ", ActionOnFail=", so the value runs from just after the equals
            // sign to the next ");"; in the example line it is STOP.
            int index = line.indexOf(", ActionOnFail=") + 15;
            actionOnFail = line.substring(index, line.indexOf(");", index));
          }
          if(line.contains(", FAIL="))
          {
            // 7 is the length of ", FAIL=", and the value ends at the next comma, so FAIL is read
            // only when another argument follows it; in the example line it is FOUND.
            int index = line.indexOf(", FAIL=") + 7;
            status = line.substring(index, line.indexOf(",", index));
          }
          // PAGE=* files the checkpoint once under the shared key All_Pages_checkPoint* and skips
          // the per-page keys below.
          if(line.contains(", PAGE=*"))
          {
            addDtoToList(checkPointDtoListHashMap, cpText, "All_Pages_checkPoint*", cpText, actionOnFail, status);
            continue;
          }
          // The split is on every comma, so each PAGE= argument on the line adds the checkpoint to
          // that page's list, and one line can serve several pages.
          String[] str = line.split(",");
          for(int i = 0; i < str.length; i++)
          {
            if(str[i].contains("PAGE="))
            {
              // The end index comes from the untrimmed token, and the -1 offsets the single
              // leading space that trim removed: for " PAGE=home);" the index of ");" is 10, so
              // substring(5, 9) of "PAGE=home);" is home.
              if(str[i].contains(");"))
                pageName = str[i].trim().substring(5, str[i].indexOf(");") - 1);
              else
                pageName = str[i].trim().substring(5);
              // cpText is passed twice, as the checkpoint string and as the end delimiter
              // argument.
              addDtoToList(checkPointDtoListHashMap, cpText, pageName, cpText, actionOnFail, status);
            }
          }
        }
      }
      bf.close();
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: in parsing checkpoint string.Error msg = "+ e.getMessage());
      rdtDebugLog.stackTraceLog(className, "readFileAndGetCheckPointMap", "", "", e.getMessage(), e);
    }
    return checkPointDtoListHashMap;
  }

  //create map with key page name and list of checkpoint dto
  private void addDtoToList(HashMap<String, ArrayList<RDTCheckPointDto>> map, String checkPointline, String pageName, String endTxtDelim, String actionOnFail, String fail)
  {
    String txt = "";
    try
    {
      txt = pageName;
      // The page name is the map key; its list is created on first use, and a repeated checkpoint
      // for the same page is appended again as a second entry.
      ArrayList<RDTCheckPointDto> list = map.get(txt);
      if(list == null)
      {
        list = new ArrayList<RDTCheckPointDto>();
        map.put(txt, list);
      }
      RDTCheckPointDto rDTCheckPointDto = new RDTCheckPointDto();
      rDTCheckPointDto.setCheckPointStr(checkPointline);
      rDTCheckPointDto.setActionOnFail(actionOnFail);
      rDTCheckPointDto.setFail(fail);
      list.add(rDTCheckPointDto);
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: in adding checkpoint dto to list. Error msg = "+ e.getMessage());
      rdtDebugLog.stackTraceLog(className, "addDtoToList", "", "", e.getMessage(), e);
    }
  }

  //get response in given filepath when url is provided
  public static boolean getResponse(String url, String filePath) throws Exception
  {
    // Reads and writes in 1024-byte chunks.
    int size = 1024;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    URL conn = null;
    URLConnection URLConn = null;
    conn = new URL(url);

    // The target file is created before the connection opens, so it exists even when the download
    // later fails.
    File file = new File(filePath);
    if(!file.exists())
      file.createNewFile();

    try
    {
    // Opening the stream truncates the file, so every retry from downloadVideo starts from an
    // empty file.
    outputStream = new BufferedOutputStream(new FileOutputStream(filePath));
    URLConn = conn.openConnection();
    inputStream = (InputStream) URLConn.getInputStream();
    byte[] buffer = new byte[size];
    int length;
    while((length = inputStream.read(buffer)) != -1)
    {
      // Each chunk is decoded with the platform charset only to look for the XML declaration; the
      // bytes written are the raw chunk.
      String checkData = new String(buffer, 0, length);

      //an xml response means the file is not available yet
      if(checkData.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
        throw new FileNotFoundException();

      { 
        outputStream.write(buffer, 0, length);
      }
    }
    }
    finally
    {
    // Both streams are closed even when the XML check throws, leaving whatever chunks came before
    // it in the file.
    if(inputStream != null)
      inputStream.close();
    if(outputStream != null)
      outputStream.close();
    }
    // Returns true on every normal exit; failure is signalled only by exceptions, which
    // downloadVideo relies on to decide whether to retry.
    return true;
  }

  //get page video name format 
  public String getClipNameFormat(NSApi nsApi)
  {
    int nvmId;
    int userId;
    int sessInst;
    int pageInst;
    int pageId;
    int groupId;
    int sessId;
    String imageClipFormat = "";
    try
    {
      nvmId = nsApi.ns_get_nvmid();
      userId = nsApi.ns_get_userid();
      sessInst = nsApi.ns_get_sessinst();
      pageInst = nsApi.ns_get_pageInstance();
      groupId = nsApi.ns_get_groupid();
      sessId = nsApi.ns_get_sessid();
      pageId = nsApi.ns_get_pageId();
      // The four %d slots match the four arguments createClipFromPageVideo passes to
      // String.format; with ids nvm 1, user 2, sessInst 3, pageInst 4, group 5, sess 6, page 7 the
      // format is video_clip_1_2_3_4_0_5_6_7_0_%d_%d_%d_%d_100_0_0.jpeg, and image index 4 of size
      // 2048 becomes ..._0_4_400_2048_100_0_0.jpeg. An NSApi failure returns an empty string.
      imageClipFormat = "video_clip_" + nvmId + "_" + userId + "_" + sessInst + "_" + pageInst + "_0_" + groupId + "_" + sessId + "_" + pageId + "_0_" + "%d_%d_%d_%d_100_0_0.jpeg";
    }
    catch(Exception ex)
    {
    rdtDebugLog.stackTraceLog(className, "getClipNameFormat", "", "", ex.getMessage(), ex);
    }
    return imageClipFormat;
  }

  //execute command
  public Process executeCommand(String command)
  {
   // Waits for the command, bounded by the timeout in the two-argument overload.
   return executeCommand(command, true);
  }

  
  /**
   * The command is split on whitespace and started without a shell, so pipes or redirects are not
   * interpreted and a path containing spaces turns into several arguments.
   */
  public Process executeCommand(String command, boolean waitForExit)
  {
    Process p = null;
    try
    {
      rdtDebugLog.debugLog(className, "executeCommand", "", "", "command to Execute :" + command);
      // The output is not read, so it is discarded: a full pipe would block the command.
      p = new ProcessBuilder(command.trim().split("\\s+")).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
      if (waitForExit)
      {
        // Waits at most 60 seconds; a command still running then is left running and its Process
        // is returned all the same.
        p.waitFor(60000, TimeUnit.MILLISECONDS);
      }
      rdtDebugLog.debugLog(className, "executeCommand", "", "", "command executed successfully.");
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "executeCommand", "", "", e.getMessage(), e);
    }
    // Null only when logging or starting the process threw; the callers in this class ignore the
    // returned Process.
    return p;
  }

  /**
   * Array form: each element reaches the program as exactly one argument, with no splitting, which
   * keeps values such as the user name and key pair intact.
   */
  public Process executeCommand(String[] command, boolean waitForExit)
  {
    Process p = null;
    try
    {
      // Only the program name is logged, so later arguments such as credentials stay out of the
      // debug log.
      rdtDebugLog.debugLog(className, "executeCommand", "", "", "command to Execute :" + command[0]);
      p = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
      if (waitForExit)
      {
        p.waitFor(60000, TimeUnit.MILLISECONDS);
      }
      rdtDebugLog.debugLog(className, "executeCommand", "", "", "command executed successfully.");
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "executeCommand", "", "", e.getMessage(), e);
    }
    return p;
  }

  /**
   * Accepts only absolute http or https URIs that have a host; null, unparsable text, relative
   * paths and other schemes all give false.
   */
  private static boolean isHttpUrl(String url)
  {
    if(url == null)
      return false;
    try
    {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      return uri.isAbsolute() && uri.getHost() != null && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }
    catch(URISyntaxException e)
    {
      return false;
    }
  }

  public void splitClipIntoPageVideo(long driverInitializeStartTime, String sessionId , NSApi nsApi, String pageStartPartition, LinkedHashMap<String, RDTPageStartEndDto> linkedMap)
  {   
    // Passes no HAR builder or native-app utility, so the speed indexes are collected but handed
    // to nobody.
    splitClipIntoPageVideo( driverInitializeStartTime, sessionId , nsApi, pageStartPartition, linkedMap, null, null);
  }
  //split page wise video and calling create speed index method
  public void splitClipIntoPageVideo(long driverInitializeStartTime, String sessionId , NSApi nsApi, String pageStartPartition, LinkedHashMap<String , RDTPageStartEndDto> linkedMap, HarBuilder harObj, RDTNativeAppUtility rdtNativeAppUtility)
  {
    if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
    {
      rDTDebugTrace.debugLog(nsApi, "splitClipIntoPageVideo method called. driverInitializeStartTime - " + driverInitializeStartTime + ", sessionId - " + sessionId + ", pageStartPartition - " + pageStartPartition+", linkedMap size - "+linkedMap.size());   
    }
    try
    {     
      String testId = nsApi.ns_get_testid()+"";
      String workDir  = System.getenv("NS_WDIR");
      // Same directory and session_video name pattern that downloadVideoForSession uses when
      // saving the video, so this locates the downloaded file.
      String vDir = workDir + "/logs/TR"+testId+"/"+pageStartPartition+"/rbu_logs/sessionVideos/";
      String vFileName = vDir +"session_video_"+ nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4";
      String sessionLogFileName = "session_video_"+ nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + ".mp4";

      // The frame folder name carries the current time in milliseconds, giving each call its own
      // new folder.
      String tempFolderPathStr = workDir + "/logs/TR"+testId+"/"+pageStartPartition+"/rbu_logs/sessionVideos/image_"+System.currentTimeMillis();
      File tempFolderPath = new File(tempFolderPathStr);
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "pageVideoFolder - " + tempFolderPathStr);
      // Splitting runs only when the frame folder did not exist yet; the speed-index handoff below
      // runs either way.
      if(!tempFolderPath.exists())
      {
        tempFolderPath.mkdirs(); 
        // The session video is first turned into frames, which the separator and offset detectors
        // below scan.
        executeCommand("nsu_split_video_to_img -p "+vFileName+" -f 1 -i " +tempFolderPathStr);
        int imageOffsetTime = 0;
        RDTClipStartTimeDetails clipStartTimeDetails = new RDTClipStartTimeDetails();
        String locationUrl = System.getenv("NS_WDIR") + "/RDT/";
        String deviceName = realTimeDeviceTestingDataDto.getDeviceName().trim().toLowerCase();
        rdtDebugLog.debugLog(className, "splitClipIntoPageVideo", "", "","Mode : " + realTimeDeviceTestingDataDto.getMode());
        // URL-script mode finds separator frames in the session video and expects one separator
        // run per page.
        if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.URLTYPESCRIPT)
        {
          ArrayList<RDTAboutBlankStartEndDTO> imageAboutList = clipStartTimeDetails.getStartTimeRDT(tempFolderPathStr + "/", locationUrl, deviceName, realTimeDeviceTestingDataDto);//file path and device name
          if(imageAboutList.size() > 0)
          {
            rdtDebugLog.debugLog(className, "splitClipIntoPageVideo", "", "","imageAboutList.size() - " + imageAboutList.size()+", linkedMap.size() - "+linkedMap.size());
            // Only when the separator count equals the page count are clips cut, pairing the i-th
            // separator with the i-th page in map insertion order; any mismatch cuts nothing and
            // adds no speed indexes.
            if(imageAboutList.size() == linkedMap.size())
            {
              // A fresh list file is named before createVideoPageWise appends clip paths to it,
              // and joinPageVideos reads it afterwards.
              webClickFileList = System.getenv("NS_WDIR") + "/logs/TR"+testId+"/"+pageStartPartition+"/rbu_logs/sessionVideos/test_" + System.currentTimeMillis();
              createVideoPageWise(driverInitializeStartTime, linkedMap, sessionLogFileName, vFileName, imageAboutList);
              joinPageVideos(vFileName);
            }
          }         
        }
        else if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.CLICKTYPESCRIPT)
        {
          // Click-script mode derives one offset from the frames and then cuts pages back to back
          // from it.
          imageOffsetTime = RDTClipOffsetTimeDetails.getVideoOffSetTime(tempFolderPathStr + "/", locationUrl, deviceName, realTimeDeviceTestingDataDto);
          rdtDebugLog.debugLog(className, "splitClipIntoPageVideo", "", "","CLICKTYPESCRIPT Last about blank offset - " +imageOffsetTime);   
          splitVideoPageWiseOnOffset(driverInitializeStartTime, linkedMap, sessionLogFileName, vFileName, imageOffsetTime);
        }
        else if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP)
        {          
          // Native-app mode uses the offset saved by an earlier downloadVideoForSession call,
          // forced to 0 when the browser name is ios; a -1 from failed log parsing is passed on
          // unchanged.
          int offset = nativeAppVideoOffset;
          
          if(realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("ios"))
            offset = 0;
          
          rdtDebugLog.debugLog(className, "splitClipIntoPageVideo", "", "","offset time" + offset);
          splitVideoPageWiseOnOffset(driverInitializeStartTime, linkedMap, sessionLogFileName, vFileName, offset);
        }
        
      }
      // A HAR builder takes precedence; the native-app utility gets the list only when no HAR
      // builder is given.
      if(harObj != null)
      {
        harObj.setSpeedIndexArraylist(speedIndexArraylist);
        harObj.setRBUStats(); 
      }
      else          if(rdtNativeAppUtility != null)
      {
        rdtNativeAppUtility.setSpeedIndexArraylist(speedIndexArraylist);
        rdtNativeAppUtility.setRBUStats();
      }
      
      
    }

    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "splitClipIntoPageVideo", "", "", e.getMessage(), e);
    }

  }

  //get session video here
  public void downloadVideoForSession(NSApi nsApi, String sessionURL, RDTDeviceTestingDataDto rDTDeviceTestingDataDto, long driverInitializeStartTime, String pageStartPartition)
  {
    Response response;
    Object responseBody;
    int retryCount = 0;
    Map sessionUrlObj, resp;
    String videoUrl = null;
    String appium_logs_url = null;
    String filePath = "";
    // The HTTP client is closed in the finally block whatever the outcome.
    Client client = ClientBuilder.newBuilder().build();
    try
    {
      // The session-details endpoint is built from the session id; native-app mode switches to the
      // app automation variant of the same endpoint.
      String SESSION_API = "https://api.browserstack.com/automate/sessions/" + sessionURL + ".json";
      if(rDTDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP)
      {
        SESSION_API = "https://api.browserstack.com/app-automate/sessions/" + sessionURL + ".json";
      }
      // user:key encoded in Base64 forms the HTTP Basic Authorization header value; getBytes uses
      // the platform charset.
      String userKey = rDTDeviceTestingDataDto.getUserName() + ":" + rDTDeviceTestingDataDto.getUserKey();
      String encoding = new String(Base64.encodeBase64(userKey.getBytes()));
      rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","Getting browser vodeo - " + SESSION_API);
      // Polls once a second until the session reports a video URL with status done or timeout.
      // Only responses without a video URL or status, and non-200 responses, count toward the
      // 120-retry limit; a response with a URL and any other status does not count.
      while(true)
      {
        WebTarget myResource = client.target(SESSION_API);
        Invocation.Builder invocationBuilder = myResource.request(MediaType.APPLICATION_JSON).header("Authorization", "Basic " + encoding);
        response = invocationBuilder.get(Response.class);
        rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","The response - " + response.getStatus());
        if(response.getStatus() == 200)
        {
          responseBody = response.readEntity(HashMap.class);
          rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","sessionUrlObj -- " + responseBody);
          resp = (HashMap)responseBody;
          sessionUrlObj = (Map)resp.get("automation_session");
          // Both a video URL and a status are needed before the status is checked for completion.
          if(sessionUrlObj.get("video_url") != null && sessionUrlObj.get("status") != null)
          {
            videoUrl = sessionUrlObj.get("video_url").toString();
            if(sessionUrlObj.get("appium_logs_url") != null)
            {
              appium_logs_url = sessionUrlObj.get("appium_logs_url").toString();
            }
            if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
              rDTDebugTrace.debugLog(nsApi, "videoUrl = " + videoUrl.toString());

            // Breaking here is the only exit that keeps videoUrl set; every other loop exit leaves
            // it null.
            if(sessionUrlObj.get("status").toString().equalsIgnoreCase("done") || sessionUrlObj.get("status").toString().equalsIgnoreCase("timeout"))
              break;

          }
          else if(retryCount < 120)
          {
            //session is in queued or running state, wait for MAX 120 retries
            retryCount += 1;
          }
          else
          {
            break;
          }
          // Reached for a session that is still running or that lacks a URL, before the next poll.
          Thread.sleep(1000);
          // Cleared so that a URL from an unfinished session is never used if the retry limit ends
          // the loop.
          videoUrl = null;
          rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","going to retry video url not found in response." + sessionUrlObj.get("status"));
        }
        else if(retryCount < 120)
        {
          //the API refused the request (e.g. rate limit), wait for MAX 120 retries as well
          retryCount += 1;
          // A non-200 answer is retried on the same one-second, 120-attempt budget.
          Thread.sleep(1000);
        }
        else
        {
          break;
        }
      }
      // Path shared with splitClipIntoPageVideo; mkdir creates only the last level, so the
      // partition's rbu_logs directory must already exist.
      filePath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" +pageStartPartition + "/rbu_logs/sessionVideos/";
      File file = new File(filePath);
      if(!file.exists())
      {
        file.mkdir();
      }

      filePath = filePath + "session_video_" + nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_"
            + nsApi.ns_get_sessid() + ".mp4";
      rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","The videoUrl - " + videoUrl);
      rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","The videoFilePath - " + filePath);
      // With a null videoUrl the URL constructor in getResponse throws, downloadVideo logs it and
      // stops, and no video file is written.
      downloadVideo(videoUrl, filePath);
      // Native-app sessions also fetch the app profile and the appium logs that yield
      // nativeAppVideoOffset.
      if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP)
      {
        //download app profile and logs from here and dont put into utility
        String logPath = System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" +pageStartPartition+ "/rbu_logs/";
        String fileID =  nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_"
            + nsApi.ns_get_sessid(); 
        String appProfilePath = logPath + "/appProfile";
        new File(appProfilePath).mkdirs();
        String appProfileFileName = appProfilePath + "/profile_" + fileID + ".json";        
        // A null or non-http appium log URL throws here, so the profile download and offset lookup
        // are skipped and nativeAppVideoOffset keeps its earlier value.
        if(!isHttpUrl(appium_logs_url))
          throw new IllegalArgumentException("Invalid appium logs url - " + appium_logs_url);
        // Replaces the last path segment of the log URL: a URL ending in .../logs/appium.log
        // becomes .../logs/appprofiling.json.
        String new_appLogsURL = appium_logs_url.substring(0, appium_logs_url.lastIndexOf("/") + 1) + "appprofiling.json";
        rdtDebugLog.debugLog(className, "downloadAppProfile", "", "","url:" + new_appLogsURL + ", file :" + appProfileFileName);
        String[] appProfileDownloadCMD = {"curl", "-u", userKey, new_appLogsURL, "-o", appProfileFileName};
        // Not waited on, so the profile download runs while the appium logs are fetched.
        executeCommand(appProfileDownloadCMD, false);
        rdtDebugLog.debugLog(className, "getOffsetFromAppiumLogs", "", "","Download Link : " + new_appLogsURL);
        nativeAppVideoOffset = getOffsetFromAppiumLogs(appium_logs_url, nsApi, pageStartPartition);
        rdtDebugLog.debugLog(className, "downloadVideoForSession", "", "","nativeAppVideoOffset :" + nativeAppVideoOffset);       
      }
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Error: in creating video. Error msg = " + e.getMessage() + "videoUrl = " + videoUrl + ", videoFilePath = " + filePath);
      rdtDebugLog.stackTraceLog(className, "downloadVideoForSession", "", "", e.getMessage(), e);
    }
    finally
    {
      client.close();
    }
  }

  //downlaod video here via session video url
  private void downloadVideo(String url, String filePath)
  {

    // getResponse returns true on success, so the loop leaves only through its breaks.
    boolean status = true;
    int tryCount = 0;
    File file;
    double bytes;
    try
    {
      // Ends on a saved file, after twelve retries of an unavailable video, or on any other
      // exception, which is logged and not retried.
      while(status)
      {
        try
        {
          status = getResponse(url, filePath);
          file = new File(filePath);
          // getResponse creates the file up front, so after a normal return this check always
          // passes.
          if(file.exists())
          {
            bytes = file.length();
            double kilobytes = (bytes / 1024);
            System.out.println("Download File Size" + kilobytes + "kb");
            if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
              rDTDebugTrace.debugLog(nsApi, "Session video saved successfully. Video File path - " + filePath);
            break;
          }
        }
        catch(FileNotFoundException exception)
        {
          // The thirteenth FileNotFoundException gives up; with a 10-second pause before each
          // retry that is about two minutes of waiting.
          if(tryCount == 12)
          {
            if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
              rDTDebugTrace.debugLog(nsApi, "Error: Reached upto maximum retry count. Video file is not avaiable. URL = " + url);
            break;
          }
          try
          {
            Thread.sleep(10000);
            if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
              rDTDebugTrace.debugLog(nsApi, "Creating session video ...");
          }
          catch(InterruptedException interruptedException)
          {
            if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
              rDTDebugTrace.debugLog(nsApi, "Error: Exception in downloading video. " + interruptedException.getMessage());
            rdtDebugLog.stackTraceLog(className, "getClipNameFormat", "", "", interruptedException.getMessage(), interruptedException);
          }
          // Counted after the pause, including when the pause was interrupted.
          tryCount++;
          continue;
        }
        catch(Exception e)
        {
          if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
            rDTDebugTrace.debugLog(nsApi, "Error: Exception in downloading video. " + e.getMessage());
          rdtDebugLog.stackTraceLog(className, "getClipNameFormat", "", "", e.getMessage(), e);
          break;
        }
      }
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: Exception in downloading video. " + e.getMessage());
      rdtDebugLog.stackTraceLog(className, "downloadVideo", "", "", e.getMessage(), e);
    }
  }

  //create snapshot folder and return path
  public String getSnapShotFolder(NSApi nsApi)
  {
    String folder = calculatePartitionPath(nsApi);
    // calculatePartitionPath always ends with a slash, giving
    // .../TR<id>/<partition>/rbu_logs/snap_shots/ or .../TR<id>/rbu_logs/snap_shots/ without a
    // partition file; the folder is not created here.
    return folder + "rbu_logs/snap_shots/";
  }

  //get current partition
  public String getCurrentPartition(NSApi nsApi)
  {
    String curPartition = "";
    try
    {
      String workDir  = System.getenv("NS_WDIR");
      String testId = nsApi.ns_get_testid()+"";
      String idxPath = workDir + "/logs/TR"+testId;
      // The partition index comes from the .curPartition file in the test run directory; without
      // that file the result is an empty string.
      File fidx = new File(idxPath+"/.curPartition");
      if(fidx.exists())
      {
        BufferedReader br = new BufferedReader(new FileReader(fidx));
        String line;
        while ((line = br.readLine()) != null)
        {
          // The text after the first equals sign is kept, and the last CurPartitionIdx line wins:
          // CurPartitionIdx=7 gives 7.
          if(line.startsWith("CurPartitionIdx"))
            curPartition = line.split("=")[1];
        }
        br.close();
      }
    }
    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: Exception in getting current partition. Message = " + e.getMessage());
      rdtDebugLog.stackTraceLog(className, "getCurrentPartition", "", "", e.getMessage(), e);
    }
    return curPartition;
  }

  //get page video name here
  public String getPageVideoName(NSApi nsApi)
  {
    int nvmId;
    int userId;
    int sessInst;
    int pageInst;
    int pageId;
    int groupId;
    int sessId;
    String imageClipFormat = "";
    try
    {
      nvmId = nsApi.ns_get_nvmid();
      userId = nsApi.ns_get_userid();
      sessInst = nsApi.ns_get_sessinst();
      pageInst = nsApi.ns_get_pageInstance();
      groupId = nsApi.ns_get_groupid();
      sessId = nsApi.ns_get_sessid();
      pageId = nsApi.ns_get_pageId();
      // Same ids as getClipNameFormat without its prefix and frame fields; ids 1 to 7 give
      // 1_2_3_4_0_5_6_7_0.
      imageClipFormat = nvmId + "_" + userId + "_" + sessInst + "_" + pageInst + "_0_" + groupId + "_" + sessId + "_" + pageId + "_0";
    }
    catch(Exception ex)
    {
      rdtDebugLog.stackTraceLog(className, "getPageVideoName", "", "", ex.getMessage(), ex);
    }
    return imageClipFormat;
  }

  //calculate partition from given path
  public String calculatePartitionPath(NSApi nsApi)
  {
    // Builds NS_WDIR/logs/TR<testId>/<partition>/, always ending in a slash: NS_WDIR /w, test 42
    // and CurPartitionIdx=7 give /w/logs/TR42/7/.
    String partitionIdx = "";

    String workDir  = System.getenv("NS_WDIR");
    String testId = nsApi.ns_get_testid()+"";
    String idxPath = workDir + "/logs/TR"+testId;
    String curPartitionPath = idxPath;
    try
    {
      File fidx = new File(idxPath + "/.curPartition");
      if(fidx.exists())
      {
        BufferedReader br = new BufferedReader(new FileReader(fidx));
        String line;
        while ((line = br.readLine()) != null)
        {
          // Every CurPartitionIdx line appends another segment, so the file is expected to hold
          // only one such line.
          if(line.startsWith("CurPartitionIdx"))
          {
            partitionIdx = line.split("=")[1];
            curPartitionPath = curPartitionPath +"/"+partitionIdx+"/";
          }
        }
        br.close();
      }
      else
      {
        // Without a partition file, and on any read error, the path falls back to the test run
        // directory plus a slash.
        curPartitionPath = curPartitionPath + "/";
      }
    }
    catch(Exception e)
    {
      curPartitionPath = curPartitionPath + "/";
    }
    return curPartitionPath;
  }

  //create page dump from source
  public void createPageDumapFromSource(String pageName, String source, NSApi nsApi)
  {
    try
    {
      int nvmId = nsApi.ns_get_nvmid();
      int userId = nsApi.ns_get_userid();
      int sessInst = nsApi.ns_get_sessinst();
      int pageInst = nsApi.ns_get_pageInstance();
      int groupId = nsApi.ns_get_groupid();
      int sessId = nsApi.ns_get_sessid();
      int pageId = nsApi.ns_get_pageId();

      // The dump file is named rep_ followed by the seven NSApi ids and .dat.
      String nsTempFile = "rep_" + nvmId + "_" + userId + "_" + sessInst + "_" + pageInst + "_" + groupId + "_" + sessId + "_" + pageId + ".dat";
      // Joining a slash-terminated base with a leading slash leaves a double slash, which the file
      // system accepts; the second path without it is used only in the messages.
      String nsTempFileWithPath = calculatePartitionPath(nsApi) + "/ns_logs/req_rep/" + nsTempFile ;
      String nsTempFileWithPath1 = calculatePartitionPath(nsApi) + "ns_logs/req_rep/" + nsTempFile ;
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Saving response for page -"+pageName+", file path - '"+nsTempFileWithPath1+"'");
      // Overwrites any earlier dump for the same ids; the req_rep directory is not created here,
      // so it must already exist.
      FileOutputStream fos = new FileOutputStream(new File(nsTempFileWithPath));
      fos.write(source.getBytes());
      fos.close();
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Response saved for page -"+pageName+", file path - '"+nsTempFileWithPath1+"'");
    }

    catch(Exception e)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 0)
        rDTDebugTrace.debugLog(nsApi, "Error: in saving response for page - "+ pageName +", error msg = " + e.getMessage());
      rdtDebugLog.stackTraceLog(className, "getCurrentPartition", "", "", e.getMessage(), e);
    }
  }

  //set rbu details to dto
  public void setRbuDetailsDataToDto(String rbuDetails, RDTDeviceTestingDataDto realTimeDeviceTestingDataDto1)
  {
    try
    {
      // Entries are separated by '#' and fields by '|': debug_trace|2#clip_settings|1|500 sets
      // debug level 2, turns snapshot capture on and sets the clip interval to 500.
      String[] arr = rbuDetails.split("#");
      for(String eachData : arr)
      {
        if(eachData == null || eachData.trim().equals(""))
          continue;
        if(eachData.startsWith("debug_trace"))
          realTimeDeviceTestingDataDto1.setDebugLevel(Integer.parseInt(eachData.split("\\|")[1]));
        else if(eachData.startsWith("clip_settings"))
        {
          String[] data = eachData.split("\\|");
          // clip_settings with a first field other than 1 turns capture off and leaves the clip
          // interval untouched; a non-numeric field throws and stops processing of the remaining
          // entries.
          if(Integer.parseInt(data[1]) == 1) 
          {
            realTimeDeviceTestingDataDto1.setIsToCaptureSnapShot(true);
            realTimeDeviceTestingDataDto1.setClipInterVal(Long.parseLong(data[2]));
          }
          else
            realTimeDeviceTestingDataDto1.setIsToCaptureSnapShot(false);
        }
      }
    }
    catch(Exception ex)
    {
      if(realTimeDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: Exception in setting RBU details to dto. Message = " + ex.getMessage());
      rdtDebugLog.stackTraceLog(className, "setRbuDetailsDataToDto", "", "", ex.getMessage(), ex);
    }
  }

  //call from main class here
  public void getUserKeyAndPassword(RDTDeviceTestingDataDto rDTDeviceTestingDataDto)
  {
    try
    {
      // The config file is JSON holding a credentials object, a deviceCoordinates object keyed by
      // device name and, for readJsonFile, a networkType object.
      String filePath = System.getenv("NS_WDIR")+"/RDT/config/RDTConfig.dat";
      File file = new File(filePath);
      // A missing file leaves the DTO's credentials and coordinates as they were.
      if(!file.exists())
      {
        rdtDebugLog.debugLog(className, "getUserKeyAndPassword", "", "",filePath+" file does not exists. Hence returning.");
        return;
      }
      JSONParser parser = new JSONParser();
      Object obj;
      try (FileReader reader = new FileReader(file))
      {
        obj = parser.parse(reader);
      }
      JSONObject jsonObj = (JSONObject) obj;
      JSONObject credentials = (JSONObject) jsonObj.get("credentials");
      String userName = (String) credentials.get("userName");
      String userKey = (String) credentials.get("userKey");
      // The user name is logged but the key is masked.
      if(rDTDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Userkey and password - " + userName + ", ****");
      rDTDeviceTestingDataDto.setUserName(userName);
      rDTDeviceTestingDataDto.setUserKey(userKey);
      //added to get coordinate for localRdt
      JSONObject deviceCoordinates = (JSONObject) jsonObj.get("deviceCoordinates");
      // Credentials are stored before the coordinates are read, so a config without
      // deviceCoordinates still sets them; a device with no entry gets null coordinates.
      String coordinates = (String) deviceCoordinates.get(rDTDeviceTestingDataDto.getDeviceName());
      rDTDeviceTestingDataDto.setCoordinates(coordinates);
      
    }
    catch(Exception ex)
    {
      if(rDTDeviceTestingDataDto.getDebugLevel() > 1)
        rDTDebugTrace.debugLog(nsApi, "Error: in fetching user credentials. Message = " + ex.getMessage());
      rdtDebugLog.stackTraceLog(className, "getUserKeyAndPassword", "", "", ex.getMessage(), ex);
    }
  }

  /**
   * Escapes only <, > and &, plus spaces as &nbsp; when escape_space is true; quotes pass through.
   * "a < b" with escaping of spaces becomes a&nbsp;&lt;&nbsp;b, and null comes back as null.
   */
  public static final String escapeHTML(String s, boolean escape_space)
  {
    StringBuffer sb = new StringBuffer();
    if(s == null)
      return s;
    int n = s.length();
    for(int i = 0; i < n; i++)
    {
      escapeHtmlChar(sb, s.charAt(i), escape_space);
    }
    return sb.toString();
  }

  /**
   * Same as the two-argument form with spaces left as they are.
   */
  public static final String escapeHTML(String s)
  {
    StringBuffer sb = new StringBuffer();
    if(s == null)
      return s;
    int n = s.length();
    for(int i = 0; i < n; i++)
    {
      escapeHtmlChar(sb, s.charAt(i), false);
    }
    return sb.toString();
  }

  public static void escapeHtmlChar(StringBuffer sb, char ch, boolean escape_space)
  {
    switch(ch)
    {
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '&':
        sb.append("&amp;");
        break;
      case ' ':
        if(escape_space)
          sb.append("&nbsp;");
        else
          sb.append(ch);
        break;

      default:
        sb.append(ch);
        break;
    }
  }

  //create page video method used for split 
  public void createVideoPageWise(long driverInitializeStartTime, LinkedHashMap<String , RDTPageStartEndDto> linkedMap, String sessionLogFileName, String vFileName, ArrayList<RDTAboutBlankStartEndDTO> imageAboutList )
  {
    try
    {   
      // Pairs the page at each position of the insertion-ordered map with the separator at the
      // same position in imageAboutList.
      int counter = 0 ;
      for(Map.Entry<String , RDTPageStartEndDto> entry: linkedMap.entrySet())
      {
        String key = entry.getKey();      
        RDTPageStartEndDto rDTPageStartEndDto = linkedMap.get(key);    
        RDTAboutBlankStartEndDTO abstartendtime =  imageAboutList.get(counter);
        // The page window is the separator span minus 1, capped at the page's total interval, then
        // trimmed by 0.3 and started 0.3 later: a span from 5.0 to 12.0 with interval 4.0 gives
        // 6.0, capped to 4.0, so the clip starts at 5.3 and lasts 3.7, in the units the separator
        // times use.
        double durationOfAboutBlank = abstartendtime.getEndTime() - abstartendtime.getStartTime() - 1;
        if(rDTPageStartEndDto.getTotalPageInterValTime() < durationOfAboutBlank)
          durationOfAboutBlank  = rDTPageStartEndDto.getTotalPageInterValTime();
        double duration = durationOfAboutBlank - .3;              
        float startTime = (float) (abstartendtime.getStartTime() + .3) ;
        String directoryPath = System.getenv("NS_WDIR") + "/logs/TR"+nsApi.ns_get_testid()+"/"+rDTPageStartEndDto.getPagePartition()+"/rbu_logs/videos";
        File file = new File(directoryPath);
        if(!file.exists())
        {
          file.mkdirs(); 
        }
        // Clip names join page name, page video name, test id and partition, with colons before
        // the last two.
        String fileName = directoryPath + "/V_" + key + "_"+rDTPageStartEndDto.getPageVideoName()+":"+nsApi.ns_get_testid()+":"+rDTPageStartEndDto.getPagePartition()+".mp4";
        String cmd =  "nsu_split_video -s "+ startTime + " -t "+ duration +  " -i "+ vFileName + " -d " +fileName;
        counter++;
        executeCommand(cmd);

        // Only clips that were actually produced enter the concat list, so a failed cut is left
        // out of the joined video.
        if(new File(fileName).exists())
        {
          // Opened in append mode so every page adds one line in page order.
          FileOutputStream fos = new FileOutputStream(new File(webClickFileList), true);
          String fileNameEntry = "file "+ fileName+"\n";
          fos.write(fileNameEntry.getBytes());
          fos.close();
        }
        // Runs even when the clip is missing; its speed index then comes out as -1, so
        // speedIndexArraylist keeps one entry per page.
        createClipFromPageVideo(directoryPath, fileName , key, rDTPageStartEndDto);
      }     
    }
    catch(Exception ex)
    {
      rdtDebugLog.stackTraceLog(className, "createVideoPageWise", "", "", ex.getMessage(), ex);
    }
  }

  //create clip images from page video and move them to snapshot folder
  private void createClipFromPageVideo(String destVideoFileName, String destVideoFileNameWithPath, String pageName, RDTPageStartEndDto rDTPageStartEndDto)
  {
    try
    {
      rdtDebugLog.debugLog(className, "createClipFromPageVideo", "", "","method called ,destVideoFileName = " + destVideoFileName + ", destVideoFileNameWithPath = " + destVideoFileNameWithPath + ", pageName = " + pageName);
      // The first parameter is the videos directory; frames go into a subfolder named after the
      // page and the current time in milliseconds.
      String imgFileName = destVideoFileName + "/" + pageName + "_"+ System.currentTimeMillis();
      File  imgFileObj = new File(imgFileName);
      if(!imgFileObj.exists())
      {
        imgFileObj.mkdirs();
      }   
      String splitToImagesCmd = "nsu_split_video_to_img -p " + destVideoFileNameWithPath + " -f 10 -i " + imgFileName;
      executeCommand(splitToImagesCmd);
      String wdir = System.getenv("NS_WDIR");
      String openCVLibPath = wdir + "/thirdparty/lib/libopencv_java.so";
      rdtDebugLog.debugLog(className, "createClipFromPageVideo", "", "","openCVLibPath: " + openCVLibPath);
      // Loads the same library path as the static initializer.
      System.load(openCVLibPath); 
      
     
      // Computed before the frames are renamed, because the renaming below moves them out of this
      // folder.
      int calculatedSI = createSpeedIndex(imgFileName);
      rdtDebugLog.debugLog(className, "createClipFromPageVideo", "", "","speedIndex = " + calculatedSI);      
      // Only positive values are kept; a single frame (0) or a failure (-1) is stored as -1.
      if(calculatedSI >0)
      {
          speedIndexArraylist.add(calculatedSI);
      }
      else
      {
          speedIndexArraylist.add(-1); //if SI can not get calculated then it will be set to -1
      }
      File[] listOfImages = imgFileObj.listFiles();
      // Sorting by size puts the smallest frame first; its size is the base for all others.
      Arrays.sort(listOfImages, SizeFileComparator.SIZE_COMPARATOR);
      //size of the smallest image, subtracted from the bigger image sizes
      long baseImageSize = 0;
      if(listOfImages.length > 0)
        baseImageSize = listOfImages[0].length();
      int noOfSnapshots = listOfImages.length;
      //file where all the required snap shot will be stored
      String snapShotFolder =  System.getenv("NS_WDIR") +"/logs/TR"+nsApi.ns_get_testid()+"/"+rDTPageStartEndDto.getPagePartition()+"/rbu_logs/snap_shots/";
      File snapShotFolderFile = new File(snapShotFolder);
      if(!snapShotFolderFile.exists())
      {
        snapShotFolderFile.mkdirs(); 
      }
      for(int i = 0; i < noOfSnapshots; i++)
      {
        // Frame files are expected to be named by number; a name that is not a number is logged
        // and that frame is left in place.
        String fileIndex = listOfImages[i].getName().split("\\.")[0];
        try
        {
          // Frame numbers start at 1, so the index passed into the name starts at 0 and its time
          // field is index times 100.
          int imageIndex = Integer.parseInt(fileIndex) - 1;
          long imageSize = listOfImages[i].length();
          // Larger frames store their size above the smallest one, while frames of the base size
          // keep their full size: sizes 1000 and 1500 are recorded as 1000 and 500.
          if(baseImageSize < imageSize)
            imageSize -= baseImageSize;
          String imageClipFormat = rDTPageStartEndDto.getPageImageClipFormat();
          String imageName = String.format(imageClipFormat, 0, imageIndex, (long) (imageIndex * 100), imageSize);
          File  imageFile = new File(snapShotFolder + imageName);
          // Moves the frame into the partition's snapshot folder; the result of renameTo is not
          // checked.
          listOfImages[i].renameTo(imageFile);
        }
        catch(Exception ex)
        {
          rdtDebugLog.stackTraceLog(className, "setRbuDetailsDataToDto", "", "", ex.getMessage(), ex);
        }
      }
    }
    catch(Exception ex)
    {
      rdtDebugLog.stackTraceLog(className, "setRbuDetailsDataToDto", "", "", ex.getMessage(), ex);
    }
  }

  /**
   *To Create Speed Index in RDT page wise
   */
  public static int createSpeedIndex(String filePath)
  {
    try
    {
      int histSize[] = {50,60};
      // Indexed by frame number, so it holds at least 512 slots, or one more than the file count
      // when there are more files.
      double countArr[] = new double[Math.max(512, countFiles(filePath) + 1)]; //array for storing value of each image
      double count = 0,result =0;
      int outlierFlag = 0;
      int outlierCnt = 3;//No Of valid Outlier
      int noOfSnapshots = countFiles(filePath);
      String lastImageFromTheFolder;

      int channels[] = {0,1};
      float[] ranges = {0,180, 0,256}; // Range Of HUE & Saturation
      
      boolean accumulate = false;
      
      int histMethod = 3; // Bhattacharyya distance
      
         // Frames are sorted by the number before the first dot, so 2.jpeg comes before 10.jpeg; a
         // name without such a number throws and the method returns -1.
         File[] files = new File(filePath).listFiles();
          Arrays.sort(files, new Comparator<File>()
          {  
              public int compare(File f1, File f2)
              {
                  String f1Name = f1.getName();
                  String f2Name = f2.getName();
                  
                  int ind1 = f1Name.indexOf(".");
                  int ind2 = f2Name.indexOf(".");
                  
                  int fnum1 = Integer.parseInt(f1Name.substring(0, ind1));
                  int fnum2 = Integer.parseInt(f2Name.substring(0, ind2));
                  if(fnum1 == fnum2)
                  {
                      return 0;
                  }
                  if(fnum1 > fnum2)
                  {
                      return 1;
                  }                 
                  return -1;
              } 
          });       

        // There was only a single jpeg file so there is no comparison happen with other jpeg file.
        if(countFiles(filePath) == 1)
        {
            // With zero files the loop below indexes an empty array, which throws and returns -1.
            return 0;
        }
        
      // The pass repeats while an over-100 value has been seen and the outlier budget of 3
      // remains; every over-100 value found in any pass spends one from the budget.
      do
      {
        Mat hsvImage = new Mat();
        Mat hsvImage2 = new Mat();
        
        String firstImagePath=files[0].getAbsolutePath();
        String lastImagePath=files[files.length-1].getAbsolutePath();
     
        lastImageFromTheFolder = files[files.length-1].getName();
        Mat FirstStableImage = Imgcodecs.imread(firstImagePath, Imgcodecs.IMREAD_COLOR); 
        Mat LastImageOfFolder = Imgcodecs.imread(lastImagePath, Imgcodecs.IMREAD_COLOR);  
     
        Imgproc.cvtColor(FirstStableImage, hsvImage, Imgproc.COLOR_BGR2HSV); // BGR to HSV
        Imgproc.cvtColor(LastImageOfFolder, hsvImage2, Imgproc.COLOR_BGR2HSV); // BGR to HSV
  
        Mat hist_base = new Mat();
        Mat hist_target = new Mat();
        
        Imgproc.calcHist(Arrays.asList(hsvImage), new MatOfInt(channels), new Mat(), hist_base, new MatOfInt(histSize), new MatOfFloat(ranges), accumulate);
        org.opencv.core.Core.normalize(hist_base, hist_base, 0, 1, org.opencv.core.Core.NORM_MINMAX);
       
        Imgproc.calcHist(Arrays.asList(hsvImage2), new MatOfInt(channels), new Mat(), hist_target, new MatOfInt(histSize), new MatOfFloat(ranges), accumulate);
        org.opencv.core.Core.normalize(hist_target, hist_target, 0, 1, org.opencv.core.Core.NORM_MINMAX);
        
        //Compare the last image with the first image, this is the base value for all other images
        double value = Imgproc.compareHist(hist_target, hist_base, histMethod); 
        System.out.println("create SpeedIndex noOfSnapshots = " + noOfSnapshots + ", filePath = " + filePath);
        // A first and last frame with a distance of 0 skip the loop, leaving every slot at 0; the
        // sum below then becomes 100 per frame, so 10 frames give 1000.
        for(int num=0; (value > 0) && (num< noOfSnapshots); num++)
        {
          String fileImagePath=files[num].getAbsolutePath();
          Mat hsvImage1 = new Mat();
          Mat srcImg1 = Imgcodecs.imread(fileImagePath, Imgcodecs.IMREAD_COLOR); // Step 1
          Imgproc.cvtColor(srcImg1, hsvImage1, Imgproc.COLOR_BGR2HSV); // BGR to HSV            
          Mat hist_test = new Mat();
          Imgproc.calcHist(Arrays.asList(hsvImage1), new MatOfInt(channels), new Mat(), hist_test, new MatOfInt(histSize), new MatOfFloat(ranges), accumulate);
          org.opencv.core.Core.normalize(hist_test, hist_test, 0, 1, org.opencv.core.Core.NORM_MINMAX);
          // Distance of this frame from the last one, which the scaling turns into a completeness
          // value: with a base of 0.8 and a frame distance of 0.4 the scaled value is 50, so the
          // frame is 50 complete; the first frame gives 0 and the last 100.
          double testValue = Imgproc.compareHist(hist_target, hist_test, histMethod);
          
          // Scale the value relative to the base value, so the first image gives 100.
          double scale = (100/value);
          double calculatedValue = testValue * scale;
          if(calculatedValue > 100 && outlierCnt!=0)
          {
           outlierFlag=1;
           outlierCnt--;
          }

          //We subtract this with 100 so we get maximum 100 in case of compareHist -> 1 (which meant both image match)
          calculatedValue = 100 - calculatedValue; 
          String imgName = files[num].getName();
          int indexOfdot = imgName.indexOf(".");
          int FileNumber = Integer.parseInt(imgName.substring(0, indexOfdot));
          // Stored under the frame's own number; numbering starts at 1, so slot 0 stays 0.
          countArr[FileNumber] = calculatedValue;
         }
       }while( (outlierFlag > 0) && (outlierCnt > 0) );
      double factor = 0.000001;
      int indexOfdot = lastImageFromTheFolder.indexOf(".");
      int lastFile = Integer.parseInt(lastImageFromTheFolder.substring(0, indexOfdot));
      // Values below 0.000001 or above 100 are replaced by the previous slot; the loop stops
      // before the last two frames, so those are never replaced.
      for(count = 1 ; count < lastFile - 1 ; count++)
      { 
        // As in start value we have a .87xxx and that is the base we cannot start from 0 and subtarct it with 100 that will give a absurd value thats the reason we start from 1.
        if((countArr[(int)count] < factor) || (countArr[(int)count] > 100))
        {
          countArr[(int)count] = countArr[(int)count - 1];
        } 
      }
      // Sums 100 times the remaining fraction for slots 0 up to lastFile-1: slots 0, 40 and 100
      // with lastFile 3 give 100 + 60 + 0 = 160.
      for(count = 0; count < lastFile; count++)
      { 
         result = result + (100) * (1 - countArr[(int)count]/ 100.0);
      }
      return (int)Math.round(result);     
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return -1;
    }
    catch(UnsatisfiedLinkError UE)
    {
       UE.printStackTrace();
       return -1;
    }
  }

  public static int countFiles(String imgPath)
  {
    try
    {
        File f = new File(imgPath);
        // Every entry counts, including subfolders; a missing directory makes listFiles return
        // null, which ends in 0.
        File fArr[] = f.listFiles();
        return fArr.length;
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    return 0;
  }

   private String output(InputStream inputStream)
   {
   StringBuilder sb = new StringBuilder();
   BufferedReader br = null;
   try 
   {
   br = new BufferedReader(new InputStreamReader(inputStream));
   String line = null;
   while ((line = br.readLine()) != null)
   {
   // Each line gets the platform line separator, including the last.
   sb.append(line + System.getProperty("line.separator"));
   }
   }
   catch(Exception e)
   {

  rdtDebugLog.stackTraceLog(className, "output", "", "", e.getMessage(), e);
   } 
   finally
   {
   try
   {
   br.close();
   }
   catch(Exception e)
   {

  rdtDebugLog.stackTraceLog(className, "output", "", "", e.getMessage(), e);
   }
   }

   return sb.toString();

   }
  
  //To Read the SeparaterUri from the given path
public String  getSeparatorUri()
{
String uri="";
    try
    {           
// The work path comes from Config here rather than NS_WDIR.
String p1 = Config.getWorkPath();
String seperaterFilePath = p1+ "/RDT/config/separaterImagUri.dat";
 File file = new File(seperaterFilePath);
if(file.exists())
{
// The whole file is read and used unchanged, so a trailing newline stays part of the URI; without
// the file the separator defaults to about:blank, and on a read error the result is empty.
byte[] bytes = new byte[(int)file.length()];
try (FileInputStream in = new FileInputStream(file))
{
in.read(bytes);
}
uri = new String(bytes);
}
else
uri="about:blank";
}

catch(Exception e)
{
     rdtDebugLog.stackTraceLog(className, "getSeparatorUri", "", "", e.getMessage(), e);
}

return uri;

}
  
  //quit the driver that a failed session end left open; quit does nothing once the driver has quit
  public void quitDriver(WebDriver driver)
  {
    try
    {
      // Any exception from quit is logged, not rethrown.
      if(driver != null)
        driver.quit();
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "quitDriver", "", "", e.getMessage(), e);
    }
  }

  //split the session video into page videos from the offset (in seconds) on, then join them again as the session video
  public void splitVideoPageWiseOnOffset(long driverInitializeStartTime, LinkedHashMap<String, RDTPageStartEndDto> linkedMap, String sessionLogFileName, String vFileName, int offset)
  {
    // The list file sits beside the session video and is named by the current time, so each split
    // starts with a new list.
    webClickFileList = new File(vFileName).getParent() + "/test_" + System.currentTimeMillis();
    createVideoPageWiseOnOffset(driverInitializeStartTime, linkedMap, sessionLogFileName, vFileName, offset);
    joinPageVideos(vFileName);
  }

  //join the page videos listed in webClickFileList beside the session video, which the joined copy replaces only once it is there
  private void joinPageVideos(String vFileName)
  {
    File joined = new File(webClickFileList + ".mp4");
    // -safe 0 lets the list hold absolute paths, and -c copy joins the streams without
    // re-encoding.
    String concatenatedOutputCmd = "ffmpeg -f concat -safe 0 -i " + webClickFileList + " -c copy " + joined;
    executeCommand(concatenatedOutputCmd);
    // File.length is 0 when ffmpeg produced nothing, in which case the original session video
    // stays in place.
    if(joined.length() > 0)
      joined.renameTo(new File(vFileName));
  }

  private void createVideoPageWiseOnOffset(long driverInitializeStartTime, LinkedHashMap<String, RDTPageStartEndDto> linkedMap, String sessionLogFileName, String vFileName, int offsetTime)
  {
    try
    {
      // Pages are cut back to back from the offset, each start moved on by the previous page's
      // think-time gap.
      int startTime = offsetTime;
      for(Map.Entry<String, RDTPageStartEndDto> entry : linkedMap.entrySet())
      {
        String key = entry.getKey();
        RDTPageStartEndDto rDTPageStartEndDto = linkedMap.get(key);
        // The page load time sets the clip length; zero or negative falls back to the page's total
        // interval.
        double duration = rDTPageStartEndDto.getPageLoadTime();
        if(rDTPageStartEndDto.getPageLoadTime() <= 0)
          duration = rDTPageStartEndDto.getTotalPageInterValTime();
        rdtDebugLog.debugLog(className, "createVideoPageWiseOnOffset", "", "","method called..." + key + " - " + rDTPageStartEndDto.getPageStartTimeInMilis() + ", " + rDTPageStartEndDto.getPageEndTimeInMilis() + ", " + rDTPageStartEndDto.getPageThinkTimeInMillis());
        rdtDebugLog.debugLog(className, "createVideoPageWiseOnOffset", "", "","PAGELOAD: " + rDTPageStartEndDto.getPageLoadTime());
        // The millisecond gap divided by 1000 and truncated: a start of 10000 and think time of
        // 14500 move the next clip 4 seconds later.
        long thinkTime = (rDTPageStartEndDto.getPageThinkTimeInMillis() - rDTPageStartEndDto.getPageStartTimeInMilis()) / 1000;
        int addTime = (int) thinkTime;

        String directoryPath = System.getenv("NS_WDIR") + "/logs/TR"+nsApi.ns_get_testid()+"/"+rDTPageStartEndDto.getPagePartition()+"/rbu_logs/videos";
        File file = new File(directoryPath);
        if(!file.exists())
        {
          file.mkdirs(); 
        }
        String fileName = directoryPath + "/V_" + key + "_"+rDTPageStartEndDto.getPageVideoName()+":"+nsApi.ns_get_testid()+":"+rDTPageStartEndDto.getPagePartition()+".mp4";
        rdtDebugLog.debugLog(className, "createVideoPageWiseOnOffset", "", "","" + startTime + ", " + duration);
        String cmd =  "nsu_split_video -s "+ startTime + " -t "+ duration +  " -i "+ vFileName + " -d " + fileName;
        executeCommand(cmd);
        // Only produced clips are listed for the join, while every page still goes through
        // createClipFromPageVideo.
        if(new File(fileName).exists())
        {
          FileOutputStream fos = new FileOutputStream(new File(webClickFileList), true);
          String fileNameEntry = "file "+ fileName+"\n";
          fos.write(fileNameEntry.getBytes());
          fos.close();
        }          
        createClipFromPageVideo(directoryPath, fileName , key, rDTPageStartEndDto);
        startTime = startTime + addTime;
      }     
    }
    catch(Exception ex)
    {
      rdtDebugLog.stackTraceLog(className, "createVideoPageWiseOnOffset", "", "", ex.getMessage(), ex);
    }

  }

  private int getOffsetFromAppiumLogs(String appiumLogsURL, NSApi nsApi, String pageStartPartition)
  {
    // -1 means no offset was found; callers pass it on unchanged.
    int offsetTime = -1;
    try
    {
      String testId = nsApi.ns_get_testid() + "";
      String workDir = System.getenv("NS_WDIR");
      String idxPath = workDir + "/logs/TR" + testId + "/" + pageStartPartition;
      File fidx = new File(idxPath + "/rbu_logs/logs/"); 
      // mkdir creates only the last level, so rbu_logs must already exist.
      if(!fidx.exists())
      {
        fidx.mkdir();
      }
      String appLogPath = idxPath + "/rbu_logs/logs/appium.logs";
      String userKey = realTimeDeviceTestingDataDto.getUserName() + ":" + realTimeDeviceTestingDataDto.getUserKey();
      String appProfileDownloadCMD = "curl";
      rdtDebugLog.debugLog(className, "getOffsetFromAppiumLogs", "", "","Download Link : " + appProfileDownloadCMD);
      int i = 0;
      boolean status = false;
      // One parameter string with user name and key, log URL and output path; it is handed to
      // CmdExec as text, not as separate arguments.
      String parameters = "-u " + userKey + " " + appiumLogsURL + " -o " + appLogPath;
      CmdExec cmdExec = new CmdExec();
      //retry download of appium logs upto 12 times
      while(true)
      {
        // Up to 12 downloads one second apart; a download counts as good only when its first line
        // is neither empty nor an XML document.
        i++;
        Vector envVector = new Vector();
        cmdExec.getResultByCommand(envVector, appProfileDownloadCMD, parameters, 1, "rdtuser", "rdtuser");
        // If curl wrote no file, opening it throws and the whole method returns -1.
        FileReader fr = new FileReader(new File(appLogPath));
        BufferedReader fileReader = new BufferedReader(fr);
        String nextLine;
        if((nextLine = fileReader.readLine()) != null)
        {
          if(nextLine.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
          {
            fileReader.close();
          }
          else if(nextLine.equals(""))
          {
            fileReader.close();
          }
          else
          {
            status = true;
          }
        }
        // Closing an already closed BufferedReader has no effect, so the early closes above are
        // harmless.
        fileReader.close();
        if(status)
        {
          break;
        }
        if(i == 12)
          break;
        Thread.sleep(1000);

      }
      rdtDebugLog.debugLog(className, "getOffsetFromAppiumLogs", "", "","APPIUM Logs Status :" + status);
      if(status)
      {
        FileReader fr = new FileReader(new File(appLogPath));
        BufferedReader fileReader = new BufferedReader(fr);
        String sessStartTime = null;
        String appLaunchTime = null;
        int lineCounter = 1;
        rdtDebugLog.debugLog(className, "getOffsetFromAppiumLogs", "", "","appiumLogsUrl" + appiumLogsURL);
        String line;
        while((line = fileReader.readLine()) != null)
        {
          if(lineCounter == 1)
          {
            if(!line.contains("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"))
            {
              // The first 22 characters of the first line are taken as the session start time for
              // getOffsetFromDate.
              sessStartTime = line.substring(0, 22);
            }
          }
          else
          {
            // Without a monitor app id, launch is the line after the first LAUNCHER intent line;
            // with one, it is the line after the one naming the app package, activity and "to be
            // focused".
            if(line.contains("android.intent.category.LAUNCHER") && realTimeDeviceTestingDataDto.getCavMonitorAppId() == null)
            {
              // If the file ends right after the matched line, readLine returns null and the
              // exception path returns -1.
              line = fileReader.readLine();
              appLaunchTime = line.substring(0, 22);
              break;
            }
            if(line.contains(realTimeDeviceTestingDataDto.getAppPackage()) && line.contains(realTimeDeviceTestingDataDto.getAppActivity()) && line.contains("to be focused") && realTimeDeviceTestingDataDto.getCavMonitorAppId() != null)
            {
              line = fileReader.readLine();
              appLaunchTime = line.substring(0, 22);
              break;
            }

          }
          lineCounter++;
        }
        rdtDebugLog.debugLog(className, "getOffsetFromAppiumLogs", "", "","startDate: " + sessStartTime + "applaunchTime: " + appLaunchTime);
        fileReader.close();
        // Both times are needed; otherwise the -1 default is returned.
        if(sessStartTime != null && appLaunchTime != null)
        {
          offsetTime = getOffsetFromDate(sessStartTime, appLaunchTime);
        }
      }
      else
      {
        return -1;
      }
      return offsetTime;

    }

    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "getOffsetFromAppiumLogs", "", "", e.getMessage(), e);
      return -1;
    }
  }

  private int getOffsetFromDate(String startDate, String appLaunchTime)
  {
    int offsetTime;
    // The pattern puts a colon, not a dot, before the milliseconds, matching the log timestamps
    // taken above.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    long sessTime;
    long appTime;
    Date date1;
    Date date2;
    try
    {
      date1 = sdf.parse(startDate);
      date2 = sdf.parse(appLaunchTime);
      sessTime = date1.getTime();
      appTime = date2.getTime();
      // The cast applies to the millisecond difference, then integer division truncates toward
      // zero: 7400 ms gives 7, and -1500 gives -1.
      offsetTime = (int) (appTime - sessTime) / 1000;
      rdtDebugLog.debugLog(className, "getOffsetFromDate", "", "","OFFSET____------->" + offsetTime);
      return offsetTime;
    }
    catch(ParseException e)
    {
      rdtDebugLog.stackTraceLog(className, "getOffsetFromDate", "", "", e.getMessage(), e);
    }
    return -1;
  }
  
  public void doAdvanceParamaAndSetData(RDTDeviceTestingDataDto rdtDeviceTestingDataDto, NSApi nsApi)
  { 
    String networkTypeName = "";
    try
    {
      // Advances the device parameter and reads its fields; an unresolved field comes back as its
      // literal {name} text, which the checks below treat as not set.
      if(rdtDeviceTestingDataDto.getTestingDeviceType() == RDTSessionInterface.MOBILE)
      {
        nsApi.ns_advance_param("device");
        String browserNameStr = nsApi.ns_eval_string("{browserName}");
        String deviceNameStr = nsApi.ns_eval_string("{device}");
        String isRealMobileStr = nsApi.ns_eval_string("{realmobile}");
        String osStr = nsApi.ns_eval_string("{os_version}");        
        String proxyPort = nsApi.ns_eval_string("{proxy_port}");
        String profilingStr = nsApi.ns_eval_string("{profiling}");
        String appiumPort = nsApi.ns_eval_string("{appium_port}");
        String hubUrl = nsApi.ns_eval_string("{hub_url}");
        String networkType = nsApi.ns_eval_string("{network}");
        
        // For iOS with a hub value the host part before the first colon becomes the appium IP and
        // the whole value the driver address: host:4723 gives host.
        if(browserNameStr.equalsIgnoreCase("iOS") && hubUrl !=null && !hubUrl.isEmpty())
        {
          rdtDeviceTestingDataDto.setAppiumIp(hubUrl.split(":")[0]);
          rdtDeviceTestingDataDto.setDriverIPPort(hubUrl);
        }
        // For real devices the network value is mapped back to its configured name through
        // readJsonFile, while the device label keeps the raw value.
        if(isRealMobileStr.equalsIgnoreCase("true") && networkType !=null && !networkType.isEmpty())
        {
          rdtDeviceTestingDataDto.setNetworkType(readJsonFile(networkType));
          networkTypeName = ":" + networkType;          
        }
        String app_name_paramName = "";
        if(rdtDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP)
        {
         app_name_paramName = nsApi.ns_eval_string("{app_name}");
        }
        if(rdtDeviceTestingDataDto.getDebugLevel() > 0)
          rDTDebugTrace.debugLog(nsApi, "Device details - MOBILE:" + browserNameStr + ":" + osStr + ":" + deviceNameStr +":Real Mobile" + ((browserNameStr.equalsIgnoreCase("iOS") && hubUrl !=null && !hubUrl.isEmpty()) ? ":"+hubUrl:"") + ((isRealMobileStr.equalsIgnoreCase("true") && networkType !=null && !networkType.isEmpty()) ? ":"+networkType:""));
        
        String rdtDeviceName = "Mobile:";
        // Only the exact lowercase android is rewritten; any other browser name enters the label
        // as given, e.g. Mobile:Android:<device> or Mobile:iOS:<device>:<network>.
        if(browserNameStr.equals("android"))
        { 
          rdtDeviceName = rdtDeviceName + "Android" + ":" + deviceNameStr + networkTypeName;
        }
        else
        {
          rdtDeviceName = rdtDeviceName + browserNameStr + ":" + deviceNameStr + networkTypeName;
        }
        nsApi.setRDTDeviceName(rdtDeviceName);
        rdtDeviceTestingDataDto.setBrowserName(browserNameStr);
        rdtDeviceTestingDataDto.setDeviceName(deviceNameStr);
        // The device id is the device name itself.
        rdtDeviceTestingDataDto.setDeviceId(deviceNameStr);
        rdtDeviceTestingDataDto.setIsRealMobile(Boolean.valueOf(isRealMobileStr));
        rdtDeviceTestingDataDto.setOs_version(osStr);
        // The app name is taken only in native-app mode and only when the parameter resolved to a
        // non-empty value.
        if(rdtDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP  && !(app_name_paramName == null) && !(app_name_paramName.equals("{app_name}")) && !(app_name_paramName.equals("")))
        {
        rdtDeviceTestingDataDto.setApp_name(app_name_paramName);
        }
        // A port that is not a number throws, which skips every setting after it, including
        // profiling and the appium port.
        if(!(proxyPort == null) && !(proxyPort.equals("{proxy_port}")) && !(proxyPort.equals("")))
        {
          rdtDeviceTestingDataDto.setProxyPort(Integer.parseInt(proxyPort));
          rdtDeviceTestingDataDto.setProxyMode(true);
        }
        if(!(profilingStr == null) && !(profilingStr.equals("{profiling}")) && !(profilingStr.equals("")))
        {
          if(profilingStr.equalsIgnoreCase("on"))
            rdtDeviceTestingDataDto.setIsToProfileSession(true);
          else
            rdtDeviceTestingDataDto.setIsToProfileSession(false);
         }
        if(!(appiumPort == null) && !(appiumPort.equals("{appium_port}")) && !(appiumPort.equals("")))
        {
         // Parsing and printing back checks the port is numeric and drops leading zeros before it
         // is stored as text.
         int appiumPortNo = Integer.parseInt(appiumPort);
         rdtDeviceTestingDataDto.setAppiumPort(appiumPortNo + "");
         }
      }
      else if(rdtDeviceTestingDataDto.getTestingDeviceType() == RDTSessionInterface.DESKTOP)
      {
        
        nsApi.ns_advance_param("device");
        // On desktop this parameter holds the operating system with '#' for spaces: Windows#10
        // becomes Windows 10, which sets os Windows and os_version 10.
        String browserNameStr = nsApi.ns_eval_string("{browserName}").replace("#", " ");
        String deviceNameStr = nsApi.ns_eval_string("{device}");
        String isRealMobileStr = nsApi.ns_eval_string("{realmobile}");
        String osStr = nsApi.ns_eval_string("{os_version}");
        String proxyPort = nsApi.ns_eval_string("{proxy_port}");
        String profilingStr = nsApi.ns_eval_string("{profiling}");
        String networkType  = nsApi.ns_eval_string("{network}");
        // The device parameter carries the browser and the os_version parameter its version.
        rdtDeviceTestingDataDto.setBrowser(deviceNameStr);
        rdtDeviceTestingDataDto.setBrowserVersion(osStr);
        // Anything not starting with Windows is treated as OS X, with its "OS X " prefix removed
        // for the version.
        String osForBStack = "Windows";
        if(!browserNameStr.startsWith("Windows"))
           osForBStack = "OS X";
        rdtDeviceTestingDataDto.setOs(osForBStack);
        if(osForBStack.startsWith("Windows"))
          rdtDeviceTestingDataDto.setOs_version(browserNameStr.replace("Windows ", ""));
        else
          rdtDeviceTestingDataDto.setOs_version(browserNameStr.replace("OS X ", ""));
        rdtDeviceTestingDataDto.setIsRealMobile(Boolean.valueOf(isRealMobileStr));
        if(isRealMobileStr.equalsIgnoreCase("true") && networkType !=null && !networkType.isEmpty())
        {
          // Desktop stores the raw network value, without the name lookup used for mobile.
          rdtDeviceTestingDataDto.setNetworkType(networkType);
        }
        if(!(proxyPort == null) && !(proxyPort.equals("{proxy_port}")) && !(proxyPort.equals("")))
        {
          rdtDeviceTestingDataDto.setProxyPort(Integer.parseInt(proxyPort));
          rdtDeviceTestingDataDto.setProxyMode(true);
        }
        if(!(profilingStr == null) && !(profilingStr.equals("{profiling}")) && !(profilingStr.equals("")))
        {
          if(profilingStr.equalsIgnoreCase("on"))
            rdtDeviceTestingDataDto.setIsToProfileSession(true);
          else
            rdtDeviceTestingDataDto.setIsToProfileSession(false);
        }
        nsApi.setRDTDeviceName("Desktop:" + browserNameStr+":" + deviceNameStr);
        if(rdtDeviceTestingDataDto.getDebugLevel() > 0)
          rDTDebugTrace.debugLog(nsApi, "Device details - DESKTOP:" + browserNameStr + ":" + osStr + ":" + deviceNameStr + "::Real Mobile");
        
        
        
      }
    }
    catch(Exception ex)
    {
      rdtDebugLog.stackTraceLog(className, "doAdvanceParamaAndSetData", "", "", ex.getMessage(), ex);
    }
  }
  
   public String getTestRunScriptPath(NSApi nsApi)
  {
    String path = "";
    
    try 
    {
      // Joins the test run root, test id, scripts folder and project, subproject and script names
      // with the platform file separator.
      path = RDTSessionInterface.TR_PATH + nsApi.ns_get_testid() + "/scripts/" + nsApi.getProjectName() + File.separator + nsApi.getSubProjectName() + File.separator + nsApi.getScriptName();
       
    } 
    catch (Exception ex) 
    {
      rdtDebugLog.stackTraceLog(className, "getTestRunScriptPath", "", "", "Exception in getting Script Path in Test Script :- ", ex);
    }
    return path;
  }
  
  //get the network type name whose configured value matches the given value
  public String readJsonFile(String value)
  {
    Object obj;
    String networkType = "";
    try
    {
      String filePath = System.getenv("NS_WDIR")+"/RDT/config/RDTConfig.dat";
      File file = new File(filePath);
      // A missing file is only logged; opening it then throws, and the method returns an empty
      // string.
      if(!file.exists())
      {
        rdtDebugLog.debugLog(className, "readJsonFile", "", "","Configuration file doesn't exists.");
      }
       
      JSONParser parser = new JSONParser();
      try (FileReader reader = new FileReader(file))
      {
        obj = parser.parse(reader);
      }
      JSONObject jsonObj = (JSONObject) obj;
      JSONObject network = (JSONObject) jsonObj.get("networkType");
      if(network != null)
      {
        // Reverse lookup in the networkType object: the first key whose value equals the given
        // text is returned, or an empty string when none matches.
        for(Object key : network.keySet())
        { 
          if(network.get(key).equals(value))
          {
            networkType = (String) key;
            break;
          }
        }
      }
      
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "readJsonFile", "", "",e.getMessage(), e);
    }
    return networkType;
    
  }
   
  public static void main(String ar[]) 
  {
   
}
  
  public RDTSessionInterface getRDTSessionObject(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace, RDTBrowserUtility rdtBrowserUtility, NSApi nsApi)
  {
    // Real devices get a remote session type by mode, with any mode other than URL or click
    // scripts served by the appium session; local devices have types only for click scripts and
    // native apps.
    if(realTimeDeviceTestingDataDto.getIsRealMobile())
    {
      if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.URLTYPESCRIPT)
        return new RDTSession(rdtDebugLog, rDTDebugTrace, rdtBrowserUtility, nsApi);
      else if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.CLICKTYPESCRIPT)
        return new RDTCSTSession(rdtDebugLog, rDTDebugTrace, rdtBrowserUtility, nsApi);
      else
        return new RDTAppiumSession(rdtDebugLog, rDTDebugTrace, rdtBrowserUtility, nsApi);
    }
    else
    {
      if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.CLICKTYPESCRIPT)
        return new RDTLocalCSTSession(rdtDebugLog, rDTDebugTrace, rdtBrowserUtility, nsApi);
      else if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP)
        return new RDTLocalAppiumSession(rdtDebugLog, rDTDebugTrace, rdtBrowserUtility, nsApi);
    }    
    // Reached for a local device in URL-script mode or any other unmatched mode.
    return null;
  }
  public String getParameterNameFromStr(String inputValue)// eg:-> {SearchText}
  {
    try
    {
      if(inputValue == null)
      {
        return "";
      }
      inputValue = inputValue.trim();

      // After trimming, {SearchText} gives SearchText; text without both braces gives an empty
      // string, and empty text throws on charAt, which is logged and also gives an empty string.
      char c = inputValue.charAt(0);
      char e = inputValue.charAt(inputValue.length() - 1);
      if(c == '{' && e == '}')
        return inputValue.substring(1, inputValue.length() - 1);
    }
    catch(Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "getParameterNameFromStr", "", "",e.getMessage(), e);
    }
    return "";
  }
  
  public static int getFreePort()
  {
  ServerSocket ss = null;
 
try 
  {
  // Port 0 asks the operating system for any free port; the socket is closed in the finally block,
  // so only the number is returned.
  ss = new ServerSocket(0);
  ss.setReuseAddress(true);
  return ss.getLocalPort();
  }
  catch (IOException e)
  {
  // Something prevented us to bind the port
      }
  finally
  {
  if (ss != null)
  {
  try
  {
  ss.close();
              }
  catch (IOException e)
  {
  /* Should not be thrown */
              }
  }
  }
  // Reached only when binding threw an IOException.
  throw new IllegalStateException("Could not find a free TCP/IP port to start embedded Jetty HTTP Server on");
  }
}
