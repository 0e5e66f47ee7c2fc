/*
 * Opens WebDriver sessions for a device described by a testing data object: Chrome on Android
 * through a local chromedriver, Safari on iOS, and native apps on either platform through an
 * Appium server reached over HTTP. Each method fills a DesiredCapabilities map from the data
 * object's fields plus fixed values, then creates the driver. On failure it logs the exception and
 * returns null instead of throwing, so callers must check the result. getDriverForIOSNative takes
 * its server address from the data object given to the constructor, while the other methods read
 * only their parameter.
 */
package com.dorrerio.localRDT;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.DesiredCapabilities;

import pacJnvmApi.NSApi;

/**
 * @name RDTLocalDriverBrowserCapabilities.java
 * @purpose This class is responsible setting capability for browsers and appium drivers
 */

public class RDTLocalDriverBrowserCapabilities {
	
	public static int sessId;
	public static String filePath;
	public static Proxy selProxy;
	
	private RDTDebugLog rdtDebugLog;
	private RDTDebugTrace  rDTDebugTrace;
	
	private static String className = "RDTLocalDriverBrowserCapabilities";
	private RDTDeviceTestingDataDto realTimeDeviceTestingDataDto;
	private NSApi nsApi ;
	
	/**
	 * The data object stored here is read only by getDriverForIOSNative, which takes the server
	 * address from it rather than from its own argument.
	 */
	public RDTLocalDriverBrowserCapabilities(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace,RDTDeviceTestingDataDto testingDataDto, NSApi nsApi) {
		this.rdtDebugLog = rdtDebugLog;
		this.rDTDebugTrace = rDTDebugTrace;
		this.realTimeDeviceTestingDataDto = testingDataDto;
		this.nsApi = nsApi;
	}
	
	public WebDriver setCapabilitiesForAndroid(RDTDeviceTestingDataDto testingDataDto) {
		rdtDebugLog.debugLog(className, "setCapabilitiesForAndroid", "", "", "Method Called.");
		
		try {
			// System properties are JVM-wide, so every ChromeDriver created later in the process
			// uses this binary and log file. If NS_WDIR is unset, getenv returns null and the path
			// becomes "null/RDT/chromedriver".
			System.setProperty("webdriver.chrome.driver", System.getenv("NS_WDIR") + "/RDT/chromedriver");
			System.setProperty("webdriver.chrome.logfile", System.getenv("NS_WDIR") + "/RDT/chromedriver.log");
			System.setProperty("webdriver.chrome.verboseLogging", "true");
			// The chrome() factory starts with Chrome's browser name already set; the entries
			// below add the platform and device and overwrite browserName with "Chrome".
			DesiredCapabilities capabilities = DesiredCapabilities.chrome();

			// ------------------------SetCapabilites to driver----------------------------------------------------------
			capabilities.setCapability("platformVersion", testingDataDto.getOs_version());
			capabilities.setCapability("platformName", "Android");
			capabilities.setCapability("deviceName", testingDataDto.getDeviceId());
			capabilities.setCapability("browserName", "Chrome");

			// Turning on the performance log at Level.ALL lets DevTools timeline and network
			// events be read back later through the driver's log interface.
			LoggingPreferences preferences = new LoggingPreferences();
			preferences.enable("performance", Level.ALL);
			capabilities.setCapability("loggingPrefs", preferences);
			
			Map<String,String> perfLoggingPrefs = new HashMap<>();
			perfLoggingPrefs.put("traceCategories", "browser,devtools.timeline,devtools");

			rdtDebugLog.debugLog(className, "setCapabilitiesForAndroid", "", "", "Going to set chromeoptions.");
			ChromeOptions options = new ChromeOptions();
			// androidPackage makes chromedriver drive the Chrome app on an attached Android device
			// instead of starting a desktop browser.
			options.setExperimentalOption("androidPackage", "com.android.chrome");
			options.addArguments("test-type");
			options.addArguments("enable-strict-powerful-feature-restrictions");
			options.addArguments("disable-geolocation");


			// The ChromeDriver constructor accepts only options, so the platform, device and
			// logging entries reach the session only through the merge on the next line.
			capabilities.setCapability("goog:chromeOptions", options);
			options.merge(capabilities);
			WebDriver driver = new ChromeDriver(options);

			if (driver == null)
				rdtDebugLog.debugLog(className, "setCapabilitiesForAndroid", "", "", "Driver not Initialized.");
			else
				rdtDebugLog.debugLog(className, "setCapabilitiesForAndroid", "", "", "Chrome driver Initialized.");

			// A failed construction throws, so control reaches the catch below and the method
			// returns null.
			return driver;
		} catch (Exception e) {
			rdtDebugLog.stackTraceLog(className, "setCapabilitiesForAndroid", "", "", "Exception Occured.", e);
		}
		return null;
	}
	
