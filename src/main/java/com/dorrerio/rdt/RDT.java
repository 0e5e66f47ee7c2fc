/*
 * Wraps one test session. ns_start_session builds the debug log, the trace, the browser utility
 * and the session object, and every later call forwards to that session object. Those fields are
 * only set there, so it must run first, or the other methods dereference null fields. Most
 * wrappers catch exceptions and log them with this class name instead of rethrowing.
 * ns_end_session, ns_start_page and ns_open_url let exceptions reach the caller.
 */
package com.dorrerio.rdt;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;
import com.dorrerio.util.RDTSessionInterface;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.chrome.ChromeDriver;

import pacJnvmApi.NSApi;

public class RDT {

  private RDTDebugTrace rDTDebugTrace;
  private RDTSessionInterface rdtSessionType;
  private RDTBrowserUtility rDTBrowserUtility;
  private RDTDebugLog rdtDebugLog;
  private String className = "RDT";

  public final int MOBILE = 0;
  public final int DESKTOP = 1;

  /**
   * The steps run in order. The browser utility is built from the log and trace.
   * doAdvanceParamaAndSetData is applied to rdtParam before the utility is asked for the session
   * object, and onSessionStart runs on the object it returns. Nothing here is caught, so any
   * failure goes to the caller.
   */
  public void ns_start_session(RDTDeviceTestingDataDto rdtParam, NSApi nsApi) throws Exception {
    rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true, nsApi);
    rDTDebugTrace = new RDTDebugTrace(nsApi.ns_get_testid() + "");
    rDTBrowserUtility = new RDTBrowserUtility(rDTDebugTrace, rdtParam, nsApi, rdtDebugLog);
    rDTBrowserUtility.doAdvanceParamaAndSetData(rdtParam, nsApi);
    rdtSessionType = rDTBrowserUtility.getRDTSessionObject(rdtDebugLog, rDTDebugTrace, rDTBrowserUtility, nsApi);
    rdtSessionType.onSessionStart(rdtParam, nsApi);
  }

  public void ns_end_session() {
    rdtSessionType.onSessionEnd();
  }

  public void ns_start_page(String pageName) {
    ns_start_page(pageName, "");
  }

  public void ns_start_page(String pageName, String xPath) {
    rdtSessionType.onPageStart(pageName, xPath);
  }

  public int ns_end_page() {
    return ns_end_page(RDTSessionInterface.PAGELOAD_WAIT_TIME, RDTSessionInterface.IDLE_TIMEOUT);
  }

  public int ns_end_page(int timeout, int pollTime) {
    // Returns onPageDone's value, or -1 after logging when it throws.
    try {
      return rdtSessionType.onPageDone(timeout, pollTime);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "ns_end_page", "", "", e.getMessage(), e);
    }
    return -1;
  }

  public void ns_send_keys(String... values) {
    // The defaults are a timeout of 1 and a poll time of 5, the same pair that ns_click and
    // ns_close_alert pass.
    ns_send_keys(1, 5, values);
  }

  public void ns_send_keys(int timeout, int pollTime, String... values) {
    try {
      rdtSessionType.sendKeys(timeout, pollTime, values);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "ns_send_keys", "", "", e.getMessage(), e);
    }
  }

  public void ns_click(String... values) {
    ns_click(1, 5, values);
  }

  public void ns_click(int timeout, int pollTime, String... values) {
    try {
      rdtSessionType.onClick(timeout, pollTime, values);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "ns_click", "", "", e.getMessage(), e);
    }
  }

  public void ns_close_alert(String... values) {
    ns_close_alert(1, 5, values);
  }

  public void ns_close_alert(int timeout, int pollTime, String... Values) {
    try {
      rdtSessionType.closePopup(timeout, pollTime, Values);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "ns_close_alert", "", "", e.getMessage(), e);
    }
  }

  public void ns_open_url() {
    rdtSessionType.openUrl();
  }

  public void ns_launch_app(String appName, String activityName) {
    try {
      rdtSessionType.launchApp(appName, activityName);
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "ns_launch_app", "", "", e.getMessage(), e);
    }
  }

  public void ns_add_cookie(String cookiename, String cookievalue) {
    try {
      // A non-Chrome driver fails the cast here and is only logged.
      ChromeDriver driver = (ChromeDriver) rdtSessionType.getDeviceDriver();
      driver.manage().addCookie(new Cookie(cookiename, cookievalue));
    } catch (Exception e) {
      rdtDebugLog.stackTraceLog(className, "ns_add_cookie", "", "", e.getMessage(), e);
    }
  }
}
