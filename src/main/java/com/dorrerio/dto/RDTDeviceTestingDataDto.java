/*
 * Mutable holder of one session's settings, filled field by field through its setters and read
 * back through its getters. It does no parsing, checking or defaulting of its own. A freshly built
 * instance holds 0, false and null everywhere. Several classes here pass such a blank instance to
 * RDTBrowserUtility when they only need its path and command helpers, so code that reads these
 * values must cope with those defaults. The boolean flags use two getter forms, getIsX and isX,
 * and each must be called by the name it has.
 */
package com.dorrerio.dto;

/**
 * Settings of one device testing session: what the host sets, the device parameters read through
 * the host's parameters, and the cloud credentials read from RDTConfig.dat.
 */
public class RDTDeviceTestingDataDto {

  // mode of the script: 0 URL, 5 click, 10 native app
  private int mode;
  // 0 mobile, 1 desktop
  private int testingDeviceType;
  /**
   * A plain int with no range check, 0 until a caller sets it.
   */
  private int debugLevel;
  // true for the device cloud, false for local devices
  private boolean isRealMobile;
  private boolean proxyMode;
  /**
   * An int, unlike appiumPort and driverIPPort, which are kept as text. It stays 0 until set.
   */
  private int proxyPort;
  /**
   * Separate from browser below: each has its own setter, and setting one leaves the other
   * unchanged.
   */
  private String browserName;
  private String deviceName;
  private String deviceId;
  private String os;
  private String os_version;
  private String browser;
  private String browserVersion;
  /**
   * Stored and returned exactly as given. The getter keeps the same spelling, so callers must use
   * getCloudProrocol.
   */
  private String cloudProrocol;
  // "@host/wd/hub", appended to the user and key
  private String cloudUrl;
  /**
   * Read from the config file along with userKey and returned unchanged. Neither value is checked
   * for null or empty here.
   */
  private String userName;
  private String userKey;
  // "x, y, width, height" of the address area in the video
  private String coordinates;
  /**
   * Free text, passed on as set. Null when the host gives no network type.
   */
  private String networkType;
  private String app_name;
  private String appPackage;
  private String appActivity;
  /**
   * The Appium address is held as two strings. The port is not checked as a number, so a value
   * such as "4723" is handed on as text.
   */
  private String appiumIp;
  private String appiumPort;
  /**
   * A single string holding both parts. Nothing here splits or checks it.
   */
  private String driverIPPort;
  // null when no monitor app is used
  private String cavMonitorAppId;
  private boolean isToApplyCheckpoint;
  private boolean isToCaptureSnapShot;
  private long clipInterVal;
  private boolean isToProfileSession;
  private boolean enableAppiumLog;
  private boolean toEnableDebugTrace;
  private boolean toEnableNetworkLogs;
  private boolean toEnablePerformanceLog;

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getTestingDeviceType() {
    return testingDeviceType;
  }

  public void setTestingDeviceType(int testingDeviceType) {
    this.testingDeviceType = testingDeviceType;
  }

  public int getDebugLevel() {
    return debugLevel;
  }

  public void setDebugLevel(int debugLevel) {
    this.debugLevel = debugLevel;
  }

  /**
   * Boolean getter in the getIs form. A blank instance returns false, which selects local devices.
   */
  public boolean getIsRealMobile() {
    return isRealMobile;
  }

  public void setIsRealMobile(boolean isRealMobile) {
    this.isRealMobile = isRealMobile;
  }

  public boolean isProxyMode() {
    return proxyMode;
  }

  public void setProxyMode(boolean proxyMode) {
    this.proxyMode = proxyMode;
  }

  public int getProxyPort() {
    return proxyPort;
  }

  public void setProxyPort(int proxyPort) {
    this.proxyPort = proxyPort;
  }

  public String getBrowserName() {
    return browserName;
  }