	public IOSDriver<WebElement> setCapabilitiesForIOS(RDTDeviceTestingDataDto testingDataDto) {
		rdtDebugLog.debugLog(className, "setCapabilitiesForIOS", "", "", "Method Called.");

		try {
			rdtDebugLog.debugLog(className, "setCapabilitiesForIOS", "", "", "Going to set capabilities.");
			DesiredCapabilities capabilities = new DesiredCapabilities();
			// -------------------------------------------------------------------------------------------
			capabilities.setCapability("platformName", "iOS");
			capabilities.setCapability("platformVersion", testingDataDto.getOs_version());
			capabilities.setCapability("deviceName", testingDataDto.getDeviceName());
			capabilities.setCapability("browserName", "safari");
			capabilities.setCapability("automationName", "XCUITest");
			capabilities.setCapability("udid", testingDataDto.getDeviceId());
			capabilities.setCapability("clearSystemFiles", "true");
			// Appium reads this delay in seconds.
			capabilities.setCapability("wdaEventloopIdleDelay", 3);
			capabilities.setCapability("safariInitialUrl", "https://google.com");
			// With noReset false and clearSystemFiles on, Appium may reset Safari's state and
			// removes its temporary files when the session ends.
			capabilities.setCapability("noReset", false);
			// Giving it time to connect and launch.
			capabilities.setCapability("wdaConnectionTimeout", 240000);
			// Both WebDriverAgent timeouts are in milliseconds, so 240000 allows four minutes
			// each.
			capabilities.setCapability("wdaLaunchTimeout", 240000);
			capabilities.setCapability("autoWebview", "true");
			capabilities.setCapability("connectHardwareKeyboard", "true");
			capabilities.setCapability("waitForQuiescence", "false");
			capabilities.setCapability("shouldUseSingletonTestManager", "false");
			capabilities.setCapability("showXcodeLog", "false");

			rdtDebugLog.debugLog(className, "setCapabilitiesForIOS", "", "", "All capabilities set.");
			return new IOSDriver<WebElement>(new URL("http://" + testingDataDto.getDriverIPPort() + "/wd/hub"), capabilities);
		} catch (Exception e) {
			rdtDebugLog.stackTraceLog(className, "setCapabilitiesForIOS", "", "", "Exception Occured.", e);
		}
		return null;
	}
	
	public WebDriver getDriverForAndroidNative(RDTDeviceTestingDataDto deviceTestingDataDto) {
		try {

			DesiredCapabilities cap = new DesiredCapabilities();
			cap.setCapability("platformVersion", deviceTestingDataDto.getOs_version());
			// platformName comes from the browser-name field, so for native sessions that field
			// must carry the platform name, such as "Android".
			cap.setCapability("platformName", deviceTestingDataDto.getBrowserName());
			cap.setCapability("deviceName", deviceTestingDataDto.getDeviceName());
			cap.setCapability("udid", deviceTestingDataDto.getDeviceId());
			cap.setCapability("appPackage", deviceTestingDataDto.getAppPackage());
			cap.setCapability("appActivity", deviceTestingDataDto.getAppActivity());
			cap.setCapability("autoGrantPermissions", true);
			cap.setCapability("noReset", true);
			// A newCommandTimeout of 0 turns off Appium's idle timeout, so the session stays open
			// until the driver is quit.
			cap.setCapability("newCommandTimeout", 0);
			cap.setCapability("connectHardwareKeyboard", true);

			rdtDebugLog.debugLog(className, "getDriverForAndroidNative", "", "", "Method Called......testing RDT.....URL -" + "http://" + deviceTestingDataDto.getAppiumIp() + ":" + deviceTestingDataDto.getAppiumPort() + "/wd/hub");
			rdtDebugLog.debugLog(className, "getDriverForAndroidNative", "", "", "Method Called......testing RDT.....URL -" + cap.toString());
			// Unlike the iOS methods, the server address is built from separate IP and port fields
			// joined with ':'.
			return new AndroidDriver<WebElement>(new URL("http://" + deviceTestingDataDto.getAppiumIp() + ":" + deviceTestingDataDto.getAppiumPort() + "/wd/hub"), cap);

		} catch (Exception e) {
			rdtDebugLog.stackTraceLog(className, "getDriverForAndroidNative", "", "", e.getMessage(), e);
			rdtDebugLog.debugLog(className, "getDriverForAndroidNative", "", "", "Method Called.... new AndroidDriver<MobileElement>- error coming from here");
			return null;
		}
	}

	/**
	 * Only MalformedURLException is caught here, so runtime exceptions thrown while the session is
	 * created reach the caller instead of producing null.
	 */
	public WebDriver getDriverForIOSNative(RDTDeviceTestingDataDto deviceTestingDataDto) {
		try {
			DesiredCapabilities cap = new DesiredCapabilities();
			cap.setCapability("platformName", deviceTestingDataDto.getBrowserName());
			cap.setCapability("deviceName", deviceTestingDataDto.getDeviceName());
			cap.setCapability("bundleId", deviceTestingDataDto.getAppPackage());
			cap.setCapability("platformVersion", deviceTestingDataDto.getOs_version());
			cap.setCapability("automationName", "XCUITest"); 
			cap.setCapability("udid", deviceTestingDataDto.getDeviceId());
			cap.setCapability("newCommandTimeout", 0);
			cap.setCapability("connectHardwareKeyboard","true");
			cap.setCapability("waitForQuiescence","false");
			cap.setCapability("shouldUseSingletonTestManager","true");
			cap.setCapability("showXcodeLog","false");
			// WebDriverAgent's local port and the WebKit debug proxy port are both derived from
			// the device's proxy port, so devices with different proxy ports get different ports.
			cap.setCapability("wdaLocalPort",deviceTestingDataDto.getProxyPort());
			cap.setCapability("useNewWDA","true");
			cap.setCapability("webkitDebugProxyPort",20000+deviceTestingDataDto.getProxyPort());
			cap.setCapability("wdaEventloopIdleDelay",3);
			// The address comes from the data object passed to the constructor, not from
			// deviceTestingDataDto.
			return new IOSDriver<WebElement>(new URL("http://" + realTimeDeviceTestingDataDto.getDriverIPPort() + "/wd/hub"), cap);
		} catch (MalformedURLException e)
		 {
			rdtDebugLog.stackTraceLog(className, "getDriverForIOSNative", "", "", e.getMessage(), e);
			return null;
		}
	}
}
