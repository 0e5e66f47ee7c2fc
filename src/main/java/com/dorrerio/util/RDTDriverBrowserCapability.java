/*
 * Builds remote WebDriver sessions on a cloud device grid from the settings in an
 * RDTDeviceTestingDataDto. getRealBrowserRemoteWebDriver sends a desktop request with a non-blank
 * OS to the desktop builder and every other request to the mobile browser builder.
 * getApiumRemoteDriver sends native-app requests to the Android or iOS app builder. Each builder
 * fills a DesiredCapabilities map with performance logging, debug flags, build and project labels,
 * and device and OS, then opens the driver on a URL that carries the user name and key. Every
 * builder catches its own failures, logs them through the shared RDTDebugLog and returns null
 * instead of throwing.
 */
package com.dorrerio.util;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.rdt.RDTRemoteWebDriver;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.URL;
import java.util.Vector;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import pac1.Bean.CmdExec;

import pacJnvmApi.NSApi;

/**
 * This class is to support creating driver based on different mode like 
 * 1:- Spot ( Mobile to open Android App)
 * 2:- Real Browser ( Mobile and Deskstop with browser)
 * */
public class RDTDriverBrowserCapability 
{
    /**
     * Receives the stack trace from every catch block and the debug lines of the native-app path;
     * it is assigned only in the constructor.
     */
    private RDTDebugLog rdtDebugLog = null;
    
    /**
     * Passed as the class tag in every rdtDebugLog call, so log lines can be traced to the method
     * that wrote them.
     */
    private String className = "RDTDriverBrowserCapability";
    
	/**
	 * Used only for error messages that are gated on the DTO's debug level above zero, and always
	 * written through nsApi.
	 */
	private RDTDebugTrace rDTDebugTrace;
	
	private RDTDeviceTestingDataDto realTimeDeviceTestingDataDto;
	
	/**
	 * Supplies the test id for each "TR" build label and is the sink passed to rDTDebugTrace.
	 */
	private NSApi nsApi;
	
	/**
	 * Only stores references and validates nothing, so every later method dereferences the trace,
	 * API and log objects as given.
	 */
	public RDTDriverBrowserCapability(RDTDebugTrace rDTDebugTrace, RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi, RDTDebugLog rdtDebugLog)
	{
		this.rDTDebugTrace = rDTDebugTrace;
		this.realTimeDeviceTestingDataDto = realTimeDeviceTestingDataDto;
		this.nsApi= nsApi;
		
		this.rdtDebugLog = rdtDebugLog;
	}
	
	/**
	 * <blockquote>getRealBrowser Driver with capability will create driver</blockquote>
	 * @param realTimeDeviceTestingDataDto
	 * @return
	 */
	public RemoteWebDriver getRealBrowserRemoteWebDriver(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto)
	{
	  // A null proxy makes the mobile builder set US geolocation and skip the proxy, local tunnel
	  // and identifier capabilities.
	  return getRealBrowserRemoteWebDriver(realTimeDeviceTestingDataDto, null);
	}
	
	public RemoteWebDriver getRealBrowserRemoteWebDriver(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, Proxy proxy)
	{
		RemoteWebDriver remoteWebDriver = null;
		try
		{
      // Desktop is chosen only when the type is DESKTOP and the OS is non-blank. A DESKTOP request
      // whose OS is null or "  " falls through to the mobile builder.
      if (realTimeDeviceTestingDataDto.getTestingDeviceType() == RDTSessionInterface.DESKTOP && realTimeDeviceTestingDataDto.getOs() != null && !realTimeDeviceTestingDataDto.getOs().trim().equals(""))// Check if desktop device
      {
        remoteWebDriver = getDriverForDesktopTypeWithCapability(realTimeDeviceTestingDataDto);
      }
      else
      {
        remoteWebDriver = getDriverForMobileTypeWithCapability(realTimeDeviceTestingDataDto, proxy);
      }
		}
		catch (Exception e) 
		{
		  if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
		    rDTDebugTrace.debugLog(nsApi, "Error: in creating driver. Err Msg = "+e.getMessage());		
			rdtDebugLog.stackTraceLog(className, "getRealBrowserRemoteWebDriver", "", "", e.getMessage(), e);
		}
		// Both builders catch their own exceptions and return null, so a failed session reaches
		// the caller as a null driver, not as an exception.
		return remoteWebDriver;
	}
	
