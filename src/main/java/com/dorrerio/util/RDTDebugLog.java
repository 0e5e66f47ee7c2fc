/*
 * Appends timestamped, pipe-delimited lines to a debug file and an error file under
 * NS_WDIR/logs/TR<testRun>/, adding NSApi ids when a handle was given. debugLog, errorLog and
 * stackTraceLog write nothing unless debugFlag is true, while debugLogAlways ignores the flag.
 * Every line goes through writeToFile, which opens, appends and closes the file on each call and
 * rolls it to a .prev copy once it passes 10 MB.
 */
package com.dorrerio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import pacJnvmApi.NSApi;

public class RDTDebugLog 
{
  private String debugLogFileName = "NA";
  private String errorLogFileName= "NA";
  private String logFilePath;
  private boolean debugFlag = false;
  private String className = "RDTDebugLog";
  private RDTDebugLog rdtDebugLog = null;
  private NSApi nsApi = null;
  
  public RDTDebugLog(String debugLogFileName, String errorLogFileName, int testRun, boolean debugFlag)
  {
    this.debugLogFileName = debugLogFileName;
    this.errorLogFileName = errorLogFileName;
    this.debugFlag = debugFlag;
    // An unset NS_WDIR becomes the text "null" in this path, by string concatenation.
    logFilePath = System.getenv("NS_WDIR") + "/logs/TR" + testRun + "/";
   
  }

  public RDTDebugLog(String debugLogFileName, String errorLogFileName, int testRun, boolean debugFlag, NSApi nsApi)
  {
    this.debugLogFileName = debugLogFileName;
    this.errorLogFileName = errorLogFileName;
    this.debugFlag = debugFlag;
    this.nsApi = nsApi;
    logFilePath = System.getenv("NS_WDIR") + "/logs/TR" + testRun + "/";
  }

  
  
  public void setLogFilePath(String logFilePath)
  {
    this.logFilePath = logFilePath;
  }
  

  //This method returns the current date and time.
  private String getDateTime()
  {
    Calendar cal = Calendar.getInstance();

    // Calendar.MONTH counts from zero, hence the + 1. HOUR is the 12-hour field with no AM/PM, and
    // nothing is zero-padded, so 7 March at 14:05:09 gives "3/7 2:5:9".
    String date = cal.get(Calendar.MONTH) + 1 + "/" + cal.get(Calendar.DATE);
    String time = cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);

