package com.dorrerio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrerio.dto.RDTDeviceTestingDataDto;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

import pacJnvmApi.NSApi;

public class RDTBrowserUtilityTest
{
  static RDTBrowserUtility utility()
  {
    NSApi nsApi = new NSApi(1001, "default", "default", "unit");
    return new RDTBrowserUtility(null, new RDTDeviceTestingDataDto(), nsApi, new RDTDebugLog("rdtDebug.log", "rdtError.log", 1001, true, nsApi));
  }

  @Test
  public void checkpointsAreMappedToAllPagesOrToTheirPages() throws Exception
  {
    File spec = File.createTempFile("registrations", ".spec");
    Files.write(spec.toPath(), ("// checkpoints of the sample script\n"
        + "nsl_web_find(TEXT=\"Sample Shop\", PAGE=*, FAIL=NOTFOUND, ActionOnFail=CONTINUE);\n\n"
        + "nsl_web_find(TEXT=\"Server Error\", PAGE=home, PAGE=results, FAIL=FOUND, ActionOnFail=STOP);\n"
        + "nsl_web_find(TEXT=\"Results for\", PAGE=results);\n").getBytes());
    HashMap<String, ArrayList<RDTCheckPointDto>> map = utility().getCheckPointHashMap(spec.getPath());

    assertEquals(3, map.size());
    RDTCheckPointDto all = map.get("All_Pages_checkPoint*").get(0);
    assertEquals("Sample Shop", all.getCheckPointStr());
    assertEquals("NOTFOUND", all.getFail());
    assertEquals("CONTINUE", all.getActionOnFail());
    assertEquals(1, map.get("home").size());
    ArrayList<RDTCheckPointDto> results = map.get("results");
    assertEquals(2, results.size());
    assertEquals("FOUND", results.get(0).getFail());
    assertEquals("STOP", results.get(0).getActionOnFail());
    // without FAIL= and ActionOnFail= a checkpoint fails when its text is missing, and goes on
    assertEquals("Results for", results.get(1).getCheckPointStr());
    assertEquals("NOTFOUND", results.get(1).getFail());
    assertEquals("CONTINUE", results.get(1).getActionOnFail());

    assertTrue(utility().getCheckPointHashMap(spec.getPath() + ".missing").isEmpty());
  }
}