	public RemoteWebDriver getApiumRemoteDriver(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, Proxy proxy)
	{
		RemoteWebDriver remoteWebDriver = null;
		try
		{
		  // The mode and browser name are logged before branching because together they decide
		  // which app builder, if any, runs.
		  rdtDebugLog.debugLog(className, "getApiumRemoteDriver", "", "", "---realTimeDeviceTestingDataDto.getMode()----"+realTimeDeviceTestingDataDto.getMode());
		  rdtDebugLog.debugLog(className, "getApiumRemoteDriver", "", "", "---realTimeDeviceTestingDataDto.getBrowserName---"+realTimeDeviceTestingDataDto.getBrowserName()); 
			// The Android name is trimmed and compared case-insensitively, so " ANDROID " matches.
			// The iOS branch needs the trimmed name to be exactly "iOS". Any other mode or name
			// leaves the result null and logs no error.
			if(realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP && realTimeDeviceTestingDataDto.getBrowserName() != null 
			  && !realTimeDeviceTestingDataDto.getBrowserName().trim().equals("") && realTimeDeviceTestingDataDto.getBrowserName().trim().toLowerCase().equals("android"))
			{
			  remoteWebDriver = getDriverForAndroidNativeApp(realTimeDeviceTestingDataDto, proxy);
			}
			else if (realTimeDeviceTestingDataDto.getMode() == RDTSessionInterface.NATIVEAPP && realTimeDeviceTestingDataDto.getBrowserName() != null 
			  && !realTimeDeviceTestingDataDto.getBrowserName().trim().equals("") && realTimeDeviceTestingDataDto.getBrowserName().trim().equals("iOS"))
			{
			  remoteWebDriver = getDriverForIOSNativeApp(realTimeDeviceTestingDataDto, proxy);
			}
		}
		catch (Exception e) 
		{
		  if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
		    rDTDebugTrace.debugLog(nsApi, "Error: in creating driver. Err Msg = "+e.getMessage());		
			rdtDebugLog.stackTraceLog(className, "getApiumRemoteDriver", "", "", e.getMessage(), e);
		}
		return remoteWebDriver;
	}
	
