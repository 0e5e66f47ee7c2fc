/*
 * Runs the example script in cloud browser and device sessions and checks what each leaves in its
 * partition: HARs and .harp files, page dumps, page videos, snapshots and RBU stats messages.
 * Sessions.load builds a session from a properties file, a run type, a test id and pairs of
 * setting overrides. run returns one status per page, 33 where a checkpoint failed and 0
 * otherwise. Tests that set a proxy port also check that its tunnel process is gone afterwards.
 * Others cover checkpoint text read literally, STOP aborting a session, a refused video request
 * and a wrong cloud key.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrerio.rdt.RDT;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pacJnvmApi.CVFailException;

/**
 * Browser sessions on the device cloud stand-in, run by the example script.
 */
public class CloudSessionTest
{
  /** Each page: its HAR and .harp, its page dump, a page video and an RBU stats message with a
   *  speed index. */
  static void assertPagesRecorded(ExampleScript example, String... pages) throws Exception
  {
    String[] hars = Sessions.files(example, "rbu_logs/harp_files");
    // Each page gives two files: its .har is expected at 2i and its .harp at 2i + 1.
    assertEquals(pages.length * 2, hars.length);
    for (int i = 0; i < pages.length; i++)
    {
      assertTrue(hars[2 * i].startsWith("P_" + pages[i] + "+default+") && hars[2 * i].endsWith(".har"));
      assertTrue(Sessions.read(example, "rbu_logs/harp_files/" + hars[2 * i + 1]).startsWith("onInputData("));
      assertTrue(Sessions.pageDump(example, i).contains("Sample Shop"));
      // The video name holds the page name, the page index in two places, the test id and the
      // partition's directory name; page search at index 1 of test 4001 gives
      // V_search_0_0_0_1_0_0_0_1_0:4001:<partition>.mp4.
      assertTrue(new File(example.partitionDir, "rbu_logs/videos/V_" + pages[i] + "_0_0_0_" + i + "_0_0_0_" + i + "_0:" + example.nsApi.ns_get_testid() + ":"
          + new File(example.partitionDir).getName() + ".mp4").length() > 0);
    }
    // There is one stats message per page, and each must carry a speed index other than -1.
    List<String> stats = example.nsApi.getRbuStats();
    assertEquals(pages.length, stats.size());
    for (String message : stats)
      assertNotEquals(-1, Sessions.speedIndex(message));
    assertTrue(Sessions.files(example, "rbu_logs/snap_shots").length > 0);
  }

  @Test
  public void urlScriptOnDesktopChrome() throws Exception
  {
    ExampleScript example = Sessions.load("cloud-desktop-url.properties", "testRun", "4001");
    // the NOTFOUND check of the home page fails and the session goes on
    assertEquals(Arrays.asList(33, 0), example.run());
    assertPagesRecorded(example, "home", "search");
    String har = Sessions.har(example, 0);
    // Every resource of the home page must appear as a full URL in the HAR at index 0.
    for (String resource : new String[] {"index.html", "style.css", "shop.js", "shoes.svg"})
      assertTrue(resource, har.contains("\"url\":\"http://localhost:8000/" + resource + "\""));
    // The first message carries status 33 and the desktop platform string between pipes.
    assertTrue(example.nsApi.getRbuStats().get(0).contains("|33|Desktop:Windows 11:chrome|"));
  }

  @Test
  public void clickScriptTypesAndClicks() throws Exception
  {
    ExampleScript example = Sessions.load("cloud-desktop-click.properties", "testRun", "4002");
    assertEquals(Arrays.asList(33, 0), example.run());
    assertPagesRecorded(example, "home", "search");
    assertTrue(Sessions.pageDump(example, 1).contains("Results for red shoes"));
    String har = Sessions.har(example, 2);
    // The typed search text appears form-encoded as red+shoes in the results URL.
    assertTrue(har.contains("/results.html?q=red+shoes\""));
  }

