/*
 * Tests that a device recording pulled into /tmp is renamed into the test run's partition and then
 * cut into one video per page. The helpers build what each test needs: ffmpeg makes a clip whose
 * seconds each have a distinct solid color, ffprobe reads back a clip's length, and utility()
 * prepares a partition named split under NS_WDIR/logs/TR<testid>, marks it current in
 * .curPartition and loads the page timings. Each test calls renameVideo before splitVideo, because
 * the split works on the file the rename put in place. A reflection test also checks that both
 * session types read a recording longer than a minute in whole seconds.
 */
package com.dorrerio.localRDT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrerio.util.RDTDebugLog;
import com.dorrerio.util.RDTDebugTrace;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import pacJnvmApi.NSApi;

public class RDTLocalCSTUtilityTest
{
  /** A video of the given seconds, each second in its own color. */
  static String video(String path, int seconds) throws Exception
  {
    StringBuilder filter = new StringBuilder();
    // Builds an ffmpeg filter graph with one 1-second 320x240 color source at 10 fps per second,
    // labelled v0, v1 and so on. Each color is 0x203040 times (i + 1), kept to 24 bits and printed
    // as six hex digits: second 0 gets 203040 and second 1 gets 406080, so adjacent seconds always
    // differ.
    for (int i = 0; i < seconds; i++)
      filter.append("color=c=0x").append(String.format("%06x", 0x203040 * (i + 1) & 0xffffff)).append(":s=320x240:d=1:r=10[v").append(i).append("];");
    for (int i = 0; i < seconds; i++)
      filter.append("[v").append(i).append("]");
    // concat joins the labelled one-second sources end to end in one video stream, so a call with
    // 6 gives a 6 s clip.
    filter.append("concat=n=").append(seconds).append(":v=1");
    // -y overwrites a clip left by an earlier run, and inheritIO sends ffmpeg's error output to
    // the test's own output.
    Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-filter_complex", filter.toString(), "-c:v", "libx264", "-pix_fmt", "yuv420p", path).inheritIO().start();
    // A nonzero exit means the clip was not made, so the test stops here and not later on a
    // missing file.
    assertEquals(0, p.waitFor());
    return path;
  }