	/**
	 * Opens an Appium Android session for a native app on a fixed hub host. It always requests
	 * auto-accepted alerts, auto-granted permissions and Appium logs, and it returns null if
	 * building the URL or creating the session throws.
	 */
	public RemoteWebDriver getDriverForAndroidNativeApp(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, Proxy proxy)
	{
		RemoteWebDriver driver = null;
		try
		{
		  DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
   
	    LoggingPreferences logPrefs = new LoggingPreferences();
	    // Enables every level of the performance log type. The object is then passed as the
	    // loggingPrefs capability.
	    logPrefs.enable("performance", Level.ALL);

	    desiredCapabilities.setCapability("loggingPrefs", logPrefs);            
	    desiredCapabilities.setCapability("browserstack.debug", realTimeDeviceTestingDataDto.isToEnableDebugTrace());
	    desiredCapabilities.setCapability("browserstack.networkLogs", realTimeDeviceTestingDataDto.isToEnableNetworkLogs()); 
	    desiredCapabilities.setCapability("enablePerformanceLogging", realTimeDeviceTestingDataDto.isToEnablePerformanceLog());
	    desiredCapabilities.setCapability("autoAcceptAlerts", "true");            
			desiredCapabilities.setCapability("autoGrantPermissions", "true");
			desiredCapabilities.setCapability("browserstack.appiumLogs", "true" );

		  // The build label is "TR" followed by the test id, so test id 1234 gives "TR1234" and
		  // all sessions of one run share a build.
		  desiredCapabilities.setCapability("build", "TR"+nsApi.ns_get_testid());
			desiredCapabilities.setCapability("project", getProjectName());
		  desiredCapabilities.setCapability("device", realTimeDeviceTestingDataDto.getDeviceName());
			desiredCapabilities.setCapability("os_version", realTimeDeviceTestingDataDto.getOs_version());
			desiredCapabilities.setCapability("browserstack.networkProfile", realTimeDeviceTestingDataDto.getNetworkType());
			// The local identifier is "NS_TEST_" plus the proxy port, so port 8080 gives
			// "NS_TEST_8080". It is set even when proxy mode is off.
			desiredCapabilities.setCapability("browserstack.localIdentifier", "NS_TEST_"+realTimeDeviceTestingDataDto.getProxyPort());
			
			// Only the DTO's proxy flag is checked here. When it is set, the passed proxy is
			// attached and the local tunnel is enabled.
			if(realTimeDeviceTestingDataDto.isProxyMode())
	    {
			  desiredCapabilities.setCapability("proxy", proxy);            
			  desiredCapabilities.setCapability("browserstack.local", "true");
			}
			
			// With a monitor app id, the monitor app is launched and the test app is listed under
			// otherApps. Without one, the test app itself is the launched app.
			if(realTimeDeviceTestingDataDto.getCavMonitorAppId() != null)//App id comes for the monitor app
			{
  			desiredCapabilities.setCapability("app", realTimeDeviceTestingDataDto.getCavMonitorAppId());
  			desiredCapabilities.setCapability("otherApps", new String[] {realTimeDeviceTestingDataDto.getApp_name()}); 
			}
      else
        desiredCapabilities.setCapability("app", realTimeDeviceTestingDataDto.getApp_name());
			
			String key = realTimeDeviceTestingDataDto.getCloudProrocol() + "://" + realTimeDeviceTestingDataDto.getUserName() + ":" + realTimeDeviceTestingDataDto.getUserKey() + "@hub-use.browserstack.com/wd/hub";
			// Logged url hides the user key
			String maskedKey = realTimeDeviceTestingDataDto.getCloudProrocol() + "://" + realTimeDeviceTestingDataDto.getUserName() + ":****@hub-use.browserstack.com/wd/hub";
			rdtDebugLog.debugLog(className, "getDriverForAndroidNativeApp", "", "", "url - " + maskedKey + ", realTimeDeviceTestingDataDto.getDeviceName() - " + realTimeDeviceTestingDataDto.getDeviceName() + ", realTimeDeviceTestingDataDto.getOs_version() - " + realTimeDeviceTestingDataDto.getOs_version() + ", realTimeDeviceTestingDataDto.getApp_name()- "+realTimeDeviceTestingDataDto.getApp_name()); 
		  AndroidDriver androidDriver = new AndroidDriver(new URL(key), desiredCapabilities);
		  driver =   androidDriver;
		}
		catch (Exception e) 
		{
			rdtDebugLog.stackTraceLog(className, "getDriverForAndroidNativeApp", "", "", e.getMessage(), e);
		}
		return driver;
	}
	
	/**
	 * Follows the Android builder for iOS apps, but it uses a different hub host, sets no
	 * permission grant or local identifier, and always launches getApp_name() directly. It logs
	 * only on failure and returns null.
	 */
	public RemoteWebDriver getDriverForIOSNativeApp(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, Proxy proxy)
	{
		RemoteWebDriver driver = null;
		try
		{
		  DesiredCapabilities desiredCapabilities = new DesiredCapabilities();
   
	    LoggingPreferences logPrefs = new LoggingPreferences();
	    logPrefs.enable("performance", Level.ALL);

	    desiredCapabilities.setCapability("loggingPrefs", logPrefs);            
	    desiredCapabilities.setCapability("browserstack.debug", realTimeDeviceTestingDataDto.isToEnableDebugTrace());
	    desiredCapabilities.setCapability("browserstack.networkLogs", realTimeDeviceTestingDataDto.isToEnableNetworkLogs()); 
	    desiredCapabilities.setCapability("enablePerformanceLogging", realTimeDeviceTestingDataDto.isToEnablePerformanceLog());
	    desiredCapabilities.setCapability("autoAcceptAlerts", "true");            
			desiredCapabilities.setCapability("autoAcceptAlerts", "true");
			desiredCapabilities.setCapability("build", "TR"+nsApi.ns_get_testid());
			desiredCapabilities.setCapability("project", getProjectName());
			desiredCapabilities.setCapability("device", realTimeDeviceTestingDataDto.getDeviceName());
			desiredCapabilities.setCapability("os_version", realTimeDeviceTestingDataDto.getOs_version());
      desiredCapabilities.setCapability("app", realTimeDeviceTestingDataDto.getApp_name());
			desiredCapabilities.setCapability("browserstack.networkProfile", realTimeDeviceTestingDataDto.getNetworkType());
			
			if(realTimeDeviceTestingDataDto.isProxyMode())
  	  {
  	    desiredCapabilities.setCapability("proxy", proxy);            
  	    desiredCapabilities.setCapability("browserstack.local", "true");
  	  }
			String key = realTimeDeviceTestingDataDto.getCloudProrocol() + "://" + realTimeDeviceTestingDataDto.getUserName() + ":" + realTimeDeviceTestingDataDto.getUserKey() + "@hub-cloud.browserstack.com/wd/hub";
      driver = new IOSDriver(new URL(key), desiredCapabilities);
		}
		catch (Exception e) 
		{
			rdtDebugLog.stackTraceLog(className, "getDriverForIOSNativeApp", "", "", e.getMessage(), e);
		}
		return driver;
	}
	
