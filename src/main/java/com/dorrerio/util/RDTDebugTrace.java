/*
 * Keeps debug_trace.log under NS_WDIR/logs/TR<testRunNumber>/ open for appending from construction
 * until closeOutPutStream. Each debugLog call writes one line: the time as HH:mm:ss, a fixed "1",
 * the script name, four "NA" and one "-1" filler fields, the NSApi ids with the first three
 * shifted by one, then the message.
 */
package com.dorrerio.util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import pacJnvmApi.NSApi;

public class RDTDebugTrace 
{
  FileOutputStream debugTracefos;
  private RDTDebugLog rdtDebugLog = null;
  private String className = "RDTDebugTrace";
  
  public RDTDebugTrace(String testRunNumber)
  {
    try
    {
      String DebugFileName = System.getenv("NS_WDIR") + "/logs/TR" + testRunNumber + "/debug_trace.log";
      // If opening fails the stream stays null, so each later debugLog throws inside its try and
      // only prints the stack trace.
      debugTracefos = new FileOutputStream(new File(DebugFileName), true);
    }
    catch (Exception e)
    {
      if (rdtDebugLog != null)
        rdtDebugLog.stackTraceLog(className, "RDTDebugTrace", "", "", e.getMessage(), e);
      else
        e.printStackTrace();
    }
  }
  
  public void debugLog(NSApi nsApi, String debugMsg)
  {
    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

      String currentTime = sdf.format(new Date());
        // Each line starts with a newline instead of ending with one, so the last line written has
        // no terminator.
        String msg = "\n" + currentTime + "|1|" + nsApi.getScriptName() + "|" + "NA" + "|" +"NA" + "|" + "NA" + "|" + "NA" + "|" + "-1" + "|" + (nsApi.ns_get_nvmid()+1) + "|"+ (nsApi.ns_get_userid()+1) + "|"+ (nsApi.ns_get_sessinst()+1) + "|"+ nsApi.ns_get_pageInstance()+ "|"+ nsApi.ns_get_groupid()+ "|"+ nsApi.ns_get_sessid()+ "|"+ nsApi.ns_get_pageId()+ "|"+ debugMsg;
        debugTracefos.write(msg.getBytes());
      }catch (Exception e)
      {
         if (rdtDebugLog != null)
           rdtDebugLog.stackTraceLog(className, "debugLog", "", "", e.getMessage(), e);
         else
           e.printStackTrace();
      }
  }
  
  public void closeOutPutStream()
  {
    try
    {
      if(debugTracefos != null)
        debugTracefos.close();
    }
    catch (Exception e)
    {
      if (rdtDebugLog != null)
        rdtDebugLog.stackTraceLog(className, "closeOutPutStream", "", "", e.getMessage(), e);
      else
        e.printStackTrace();
    }
  }
}
