/*
 * Declares the contract for driving a device session: start it with testing data and an NSApi
 * handle, mark page start and completion, send keys and clicks to targets given a page instance
 * and record type, close popups, open URLs, launch apps, end the session and expose the
 * RemoteWebDriver underneath. The constants are shared by every implementer.
 */
package com.dorrerio.util;

import com.dorrerio.dto.RDTDeviceTestingDataDto;

import org.openqa.selenium.remote.RemoteWebDriver;

import pacJnvmApi.NSApi;

public interface RDTAppiumInterface 
{
  /**
   * Interface fields are implicitly static and final, so MOBILE (0) and DESKTOP (1) are fixed
   * values that every implementation shares.
   */
  public int MOBILE = 0, DESKTOP = 1; 
  String DEBUG_FILE_NAME = "rdtDebug.log";
  String ERROR_FILE_NAME = "rdtError.log";
  public int URLTYPESCRIPT=0;
  public int CLICKTYPESCRIPT=5;
  public int NativeApp=10;
  public int DEFAULT_TIMEOUT = 5;
  public int DEFAULT_POLLTIME = 1;
  public String CAVMON_START_XPATH = 
          "XPATH=/hierarchy/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.FrameLayout/android.widget.RelativeLayout/android.widget.RelativeLayout[2]/android.widget.RelativeLayout/android.widget.FrameLayout/android.widget.RelativeLayout";
 
  public abstract void onSessionStart(RDTDeviceTestingDataDto deviceTestingData, NSApi nsApi) throws Exception;
  public abstract void onSessionEnd();
  public abstract void onPageStart(String pageName);
  public abstract int onPageDone(String pageName) throws Exception;
  public abstract boolean sendKeys(String target, int pageInstance, int recType, String... params) throws Exception;
  public abstract boolean onClick(String target, int pageInstance, int recType, String... params) throws Exception;
    public void closePopup(int timeoutSeconds, int sleepTime, String... closePop);
   public void openUrl(String url);
   public void launchApp(String pageName, String pageDirection, String screenName);
    
   public abstract RemoteWebDriver getDeviceDriver();
    
}
