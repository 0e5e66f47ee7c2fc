package com.dorrerio.util;

import com.dorrerio.dto.RDTDeviceTestingDataDto;

import org.openqa.selenium.remote.RemoteWebDriver;

import pacJnvmApi.NSApi;

/**
 * This interface had all methods which support in all device driver classes
 */
public interface RDTSessionInterface
{
  //Testing Device Type
  public static final int MOBILE = 0;
  /**
   * The driver builder compares the testing device type to this value. Any other value is treated
   * as mobile.
   */
  public static final int DESKTOP = 1;
  
  //Run Mode of testing
  public static final int URLTYPESCRIPT = 0;
  public static final int CLICKTYPESCRIPT = 5;
  /**
   * getApiumRemoteDriver checks only this mode. The script modes go through the real browser
   * builder.
   */
  public static final int NATIVEAPP = 10;
  
  //Path 
  public static String NS_WDIR = System.getenv("NS_WDIR");
  /**
   * NS_WDIR is read once when the interface is initialised. If it is unset, string concatenation
   * makes this "null/logs/TR".
   */
  public static String TR_PATH = NS_WDIR + "/logs/TR";
  public static String SCRIPTS_PATH= "/scripts/";
  
  //Timeouts 
  public int DEFAULT_TIMEOUT = 5;
  /**
   * Interface fields are implicitly public static final, so these timeouts are constants even
   * without the modifiers.
   */
  public int DEFAULT_POLLTIME = 1;
  public int PAGELOAD_WAIT_TIME = 120000;
  public int IDLE_TIMEOUT = 1000;
  
  //Debug and Error Trace file name
	public String DEBUG_FILE_NAME = "rdtDebug.log";
  public String ERROR_FILE_NAME = "rdtError.log";
  
   //Monitor app start element
  public static final String CAVMON_START_XPATH = "XPATH=/hierarchy/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.FrameLayout/android.widget.RelativeLayout/android.widget.RelativeLayout[2]/android.widget.RelativeLayout/android.widget.FrameLayout/android.widget.RelativeLayout";
    
  /*** Locators option ***/
  public static final String XPATH_OPTION = "XPATH";
  public static final String ID_OPTION = "ID";
  public static final String VALUE_OPTION = "VALUE";
  public static final String URL_OPTION = "URL";
  public static final String CSS_OPTION = "CSSPATH";
  public static final String HREF_OPTION = "HREF";
  public static final String CLASSNAME_OPTION = "CLASSNAME";
  
  public void onSessionStart(RDTDeviceTestingDataDto realTimeDeviceTestingDataDto, NSApi nsApi) throws Exception;
  public void onSessionEnd();
  
  /**
   * Called during page start process
   */
  public void onPageStart(String url, String onPageStartLog);
  
  /**
   * Called during page end process
   */
  public int onPageDone(int pageFailedStatus, int retryCount) throws Exception;
  
  /**
   * Called for send input to a textarea or textbox
   */
  public boolean sendKeys(int optionIndex, int option, String... Args) throws Exception;
  
  /**
   * Called for perform on click action for a button
   */
  public boolean onClick(int optionIndex, int option, String... Args) throws Exception;
  
  /**
   * Called for to close popup
   */
  public void closePopup(int optionIndex, int option, String... Args) throws Exception;
  
  public void openUrl();
  
  public void launchApp(String appName, String appVersion) throws Exception;
  
  public RemoteWebDriver getDeviceDriver();
  
}
