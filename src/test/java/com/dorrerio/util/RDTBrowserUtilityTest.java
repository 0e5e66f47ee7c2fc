/*
 * Checks two parsing steps of RDTBrowserUtility: the video offset read from an Appium log, and the
 * checkpoint map read from a spec of nsl_web_find lines. Each utility is built for test id 1001
 * with a null first argument and the given settings. The offset method is private and reached by
 * reflection, and it runs for a partition named offset whose rbu_logs directory is created first.
 */
package com.dorrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrerio.dto.RDTDeviceTestingDataDto;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

import pacJnvmApi.NSApi;

public class RDTBrowserUtilityTest
{
  static RDTBrowserUtility utility()
  {
    // Default settings: no monitor app, package or activity is set.
    return utility(new RDTDeviceTestingDataDto());
  }

  static RDTBrowserUtility utility(RDTDeviceTestingDataDto settings)
  {
    NSApi nsApi = new NSApi(1001, "default", "default", "unit");
    return new RDTBrowserUtility(null, settings, nsApi, new RDTDebugLog("rdtDebug.log", "rdtError.log", 1001, true, nsApi));
  }

  /** The offset in the session video of an app session: from the Appium log's first line to the
   *  line after the app's launch, the monitor app's own launch aside. */
  static int videoOffset(RDTDeviceTestingDataDto settings) throws Exception
  {
    File log = File.createTempFile("appium", ".log");
    // Times count from the first line: the monitor app is launched 3.5 s in, and the shop's
    // activity is focused 12.25 s in.
    Files.write(log.toPath(), ("2026-12-15 10:00:00:000 [Appium] Creating new session\n"
        + "2026-12-15 10:00:02:000 [ADB] Running 'am start -W -n com.sample.monitor -c android.intent.category.LAUNCHER'\n"
        + "2026-12-15 10:00:03:500 [ADB] App com.sample.monitor launched\n"
        + "2026-12-15 10:00:11:000 [ADB] Waiting for 'com.sample.shop' and '.MainActivity' to be focused\n"
        + "2026-12-15 10:00:12:250 [ADB] Activity com.sample.shop/.MainActivity focused\n").getBytes());
    new File(System.getenv("NS_WDIR") + "/logs/TR1001/offset/rbu_logs").mkdirs();
    Method offset = RDTBrowserUtility.class.getDeclaredMethod("getOffsetFromAppiumLogs", String.class, NSApi.class, String.class);
    offset.setAccessible(true);
    // The log is passed as a file URL, and the Integer cast means the method returns int.
    return (Integer) offset.invoke(utility(settings), "file://" + log.getPath(), new NSApi(1001, "default", "default", "unit"), "offset");
  }

  @Test
  public void videoOffsetIsTheAppLaunchInTheAppiumLog() throws Exception
  {
    RDTDeviceTestingDataDto settings = new RDTDeviceTestingDataDto();
    // With no monitor app set, the first launch counts: 3.5 s gives 3, so the offset is cut to
    // whole seconds, not rounded.
    assertEquals(3, videoOffset(settings));
    settings.setCavMonitorAppId("bs://monitor");
    settings.setAppPackage("com.sample.shop");
    settings.setAppActivity(".MainActivity");
    // With a monitor app, package and activity set, the monitor's launch is passed over and the
    // focus of .MainActivity at 12.25 s gives 12.
    assertEquals(12, videoOffset(settings));
  }

  @Test
  public void checkpointsAreMappedToAllPagesOrToTheirPages() throws Exception
  {
    File spec = File.createTempFile("registrations", ".spec");
    // The spec has a comment line, a blank line, a PAGE=* checkpoint, one naming two pages, and
    // one with only PAGE.
    Files.write(spec.toPath(), ("// checkpoints of the sample script\n"
        + "nsl_web_find(TEXT=\"Sample Shop\", PAGE=*, FAIL=NOTFOUND, ActionOnFail=CONTINUE);\n\n"
        + "nsl_web_find(TEXT=\"Server Error\", PAGE=home, PAGE=results, FAIL=FOUND, ActionOnFail=STOP);\n"
        + "nsl_web_find(TEXT=\"Results for\", PAGE=results);\n").getBytes());
    HashMap<String, ArrayList<RDTCheckPointDto>> map = utility().getCheckPointHashMap(spec.getPath());

    // PAGE=* goes under All_Pages_checkPoint*, and the checkpoint naming two pages is added under
    // each of them, which gives three keys.
    assertEquals(3, map.size());
    RDTCheckPointDto all = map.get("All_Pages_checkPoint*").get(0);
    assertEquals("Sample Shop", all.getCheckPointStr());
    assertEquals("NOTFOUND", all.getFail());
    assertEquals("CONTINUE", all.getActionOnFail());
    assertEquals(1, map.get("home").size());
    ArrayList<RDTCheckPointDto> results = map.get("results");
    // results keeps its checkpoints in spec order, with Server Error before Results for.
    assertEquals(2, results.size());
    assertEquals("FOUND", results.get(0).getFail());
    assertEquals("STOP", results.get(0).getActionOnFail());
    // without FAIL= and ActionOnFail= a checkpoint fails when its text is missing, and goes on
    assertEquals("Results for", results.get(1).getCheckPointStr());
    assertEquals("NOTFOUND", results.get(1).getFail());
    assertEquals("CONTINUE", results.get(1).getActionOnFail());

    // A spec file that does not exist gives an empty map, not an exception.
    assertTrue(utility().getCheckPointHashMap(spec.getPath() + ".missing").isEmpty());
  }
}
