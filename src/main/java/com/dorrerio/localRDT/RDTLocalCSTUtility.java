/*
 * After a local session, renameVideo moves or joins the recording into the partition's
 * sessionVideos folder under the session ids. splitVideo then reads the pages collected in
 * arrayList and cuts that file. renameVideo must run first: it creates the file splitVideo reads
 * and sets pagesJoined, which changes how splitVideo lays out the page starts. speedIndexList is
 * replaced by the splitter's list after a split and stays empty otherwise. Each step catches and
 * logs its own exceptions, so a failure leaves the video or list as it was without stopping the
 * caller.
 */
package com.dorrerio.localRDT;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.dto.RDTPageStartEndDto;
import com.dorrerio.util.RDTBrowserUtility;
import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import pacJnvmApi.NSApi;

/**
 * Video handling of local device sessions: the recorded video becomes the session video the cloud
 * sessions download, and is cut into page videos by the pages' timings.
 */
public class RDTLocalCSTUtility
{
  /**
   * The session's pages in the order they ran.
   */
  public ArrayList<PageTiming> arrayList = new ArrayList<PageTiming>();
  private ArrayList<Integer> speedIndexList = new ArrayList<Integer>();
  // true when the session video is the pages' own recordings joined, one after the other
  private boolean pagesJoined = false;
  private RDTDebugLog rdtDebugLog;
  private RDTDebugTrace rDTDebugTrace;
  private static String className = "RDTLocalCSTUtility";

  public RDTLocalCSTUtility(RDTDebugLog rdtDebugLog, RDTDebugTrace rDTDebugTrace)
  {
    this.rdtDebugLog = rdtDebugLog;
    this.rDTDebugTrace = rDTDebugTrace;
  }

  /**
   * Builds a fresh helper on every call with a blank device DTO. Only the helper's path, command
   * and split methods are used here.
   */
  private RDTBrowserUtility getBrowserUtility(NSApi nsApi)
  {
    return new RDTBrowserUtility(rDTDebugTrace, new RDTDeviceTestingDataDto(), nsApi, rdtDebugLog);
  }

  public String getCurrentPartition(NSApi nsApi)
  {
    return getBrowserUtility(nsApi).getCurrentPartition(nsApi);
  }

  public long getPidOfProcess(Process process)
  {
    rdtDebugLog.debugLog(className, "getPidOfProcess", "", "", "Process Id - " + process.pid());
    return process.pid();
  }

  /**
   * renameVideo and splitVideo both call this and must agree on the path exactly:
   * NS_WDIR/logs/TR<testid>/<partition>/rbu_logs/sessionVideos/session_video_<ids>.mp4.
   */
  private String getSessionVideoName(NSApi nsApi)
  {
    return System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/" + getCurrentPartition(nsApi) + "/rbu_logs/sessionVideos/session_video_"
        + VideoRecorder.getSessionIds(nsApi) + ".mp4";
  }

  /**
   * Moves the recorded video to the session video name: the Android recording pulled by
   * VideoLoader, else the iOS app's page clips joined from their list, else the iOS browser's
   * recording.
   */
  public void renameVideo(NSApi nsApi)
  {
    try
    {
      File sessionVideo = new File(getSessionVideoName(nsApi));
      // Creates the sessionVideos folder, which may not exist yet, before renameTo or ffmpeg write
      // into it.
      sessionVideo.getParentFile().mkdirs();
      File androidVideo = new File("/tmp/" + VideoRecorder.getVideoFileName(nsApi));
      File iosClipList = new File("/tmp/file__" + VideoRecorder.getSessionIds(nsApi) + "#.txt");
      // The checks run in this order, so an Android file wins over an iOS clip list. renameTo
      // returns false rather than throwing when it cannot move a file, which is why the log line
      // below reports whether the session video exists.
      if (androidVideo.exists())
        androidVideo.renameTo(sessionVideo);
      else if (iosClipList.exists())
      {
        // The concat demuxer reads the clip list. -safe 0 lets it accept absolute paths in the
        // list, and -c copy joins the clips without re-encoding.
        getBrowserUtility(nsApi).executeCommand(new String[] {"ffmpeg", "-y", "-f", "concat", "-safe", "0", "-i", iosClipList.getPath(), "-c", "copy", sessionVideo.getPath()}, true);
        iosClipList.delete();
        pagesJoined = true;
      }
      else
        new File("/tmp/tmp.mp4").renameTo(sessionVideo);
      rdtDebugLog.debugLog(className, "renameVideo", "", "", "Session video - " + sessionVideo + ", exists - " + sessionVideo.exists());
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "renameVideo", "", "", e.getMessage(), e);
    }
  }

  /**
   * Cuts the session video into one video per page, from the first page's start on, with frames,
   * snapshots and a speed index per page. In a video of the pages' own recordings each page starts
   * where the one before ends.
   */
  public void splitVideo(NSApi nsApi)
  {
    try
    {
      String partition = getCurrentPartition(nsApi);
      LinkedHashMap<String, RDTPageStartEndDto> linkedMap = new LinkedHashMap<String, RDTPageStartEndDto>();
      // Example: two pages with starts 2000 and 7000 and durations 4000 and 3000 give starts
      // [2000, 7000, 10000]. The second loop pass overwrites slot 1. When pages are joined, slot 0
      // stays 0 and each start is the sum of the earlier durations, giving [0, 4000, 7000]. The
      // extra last slot is the end of the last page.
      long[] starts = new long[arrayList.size() + 1];
      for (int i = 0; i < arrayList.size(); i++)
      {
        if (!pagesJoined)
          starts[i] = arrayList.get(i).getPageStartTime();
        starts[i + 1] = starts[i] + arrayList.get(i).getPageDuration();
      }
      for (int i = 0; i < arrayList.size(); i++)
      {
        PageTiming pageTiming = arrayList.get(i);
        RDTPageStartEndDto dto = new RDTPageStartEndDto();
        dto.setPageStartTimeInMilis(starts[i]);
        // The next page's start ends this page's think time.
        dto.setPageThinkTimeInMillis(starts[i + 1]);
        dto.setTotalPageInterValTime(pageTiming.getPageDuration() / 1000.0);
        dto.setPagePartition(partition);
        dto.setPageVideoName(pageTiming.getUniquePageId());
        dto.setPageImageClipFormat("video_clip_" + pageTiming.getUniquePageId() + "_%d_%d_%d_%d_100_0_0.jpeg");
        // Keyed by page name. A repeated name overwrites the earlier page's timing but keeps that
        // page's first position in the map.
        linkedMap.put(pageTiming.getPageName(), dto);
      }
      // With no pages, nothing is cut and speedIndexList keeps its old value.
      if (linkedMap.isEmpty())
        return;
      String sessionVideo = getSessionVideoName(nsApi);
      RDTBrowserUtility rDTBrowserUtility = getBrowserUtility(nsApi);
      // The last argument is the first page's start in whole seconds: 2000 ms gives 2, 2999 ms
      // also gives 2, and a joined video gives 0.
      rDTBrowserUtility.splitVideoPageWiseOnOffset(0, linkedMap, new File(sessionVideo).getName(), sessionVideo, (int) (starts[0] / 1000));
      // Takes the splitter's list after the split, so it holds whatever the split produced.
      speedIndexList = rDTBrowserUtility.speedIndexArraylist;
    }
    catch (Exception e)
    {
      rdtDebugLog.stackTraceLog(className, "splitVideo", "", "", e.getMessage(), e);
    }
  }

  public ArrayList<Integer> getSpeedIndexList()
  {
    return speedIndexList;
  }
}
