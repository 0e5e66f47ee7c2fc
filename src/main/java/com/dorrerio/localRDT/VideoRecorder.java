/*
 * startRecording launches adb screenrecord as a child process and keeps it. stopRecording ends
 * that process, waits for it to exit, and then runs a VideoLoader thread to completion, so the
 * file is in /tmp before the call returns. RDTLocalCSTUtility.renameVideo looks for it there under
 * getVideoFileName. Calling stop after a failed or missing start does nothing, because process
 * stays null.
 */
package com.dorrerio.localRDT;

import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;

import java.util.concurrent.TimeUnit;

import pacJnvmApi.NSApi;

/**
 * Records the screen of a local Android device with adb's screenrecord into /sdcard/test<suffix>,
 * and pulls the recording into /tmp with VideoLoader once it is stopped.
 */
public class VideoRecorder
{
  private NSApi nsApi;
  private RDTDebugLog rdtDebugLog;
  private RDTDebugTrace rDTDebugTrace;
  private String deviceId;
  private Process process;
  private static String className = "VideoRecorder";

  public VideoRecorder(NSApi nsApi, RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace, String deviceId)
  {
    this.nsApi = nsApi;
    this.rdtDebugLog = rdtDebugLog;
    this.rDTDebugTrace = rDTDebugTrace;
    this.deviceId = deviceId;
  }

  /**
   * The session's ids, nvm_user_sessinst_group_sess, as the session video's name has them.
   */
  static String getSessionIds(NSApi nsApi)
  {
    // Example: nvm 1, user 2, sessinst 3, group 4, sess 5 give "1_2_3_4_5".
    return nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid();
  }

  /**
   * Name of the pulled video in /tmp. VideoLoader finds it on the device by the text after '#'.
   */
  public static String getVideoFileName(NSApi nsApi)
  {
    // The '#' joins the two names: the text after it, "_<ids>.mp4", is the device file's suffix,
    // and the whole string is the /tmp name.
    return "session#_" + getSessionIds(nsApi) + ".mp4";
  }

  public void startRecording()
  {
    try
    {
      // split("#")[1] drops "session#", so for ids 1_2_3_4_5 the device path is
      // /sdcard/test_1_2_3_4_5.mp4.
      String devicePath = "/sdcard/test" + getVideoFileName(nsApi).split("#")[1];
      rdtDebugLog.debugLog(className, "startRecording", "", "", "Recording device " + deviceId + " into " + devicePath);
      // The adb path comes from ANDROID_HOME. -s selects the device by id, so several connected
      // devices do not clash.
      process = new ProcessBuilder(System.getenv("ANDROID_HOME") + "/platform-tools/adb", "-s", deviceId, "shell", "screenrecord", devicePath).start();
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "startRecording", "", "", e.getMessage(), e);
    }
  }

  public void stopRecording()
  {
    try
    {
      if (process == null)
        return;
      // screenrecord finishes the file when it is stopped.
      process.destroy();
      // Waits at most 30 seconds. The pull goes ahead even if the process has not exited by then.
      process.waitFor(30, TimeUnit.SECONDS);
      VideoLoader videoLoader = new VideoLoader(getVideoFileName(nsApi), rdtDebugLog, rDTDebugTrace, deviceId);
      videoLoader.start();
      // join blocks until the loader finishes, so callers see the /tmp file only after the pull is
      // done.
      videoLoader.join();
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "stopRecording", "", "", e.getMessage(), e);
    }
  }
}
