/*
 * Runs one local mobile-browser test session, driven by the host through RDTSessionInterface in a
 * fixed order: onSessionStart, then onPageStart and onPageDone for each page with sendKeys,
 * onClick or closePopup in between, and onSessionEnd last. onSessionStart builds the WebDriver and
 * starts video recording (a VideoRecorder on Android, Appium screen recording on iOS). Each page's
 * timing goes into a PageTiming that onPageDone appends to rdtLocalCSTUtility's shared list, and
 * onPageDone also saves a HAR and can capture a JS profile. onSessionEnd stops recording, lets
 * rdtLocalCSTUtility rename and split the video, and hands the speed-index list to the HAR side
 * for stats.
 */
package com.dorrerio.localRDT;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.selenium.chromedriver.HarBuilder;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTCheckPointDto;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;
import com.dorrerio.util.RDTNativeAppUtility;
import com.dorrerio.util.RDTSessionInterface;
import com.google.common.base.Function;

import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSStartScreenRecordingOptions;
import io.appium.java_client.screenrecording.ScreenRecordingUploadOptions;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;

import pac1.Bean.CmdExec;

import pacJnvmApi.NSApi;

public class RDTLocalCSTSession implements RDTSessionInterface
{
	/**
	 * Created in onSessionStart and used by every later call, so no other method may run before a
	 * successful onSessionStart.
	 */
	private WebDriver driver;		
	/**
	 * Not assigned anywhere in this class, so the normal path of onPageDone always returns 0.
	 */
	private int pageStatus = 0;
	/**
	 * Wall-clock time taken at the end of onPageStart; onPageDone subtracts it from loadEventEnd
	 * to get the page duration.
	 */
	private long timeStamp = 0;
	/**
	 * The page's window.performance.timing.loadEventEnd, in epoch milliseconds as read by the
	 * browser.
	 */
	private long pageEndTime = 0;
	/**
	 * Taken once in onSessionStart, just before recording starts; page start times are stored as
	 * offsets from it.
	 */
	private long baseTimeStamp = 0;
        private String uniqueSessionId;
	/**
	 * Keyed by page name, so a page name that repeats keeps only its latest timing.
	 */
	private HashMap<String, PageTiming> pageTimingMap = new HashMap<String, PageTiming>();
	/**
	 * The current page's timing. onPageStart replaces it, onPageDone fills it in and stores it,
	 * and onSessionEnd passes the last one to stopScreenRecording.
	 */
	private PageTiming pageTiming = null;
	/**
	 * Only created for Android sessions; it stays null on iOS, which is why onSessionEnd checks it
	 * before stopping.
	 */
	private VideoRecorder recorder = null;
	private long recordingStart = 0;
        /**
         * PID of the node profiler started in onPageStart, which onPageDone sends SIGTERM to.
         */
        private long jsProfiler_processId;
        private Process js_process;
	private RDTDebugTrace rDTDebugTrace;
	private RDTDebugLog rdtDebugLog;
	private NSApi nsApi = null;
        private static String className = "RDTLocalCSTSession";
        
	private RDTDeviceTestingDataDto realTimeDeviceTestingDataDto = null;	

	private HarBuilder harBuilder;
	private long driverInitializeStartTime = 0;
	/**
	 * Loaded from registrations.spec in the script directory, and only when checkpoints are
	 * enabled for the run.
	 */
	private HashMap<String, ArrayList<RDTCheckPointDto>> checkPointMap = new HashMap<String, ArrayList<RDTCheckPointDto>>();
        private RDTBrowserUtility rDTBrowserUtility = null;
        private RDTNativeAppUtility rdtNativeAppUtility;
        /**
         * Gzipped trace path. onPageDone checks that this file exists and is non-empty to report
         * whether profiling succeeded.
         */
        private String zipped_jsonFileName;
        private String jsonFileName;
        private boolean isJSProfilingEnabled;
	private RDTLocalCSTUtility rdtLocalCSTUtility;
	
	private long driverInitializeEndTime = 0;

	private String pageName;
	private String url;
	/**
	 * Viewer threads started in onPageDone; onSessionEnd waits for each to finish before it tears
	 * the session down.
	 */
	private ArrayList<Thread> threadList; 
	
	/**
	 * Whatever is passed in here is kept; onSessionStart only creates a helper when the matching
	 * field is still null.
	 */
	public RDTLocalCSTSession(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace, RDTBrowserUtility rDTBrowserUtility, NSApi nsApi)
	{
	  this.rDTBrowserUtility = rDTBrowserUtility;
	  this.rdtDebugLog = rdtDebugLog;
	  this.rDTDebugTrace = rDTDebugTrace;
	  this.nsApi = nsApi;
	  // A single utility per session whose arrayList of page timings and speed-index list are
	  // shared by onPageDone, stopScreenRecording and onSessionEnd.
	  this.rdtLocalCSTUtility = new RDTLocalCSTUtility(rdtDebugLog, rDTDebugTrace);
         
	 }
	
	@Override
	public void onSessionStart(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi) throws Exception 
	{
           rdtDebugLog.debugLog(className,"onSessionStart", "","","Method Called.");      
          
	    // The three helpers are only created here when the constructor got null, and they are
	    // built from the run's test id.
	    if(rdtDebugLog ==null)
	    {  
	        rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true);
	    }
	    if(rDTDebugTrace==null)
	    {
	    rDTDebugTrace = new RDTDebugTrace(nsApi.ns_get_testid()+"");		
            }
            if(rDTBrowserUtility == null)
	    {
	    rDTBrowserUtility = new RDTBrowserUtility(rDTDebugTrace, realTimeDeviceTestingDataDto,nsApi,rdtDebugLog);
            }
            if(rdtNativeAppUtility == null)
	    {
	    rdtNativeAppUtility = new RDTNativeAppUtility(rDTDebugTrace, realTimeDeviceTestingDataDto,nsApi,rdtDebugLog);
            }
            