  static double seconds(File video) throws Exception
  {
    Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.getPath()).start();
    // ffprobe prints only the container duration as a bare decimal, such as 2.000000. That value
    // is trimmed and parsed, and reading the output stream to its end is all the waiting done.
    return Double.parseDouble(new String(p.getInputStream().readAllBytes()).trim());
  }

  /** A utility with two pages of the given starts and durations, on a fresh partition. */
  static RDTLocalCSTUtility utility(NSApi nsApi, long... timings) throws Exception
  {
    // With test id 1201 this is $NS_WDIR/logs/TR1201.
    File testRun = new File(System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid());
    new File(testRun, "split/rbu_logs").mkdirs();
    // This marks split as the current partition, and every video the tests check sits under
    // split/rbu_logs.
    Files.write(new File(testRun, ".curPartition").toPath(), "CurPartitionIdx=split\n".getBytes());
    RDTLocalCSTUtility utility = new RDTLocalCSTUtility(new RDTDebugLog("rdtDebug.log", "rdtError.log", nsApi.ns_get_testid(), true, nsApi), new RDTDebugTrace(nsApi.ns_get_testid() + ""));
    // timings holds start and duration pairs in milliseconds, so it needs an even count. For
    // example, (1000, 2000, 3000, 1500) gives page0 from 1 s for 2 s and page1 from 3 s for 1.5 s.
    for (int i = 0; i < timings.length; i += 2)
    {
      // The NSApi is moved to page i/2 before that page's PageTiming is built from it.
      nsApi.setPage("page" + i / 2, i / 2);
      PageTiming pageTiming = new PageTiming(nsApi);
      pageTiming.setPageName("page" + i / 2);
      pageTiming.setPageStartTime(timings[i]);
      pageTiming.setPageDuration(timings[i + 1]);
      // Timings are added in page order, straight into the utility's list.
      utility.arrayList.add(pageTiming);
    }
    return utility;
  }

  static File[] pageVideos(NSApi nsApi) throws Exception
  {
    // Only regular files are kept, and they are sorted by name so page0's video comes first. If
    // the directory is missing, listFiles returns null and the sort throws.
    File[] videos = new File(System.getenv("NS_WDIR") + "/logs/TR" + nsApi.ns_get_testid() + "/split/rbu_logs/videos").listFiles(File::isFile);
    Arrays.sort(videos);
    return videos;
  }

  @Test
  public void theDeviceRecordingIsCutAtThePagesStarts() throws Exception
  {
    NSApi nsApi = new NSApi(1201, "default", "default", "unit");
    RDTLocalCSTUtility utility = utility(nsApi, 1000, 2000, 3000, 1500);
    // The recording goes into /tmp under the name VideoRecorder gives this NSApi, which is the
    // pulled file the rename expects.
    File pulled = new File(video("/tmp/" + VideoRecorder.getVideoFileName(nsApi), 6));
    utility.renameVideo(nsApi);
    // The rename moves the pulled file instead of copying it.
    assertFalse(pulled.exists());
    utility.splitVideo(nsApi);

    File[] videos = pageVideos(nsApi);
    assertEquals("V_page0_0_0_0_0_0_0_0_0_0:1201:split.mp4", videos[0].getName());
    // The lengths are the pages' durations, 2 s and 1.5 s, taken from each start: page0 ends at 3
    // s, where page1 begins.
    assertEquals(2.0, seconds(videos[0]), 0.2);
    assertEquals(1.5, seconds(videos[1]), 0.2);
    // the session video is the page videos joined again
    assertEquals(3.5, seconds(new File(System.getenv("NS_WDIR") + "/logs/TR1201/split/rbu_logs/sessionVideos/session_video_0_0_0_0_0.mp4")), 0.3);
    // There is one speed index per page.
    assertEquals(2, utility.getSpeedIndexList().size());
    assertTrue(utility.getSpeedIndexList().get(0) > 0);
  }

  @Test
  public void anIOSRecordingOverAMinuteKeepsItsMinutes() throws Exception
  {
    // A 61 s clip at 1 fps is just over a minute, so a length that dropped its minutes would come
    // out as 1.
    Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=s=64x64:d=61:r=1", "/tmp/long_recording.mp4").inheritIO().start();
    assertEquals(0, p.waitFor());
    NSApi nsApi = new NSApi(1203, "default", "default", "unit");
    RDTDebugLog rdtDebugLog = new RDTDebugLog("rdtDebug.log", "rdtError.log", 1203, true, nsApi);
    for (Object session : new Object[] {new RDTLocalCSTSession(rdtDebugLog, null, null, nsApi), new RDTLocalAppiumSession(rdtDebugLog, null, null, nsApi)})
    {
      // getDeclaredMethod does not find inherited methods, so each session class must declare its
      // own private getVideoLength.
      Method getVideoLength = session.getClass().getDeclaredMethod("getVideoLength", String.class);
      getVideoLength.setAccessible(true);
      // invoke boxes the result and 61 is boxed as an Integer, so the method must return int for
      // the two to be equal.
      assertEquals(61, getVideoLength.invoke(session, "/tmp/long_recording.mp4"));
    }
  }

  @Test
  public void pagesRecordedOneByOneAreJoinedAndCutOneAfterTheOther() throws Exception
  {
    NSApi nsApi = new NSApi(1202, "default", "default", "unit");
    // the iOS pages' own recordings: their durations are the clips' lengths
    RDTLocalCSTUtility utility = utility(nsApi, 1000, 2000, 9000, 3000);
    // The list uses ffmpeg's concat list format, with one file line per page recording.
    File list = new File("/tmp/file__0_0_0_0_0#.txt");
    PrintWriter writer = new PrintWriter(list);
    writer.println("file '" + video("/tmp/tmp_0_0_0_0_0#page0.mp4", 2) + "'");
    writer.println("file '" + video("/tmp/tmp_0_0_0_0_0#page1.mp4", 3) + "'");
    writer.close();
    utility.renameVideo(nsApi);
    // The rename consumes the list: the recordings are joined and the list is deleted.
    assertFalse(list.exists());
    utility.splitVideo(nsApi);

    // The pages are cut one after another from the joined video, so page1 is the 3 s that follow
    // page0's 2 s.
    File[] videos = pageVideos(nsApi);
    assertEquals(2.0, seconds(videos[0]), 0.2);
    assertEquals(3.0, seconds(videos[1]), 0.2);
  }
}
