/*
 * Runs one native-app device test session over an Appium remote driver and records timing, har
 * captures, page dumps and checkpoint results for each page. onSessionStart must run first: it
 * builds any missing helpers, starts the proxy, loads checkpoints and creates the driver. Each
 * page then runs onPageStart, then actions such as launchApp, onClick, sendKeys or closePopup,
 * then onPageDone, which reads the page source, applies checkpoints, saves the har and stores a
 * timing record keyed by page name. onSessionEnd quits the driver and passes the stored records to
 * the video split. Page name, url, start time and the current record are shared fields, and
 * nothing here synchronises them.
 */
package com.dorrerio.rdt;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.dto.RDTPageStartEndDto;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTCheckPointDto;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;
import com.dorrerio.util.RDTDriverBrowserCapability;
import com.dorrerio.util.RDTNativeAppUtility;
import com.dorrerio.util.RDTSessionInterface;
import com.google.common.base.Function;

import io.appium.java_client.MobileBy;
import io.appium.java_client.MobileElement;
import io.appium.java_client.android.Activity;
import io.appium.java_client.android.AndroidDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;

import pacJnvmApi.CVFailException;
import pacJnvmApi.NSApi;

/**
 * 
 * This is Session class for native App.
 * 
 * **/
public class RDTAppiumSession implements RDTSessionInterface
{
	/**
	 * Reference to {@link RDTDebugTrace}
	 */
	RDTDebugTrace rDTDebugTrace ;

	/**
	 * Stays null until onSessionStart creates it. getDeviceDriver returns it, and every element
	 * lookup and page-source read goes through it.
	 */
	RemoteWebDriver driver = null;

	/**
	 * Keyed by page name, plus the key "All_Pages_checkPoint*" whose list is applied to every
	 * page. It stays empty unless checkpoints are enabled, and then each lookup returns null and
	 * no checkpoint runs.
	 */
	HashMap<String, ArrayList<RDTCheckPointDto>> checkPointMap=new HashMap<String, ArrayList<RDTCheckPointDto>>();

	RDTBrowserUtility rDTBrowserUtility ;

	/**
	 * Always created in onSessionStart. It owns the proxy that records har data, and it must be
	 * released through freeResource.
	 */
	RDTNativeAppUtility rdtNativeAppUtility = null;

	RDTDebugLog rdtDebugLog = null;

	RDTDeviceTestingDataDto realTimeDeviceTestingDataDto = null;

	NSApi nsApi = null;

	/**
	 * Passed as the class tag in every rdtDebugLog call.
	 */
	String  className ="RDTAppiumSession";


	private int pageStatus;

	/**
	 * Zero until the first page starts, and onPageStart treats zero as "first page". openUrl and
	 * launchApp also overwrite it, so onPageDone measures from whichever of these ran last.
	 */
	private long pageStartTime = 0;//to get Page Start Time.

	private long pageEndTime =0;//to get Page End Time

	/**
	 * Taken just before the driver is built, and later passed to the video split as the session's
	 * reference time.
	 */
	private long driverInitializeStartTime = 0;//to get driver initialization start time.

	private long driverInitializeEndTime = 0;//to get driver initialization end time.

	/**
	 * Captured once, on the first page, and then reused for every page record and for the session
	 * video download.
	 */
	private String pageStartPartion ="";

	/**
	 * The name of the page started most recently. The next onPageStart uses it to find the
	 * previous page's record and stamp its think time.
	 */
	private String currentExecutingPage = "";

	/**
	 * Insertion order is kept, and the video split relies on it. Storing a repeated page name
	 * replaces its record but keeps the first position, so pages "A", "B", "A" leave two entries
	 * ordered A, B.
	 */
	private LinkedHashMap<String, RDTPageStartEndDto> linkedMap =new LinkedHashMap<>();

	/**
	 * The record for the page in progress. onPageStart or launchApp creates it, and onPageDone
	 * requires it to be non-null.
	 */
	private RDTPageStartEndDto rDTPageStartEndDto;

	/**
	 * Options are matched with startsWith, so the prefix is case-sensitive and must come first, as
	 * in "ID=login" or "XPATH=//a". Any option beginning with "ID", such as "IDX=1", is also taken
	 * as an id.
	 */
	private final String XPATH_OPTION = "XPATH";
	private final String ID_OPTION = "ID";
	private final String VALUE_OPTION = "VALUE";

	/**
	 * Set by onPageStart and then read by the actions and by onPageDone for logging and record
	 * keys.
	 */
	private  String pageName;
	private  String url;

	/**
	 * Helpers given here are kept. onSessionStart creates any that are null and always creates the
	 * native-app utility.
	 */
	public RDTAppiumSession(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace, RDTBrowserUtility rDTBrowserUtility, NSApi nsApi)
	{
		this.rDTBrowserUtility = rDTBrowserUtility;
		this.rdtDebugLog = rdtDebugLog;
		this.rDTDebugTrace = rDTDebugTrace;
                this.nsApi = nsApi;
	}

