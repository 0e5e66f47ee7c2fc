/*
 * Runs whole device sessions through ExampleScript and RDT, each from a session file of
 * stubs/sessions with its own testRun. It then checks what the session left in its partition
 * folder and in the test run folder, and the RBU stats that NSApi recorded. Two tests play the
 * two-page run() script and share assertPagesRecorded; the rest drive one page through the
 * Sessions helpers.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrerio.nativeProfiling.TraceReader;
import com.dorrerio.rdt.RDT;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Sessions on the local device stand-ins, run by the example script.
 */
public class LocalSessionTest
{
  /** Each page: its HAR, a page video from the device's recording and a speed index. */
  static void assertPagesRecorded(ExampleScript example) throws Exception
  {
    // The counts fit the two-page run() script: four HAR files, two page videos and two RBU stats
    // messages.
    assertEquals(4, Sessions.files(example, "rbu_logs/harp_files").length);
    // File.length gives 0 for a missing file, so this checks both that the video exists and that
    // it has content.
    assertTrue(new File(example.partitionDir, "rbu_logs/sessionVideos/session_video_0_0_0_0_0.mp4").length() > 0);
    assertEquals(2, Sessions.files(example, "rbu_logs/videos").length);
    List<String> stats = example.nsApi.getRbuStats();
    assertEquals(2, stats.size());
    for (String message : stats)
      assertTrue(message, Sessions.speedIndex(message) > 0);
  }

  @Test
  public void browserOnAnAndroidDeviceWithJavaScriptProfiling() throws Exception
  {
    // Each test uses its own testRun, so its outputs land under NS_WDIR/logs/TR4101 and not in
    // another test's folder.
    ExampleScript example = Sessions.load("local-android-click.properties", "testRun", "4101");
    assertEquals(Arrays.asList(0, 0), example.run());
    assertPagesRecorded(example);
    String search = Sessions.har(example, 2);
    // the keys reached the form, and the cookie set between the pages went with the requests
    assertTrue(search.contains("/results.html?q=red+shoes\""));
    // The cookie comes from ns_add_cookie("visitor", "rdt"), which run() calls after the home page
    // ends.
    assertTrue(search.contains("{\"name\":\"Cookie\",\"value\":\"visitor=rdt\"}"));
    String[] profiles = Sessions.files(example, "rbu_logs/performance_trace");
    assertEquals("P_home+default+localhost+0_0_0_0_0_0_0_0_0.json.gz", profiles[1]);
    // The speed index is appended from the message itself, so any value passes; only the device
    // field and the 1 before it are checked.
    assertTrue(example.nsApi.getRbuStats().get(0).endsWith("|Mobile:Android:emulator-5554|1|" + Sessions.speedIndex(example.nsApi.getRbuStats().get(0))));
  }

  @Test
  public void appOnAnAndroidDeviceWithMethodTracingAndHeapDumps() throws Exception
  {
    ExampleScript example = Sessions.load("local-android-app.properties", "testRun", "4102");
    assertEquals(Arrays.asList(0, 0), example.run());
    assertPagesRecorded(example);
    String search = Sessions.har(example, 2);
    assertTrue(search.contains("\"name\":\"BrowserMob Proxy\""));
    assertTrue(search.contains("/results.html?q=red+shoes\""));
    String[] traces = Sessions.files(example, "rbu_logs/trace_file");
    assertEquals(2, traces.length);
    assertEquals("main", TraceReader.parseTraceFile(new File(example.partitionDir, "rbu_logs/trace_file/" + traces[1])).getThreads().get(0).getThreadName());
    String[] heapDumps = Sessions.files(example, "rbu_logs/heapDump_file");
    assertEquals(4, heapDumps.length);
    assertTrue(heapDumps[0].startsWith("CH_home+default+"));
    assertTrue(Sessions.read(example, "rbu_logs/heapDump_file/" + heapDumps[0]).startsWith("JAVA PROFILE 1.0.2\0"));
    // This log sits in the test run folder, one level above the partition, and is named by the
    // device and the Appium port from the settings.
    assertTrue(new File(new File(example.partitionDir).getParent(), "emulator-5556_" + example.settings.getAppiumPort() + "_0.txt").length() > 0);
  }

  @Test
  public void safariOnAnIPhoneSendsItsFormThroughXPaths() throws Exception
  {
    ExampleScript example = Sessions.load("local-ios-click.properties", "testRun", "4104");
    // The sent value "size=9" holds '=', which the query carries as %3D.
    assertTrue(Sessions.searchThroughXPaths(example).contains("/results.html?q=size%3D9\""));
    // the HAR's browser type: 2 for Safari
    assertTrue(example.nsApi.getRbuStats().get(0).contains(".har|2|"));
  }

  @Test
  public void anAppOnAnAndroidDeviceSendsItsFormThroughXPaths() throws Exception
  {
    // The extra pair overrides device.profiling, which ExampleScript puts into the device
    // parameter row under the key profiling.
    ExampleScript example = Sessions.load("local-android-app.properties", "testRun", "4105", "device.profiling", "off");
    assertTrue(Sessions.searchThroughXPaths(example).contains("/results.html?q=size%3D9\""));
  }

  @Test
  public void aClickOnAnIdThatMatchesNothingIsOnlyLogged() throws Exception
  {
    ExampleScript example = Sessions.load("local-android-click.properties", "testRun", "4103", "device.profiling", "off");
    RDT rdt = Sessions.startPage(example, "home");
    // No element has this id, yet the click must not fail the page: ns_end_page still returns 0.
    rdt.ns_click("ID=cart");
    assertEquals(0, rdt.ns_end_page());
    rdt.ns_end_session();
    String log = new String(Files.readAllBytes(new File(new File(example.partitionDir).getParent(), "rdtDebug.log").toPath()));
    assertTrue(log.contains("|RDTLocalCSTSession|onClick|onClick is null"));
    String har = Sessions.har(example, 0);
    // The click led nowhere, so the page's HAR has no request to search.html.
    assertFalse(har.contains("search.html"));
  }
}