    return date + " " + time;
  }

  private String getLogFileName(String fileName)
  {
    return fileName;    
  }

  private String getLogFilePath()
  {
    return logFilePath;    
  }
  
  
 public void debugLog(String className, String methodName, String projectName, String pageName, String debugMsg)
  {
    if(debugFlag == false)
      return;

    debugLogAlways(className, methodName, projectName, pageName, debugMsg);
  }
 
  public void debugLogAlways(String className, String methodName, String projectName, String pageName, String debugMsg)
  {
    String logFilePath = getLogFilePath();
    File file = new File(logFilePath + "/");
    
    if(!file.exists()) 
      file.mkdirs();
    
    String logFileName = logFilePath + "/" + getLogFileName(debugLogFileName);
    String detailsStr = "";
   
    // The first three ids are shifted by one and the rest written raw. detailsStr ends with a
    // pipe, so lines with a handle carry "||" before the class name, as in "3/7
    // 2:5:9|...|pageId||Cls|method|msg", while lines without one read "3/7 2:5:9|Cls|method|msg".
    if(nsApi != null)
      detailsStr = "|" + (nsApi.ns_get_nvmid() + 1) + "|" + (nsApi.ns_get_userid() + 1) + "|" + (nsApi.ns_get_sessinst() + 1) + "|" + nsApi.ns_get_pageInstance() +  "|" + nsApi.ns_get_groupid()+ "|" + nsApi.ns_get_sessid() + "|" + nsApi.ns_get_pageId() + "|" ;
  
    debugMsg = getDateTime() + detailsStr + "|" + className +  "|" + methodName  + "|" + debugMsg;
    writeToFile(logFileName, "Debug", debugMsg);   
  }
    
  public void errorLog(String className, String methodName, String projectName, String pageName, String errorMsg)
  {
    if(debugFlag == false)
      return;

    String logFilePath = getLogFilePath();
    File file = new File(logFilePath + "/");
    
    if(!file.exists()) 
       file.mkdirs();
    
    String logFileName = logFilePath + "/" + getLogFileName(errorLogFileName);
    String detailsStr = "";
    
    if(nsApi != null)
      detailsStr = "|" + (nsApi.ns_get_nvmid() + 1) + "|" + (nsApi.ns_get_userid() + 1) + "|" + (nsApi.ns_get_sessinst() + 1) + "|" + nsApi.ns_get_pageInstance() +  "|" + nsApi.ns_get_groupid()+ "|" + nsApi.ns_get_sessid() + "|" + nsApi.ns_get_pageId() + "|" ;
    
    errorMsg = getDateTime() + detailsStr + "|" + className +  "|" + methodName  + "|" + errorMsg;
    writeToFile(logFileName, "Error", errorMsg);  
  }
 
  public void stackTraceLog(String className, String methodName, String projectName, String pageName, String errorMsg, Exception e)
  { 
    try
    {
      if(debugFlag == false)
      return;

      String logFilePath = getLogFilePath();
      File file = new File(logFilePath + "/");
      if(!file.exists()) 
           file.mkdirs();
    
      String logFileName = logFilePath + "/" + getLogFileName(errorLogFileName);
      // The header line carries no NSApi ids. The trace follows it by reopening the same file in
      // append mode.
      errorMsg = getDateTime() + "|" + className +  "|" + methodName  + "|" + errorMsg + "|Following is the stack trace:";
      this.writeToFile(logFileName, "Error", errorMsg);
      FileOutputStream fos = new FileOutputStream(new File(logFileName), true);
      PrintStream ps = new PrintStream(fos);
      e.printStackTrace(ps);
      ps.close();
      ps = null;
      fos.close();
      fos = null;
    }
    catch(Exception ex)
    {
      ex.printStackTrace(); 
    }
    
    

  }
  
  private long getMaxLogSize()
  {
    long maxSize = 0;
    
    if (maxSize == 0)
      maxSize = 10 * 1024 * 1024; //10 MB default
    
    return maxSize;
  }

  private void writeToFile(String fileName, String logLevel, String logMessage)
  {
    try
    {
    FileOutputStream debugTracefos = null;
    FileOutputStream errorTracefos = null;
    File file = new File(fileName);

    if (file.exists() == false) 
    {
      file.createNewFile();
    }

    debugTracefos = new FileOutputStream(file, true);
    PrintStream ps = new PrintStream(debugTracefos);
    ps.println(logMessage);
    ps.close();
    debugTracefos.close();
    
    // Roll the log file over to .prev once it exceeds the maximum size
    if(file.length() > getMaxLogSize())
    {
      file = new File(fileName + ".prev");

      // Only one previous generation is kept, because the older .prev is deleted before the
      // rename.
      if(file.exists()) // Remove file if exists
         file.delete();

      if(new File(fileName).renameTo(file) == false && rdtDebugLog != null) //Rename failed
      {
        rdtDebugLog.debugLog(className, "writeToFile", "", "", "ERROR in renaming log file to prev file");
      }
      // Truncate the log file
      errorTracefos = new FileOutputStream(new File(fileName));
      errorTracefos.close();
    }
    }catch(Exception ex)
    {
      // A failed Debug write is reported through errorLog, whose own write uses level Error, so a
      // second failure cannot loop back here. errorLog also drops it when debugFlag is false, and
      // with rdtDebugLog null an Error failure sends the message and trace to standard error.
      if(logLevel.equals("Debug"))
        errorLog("Log", "writeToFile", "", "", "Exception - " + ex);
      else if (rdtDebugLog != null)
       rdtDebugLog.debugLog(className, "writeToFile", "", "", "text- " + logMessage);
      else
      {
       System.err.println(logMessage);
       ex.printStackTrace();
      }
    }
  }
  
  public boolean getDebugFlag()
  {
    return debugFlag;
  }
}