	public RemoteWebDriver getDriverForMobileTypeWithCapability(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, Proxy proxy)
	{
		try
		{
			// The address is protocol, credentials and then getCloudUrl() with no separator
			// between them, so the host part comes entirely from getCloudUrl().
			String key = realTimeDeviceTestingDataDto.getCloudProrocol() + "://" + realTimeDeviceTestingDataDto.getUserName() + ":" + realTimeDeviceTestingDataDto.getUserKey() +realTimeDeviceTestingDataDto.getCloudUrl();
			
			// Starts from Selenium's Chrome preset. The browserName entry is overwritten below
			// with the DTO value.
			DesiredCapabilities desiredCapabilities = DesiredCapabilities.chrome();
			
			LoggingPreferences logPrefs = new LoggingPreferences();
	    logPrefs.enable("performance", Level.ALL);

	    desiredCapabilities.setCapability("loggingPrefs", logPrefs);            
			desiredCapabilities.setCapability("browserstack.debug", realTimeDeviceTestingDataDto.isToEnableDebugTrace());
			desiredCapabilities.setCapability("browserstack.networkLogs", realTimeDeviceTestingDataDto.isToEnableNetworkLogs()); 
			desiredCapabilities.setCapability("enablePerformanceLogging", realTimeDeviceTestingDataDto.isToEnablePerformanceLog());
			desiredCapabilities.setCapability("autoAcceptAlerts", "true");            
			desiredCapabilities.setCapability("autoAcceptAlerts", "true");

                        desiredCapabilities.setCapability("build", "TR"+nsApi.ns_get_testid());
                        desiredCapabilities.setCapability("project", getProjectName());
                        
                        desiredCapabilities.setCapability("browserName", realTimeDeviceTestingDataDto.getBrowserName());
                        desiredCapabilities.setCapability("device", realTimeDeviceTestingDataDto.getDeviceName());
                        desiredCapabilities.setCapability("realMobile", realTimeDeviceTestingDataDto.getIsRealMobile());
                        
                        desiredCapabilities.setCapability("os_version", realTimeDeviceTestingDataDto.getOs_version());
                        // Without a proxy the session is pinned to US geolocation. With one, the
                        // proxy, the local tunnel and the "NS_TEST_<port>" identifier are set
                        // instead, so the two groups never appear together.
                        if(proxy == null)
                          desiredCapabilities.setCapability("browserstack.geoLocation", "US");
                        desiredCapabilities.setCapability("browserstack.networkProfile", realTimeDeviceTestingDataDto.getNetworkType());
                        if(proxy != null)
      			{
        			  desiredCapabilities.setCapability("proxy", proxy);            
        			  desiredCapabilities.setCapability("browserstack.local", "true");
        			  desiredCapabilities.setCapability("browserstack.localIdentifier", "NS_TEST_"+realTimeDeviceTestingDataDto.getProxyPort());
      			}
                        RemoteWebDriver driver = null;
			// A browser name equal to "Android" in any case selects AndroidDriver with
			// pageLoadStrategy "none", so navigation commands return without waiting for the load.
			// Every other name goes to IOSDriver with Safari popups disabled. A null browser name
			// throws here, and the method returns null.
			if (realTimeDeviceTestingDataDto.getBrowserName().equalsIgnoreCase("Android"))
			{
		    desiredCapabilities.setCapability("pageLoadStrategy", "none");
		    driver = new AndroidDriver(new URL(key), desiredCapabilities);
			}  
			else
			{
			  desiredCapabilities.setCapability("browserstack.safari.enablePopups", "false");
		    driver = new IOSDriver(new URL(key), desiredCapabilities);
			}  
			
		    return driver;
		}
		catch (Exception e) 
		{
		  if (realTimeDeviceTestingDataDto.getDebugLevel() > 0)
		    rDTDebugTrace.debugLog(nsApi, "Error: in Initializing driver. Err Msg = "+e.getMessage());		
			rdtDebugLog.stackTraceLog(className, "getDriverForMobileTypeWithCapability", "", "", e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Opens a desktop browser session as an RDTRemoteWebDriver at a fixed 1024x768 resolution. The
	 * address is built from protocol, credentials and getCloudUrl(), as in the mobile builder. No
	 * proxy or local tunnel is applied on this path.
	 */
	public RDTRemoteWebDriver getDriverForDesktopTypeWithCapability(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto)
	{
	  try
    {
      String key = realTimeDeviceTestingDataDto.getCloudProrocol() + "://" + realTimeDeviceTestingDataDto.getUserName() + ":" + realTimeDeviceTestingDataDto.getUserKey() + realTimeDeviceTestingDataDto.getCloudUrl();
      DesiredCapabilities desiredCapabilities = DesiredCapabilities.chrome();
      LoggingPreferences logPrefs = new LoggingPreferences();
      logPrefs.enable("performance", Level.ALL);
      desiredCapabilities.setCapability("loggingPrefs", logPrefs);            
      
      desiredCapabilities.setCapability("browserstack.debug", realTimeDeviceTestingDataDto.isToEnableDebugTrace());
      desiredCapabilities.setCapability("browserstack.networkLogs", realTimeDeviceTestingDataDto.isToEnableNetworkLogs()); 
      desiredCapabilities.setCapability("enablePerformanceLogging", realTimeDeviceTestingDataDto.isToEnablePerformanceLog());
      desiredCapabilities.setCapability("build", "TR"+nsApi.ns_get_testid());
      desiredCapabilities.setCapability("project", getProjectName());
      
      desiredCapabilities.setCapability("browser", realTimeDeviceTestingDataDto.getBrowser());
      desiredCapabilities.setCapability("browser_version", realTimeDeviceTestingDataDto.getBrowserVersion());                    
      desiredCapabilities.setCapability("os", realTimeDeviceTestingDataDto.getOs());                    
      desiredCapabilities.setCapability("os_version", realTimeDeviceTestingDataDto.getOs_version());
      desiredCapabilities.setCapability("resolution", "1024x768");
      desiredCapabilities.setCapability("autoAcceptAlerts","true");
      desiredCapabilities.setCapability("browserstack.networkProfile", realTimeDeviceTestingDataDto.getNetworkType());
      
      RDTRemoteWebDriver driver = new RDTRemoteWebDriver(new URL(key), desiredCapabilities);
      return driver;
    }
    catch (Exception e) 
    {
      rdtDebugLog.stackTraceLog(className, "getDriverForDesktopTypeWithCapability", "", "", e.getMessage(), e);
      return null;
    }
	}
	
	/**
	 * Called by every builder, so each session creation runs a shell command to compute the
	 * project label.
	 */
	public String getProjectName()
	{
	  // Runs "hostname -I" piped through awk via CmdExec, so only the first address the host
	  // reports is kept.
	  CmdExec cmd = new CmdExec();
    @SuppressWarnings("unchecked")
    Vector<String> vec = new Vector();
    cmd.getResultByCommand(vec, "hostname", "-I | awk '{print $1}'", 1, "appuser", "appuser");
    // Reads the first result line. If the command produced no output, this throws, and the calling
    // builder returns null.
    String localHostIp = vec.get(0);
    
    String nsWdir = System.getenv("NS_WDIR");
    // Project name = <local host ip>:<fourth path element of NS_WDIR>
    return localHostIp +":"+nsWdir.split("/")[3];
	}
}