            // Data and NSApi passed at construction win over the ones passed here; the local
            // parameters are still used for the rest of this method.
            if(this.realTimeDeviceTestingDataDto == null)
	    {
	     this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
	    }
            if(this.nsApi == null)
	    {
	     this.nsApi = nsApi;
	    }
            this.threadList = new ArrayList<Thread>();
           
           // Applies the advanced parameters to the device data before any checkpoint or driver
           // setup reads it.
           rDTBrowserUtility.doAdvanceParamaAndSetData(realTimeDeviceTestingDataDto,nsApi);
           
           // In proxy mode a proxy server is started before the driver is created, and pages later
           // get their HAR from that proxy and not from harBuilder.
           if(realTimeDeviceTestingDataDto.isProxyMode()) 
           {
               rdtNativeAppUtility.initializeProxyServer();
	     }

	    
	    if (realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
	    {
	    	rDTDebugTrace.debugLog(nsApi, "Do advance param finished...");
	    }
	    
	    if (realTimeDeviceTestingDataDto.getIsToApplyCheckpoint()) 
	    {
	    	if (realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
			{
				rDTDebugTrace.debugLog(nsApi, "Going to create checkpoint Map.");
			}
	    	checkPointMap = rDTBrowserUtility.getCheckPointHashMap(rDTBrowserUtility.getTestRunScriptPath(nsApi) + "/registrations.spec");
	    	
	    	if (realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
			{
				rDTDebugTrace.debugLog(nsApi, "Checkpoint Map created and size of Map = " + checkPointMap.size());
			}
		}

	    

	    RDTLocalDriverBrowserCapabilities rDTLocalDriverBrowserCapabilities = new RDTLocalDriverBrowserCapabilities(rdtDebugLog,rDTDebugTrace,realTimeDeviceTestingDataDto,nsApi);
	        
	    driverInitializeStartTime = System.currentTimeMillis();

	    // Only the exact lower-case name "android" picks the Android capabilities; every other
	    // browser name is treated as iOS.
	    if (realTimeDeviceTestingDataDto.getBrowserName().equals("android"))
	    {
	        driver = rDTLocalDriverBrowserCapabilities.setCapabilitiesForAndroid(realTimeDeviceTestingDataDto);
	    }
	    else
	    {
	        driver = rDTLocalDriverBrowserCapabilities.setCapabilitiesForIOS(realTimeDeviceTestingDataDto);
	    }

	    driverInitializeEndTime = System.currentTimeMillis();
	    
	    long driverInitializeTime = driverInitializeEndTime - driverInitializeStartTime;

	    rDTDebugTrace.debugLog(nsApi, "Driver initialized in  - " + driverInitializeTime + "ms");
	    
	    // If the driver cannot be built, the NS session is ended and the exception stops the
	    // session before any recording or HAR setup is done.
	    if (driver == null) 
	    {
				nsApi.ns_end_session();

				if (realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
				{
					rDTDebugTrace.debugLog(nsApi, "Session stopped due to error in driver initislization...");
				}

				throw new Exception("Stop session as not able to initialize RDT Driver......................");
			}

			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
			{
				rDTDebugTrace.debugLog(nsApi, "Driver initialized: With current URL - " + driver.getCurrentUrl());
			}

			if (realTimeDeviceTestingDataDto.getDebugLevel() > 2) 
			{
				rDTDebugTrace.debugLog(nsApi, "Driver created successfully. Driver - " + driver);
			}

			// Built after the driver check, so harBuilder always exists for the later page calls.
			harBuilder = new HarBuilder(nsApi);
		
                       String deviceName = realTimeDeviceTestingDataDto.getDeviceName().trim().toLowerCase();

	                // HAR mode 1 is used only for a mobile device whose trimmed, lower-cased name
	                // contains "iphone" or "ipad"; for example "iPad Air" gives 1 and "Pixel 7"
	                // gives 0.
	                if(realTimeDeviceTestingDataDto != null && realTimeDeviceTestingDataDto.getTestingDeviceType() == MOBILE) {
	                  if(deviceName.contains("iphone") || deviceName.contains("ipad"))
	                       harBuilder.setMode(1);
	                else
	                    harBuilder.setMode(0);
                       } else
	          
	                  harBuilder.setMode(0);
               
			baseTimeStamp = System.currentTimeMillis();

			// Starts video recording
		    if (realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("android"))
		    {
		            // The recorder is tied to the device id; recordingStart is only set on this
		            // path, so the recording time logged at session end is only meaningful on
		            // Android.
		            recorder = new VideoRecorder(nsApi, rdtDebugLog, rDTDebugTrace, realTimeDeviceTestingDataDto.getDeviceId());
		        recorder.startRecording();

			    recordingStart = System.currentTimeMillis();

			    rdtDebugLog.debugLog(className,"onSessionStart", "","","Video recording started.");			    
		   }
		   else
		   {			 
		      // Appium screen recording for iOS: a forced restart drops any recording already
		      // running, and quality is low with a 500-second cap. stopScreenRecording later gets
		      // the video as the Base64 string returned by stopRecordingScreen.
		      IOSStartScreenRecordingOptions options = new IOSStartScreenRecordingOptions();
		      ScreenRecordingUploadOptions uploadOptions = new ScreenRecordingUploadOptions();

		      uploadOptions.withRemotePath("");
		      options.withUploadOptions(uploadOptions);
		      options.enableForcedRestart();
		      options.withVideoQuality(IOSStartScreenRecordingOptions.VideoQuality.LOW);
		      options.withTimeLimit(Duration.ofSeconds(500));

		      ((IOSDriver)driver).startRecordingScreen(options);
		      rdtDebugLog.debugLog(className,"onSessionStart", "","","into the IOSStartRecording method");

		      //set unique Id
		      setUniqueSessionId(nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid());
		  }
          
	}
	
	
	/**
	 * Stops the iOS recording, writes it to a fixed temp MP4, and replaces the duration of the
	 * last stored PageTiming with the video's length in milliseconds. For example, a 102-second
	 * video sets 102000. Any failure is logged and not thrown, so onSessionEnd carries on.
	 */
	private void  stopScreenRecording(PageTiming pageTimings) throws Exception
	{
	  rdtDebugLog.debugLog(className,"stopScreenRecording", "","","into the stopScreenRecording method...  "+pageTimings);

	   try 
	   {
	     // stopRecordingScreen returns the video as Base64 text, which is decoded to raw MP4 bytes
	     // here.
	     byte[] data = Base64.decodeBase64(((IOSDriver) driver).stopRecordingScreen().getBytes());
             rdtDebugLog.debugLog(className,"stopScreenRecording", "","","byte base64...  "+data);
	     String videoTempPath = "/tmp/" + "tmp" + ".mp4";

	     // The video goes to a file so ffmpeg can read its duration.
	     FileOutputStream fos = new FileOutputStream(videoTempPath);
	     ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
	     bos.write(data, 0, data.length);
	     bos.writeTo(fos);
	     fos.close();

	     // If no page has finished yet the list is empty, and no timing is changed.
	     if(rdtLocalCSTUtility.arrayList.size() > 0)
        {
               rdtLocalCSTUtility.arrayList.get(rdtLocalCSTUtility.arrayList.size() - 1).setPageDuration(getVideoLength(videoTempPath) * 1000);
       	       rdtDebugLog.debugLog(className,"stopScreenRecording", "","","inside if Page Timing arraylist -- " + rdtLocalCSTUtility.arrayList.get(rdtLocalCSTUtility.arrayList.size() - 1).getPageDuration());
               rdtDebugLog.debugLog(className,"stopScreenRecording", "","","inside if Page Name from array list -- " + rdtLocalCSTUtility.arrayList.get(rdtLocalCSTUtility.arrayList.size() - 1).getPageName());
       }
      rdtDebugLog.debugLog(className,"stopScreenRecording", "","","Page Timing -- " + getVideoLength(videoTempPath));

	   } catch (Exception e) 
	   {
	      rdtDebugLog.stackTraceLog(className,"StopScreenRECORDING","","","Exception Occured.", e);
	   }
	}

	/**
	 * Runs "ffmpeg -i" with no output file. ffmpeg then prints the input's stream info, including
	 * the Duration line, to standard error, which is why the error stream is read. Returns whole
	 * seconds, or 0 when no Duration line is found.
	 */
	private int getVideoLength(String videoPath) throws Exception 
        {
	          Process process  = Runtime.getRuntime().exec("ffmpeg -i " + videoPath);
	          // Waits for ffmpeg to exit before reading; the output is a short info header.
	          process.waitFor();

	          BufferedReader reader = null;
	          String line = "";
	      int videoLength = 0;
	      try
	      {
		  reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	      } catch (Exception e) 
	      {     
		  rdtDebugLog.stackTraceLog(className,"getVideoLength","","","Error in getting video size returning zero",e);
	      }

		     // Stops at the first Duration line; any later lines are not read.
		     while((line = reader.readLine())!= null) 
		   {    
		       if (line.contains("Duration")) 
		       {
			   // ffmpeg prints a line like "  Duration: 00:01:42.50, start: 0.000000, ...".
			   // Cutting at the first comma, then at the first dot, leaves the hours, minutes
			   // and seconds as colon-separated fields 1 to 3: 102, the whole seconds.
			   String[] duration = line.split(",")[0].split("\\.")[0].split(":");
			   videoLength = Integer.parseInt(duration[1].trim()) * 3600 + Integer.parseInt(duration[2]) * 60 + Integer.parseInt(duration[3]);
			   break;
		       }
		   }
	      reader.close();
	      // destroy closes the streams of the process, which has exited.
	      process.destroy();
	      return videoLength;
	}

	private void setUniqueSessionId(String uniqueSessionId) {
		this.uniqueSessionId = uniqueSessionId;
	}

	@Override
	public void onPageStart(String pageName, String url) 
	{
           rdtDebugLog.debugLog(className,"onPageStart","","","Method Called.");
	   this.pageName  = pageName;
	   this.url = url;
	    
            try 
	    {
                pageTiming = new PageTiming(nsApi);
		// Start is stored as an offset from baseTimeStamp. For example, 4200 ms after session
		// start gives 4200.
		pageTiming.setPageStartTime(System.currentTimeMillis() - baseTimeStamp);
            	        
                // In proxy mode the proxy opens a new HAR named after the page; otherwise
                // harBuilder's collected entries are cleared.
                if(realTimeDeviceTestingDataDto.isProxyMode())
                {
		     rdtNativeAppUtility.getBrowserMobProxy().newHar(pageName);
	     }else{
                     harBuilder.clearEntries(driver);
		}

		if(realTimeDeviceTestingDataDto.getIsToProfileSession())
		{
		    rdtDebugLog.debugLog(className, "onPageStart","","","Start Profiling.");
		    isJSProfilingEnabled = true;
                    URI uri = new URI(url);
                   
		    String host = "";
                    if(uri.getHost().startsWith("www."))
                       host =uri.getHost().substring(4) ;
                    else 
                       host = uri.getHost();  
                    
                      
                    String partitionValue = rdtLocalCSTUtility.getCurrentPartition(nsApi); 
                    // The trace path joins the test-run directory, the current partition and a
                    // name built from the page name, host and the NVM, user, session-instance,
                    // page-instance, group, session and page ids. The .gz name is the same path
                    // with ".gz" added.
                    jsonFileName = System.getenv("NS_WDIR") + "/logs/TR"+nsApi.ns_get_testid()+"/"+partitionValue+ "/rbu_logs/performance_trace/"+"P_"+pageName+"+default+"+host+"+"+nsApi.ns_get_nvmid()+"_"+nsApi.ns_get_userid()+"_"+nsApi.ns_get_sessinst()+"_"+nsApi.ns_get_pageInstance()+"_0_"+nsApi.ns_get_groupid()+"_"+nsApi.ns_get_sessid()+"_"+nsApi.ns_get_pageId()+"_0"+".json";

		    rdtDebugLog.debugLog(className, "onPageStart","","","Json File Name- "+jsonFileName);
                     zipped_jsonFileName = System.getenv("NS_WDIR") + "/logs/TR"+nsApi.ns_get_testid()+"/"+partitionValue+ "/rbu_logs/performance_trace/"+"P_"+pageName+"+default+"+host+"+"+nsApi.ns_get_nvmid()+"_"+nsApi.ns_get_userid()+"_"+nsApi.ns_get_sessinst()+"_"+nsApi.ns_get_pageInstance()+"_0_"+nsApi.ns_get_groupid()+"_"+nsApi.ns_get_sessid()+"_"+nsApi.ns_get_pageId()+"_0"+".json"+".gz";                    
                    rdtDebugLog.debugLog(className, "onPageStart","","","Zipped Json File Name- "+zipped_jsonFileName);
                                      
                    // The profiler script gets the raw JSON path and the gzipped path as its two
                    // arguments.
                    String command = "node " + System.getenv("NS_WDIR") + "/RDT/JSProfiler.js " + jsonFileName +" "+ zipped_jsonFileName+"";
                       
                   
                    rdtDebugLog.debugLog(className, "onPageStart","","","Going to execute profiling command- "+ command);
                  
                    // Makes sure the profiler log file exists in the test-run directory before the
                    // profiler starts.
                    File f = new File(System.getenv("NS_WDIR") + "/logs/TR"+nsApi.ns_get_testid()+ "/jsProfiler.log");
                    if(!f.exists())
                    {
                        f.createNewFile();
                    }
           	    js_process = Runtime.getRuntime().exec(command);
                    // The PID is saved so onPageDone can stop this exact process with kill.
                    jsProfiler_processId =  rdtLocalCSTUtility.getPidOfProcess(js_process);
                    rDTDebugTrace.debugLog(nsApi, "Profiler Initiated: With process id - " + jsProfiler_processId);
		}
	   } 
	   catch (Exception e)
		{
			rdtDebugLog.stackTraceLog(className,"onPageStart","","","Exception Occured.", e);
		}  
		// Set after the try, so it is taken even when HAR reset or profiler start failed, and it
		// follows all of this setup work.
		timeStamp = System.currentTimeMillis();
	}

	@Override
	public int onPageDone(int pageLoadWaitTime, int idleTimeOut) throws Exception 
	{
	    rdtDebugLog.debugLog(className,"onPageDone","","","Method Called. pageLoadWaitTime"+pageLoadWaitTime+", idleTimeOut "+idleTimeOut);
       
	    try 
	    {
		 // The profiler is stopped only after the page has reached readyState complete or the wait
		 // has timed out.
		 waitFor(pageLoadWaitTime);

		 if(isJSProfilingEnabled)
                 {
                   rdtDebugLog.debugLog(className,"onPageDone","","","Going to stop profiling with process id "+ jsProfiler_processId);
                   // SIGTERM lets the profiler write and gzip its trace before exiting. The code
                   // waits for the kill command and then for the profiler itself, so the .gz check
                   // below sees finished output.
                   String killCmd = "kill -15 "+jsProfiler_processId;         //handle for gracefully close file
                   Process killProcess = Runtime.getRuntime().exec(killCmd);
                   killProcess.waitFor();

                   rdtDebugLog.debugLog(className,"onPageDone","","","kill command completed succesfully. ");
                   
                   js_process.waitFor();
                   rdtDebugLog.debugLog(className,"onPageDone","","","js_process completed succesfully. ");

		   // Opens the captured trace in the devtools page through puppeteer. The thread is kept
		   // in threadList so onSessionEnd waits for it. It takes this page's trace and name, as the
		   // next onPageStart sets the fields anew.
		   String traceFileName = jsonFileName, tracePageName = pageName;
		   Thread th = new Thread()
                   {
                    @Override
			public void run()
			{
			 try
			 {
			    // The port is the text between the first and second ':' of the command output,
			    // with its lines joined by spaces.
			    Vector cavMainPort = new CmdExec().getResultByCommand("/RDT/nsu_get_tomcat_port", "", 0, "exampleuser", "exampleuser");
				StringBuilder str = new StringBuilder();
				str.append((String)cavMainPort.get(0));
				for (int i = 1; i < cavMainPort.size(); i++) 
				{
				  str.append(" "+ (String)cavMainPort.get(i));
				}
			      String port = str.toString().split(":")[1];
			      // Keeps the file name with its leading '/', which is then URL-encoded together
			      // with the test id and partition, joined by "##".
			      String tempJsonFileName = traceFileName.substring(traceFileName.lastIndexOf("/"), traceFileName.length());
			      String setFileName = URLEncoder.encode(tempJsonFileName+".gz##"+nsApi.ns_get_testid()+"##"+rdtLocalCSTUtility.getCurrentPartition(nsApi),"UTF-8");
                              String customUrl = "http://localhost:" + port + "/devtool/front_end/devtools_app.html?testRun="+nsApi.ns_get_testid() + "&pagename=" + tracePageName + "&startDateTime="
			      + null + "&scriptName=" + null +"&inputURL=/netstorm/analyze/getTrace.jsp?fileName="+setFileName+"&isforRDT=true";
                              
                               String cmd = "node " +System.getenv("NS_WDIR")+ "/RDT/puppeteer_devtool.js " + customUrl;  
                               rdtDebugLog.debugLog(className,"onPageDone", "","","Final command for puppeteer " + cmd);
                               Process process = Runtime.getRuntime().exec(cmd);
                               BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			       String line;
			       // The viewer's standard output is only read and logged while debug logging is
			       // on; the thread then waits for the process to exit.
			       while (rdtDebugLog.getDebugFlag() && (line = reader.readLine()) != null)
			       {
				  rdtDebugLog.debugLog(className,"onPageDone", "","","Command Output  " + line);
			       }
			       process.waitFor();
			}catch (Exception e)
			{
			rdtDebugLog.stackTraceLog(className, "onPageDone","", "","Exception Occured.", e);
			}
			}
			};
                        th.start();      
                        threadList.add(th);  
        
                         // Profiling is reported to NSApi as 1 only when the gzipped trace exists
                         // and is non-empty, and as 0 otherwise.
                         File checkforProfilingStatus = new File(zipped_jsonFileName);
                        if(checkforProfilingStatus.exists())
                        {
                         if(checkforProfilingStatus.length()>0)
                         {
                          rdtDebugLog.debugLog(className, "onPageDone:"+pageName,"","","Profiling status success.");
                          nsApi.ns_set_js_profiling(1);
                         }
                        else
                        {
                         rdtDebugLog.debugLog(className, "onPageDone"+pageName,"","","Profiling status filesize is  0.");
                         nsApi.ns_set_js_profiling(0);
                        }
                       }
                     else
                       {
                       rdtDebugLog.debugLog(className, "onPageDone"+pageName,"","","Profiling status file doesnot exists.");
                       nsApi.ns_set_js_profiling(0);
                       }
	       }
	       final String LJS_SCRIPT = "return window.performance.timing.loadEventEnd;";
	       // loadEventEnd is 0 until the load event has finished, so a page that is not loaded
	       // when the wait ends gives a negative duration below.
	       pageEndTime = (Long) ((JavascriptExecutor)driver).executeScript(LJS_SCRIPT);

	       pageTiming.setPageName(pageName);
		
           	    String browserName = realTimeDeviceTestingDataDto.getBrowserName().trim().toLowerCase();
                    rdtDebugLog.debugLog(className, "onPageDone","","","browserName--"+browserName);

	   	   // Browser names containing "ios" save the HAR as Safari; other browsers use the proxy's
	   	   // HAR in proxy mode, or harBuilder's entries with a two-minute (120000 ms) limit.
	   	   if(realTimeDeviceTestingDataDto != null && browserName.contains("ios"))
	   		   rdtNativeAppUtility.saveHar("default",pageName,"safari-browser");
                   else if(realTimeDeviceTestingDataDto.isProxyMode())
	           rdtNativeAppUtility.saveHar("default",pageName,"chrome-browser");
	           else
		   harBuilder.saveHarNew(driver, url, "default", pageName, 0, "chrome-browser", 3000, 2 * 60 * 1000);

          	// Duration is browser load end minus the JVM time taken at the end of onPageStart. For
          	// example, if timeStamp is T and loadEventEnd is T+2300, it is 2300 ms. On iOS,
          	// stopScreenRecording later overwrites the last page's value.
          	pageTiming.setPageDuration(pageEndTime - timeStamp);
               	rdtDebugLog.debugLog(className,"onPageDone", "","","Time At Which event completed = " + pageTiming.getPageDuration());

           	// Each finished page is added to the shared list in call order; stopScreenRecording
           	// adjusts the last entry.
           	rdtLocalCSTUtility.arrayList.add(pageTiming);
            	pageTimingMap.put(pageName, pageTiming);

		return pageStatus;
	    }
	    catch (Exception e)
	    {
	    	rdtDebugLog.stackTraceLog(className, "setCapabilitiesForAndroid","", "","Exception Occured.",e);
			int pageStatus = nsApi.getPageStatus();
      	  
	    	nsApi.setPageStatus(0);
	    	return pageStatus;
			
	    }
	}

	/**
	 * Returns true whether or not an element was found; false only when an exception occurs.
	 * Unknown keys are ignored.
	 */
	@Override
	public boolean sendKeys(int pollTime, int timeOutTime, String... options) throws Exception 
	{
          try{
	
	   // Options are "KEY=value" strings. Split with a limit of 2, only the first '=' separates,
	   // so a value such as "XPATH=//a[@x='1']" keeps its own '='. An option with no '=' throws
	   // and the method returns false.
	   rdtDebugLog.debugLog(className,"sendKeys", "","","Method Called with Input Arguments:- pageName"+pageName+"options: -"+options);
			String url = null;
			String id = null;
			String xpath = null;
			String value = null;
			for(String opt : options)
			{
				String optionKey = opt.split("=",2)[0];
				String optionValue = opt.split("=",2)[1];
				switch(optionKey){
					case "URL":
						url = optionValue;
						break;
					case "ID":
						id = optionValue;
						break;
					case "XPATH":
						xpath = optionValue;
						break;
					case "VALUE":
						value = optionValue;
						break;
				}
			}

			//Check params are parameterized or not
			String parameterizedXpath = rDTBrowserUtility.getParameterNameFromStr(id);
			// Values that contain a parameter reference are replaced by NSApi's evaluated string;
			// the others are used as given.
			if (!parameterizedXpath.equals(""))
			  id = nsApi.ns_eval_string(id);
			String parameterizedURL = rDTBrowserUtility.getParameterNameFromStr(url);
			if (!parameterizedURL.equals(""))
				url = nsApi.ns_eval_string(url);
			
			parameterizedURL = rDTBrowserUtility.getParameterNameFromStr(xpath);
			if (!parameterizedURL.equals(""))
				xpath = nsApi.ns_eval_string(xpath);
			parameterizedURL = rDTBrowserUtility.getParameterNameFromStr(value);
			if (!parameterizedURL.equals(""))
				value = nsApi.ns_eval_string(value);
					
			rdtDebugLog.debugLog(className, "sendKeys", "","","After ns_eval :- pageName"+pageName+"options: ID-"+id+", URL - "+url+", Xpath- "+xpath);			
			WebElement web = null;

	  			   //It will check any one of the value available for id or xpath key in option 
	  			   //then it will wait for it..then proceed further
	                     	   if (id != null && !id.equals(""))
	  			    {
	  			       web = waitForElementById(id, pollTime, timeOutTime);
                                    }

	                           else if(web == null)
	                           {
	                           if(xpath != null && !xpath.equals(""))
	                           {
					String xpathArray[] = xpath.split("@@@@");
			                for (String xpathTemp : xpathArray)
			                { 
	                                      web = waitForElementByXpath(xpathTemp, pollTime, timeOutTime);
	                                     if(web!=null)  
				              break;
			                 } 
	                           }   
                                 }
								
 		   	      // If nothing is found within the timeout, no keys are sent and the method still
 		   	      // returns true.
 		   	      if(web!= null)
	      		            web.sendKeys(value);
		
   	      if (this.pageName != null && !this.pageName.trim().equals("")) 
	      {
	      }
				
				return true;
				
		}catch(Exception e)
			{
				rdtDebugLog.stackTraceLog(className,"sendKeys", "","","Exception Occured.",e);
				return false;
			}
			
		}

	@Override
	public boolean onClick(int pollTime, int timeOutTime, String... options) throws Exception 
	{	
            	
	  try{
	  rdtDebugLog.debugLog(className,"onClick", "","","Method Called with Input Arguments:- pageName "+pageName+", options: - "+options);
	  
	String url = null;
	String id = null;
	String xpath = null;
		for(String opt : options)
		{
		  String optionKey = opt.split("=",2)[0];
		  String optionValue = opt.split("=",2)[1];
	      switch(optionKey){
		    case "URL":
				url = optionValue;
				break;
		    case "ID":
				id = optionValue;
			        break;
		    case "XPATH":
			        xpath = optionValue;
		    		break;
	  }
   }
	//Check params are parameterized or not
	String parameterizedXpath = rDTBrowserUtility.getParameterNameFromStr(id);
	if (!parameterizedXpath.equals(""))
	   id = nsApi.ns_eval_string(id);
	String parameterizedURL = rDTBrowserUtility.getParameterNameFromStr(url);
	if (!parameterizedURL.equals(""))
	   url = nsApi.ns_eval_string(url);
	parameterizedURL = rDTBrowserUtility.getParameterNameFromStr(xpath);
	if (!parameterizedURL.equals(""))
	   xpath = nsApi.ns_eval_string(xpath);
	rdtDebugLog.debugLog(className,"onClick", "","","After ns_eval :- pageName "+pageName+", options: ID - "+id+", URL - "+url+", Xpath- "+xpath);
	     WebElement web = null;
	  			   //It will check any one of the value available for id or xpath key in option 
	  			   //then it will wait for it..then proceed further
	                           if (id != null && !id.equals("")) 
	  			   {
	  			       web = waitForElementById(id, pollTime, timeOutTime);
				   }

	                           else if(web == null)
	                           {
	                           if(xpath != null && !xpath.equals(""))
	                           {
					for (String xpathTemp : xpath.split("@@@@"))
			                { 
	  				     rdtDebugLog.debugLog(className, "onClick","","","waitForElementByXpath xpath value: "+ xpathTemp );
				     	     web = waitForElementByXpath(xpathTemp, pollTime, timeOutTime);
	                                     if(web!=null)  
					     break;
				       } 
	                           }   
	                         }
                            if (web == null)
			          rdtDebugLog.debugLog(className,"onClick","","","onClick is null");

				if(web!= null)
				{
	      		            web.click();
    	                         }    
		                   return true;
			}

	catch(Exception e)
			{
	           rdtDebugLog.stackTraceLog(className,"onClick","","","Exception Occured.",e);
		   return false;
	     }
    }

	
	
	@Override
	public void closePopup(int pollTime, int timeOutTime, String... options) throws Exception 
	{
	rdtDebugLog.debugLog(className,"closePopup","","","Method Called with Input Arguments:- pollTime "+pollTime+" timeOutTime "+timeOutTime+" options: - "+options);

	try{
		String xpath = "";
		String id = "";
		for(String opt : options)
		{
			// Keys are matched by prefix. The XPATH value keeps any further '=' characters, while
			// an ID value ends at the next '='. Both values are trimmed.
			if (opt.startsWith("XPATH"))
				xpath = opt.split("=", 2)[1].trim();	
			else if (opt.startsWith("ID"))
				id = opt.split("=")[1].trim();
		}
		// Check params are parameterized or not
		String parameterizedXpathStr = "";
		String parameterizedIDStr = "";
		if (!xpath.equals("")) 
			parameterizedXpathStr = rDTBrowserUtility.getParameterNameFromStr(xpath);
				
		if (!parameterizedXpathStr.equals(""))
			xpath = nsApi.ns_eval_string(xpath);
		
		if (!id.equals("")) 
			parameterizedIDStr = rDTBrowserUtility.getParameterNameFromStr(id);
				
		if (!parameterizedIDStr.equals(""))
			id = nsApi.ns_eval_string(id);
				
		WebElement web = null;

		if (!id.equals(""))
			web = waitForElementById(id, pollTime, timeOutTime);
		
		if (!xpath.equals("") && web == null) 
			web = waitForElementByXpath(xpath, pollTime, timeOutTime);

		if(web!=null)
			web.click();
		else
		     rdtDebugLog.debugLog(className,"closePopup","","","No such Element with id -" +id+", xpath ="+ xpath);
		
		} catch(Exception e)
		{
		    rdtDebugLog.stackTraceLog(className, "closePopup", "","","Exception in closePopUp", e);
		}

	}

	@Override
	public void openUrl() 
	{
         	// Loads the URL from the most recent onPageStart.
         	driver.get(url);
	}

	@Override
	public void launchApp(String appName, String currentPackage) throws Exception 
	{
		throw new Exception("Launch App not supported in click Type Script.");
	}
	@Override
	public RemoteWebDriver getDeviceDriver() 
	{		
         return (RemoteWebDriver) driver;

	}
	/**
	 * Polls every pollTime seconds for up to timeOut seconds, ignoring "not found" errors between
	 * polls. When the timeout runs out, the wait throws and the catch returns null, so callers
	 * treat null as "not found".
	 */
	public WebElement waitForElementById(final String id, int pollTime, int timeOut) 
	{
		 rdtDebugLog.debugLog(className,"waitForElementById","","","Method Called with Input Arguments:- id "+id+", pollTime:- "+pollTime+", timeOut: - "+timeOut);
		 try 
		 {
			 WebElement web = null;
			 @SuppressWarnings("rawtypes")
			FluentWait wait = new FluentWait(driver);
			 wait.pollingEvery(pollTime, TimeUnit.SECONDS);
			 wait.withTimeout(timeOut, TimeUnit.SECONDS);
			 wait.ignoring(NoSuchElementException.class);
			 web = (WebElement) wait.until(new Function<WebDriver, WebElement>()
			 {

			 @Override
			 public WebElement apply(WebDriver driver) 
		     {
				return driver.findElement(By.id(id));
			 }
         	 });
		if(web != null){
		     return web;
		}
		else{
		       rdtDebugLog.debugLog(className,"waitForElementById","","","found Null element by id :"+id);
		       rDTDebugTrace.debugLog(nsApi, "Found Null element by id :"+id);
                       return null;
		   }
	     } 
		 catch (Exception e)
		 {
		     rdtDebugLog.stackTraceLog(className, "waitForElementById","", "", "Exception in waitForElementById for pageName "+ nsApi.ns_get_pageName() +":- ", e);
			 return null;
		 }

	}

	/**
	 * Same polling as waitForElementById but uses an XPath locator; the calling loops rely on the
	 * null return to move to the next alternative.
	 */
	public WebElement waitForElementByXpath(final String xpath, int pollTime, int timeOut) 
	{
		rdtDebugLog.debugLog(className,"waitForElementByXpath","","","Method Called with Input Arguments:- xpath "+xpath+", pollTime:- "+pollTime+", timeOut: - "+timeOut);
		try 
		{
			WebElement web = null;
			@SuppressWarnings("rawtypes")
			FluentWait wait = new FluentWait(driver);
			wait.pollingEvery(pollTime, TimeUnit.SECONDS);
			wait.withTimeout(timeOut, TimeUnit.SECONDS);
			wait.ignoring(NoSuchElementException.class);
			web = (WebElement) wait.until(new Function<WebDriver, WebElement>() 
			{
				@Override
				public WebElement apply(WebDriver driver)
				{
					return driver.findElement(By.xpath(xpath));
				}
		    });
		   	if(web != null)
			    return web;
	        	else{
                        rdtDebugLog.debugLog(className,"waitForElementByXpath","","","found Null element by xpath :"+xpath);
		        rDTDebugTrace.debugLog(nsApi, "Found Null element by xpath :"+xpath);
                        return null;
		    }
			
	    } catch (Exception e) 
		{
		   rdtDebugLog.stackTraceLog(className, "waitForElementByXpath","", "", "Exception in waitForElementByXpath for pageName "+ nsApi.ns_get_pageName() + ":- ", e);
		   return null;
		}
	}
	
	//Function to Increase to Resource Timing Buffer Size
        public boolean increaseRTBuffer()
	{
		boolean status = false;
		long startTime = System.currentTimeMillis();
	
		String increaseRTBufferSize = " if(window && window.location.href != 'about:blank') { "
						+"if(typeof window.performance.setResourceTimingBufferSize === \"function\")\n   window.performance.setResourceTimingBufferSize(500); \n"
	                                    	+" else if(typeof window.performance.webkitSetResourceTimingBufferSize === \"function\")\n   window.performance.webkitSetResourceTimingBufferSize(500); "
	                                    	+" return true;"
	                                    	+"} else return false;";

		try
		{
		 	status = (Boolean) (((JavascriptExecutor) driver).executeScript(increaseRTBufferSize));
		} 
		catch (Exception ex) 
		{
	 	   if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
	 		rDTDebugTrace.debugLog(nsApi, "Error: Failed to increase resource timing entries buffersize");
		}
	
		if (status && (realTimeDeviceTestingDataDto.getDebugLevel() > 2)) 
		{
		  rDTDebugTrace.debugLog(nsApi, "Increased resource timing entries buffersize to 500, time taken - " + (System.currentTimeMillis() - startTime));
		}
	
	    return status;
		
	}
        
	/**
	 * Polls every 100 ms until document.readyState is "complete" or pageWaitTimeout ms have been
	 * counted; 0 means 60000. Only sleep time is counted, not script time, so a 5000 ms timeout
	 * allows about 50 polls. about:blank pages count toward the timeout without checking
	 * readiness. Errors end the wait silently after logging.
	 */
	public void waitFor(int pageWaitTimeout) throws Exception
	{
	      int sleeptime = 100;
	      int timespent = 0;
	      
              int pageLoadTimeout = 60000;  //60 seconds

	      if(pageWaitTimeout == 0)
		pageWaitTimeout = pageLoadTimeout;

	      boolean isRTBufferIncreased = false;
         
	      if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
		rDTDebugTrace.debugLog(nsApi, "waitForPageLoad called, timeout - " + pageWaitTimeout);
		
	      try
	      {
		//Increase Resource Timing Buffer Size
		if (increaseRTBuffer())
		   isRTBufferIncreased = true;
               
	        while(timespent < pageWaitTimeout)
		{
		  String expectedReadyState = "complete";
	   	  String url = "return window.location.href";
	      	  String jsScript = "return [document.readyState, new Date().getTime()];";

		  String pageURL = (String) ((JavascriptExecutor) driver).executeScript(url);
		  if(pageURL.equals("about:blank"))
		  {
                      timespent += sleeptime;

		      //Sleep sleeptime milli-seconds
		      Thread.sleep(sleeptime);
		      continue;
		  }
               
		  //Increase Resource Timing Buffer Size
		  if ((!isRTBufferIncreased) && (increaseRTBuffer()))
		    isRTBufferIncreased = true;

		  //Get document state & current browser time
		  ArrayList<?> tempRes = (ArrayList<?>) ((JavascriptExecutor) driver).executeScript(jsScript);	   	       

	          String currentReadyState = tempRes.get(0).toString();
	          // The browser timestamp in the result is read but not used.
	          tempRes.get(1).toString();

		  // Match ready state - complete
		  if (currentReadyState != null && currentReadyState.equals(expectedReadyState))
		  {
			break;
		  }

		  //Increase the timespent by sleep time
                  timespent += sleeptime;

	          //Sleep sleeptime milli-seconds
		  Thread.sleep(sleeptime);
		}
	      } catch (Exception e) 
		{
		   if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			rDTDebugTrace.debugLog(nsApi, "Exception : waitForPageLoad");

		    rdtDebugLog.stackTraceLog(className, "waitForPageLoad", "", "", e.getMessage(), e);
		    return;
		}
			 
		// Reaching the limit only produces a debug log and no exception, so onPageDone goes on to
		// read the timing anyway.
		if (timespent >= pageWaitTimeout)
		{
		  if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			rDTDebugTrace.debugLog(nsApi, "Error: waitForPageLoad timeout!");
		}
		else 
		{
		  if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			 rDTDebugTrace.debugLog(nsApi,"waitForPageLoad: page loaded successfully, total time taken - " + timespent + " ms");
		}
	 }
	    
	/**
	 * Order matters: viewer threads finish first, and the iOS recording is stopped while the
	 * driver is still open because stopScreenRecording uses it. Video handling and stats follow
	 * driver.quit(). Any exception skips every later step; the driver is still quit and the trace
	 * stream closed.
	 */
	@Override
	public void onSessionEnd()
	{
		rdtDebugLog.debugLog(className,"onSessionEnd", "","","Method Called.");
		try
		{

                        Iterator<Thread> iterator = threadList.iterator();
                        while(iterator.hasNext())
                        {
                          Thread th = iterator.next();
                          // Busy-waits with yield until each viewer thread has ended.
                          while(th.isAlive())
                            Thread.yield();
                        }
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0) 
			{
				rDTDebugTrace.debugLog(nsApi, "Session ended. Script Name - " + nsApi.getScriptName());
			}

			driverInitializeEndTime = System.currentTimeMillis();
		      

			rdtDebugLog.debugLog(className,"onSessionEnd", "","","Going to stop video recording.");

				rdtDebugLog.debugLog(className,"onSessionEnd", "","","Recording video Time - " + (System.currentTimeMillis() - recordingStart));
				
              rdtDebugLog.debugLog(className,"onSessionEnd", "","","stopScreenRecording For iOS - " + realTimeDeviceTestingDataDto.getBrowserName());

              // Only iOS stops recording here through the driver; Android's VideoRecorder is
              // stopped just below.
              if(!realTimeDeviceTestingDataDto.getBrowserName().equals("android"))
              {
	           //for Ios...used to calculate recording video length
	           stopScreenRecording(pageTiming);     
              }
  
	    if(recorder != null)
	   	recorder.stopRecording();

	    driver.quit();

	    if (realTimeDeviceTestingDataDto.getDebugLevel() > 1) 
	    {
		rDTDebugTrace.debugLog(nsApi, "Downloading session video for script - " + nsApi.getScriptName());
	    }
				
	    // Rename and split run after the recording has stopped and the driver has quit, so they
	    // work on a finished video.
	    rdtLocalCSTUtility.renameVideo(nsApi);
	    
	    rdtLocalCSTUtility.splitVideo(nsApi);

         	rdtDebugLog.debugLog(className,"onSessionEnd", "","","calling setRBUStats method"+rdtLocalCSTUtility.getSpeedIndexList().size());		
          	 
         	// Stats come from the same source as the HARs: the proxy utility in proxy mode,
         	// otherwise harBuilder. Both get rdtLocalCSTUtility's speed-index list first.
         	if(this.realTimeDeviceTestingDataDto.isProxyMode()){
                   rdtNativeAppUtility.setSpeedIndexArraylist(rdtLocalCSTUtility.getSpeedIndexList());
                  rdtNativeAppUtility.setRBUStats();
                  }
                else{
	          harBuilder.setSpeedIndexArraylist(rdtLocalCSTUtility.getSpeedIndexList());
                  harBuilder.setRBUStats();
               }
	    }catch (Exception e)
		{
		   rdtDebugLog.stackTraceLog(className, "onSessionEnd","", "", "Exception in waitForElementByXpath for pageName "+ nsApi.ns_get_pageName() + ":- ", e);
		}
	    finally
		{
		   rDTBrowserUtility.quitDriver(driver);
		   rDTDebugTrace.closeOutPutStream();
		}
	  }
}