  @Test
  public void proxyModeTakesTheHarsFromTheProxyAndStopsTheTunnel() throws Exception
  {
    // The extra pair sets device.proxy_port to 8093, the port whose tunnel must stop.
    ExampleScript example = Sessions.load("cloud-android-click-proxy.properties", "testRun", "4003", "device.proxy_port", "8093");
    assertEquals(Arrays.asList(33, 0), example.run());
    assertPagesRecorded(example, "home", "search");
    String har = Sessions.har(example, 2);
    // The proxy's own name in the HAR shows the HAR came from the proxy.
    assertTrue(har.contains("\"name\":\"BrowserMob Proxy\""));
    assertSearchedAndTunnelStopped(example, 8093);
  }

  /** The search text reached the results page, the alert was closed, and the tunnel binary of the
   *  proxy's port stopped. */
  static void assertSearchedAndTunnelStopped(ExampleScript example, int proxyPort) throws Exception
  {
    assertTrue(Sessions.har(example, 2).contains("/results.html?q=red+shoes\""));
    String dump = Sessions.pageDump(example, 1);
    assertTrue(dump.contains("Results for red shoes"));
    // The banner hidden with display: none shows the alert was closed before the dump.
    assertTrue(dump.contains("id=\"banner\" style=\"display: none;\""));
    // A one-second wait lets the tunnel exit before the process list is scanned for a command line
    // holding NS_TEST_ and the port.
    Thread.sleep(1000);
    assertFalse(ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").contains("NS_TEST_" + proxyPort)));
  }

  @Test
  public void nativeAppWithTheMonitorApp() throws Exception
  {
    ExampleScript example = Sessions.load("cloud-android-app-monitor.properties", "testRun", "4006", "device.proxy_port", "8097");
    assertEquals(Arrays.asList(33, 0), example.run());
    assertPagesRecorded(example, "home", "search");
    // ns_launch_app started the app beside the monitor app: its requests are the home page's
    String har = Sessions.har(example, 0);
    assertTrue(har.contains("\"url\":\"http://localhost:8000/app.html\""));
    assertSearchedAndTunnelStopped(example, 8097);
    // The Appium log must hold the wait for the shop's activity, the line the video offset is
    // taken from when a monitor app is set.
    assertTrue(Sessions.read(example, "rbu_logs/logs/appium.logs").contains("Waiting for 'com.sample.shop' and '.MainActivity' to be focused"));
    assertTrue(Sessions.read(example, "rbu_logs/appProfile/profile_0_0_0_0_0.json").contains("\"JSHeapUsedSize\""));
  }

  /** A spec of checkpoints that continue on failure: "TEXT, PAGE=..., FAIL=..." each. */
  static String spec(String... checkpoints) throws Exception
  {
    Path spec = Files.createTempFile("registrations", ".spec");
    StringBuilder lines = new StringBuilder();
    // Each checkpoint is split at ", PAGE" to close its quoted text: "every season?, PAGE=home,
    // FAIL=FOUND" becomes TEXT="every season?", PAGE=home, FAIL=FOUND, ActionOnFail=CONTINUE.
    for (String checkpoint : checkpoints)
      lines.append("nsl_web_find(TEXT=\"").append(checkpoint.replace(", PAGE", "\", PAGE")).append(", ActionOnFail=CONTINUE);\n");
    Files.write(spec, lines.toString().getBytes());
    return spec.toString();
  }

  @Test
  public void checkpointTextIsMatchedAsWritten() throws Exception
  {
    for (String sessionFile : new String[] {"cloud-desktop-url.properties", "cloud-desktop-click.properties"})
    {
      // as regular expressions, the first would be found and the second would not compile
      String spec = spec("every season?, PAGE=home, FAIL=FOUND", "[Sample Shop, PAGE=search, FAIL=NOTFOUND");
      ExampleScript example = Sessions.load(sessionFile, "testRun", "4007", "spec", spec, "set.IsToCaptureSnapShot", "false");
      // Read literally, "every season?" is absent, so its FOUND check passes on home. "[Sample
      // Shop" is absent too, so the NOTFOUND check fails on search, giving [0, 33].
      assertEquals(sessionFile, Arrays.asList(0, 33), example.run());
    }
  }

  @Test
  public void anAppSendsItsFormThroughXPathsAndMatchesCheckpointsAsWritten() throws Exception
  {
    ExampleScript example = Sessions.load("cloud-android-app-proxy.properties", "testRun", "4008", "device.proxy_port", "8098", "spec", spec("Sample Shop., PAGE=search, FAIL=FOUND"));
    // The XPath search sends size=9, which appears form-encoded as size%3D9 in the results URL.
    assertTrue(Sessions.searchThroughXPaths(example).contains("/results.html?q=size%3D9\""));
  }

  @Test
  public void failedCheckpointsSetStatus33AndStopAbortsTheSession() throws Exception
  {
    Path spec = Files.createTempFile("registrations", ".spec");
    // The home check fails and continues, and the search check fails with STOP, so both pages get
    // 33.
    Files.write(spec, ("nsl_web_find(TEXT=\"Shoes and boots\", PAGE=home, FAIL=FOUND, ActionOnFail=CONTINUE);\n"
        + "nsl_web_find(TEXT=\"Results for\", PAGE=search, FAIL=NOTFOUND, ActionOnFail=STOP);\n").getBytes());
    ExampleScript example = Sessions.load("cloud-desktop-url.properties", "testRun", "4004", "spec", spec.toString(), "set.IsToCaptureSnapShot", "false");
    try
    {
      example.run();
      fail("the session goes on");
    }
    catch (CVFailException e)
    {
      // STOP surfaces as a CVFailException naming the failing page, and the session is still
      // ended.
      assertEquals("CV Fail exception at page search", e.getMessage());
    }
    assertTrue(example.nsApi.isSessionEnded());
    // both pages were still saved, and the session's video was cut
    List<String> stats = example.nsApi.getRbuStats();
    assertEquals(2, stats.size());
    assertTrue(stats.get(0).contains("|33|Desktop:"));
    assertTrue(stats.get(1).contains("|33|Desktop:"));
    assertEquals(2, Sessions.files(example, "rbu_logs/videos").length);
  }

  /**
   * The timeout bounds the retries of the refused request.
   */
  @Test(timeout = 300000)
  public void aRefusedVideoRequestIsRetriedAndGivenUp() throws Exception
  {
    ExampleScript example = Sessions.load("cloud-desktop-url.properties", "testRun", "4009", "set.IsToCaptureSnapShot", "false");
    // Only home is started and ended by hand, so the session video is requested at ns_end_session.
    RDT rdt = Sessions.startPage(example, "home");
    rdt.ns_end_page();
    // the cloud's REST API answers 401 for the video
    example.settings.setUserKey("wrong");
    // The session ends without throwing, and only the session video is missing.
    rdt.ns_end_session();
    assertFalse(new File(example.partitionDir, "rbu_logs/sessionVideos/session_video_0_0_0_0_0.mp4").exists());
  }

  @Test
  public void aWrongCloudKeyStopsTheSessionAtStart() throws Exception
  {
    Path config = Paths.get(System.getenv("NS_WDIR"), "RDT/config/RDTConfig.dat");
    // The shared config is restored in finally, so later tests see the real key even when this
    // test fails.
    byte[] saved = Files.readAllBytes(config);
    ExampleScript example = Sessions.load("cloud-desktop-url.properties", "testRun", "4005");
    try
    {
      Files.write(config, new String(saved).replace("rdt-cloud-key", "wrong-key").getBytes());
      example.run();
      fail("the session started");
    }
    catch (Exception e)
    {
      assertTrue(e.getMessage().startsWith("Stop session as not able to initialize RDT Driver"));
    }
    finally
    {
      Files.write(config, saved);
    }
    assertTrue(example.nsApi.isSessionEnded());
    // No file is left under rbu_logs when the driver never starts.
    assertArrayEquals(new String[0], Sessions.files(example, "rbu_logs"));
  }
}