  public void setBrowserName(String browserName) {
    this.browserName = browserName;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

  public String getOs_version() {
    return os_version;
  }

  public void setOs_version(String os_version) {
    this.os_version = os_version;
  }

  public String getBrowser() {
    return browser;
  }

  public void setBrowser(String browser) {
    this.browser = browser;
  }

  public String getBrowserVersion() {
    return browserVersion;
  }

  public void setBrowserVersion(String browserVersion) {
    this.browserVersion = browserVersion;
  }

  public String getCloudProrocol() {
    return cloudProrocol;
  }

  public void setCloudProrocol(String cloudProrocol) {
    this.cloudProrocol = cloudProrocol;
  }

  public String getCloudUrl() {
    return cloudUrl;
  }

  public void setCloudUrl(String cloudUrl) {
    this.cloudUrl = cloudUrl;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserKey() {
    return userKey;
  }

  public void setUserKey(String userKey) {
    this.userKey = userKey;
  }

  public String getCoordinates() {
    return coordinates;
  }

  public void setCoordinates(String coordinates) {
    this.coordinates = coordinates;
  }

  public String getNetworkType() {
    return networkType;
  }

  public void setNetworkType(String networkType) {
    this.networkType = networkType;
  }

  public String getApp_name() {
    return app_name;
  }

  public void setApp_name(String app_name) {
    this.app_name = app_name;
  }

  public String getAppPackage() {
    return appPackage;
  }

  public void setAppPackage(String appPackage) {
    this.appPackage = appPackage;
  }

  public String getAppActivity() {
    return appActivity;
  }

  public void setAppActivity(String appActivity) {
    this.appActivity = appActivity;
  }

  public String getAppiumIp() {
    return appiumIp;
  }

  public void setAppiumIp(String appiumIp) {
    this.appiumIp = appiumIp;
  }

  public String getAppiumPort() {
    return appiumPort;
  }

  public void setAppiumPort(String appiumPort) {
    this.appiumPort = appiumPort;
  }

  public String getDriverIPPort() {
    return driverIPPort;
  }

  public void setDriverIPPort(String driverIPPort) {
    this.driverIPPort = driverIPPort;
  }

  public String getCavMonitorAppId() {
    return cavMonitorAppId;
  }

  public void setCavMonitorAppId(String cavMonitorAppId) {
    this.cavMonitorAppId = cavMonitorAppId;
  }

  /**
   * With the other getIs flags, this defaults to false, so a blank instance applies no checkpoints
   * and captures no snapshots.
   */
  public boolean getIsToApplyCheckpoint() {
    return isToApplyCheckpoint;
  }

  public void setIsToApplyCheckpoint(boolean isToApplyCheckpoint) {
    this.isToApplyCheckpoint = isToApplyCheckpoint;
  }

  public boolean getIsToCaptureSnapShot() {
    return isToCaptureSnapShot;
  }

  public void setIsToCaptureSnapShot(boolean isToCaptureSnapShot) {
    this.isToCaptureSnapShot = isToCaptureSnapShot;
  }

  public void setClipInterVal(long clipInterVal) {
    this.clipInterVal = clipInterVal;
  }

  public boolean getIsToProfileSession() {
    return isToProfileSession;
  }

  public void setIsToProfileSession(boolean isToProfileSession) {
    this.isToProfileSession = isToProfileSession;
  }

  public boolean isEnableAppiumLog() {
    return enableAppiumLog;
  }

  public void setEnableAppiumLog(boolean enableAppiumLog) {
    this.enableAppiumLog = enableAppiumLog;
  }

  public boolean isToEnableDebugTrace() {
    return toEnableDebugTrace;
  }

  public void setToEnableDebugTrace(boolean toEnableDebugTrace) {
    this.toEnableDebugTrace = toEnableDebugTrace;
  }

  public boolean isToEnableNetworkLogs() {
    return toEnableNetworkLogs;
  }

  public void setToEnableNetworkLogs(boolean toEnableNetworkLogs) {
    this.toEnableNetworkLogs = toEnableNetworkLogs;
  }

  public boolean isToEnablePerformanceLog() {
    return toEnablePerformanceLog;
  }

  public void setToEnablePerformanceLog(boolean toEnablePerformanceLog) {
    this.toEnablePerformanceLog = toEnablePerformanceLog;
  }
}