	/**
	 * Initialize driver for native app with given capabilities
	 * */

	@Override
	public void onSessionStart(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi) throws Exception
	{
		String methodName = "onSessionStart";
		
		boolean isDebugFlag = true;
		// Each helper is built only when the constructor did not supply it. All of them share the
		// same trace, data object, API and log.
		if(rdtDebugLog == null) rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), isDebugFlag);

		if(rDTDebugTrace == null) rDTDebugTrace = new RDTDebugTrace(nsApi.ns_get_testid()+"");

		if(rDTBrowserUtility == null) rDTBrowserUtility = new RDTBrowserUtility(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);

		if(rdtNativeAppUtility == null) rdtNativeAppUtility = new RDTNativeAppUtility(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);
		
		// The data object and API from this call replace any earlier ones, including the API
		// passed to the constructor.
		this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
		
		this.nsApi = nsApi;

		if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
			rDTDebugTrace.debugLog(nsApi, "Session started. Script Name - " + nsApi.getScriptName());
		
		rdtDebugLog.debugLog(className, methodName, "", "", "Session started. Script Name - " + nsApi.getScriptName());

		// The proxy, the credentials written into the data object and the connection binary are
		// all set up before the driver is built, because building it reads the data object and
		// getSeleniumProxy.
		rdtNativeAppUtility.initializeProxyServer();

		//Get Key/Password from API and set in realTimeDeviceTestingDataDto
		rDTBrowserUtility.getUserKeyAndPassword(realTimeDeviceTestingDataDto);

		rdtNativeAppUtility.startBinaryToConnectBS();
		
		if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			rDTDebugTrace.debugLog(nsApi, "Do advance param finished...");
		
		if (realTimeDeviceTestingDataDto.getIsToApplyCheckpoint())
		{
			if(realTimeDeviceTestingDataDto.getDebugLevel() > 2)
				rDTDebugTrace.debugLog(nsApi, "Going to create checkpoint Map.");
			
			// The checkpoint list is read from registrations.spec in the test-run script path.
			checkPointMap = rDTBrowserUtility.getCheckPointHashMap(rDTBrowserUtility.getTestRunScriptPath(nsApi)+"/registrations.spec");
			
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
				rDTDebugTrace.debugLog(nsApi, "Checkpoint Map created and size of Map = " + checkPointMap.size());
		}

		RDTDriverBrowserCapability rDTDriverBrowserCapability = new RDTDriverBrowserCapability(rDTDebugTrace, realTimeDeviceTestingDataDto, nsApi, rdtDebugLog);

		driverInitializeStartTime = System.currentTimeMillis();

		// A failed build is handled by the null check below rather than by an exception from this
		// line.
		driver = rDTDriverBrowserCapability.getApiumRemoteDriver(realTimeDeviceTestingDataDto, rdtNativeAppUtility.getSeleniumProxy());

		rdtDebugLog.debugLog(className, "onSessionStart", "", "", "drive--"+driver);

			
		// The proxy resources are freed and the test session is ended before the throw, so a
		// caller that catches the exception has no live session to clean up.
		if(driver == null)
		{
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

		// This runs only in native-app mode, when the browser name trims and lower-cases to
		// "android", and when a monitor app id is set. It then clicks a fixed xpath, polling every
		// 1 second for up to 5 seconds, and onClick removes the "XPATH=" prefix.
		if (realTimeDeviceTestingDataDto.getMode() == NATIVEAPP && realTimeDeviceTestingDataDto.getBrowserName() != null && !realTimeDeviceTestingDataDto.getBrowserName().trim().equals("")
				&& realTimeDeviceTestingDataDto.getBrowserName().trim().toLowerCase().equals("android") && (realTimeDeviceTestingDataDto.getCavMonitorAppId() != null)) // Android dorrerio monitor app support, If target type is app(10) and browser name = android	
		{
			rDTDebugTrace.debugLog(nsApi, "Starting dorrerio monitor app.");
			String xpath = "XPATH=/hierarchy/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.FrameLayout/android.widget.RelativeLayout/android.widget.RelativeLayout[2]/android.widget.RelativeLayout/android.widget.FrameLayout/android.widget.RelativeLayout";
			
			onClick(1, 5, xpath);
		}
	}

	@Override
	public void onPageStart(String pageName, String url)
	{
		rdtDebugLog.debugLog(className, "onPageStart", "", "", "Method starts for pageName: "+pageName );
		
		this.pageName = pageName;

		this.url = url;

		if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
			rDTDebugTrace.debugLog(nsApi, "Starting Execution of page - " + pageName);
		
		// Only on the first page is the partition recorded, and pageStartPartion keeps it for the
		// rest of the session.
		if (pageStartTime == 0)
		{
			pageStartPartion = rDTBrowserUtility.getCurrentPartition(nsApi);
			
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			{
				rDTDebugTrace.debugLog(nsApi, "First page execution start time - " + pageStartTime);
				rDTDebugTrace.debugLog(nsApi, "Session start partition number - " + pageStartPartion);
			}
		}	

		// A fresh har capture named after the url is started before the timer, and onPageDone
		// saves it under the page name.
		rdtNativeAppUtility.getBrowserMobProxy().newHar(url);
		
		pageStartTime = System.currentTimeMillis();

		rDTPageStartEndDto = new RDTPageStartEndDto();

		rDTPageStartEndDto.setPageStartTimeInMilis(pageStartTime);

		//set "Think Time" of the previous page
		RDTPageStartEndDto prevPageRdtPageStartEndDto = linkedMap.get(currentExecutingPage);

		// There is no previous record on the first page, where currentExecutingPage is still "",
		// nor when the previous page never reached onPageDone, because records enter linkedMap
		// only there.
		if(prevPageRdtPageStartEndDto != null)
		{
			prevPageRdtPageStartEndDto.setPageThinkTimeInMillis(pageStartTime);
		}

		// This is updated only after the lookup above, so the lookup still finds the page that
		// came before.
		this.currentExecutingPage = pageName;
	}

	@Override
	public int onPageDone(int pageLoadWaitTime, int idleTimeOut) throws Exception 
	{
		String methodName = "onPageDone";

		rdtDebugLog.debugLog(className, "onPageDone", "", "", "Input Arguments : pageName-" + pageName + ", url - " + url + ", pageLoadWaitTime - " + pageLoadWaitTime + ", idleTimeOut - " + idleTimeOut);
		
		if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
			rDTDebugTrace.debugLog(nsApi, "Execution of page completed. page - " + this.pageName);
		
		pageEndTime = System.currentTimeMillis();

		// The record used is the one made by onPageStart or by a later launchApp, and calling this
		// without either throws.
		rDTPageStartEndDto.setPageEndTimeInMilis(pageEndTime);

		rdtDebugLog.debugLog(className, methodName, "", "", "pageName:" + pageName + ", start = "+rDTPageStartEndDto.getPageStartTimeInMilis()+ ", End = "+ rDTPageStartEndDto.getPageEndTimeInMilis());
		
		// Milliseconds become seconds, so a start of 1000 and an end of 3500 give 2.5.
		double duration = (pageEndTime  - pageStartTime) / 1000.00;

		rDTPageStartEndDto.setTotalPageInterValTime(duration);

		rDTPageStartEndDto.setPagePartition(pageStartPartion);

		rDTPageStartEndDto.setPageVideoName(rDTBrowserUtility.getPageVideoName(nsApi));

		rDTPageStartEndDto.setPageImageClipFormat(rDTBrowserUtility.getClipNameFormat(nsApi));

		// If the source cannot be read, the text stays "". Checkpoints then run on empty text, so
		// FOUND conditions never match and every NOTFOUND condition fails the page.
		String pageSource = "";
		
		try
		{
			pageSource = driver.getPageSource();
			
			rDTBrowserUtility.createPageDumapFromSource(pageName, pageSource, nsApi);
		}
		catch(Exception e)
		{
			rDTDebugTrace.debugLog(nsApi, "Exception in creating pageDump for the page :" + this.pageName + " , " + e.getMessage());
			rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in creating page dump for page :" + this.pageName, e);
		}
		
		//Checkpoints are applied on the page source read above
		if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			rDTDebugTrace.debugLog(nsApi, "Going to apply checkpoint on page - " + pageName);
		
		// True only when a failed checkpoint's action is not "CONTINUE". The har save and the
		// record storage still happen before the abort below.
		boolean stopSessionOnCheckPointFail = applyCheckPointOnPage(pageName, pageSource);

		if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
			rDTDebugTrace.debugLog(nsApi, "All checkpoints applied on page - " + pageName);

		if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
			rDTDebugTrace.debugLog(nsApi, "Saving har file for page - " + pageName);
		
		// The device name is trimmed and lower-cased so the substring checks below ignore case and
		// surrounding spaces.
		String deviceName = realTimeDeviceTestingDataDto.getDeviceName().trim().toLowerCase();
		boolean isSaved = false;
		
		// The branch only chooses the log message, and both device types fall through to the same
		// saveHar call.
		if(realTimeDeviceTestingDataDto != null && realTimeDeviceTestingDataDto.getTestingDeviceType() == MOBILE && (deviceName.contains("iphone") || deviceName.contains("ipad"))) 
		{
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
				rDTDebugTrace.debugLog(nsApi, "Creating Har file for IOS. page Name - " + pageName);
		}
		else
		{
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
				rDTDebugTrace.debugLog(nsApi, "Creating Har file for Android. page Name - " + pageName);
		
		}
		
		isSaved = rdtNativeAppUtility.saveHar("default", pageName, "Android HttpURLConnection");

		if (realTimeDeviceTestingDataDto.getDebugLevel() > 1)
			rDTDebugTrace.debugLog(nsApi, "save har complete  " + isSaved);

		// The load time comes from the test API and is not derived from pageStartTime or
		// pageEndTime.
		rDTPageStartEndDto.setPageLoadTime(nsApi.ns_get_page_loadTime()); //Same as Page Timer.

		// A repeated page name overwrites the earlier record, and a page that never reaches this
		// line has no record for the video split.
		linkedMap.put(pageName, rDTPageStartEndDto);

		rdtDebugLog.debugLog(className, methodName, "", "", "Load time of page :" + pageName +"is : " + nsApi.ns_get_page_loadTime());
		
		if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
			rDTDebugTrace.debugLog(nsApi, "Report saved for page - " + pageName);

		// When aborting, onSessionEnd quits the driver and splits the video before the test
		// session ends and CVFailException is thrown. The page status is neither returned nor
		// reset on this path.
		if(stopSessionOnCheckPointFail)
		{
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Session aborted due to stop on CVFail - " + pageName + ", URL - ");

			onSessionEnd();
			
			nsApi.ns_end_session();
			
			throw new CVFailException("CV Fail exception at page " + pageName);
		}

		//Should be added at end of the execution of a page.
		int pageStatus = nsApi.getPageStatus();

		// The status is read before the reset so that the value returned covers any checkpoint
		// failure from this call, and the next page starts from 0.
		nsApi.setPageStatus(0);	//Reset Page Status

		return pageStatus;
	}

	@Override
	public boolean sendKeys(int pollTime, int waitTime, String... options) throws Exception
	{
		String methodName = "sendKeys";
		
		try
		{
			// Only exceptions produce false, and a missing element still returns true.
			rdtDebugLog.debugLog(className, methodName, "", "", "Input Arguments : pageName - "+pageName+", polltime - "+pollTime + ", waitTime - "+waitTime+", options " +options);
			
			String xpath = "";
			String id = "";
			String value = "";
			String _xpath, _id, _value;

			// A later option of the same kind overrides an earlier one. Splitting with limit 2
			// keeps any '=' inside the locator or value, so "XPATH=//a[@id='x']" yields "//a[@id='x']". An
			// option without '=' throws, and the catch below turns that into false.
			for(String option :options)
			{
				if(option.startsWith(XPATH_OPTION))
				{
					xpath = option.split("=",2)[1].trim();
				}
				else if(option.startsWith(ID_OPTION))
				{
					id = option.split("=",2)[1].trim();
				}
				else if(option.startsWith(VALUE_OPTION))
				{
					value = option.split("=",2)[1].trim();
				}
			}
			//Getting Parameter name form given string
			String idParamName = "";
			String xpathParamName = "";

			if(!xpath.equals(""))
			{
				xpathParamName = getParameterNameFromStr(xpath);
			}

			if(!id.equals(""))
			{
				idParamName = getParameterNameFromStr(id);
			}

			// The value is checked even when it is empty; getParameterNameFromStr then catches the
			// out-of-range charAt and returns "".
			String valueParamName = getParameterNameFromStr(value);


			//evaluating parmater
			_xpath = (!xpathParamName.equals("")) ? nsApi.ns_eval_string(xpath) : xpath;
			// The whole braced text, such as "{user}", is passed to ns_eval_string, and text
			// without braces is used literally.
			_value = (!valueParamName.equals("")) ? nsApi.ns_eval_string(value) : value;
			_id = (!idParamName.equals(""))  ? nsApi.ns_eval_string(id) : id;

			MobileElement element = null;

			// An id takes precedence, and the xpath is used only when no id was given, not as a
			// fallback after a failed id lookup.
			if(!_id.equals(""))
			{
				element = waitForElementById(_id, pollTime, waitTime);
			}
			else if(!_xpath.equals("") && element == null)
			{
				element = waitForElementByXpath(_xpath, pollTime, waitTime);
			}

			//logging element details
			rdtDebugLog.debugLog(className, methodName, "", "", "XPATH : "+_xpath+", ID :"+_id+", VALUE : "+_value);

			// If no element is found, nothing is typed and the method still returns true.
			if(element != null)
			{
				element.sendKeys(_value);
			}

			if(pageName != null && !pageName.trim().equals(""))
			{
			}

			return true;
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in onPageDone "+pageName, e);
			
			return false;
		}
	}

	@Override
	public void onSessionEnd() 
	{
		// Any failure, including a null driver, is only logged. The remaining cleanup steps in the
		// try are then skipped, but the driver is still quit and the trace stream closed.
		try{
			
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Session ended. Script Name - " + nsApi.getScriptName());		
	
			// The session id is read before quit because the video download after the quit needs
			// it.
			String sessionId = driver.getSessionId().toString();
			this.driverInitializeEndTime = System.currentTimeMillis();
	
			driver.quit();
	
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 1)
				rDTDebugTrace.debugLog(nsApi, "Downloading session video for script - " + nsApi.getScriptName());
	
			// Proxy resources are released before the video download and split, so those steps do
			// not depend on the proxy.
			rdtNativeAppUtility.freeResource();
			
			rDTBrowserUtility.downloadVideoForSession(nsApi, sessionId, realTimeDeviceTestingDataDto, pageStartTime, pageStartPartion);
			
			//splitting Main Video Clip
			rDTBrowserUtility.splitClipIntoPageVideo(this.driverInitializeStartTime, sessionId, nsApi, pageStartPartion, linkedMap, null, rdtNativeAppUtility);
						
		}
		catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "onSessionEnd", "", "", "", e);
		}
		finally
		{
			// This runs on both success and failure, after driver.quit has already run on the
			// success path.
			rDTBrowserUtility.quitDriver(driver);
			rDTDebugTrace.closeOutPutStream();
		}
	}

	@Override
	public void openUrl() 
	{
		try
		{
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Starting Navigation for URL - " + url);
			
			// Only the page start timer is reset here, so onPageDone measures from this moment
			// instead of from onPageStart.
			pageStartTime = System.currentTimeMillis();

			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Finished Navigation for URL - " + url);

		}catch(Exception e)
		{
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Error: in navigating URL - " + url);
			
			rdtDebugLog.stackTraceLog(className, "", "", "", "Exception in openUrl method - "+e.getMessage(), e);
		}
	}

	@Override
	public void launchApp(String appPackage, String appActivity) 
	{
		String methodName = "launchApp";
		
		try{
			// Without a monitor app id, launching is reduced to openUrl, which only resets the
			// page timer.
			if(realTimeDeviceTestingDataDto.getCavMonitorAppId() == null)
			{
				openUrl();
			
				return;
			}
		
			rdtDebugLog.debugLog(className, methodName, "", "", "Input Arguments - pageName - "+pageName+", appPackage - "+appPackage +", AppActivity - "+appActivity);
		
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Starting app Package " + appPackage);
		
			// The driver is cast to AndroidDriver, and a driver of another type throws
			// ClassCastException, which the outer catch logs.
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "App Package installation status:" + ((AndroidDriver)driver).isAppInstalled(appPackage));
		
			// A new record replaces the one onPageStart made, so onPageDone stores this later
			// start time. The think time already stamped on the previous page is not affected.
			pageStartTime = System.currentTimeMillis();

			rDTPageStartEndDto = new RDTPageStartEndDto();

			rDTPageStartEndDto.setPageStartTimeInMilis(pageStartTime);

			// The package and activity are stored on the data object before launching, so they are
			// recorded even if the launch fails.
			realTimeDeviceTestingDataDto.setAppActivity(appActivity);
		
			realTimeDeviceTestingDataDto.setAppPackage(appPackage);
		
			Activity activity = new Activity(appPackage,appActivity);
		
			// A failed startActivity is caught here, so the "launched" message below is still
			// written.
			try 
			{
				((AndroidDriver)driver).startActivity(activity);
			} 
			catch (Exception e) 
			{
				rDTDebugTrace.debugLog(nsApi, "Error in launch app activity " + appActivity + "is "+e.getMessage() );
			
				rdtDebugLog.stackTraceLog(className, "launchApp", "", "", e.getMessage(), e);
			}
		
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "app Package - " + appPackage + " launched.");
		}catch(Exception e)
		{
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Error: in launchApp - " + appPackage);
			
			rdtDebugLog.stackTraceLog(className, "launchApp", "", "", e.getMessage(), e);
		}
	}

	@Override
	public RemoteWebDriver getDeviceDriver()
	{
		return driver;
	}

	@Override
	public boolean onClick(int pollTime, int waitTime, String... options) throws Exception
	{
		// Parsing sits outside the try, so an option without '=' throws out of this method, unlike
		// in sendKeys and closePopup.
		String xpath = "";
		String id = "";
		String _xpath, _id;

		for(String option :options)
		{
			if(option.startsWith(XPATH_OPTION))
			{
				xpath = option.split("=",2)[1].trim();
			}
			else if(option.startsWith(ID_OPTION))
			{
				id = option.split("=",2)[1].trim();
			}
		}
		//Getting Parameter name form given string
		String xpathParamName = "";
		String idParamName = "";

		if(!xpath.equals(""))
		{
			xpathParamName = getParameterNameFromStr(xpath);
		}
		_xpath = (!xpathParamName.equals("")) ? nsApi.ns_eval_string(xpath) : xpath;

		if(!id.equals(""))
		{
			idParamName = getParameterNameFromStr(id);
		}
		_id  = (!idParamName.equals("")) ? nsApi.ns_eval_string(id) : id;

		MobileElement element = null;

		// As in sendKeys, the xpath is searched only when no id is given.
		if(!_id.equals(""))
		{
			element  = waitForElementById(_id, pollTime, waitTime);
		}
		else if(!_xpath.equals("") && element == null)
		{
			element = waitForElementByXpath(_xpath, pollTime, waitTime);
		}

		try
		{
			if(pageName != null && !pageName.trim().equals(""))
			{
			}
	
			// A missing element is only logged, and the method still returns true. Only an
			// exception from click returns false.
			if(element == null)
			{
				rdtDebugLog.debugLog(className, "onClick", "", "", "element is null id :" +_id+ "xpath :" +_xpath);
			}
			else
			{
				rdtDebugLog.debugLog(className, "onClick", "", "", "Going to click on element in onClickid :" +_id+ "xpath :" +_xpath);
	
				element.click();	
			}

			return true;	
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "onClick", "", "", "Exception in onClick method xpath :" +_xpath + ", id = " + _id, e);
			
			return false;
		}
	}

	/**
	 * function to check checkPoint is available or not
	 * @param pageName
	 * @param pageSource
	 * @return
	 */
	private boolean applyCheckPointOnPage(String pageName, String pageSource)
	{
		// The all-pages list runs first, and an abort from it skips the page's own list.
		boolean abortSession=false;

		try
		{
			// A missing key gives a null list, which getAbortSessionStatusForCheckPoint treats as
			// having nothing to check.
			abortSession = getAbortSessionStatusForCheckPoint(checkPointMap.get("All_Pages_checkPoint*"), pageSource, pageName);

			if(abortSession)
			{
				if(realTimeDeviceTestingDataDto.getDebugLevel() > 2) rDTDebugTrace.debugLog(nsApi, "Got abort session status signal from checkpoint validation.");

				return abortSession;
			}

			abortSession = getAbortSessionStatusForCheckPoint(checkPointMap.get(pageName), pageSource, pageName);

		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "applyCheckPointOnPage", "", "", "Exception in apply checkpoint - " , e);
		}

		return abortSession;
	}

	/**
	 * function to apply checkpoint
	 * @param rdtCheckPointList
	 * @param resultPageString
	 * @param pageName
	 * @return 
	 */
	private boolean getAbortSessionStatusForCheckPoint(ArrayList<RDTCheckPointDto> rdtCheckPointList, String resultPageString, String pageName) 
	{
		try
		{
			if(rdtCheckPointList != null && rdtCheckPointList.size() > 0)
			{
				int i = 0;

				boolean abortSession = false;

				// The loop stops at the first checkpoint that asks to abort. Failures with
				// "CONTINUE" keep going, so several can mark the page.
				while(i < rdtCheckPointList.size())
				{
					abortSession = getCheckPointResult(rdtCheckPointList.get(i), resultPageString, pageName);

					if(abortSession)
					{
						return abortSession;
					}

					i++;
				}
			}
		}
		catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "getAbortSessionStatusForCheckPoint", "", "", e.getMessage(), e);
			
			return false;
		}

		return false;
	}

	/**
	 * check the condition defined in checkpoint is true or not and perform the specified action method will work same as of [CVFail] check;
	 */
	private boolean getCheckPointResult(RDTCheckPointDto object, String resultPageString, String pageName)
	{
		String methodName = "getCheckPointResult";

		boolean abortSession=false;

		try
		{
			// A literal backslash-n in the stored text becomes a real newline first, and then the
			// escaped quotes and backslashes are undone.
			String checkPointText = unHandleSpecialCharacter(object.getCheckPointStr().replace("\\n", "\n"));
			
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
				rDTDebugTrace.debugLog(nsApi, "Applying Checkpoint. Text - " + checkPointText);
			
			// escapeDanglingChar escapes every regex metacharacter, so the text is matched as written.
			Pattern checkPoint = Pattern.compile(handleDanglingCharacter(checkPointText));

			Matcher matcher = checkPoint.matcher(resultPageString);

			// The page fails when the text is found and the fail condition is not "NOTFOUND", or
			// when it is missing and the condition is "NOTFOUND". An action of "CONTINUE" returns
			// false, and any other action returns true.
			if(matcher.find()) //FOUND condition
			{
				if(!object.getFail().equals("NOTFOUND"))
				{
					// This status stays set until onPageDone reads it and resets it.
					nsApi.setPageStatus(33);
					
					if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
						rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - CVFail");
					
					if(object.getActionOnFail().equals("CONTINUE"))
					{
						rdtDebugLog.debugLog(className, methodName, "", "", "status of check point = FOUND, Condition = FOUND, Action = CONTINUE, Abort session = false");
						
						if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
							rDTDebugTrace.debugLog(nsApi, "status of check point = FOUND, Condition = FOUND, Action = CONTINUE, Abort session = false"); 
						
						return false;
					}
					else
					{
						rdtDebugLog.debugLog(className, methodName, "", "", "status of check point = FOUND, Condition = FOUND, Action = FAIL, Abort session = true");
						
						if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
							rDTDebugTrace.debugLog(nsApi, "status of check point = FOUND, Condition = FOUND, Action = FAIL, Abort session = true"); 
						
						return true;
					}
				}
			}
			else //Not Found Condition
			{
				if(object.getFail().equals("NOTFOUND"))
				{

					nsApi.setPageStatus(33);

					if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
						rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - CVFail");			

					if(object.getActionOnFail().equals("CONTINUE"))
					{
						rdtDebugLog.debugLog(className, methodName, "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = CONTINUE, Abort session = false");
						
						if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
							rDTDebugTrace.debugLog(nsApi, "status of check point = NOTFOUND, Condition = NOTFOUND, Action = CONTINUE, Abort session = false"); 
						
						return false;
					}
					else
					{
						rdtDebugLog.debugLog(className, methodName, "", "", "status of check point = NOTFOUND, Condition = NOTFOUND, Action = FAIL, Abort session = true");
						
						if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
							rDTDebugTrace.debugLog(nsApi, "status of check point = NOTFOUND, Condition = NOTFOUND, Action = FAIL, Abort session = true"); 
						
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			// A checkpoint that cannot be applied fails the page, and its action decides the abort.
			if (realTimeDeviceTestingDataDto.getDebugLevel() > 2)
				rDTDebugTrace.debugLog(nsApi, "Error: Exception occurs while applying checkpoint. See TestRunOutput.log for more details.");
			
			rdtDebugLog.stackTraceLog(className, "getCheckPointResult", "", "", e.getMessage(), e);
			nsApi.setPageStatus(33);
			return !"CONTINUE".equals(object.getActionOnFail());
		}

		// Reached only when the checkpoint's condition was not met, so abortSession is still
		// false.
		if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
			rDTDebugTrace.debugLog(nsApi, "Page Name - " + pageName + ", Page status - Pass");

		return abortSession;
	}

	// function to remove the escaping "\" before special Characters
	private String unHandleSpecialCharacter(String str) 
	{
		try
		{
			// For example, say \"hi\" becomes say "hi", and C:\\dir becomes C:\dir.
			str = str.replace("\\\"", "\"");
			str = str.replace("\\\\", "\\");
			str = str.replace("\\'", "'");
			str = str.replace("\\'", "'");
		}
		catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "unHandleSpecialCharacter", "", "", "Exception in unHandleSpecialCharacter() :- ", e);
		}

		return str;
	}

	//escape regex characters in check point string so it can be compared with main page
	private String handleDanglingCharacter(String text) 
	{
		try
		{
			// The text goes through RDTBrowserUtility.escapeHTML before regex escaping, and a null
			// result is returned unchanged.
			text = RDTBrowserUtility.escapeHTML(text);

			StringBuffer ostring = new StringBuffer();
			
			if ( text == null )
				return text;
			
			for ( int i = 0, length = text.length(); i < length; i++) 
			{
				escapeDanglingChar(ostring, text.charAt(i));
			}
			
			return ostring.toString();
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "unHandleSpecialCharacter", "", "", "Exception in handleDanglingCharacter() :- ", e);
			
			// On failure, the text is returned as it stood at that point, possibly without regex
			// escaping, so Pattern.compile may read its metacharacters.
			return text;
		}
	}

	/**
	 * escapeDanglingChar() provides default behavior for converting
	 * string chars into escape sequences.
	 *
	 * @param dest Target where to append escaped characters.
	 * @param ch The next string char from the input string.
	 */
	public void escapeDanglingChar(StringBuffer dest, char ch) 
	{
		// Every regex metacharacter is escaped. For example, "Total (2+1)*" becomes "Total \(2\+1\)\*".
		switch ( ch )
		{
		case '.': case '?': case '$': case '^': case '[': case ']': case '{': case '}': case '|': case '\\':
			dest.append('\\').append(ch);break;

		case '(': dest.append("\\(");break;
		case ')': dest.append("\\)");break;
		case '+': dest.append("\\+");break;
		case '*': dest.append("\\*");break;
		default:
			dest.append(ch);
		}

		return;
	}

	/**
	 * Returns the parameter name if the string is of the form {name}, else an empty string.
	 * @param str
	 * @return
	 */
	private String getParameterNameFromStr(String str)
	{
		try
		{
			if(str == null)
			{
				return "";
			}

			str = str.trim();

			// An empty string makes charAt throw, and the catch returns "". A single "{" fails the
			// end check, and "{}" yields "", which callers treat as no parameter.
			char startChar = str.charAt(0);
			char endChar = str.charAt(str.length()-1);

			if(startChar == '{' && endChar == '}')
			{
				// For example, "{user}" yields "user".
				return str.substring(1, str.length()-1);
			}

			return "";
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "getParameterNameFromStr", "", "", "Exception in getParameterNameFromStr : " + e.getMessage(), e);

			return "";
		}
	}

	public MobileElement waitForElementById(final String id, int pollTime, int waitTime)
	{
		String methodName = "waitForElementById";
		
		try{
			//FluentWait is use to wait for element Dynamically with given polling time
			FluentWait<RemoteWebDriver> wait = null;

			// Polling runs every pollTime seconds until waitTime seconds have passed, and a
			// timeout exception is caught below, giving null.
			wait = new FluentWait<RemoteWebDriver>(driver);
			wait.pollingEvery(pollTime, TimeUnit.SECONDS);
			wait.withTimeout(waitTime, TimeUnit.SECONDS);
			wait.ignoring(NoSuchElementException.class);

			MobileElement el = wait.until( new Function<RemoteWebDriver, MobileElement>() 
			{
				@Override
				public MobileElement apply(RemoteWebDriver driver)
				{
					return (MobileElement)driver.findElement(By.id(id));	
				}
			});

			// A second wait for clickability follows with its own full timeout, so waitTime 5 can
			// block for up to 10 seconds.
			el = (MobileElement) wait.until((ExpectedConditions.elementToBeClickable(MobileBy.id(id))));

			if(el != null)
			{
				return el;	
			}

			rdtDebugLog.debugLog(className, methodName, "", "", "found Null element by id :" +id);
			rDTDebugTrace.debugLog(nsApi, "Found Null element by id :" +id);

			return null;
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in waitForElementById for pageName " + nsApi.ns_get_pageName() + ":- ", e);
		
			return null;
		}
	}

	public MobileElement waitForElementByXpath(final String xpath, int pollTime, int waitTime)
	{
		String methodName = "waitForElementByXpath";
		
		try
		{
			//FluentWait is use to wait for element Dynamically with given polling time
			FluentWait<RemoteWebDriver> wait = null;
			
			// Unlike the id lookup, this waits only for the element to be present, not clickable.
			wait = new FluentWait<RemoteWebDriver>(driver);
			wait.pollingEvery(pollTime, TimeUnit.SECONDS);
			wait.withTimeout(waitTime, TimeUnit.SECONDS);
			wait.ignoring(NoSuchElementException.class);
		
			MobileElement el = wait.until( new Function<RemoteWebDriver, MobileElement>() {
				@Override
				public MobileElement apply(RemoteWebDriver driver) 
				{
					return (MobileElement)driver.findElement(By.xpath(xpath));	
				}
			});

			if(el != null)
			{
				return el;	
			}

			rdtDebugLog.debugLog(className, methodName, "", "", "found Null element by xpath :" +xpath);
			rDTDebugTrace.debugLog(nsApi, "Found Null element by xpath :" +xpath);
		
			return null;
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, methodName, "", "", "Exception in waitForElementByXpath for pageName " + nsApi.ns_get_pageName() + ":- ", e);
			
			return null;
		}
	}

	public void scrollTo(String xpath)
	{
		// The lookup has no wait, and a missing element throws out of this method.
		WebElement myElement = driver.findElement(By.xpath(xpath));

		// The script runs with the found element as its first argument.
		driver.executeScript("arguments[0].scrollIntoView(true);",myElement);
	}

	@Override
	public void closePopup(int pollTime, int waitTime, String... options) 
	{
		try{
			String xpath = "";
			String id = "";
			String _xpath, _id;

			for(String option :options)
			{
				if(option.startsWith(XPATH_OPTION))
				{
					xpath = option.split("=",2)[1].trim();
				}
				else if(option.startsWith(ID_OPTION))
				{
					id = option.split("=",2)[1].trim();
				}
			}
			//Getting Parameter name form given string
			String xpathParamName = "";
			String idParamName = "";

			if(!xpath.equals(""))
			{
				xpathParamName = getParameterNameFromStr(xpath);
			}
			_xpath = (!xpathParamName.equals("")) ? nsApi.ns_eval_string(xpath) : xpath;

			if(!id.equals(""))
			{
				idParamName = getParameterNameFromStr(id);
			}
			_id  = (!idParamName.equals("")) ? nsApi.ns_eval_string(id) : id;

			MobileElement element = null;

			if(!_id.equals(""))
			{
				element  = waitForElementById(_id, pollTime, waitTime);
			}

			// Unlike onClick and sendKeys, the xpath is also tried when the id lookup returns
			// null.
			if(!_xpath.equals("") && element == null)
			{
				element = waitForElementByXpath(_xpath, pollTime, waitTime);
			}
			// A missing element is only logged, and all exceptions are swallowed, so callers get
			// no failure signal.
			if(element != null)
			{
				element.click();
			}
			else
			{
				rdtDebugLog.debugLog(className, "closePopup", "", "", "No such Element with id -" +_id +", xpath ="+_xpath);
			}
		}catch(Exception e)
		{
			rdtDebugLog.stackTraceLog(className, "closePopup", "", "", "Exception in closePopUp", e);
		}
	}



}
