/*
 * Builds the ExampleScript that each test runs, from a session file with some keys overridden, and
 * reads its outputs under partitionDir. load must come first: files, read, har and pageDump use
 * its partitionDir, and startPage and searchThroughXPaths drive RDT with its settings and NSApi
 * for a one-page session.
 */
package host;

import static org.junit.Assert.assertEquals;

import com.dorrerio.rdt.RDT;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * Runs the example script for a session file of stubs/sessions, with some keys changed, and reads
 * what the session wrote.
 */
class Sessions
{
  /**
   * changes holds key, value pairs; "device.profiling", "off" replaces that key from the file. An
   * odd count throws ArrayIndexOutOfBoundsException.
   */
  static ExampleScript load(String sessionFile, String... changes) throws Exception
  {
    Properties session = new Properties();
    session.load(new FileReader("stubs/sessions/" + sessionFile));
    for (int i = 0; i < changes.length; i += 2)
      session.setProperty(changes[i], changes[i + 1]);
    File file = File.createTempFile("session", ".properties");
    file.deleteOnExit();
    session.store(new FileWriter(file), null);
    return new ExampleScript(file.getPath());
  }

  /** The names of the files in a folder of the session's partition, sorted. */
  static String[] files(ExampleScript example, String folder)
  {
    // File.list gives null for a missing folder, so Arrays.sort then throws NullPointerException;
    // subfolders are left out.
    String[] names = new File(example.partitionDir, folder).list((dir, name) -> new File(dir, name).isFile());
    // File.list has no set order, so sorting is what gives each index in har a fixed meaning.
    Arrays.sort(names);
    return names;
  }

  static String read(ExampleScript example, String path) throws Exception
  {
    return new String(Files.readAllBytes(new File(example.partitionDir, path).toPath()));
  }

  /** The HAR file at this index of the session's HAR files, in name order. */
  static String har(ExampleScript example, int index) throws Exception
  {
    return read(example, "rbu_logs/harp_files/" + files(example, "rbu_logs/harp_files")[index]);
  }

  /** The page dump of the page with this id. */
  static String pageDump(ExampleScript example, int pageId) throws Exception
  {
    // For page id 1 this reads ns_logs/req_rep/rep_0_0_0_1_0_0_1.dat.
    return read(example, "ns_logs/req_rep/rep_0_0_0_" + pageId + "_0_0_" + pageId + ".dat");
  }

  /** The speed index, the last field of an RBU stats message. */
  static int speedIndex(String rbuStats)
  {
    // For "a|b|1234" this gives 1234; without any '|', lastIndexOf is -1 and the whole message is
    // parsed.
    return Integer.parseInt(rbuStats.substring(rbuStats.lastIndexOf('|') + 1));
  }

  /** Starts the session and its first page, opened at the session file's url.PAGE. */
  static RDT startPage(ExampleScript example, String page) throws Exception
  {
    RDT rdt = new RDT();
    // The session starts before the page, as in run(); page id 0 is the first page.
    rdt.ns_start_session(example.settings, example.nsApi);
    example.nsApi.setPage(page, 0);
    rdt.ns_start_page(page, example.session.getProperty("url." + page));
    rdt.ns_open_url();
    return rdt;
  }

  /** One page whose form is filled and sent through XPaths that compare an attribute, with a value
   *  that holds '=' (ns_close_alert clicks the search button); returns the page's HAR. */
  static String searchThroughXPaths(ExampleScript example) throws Exception
  {
    RDT rdt = startPage(example, "search");
    rdt.ns_launch_app(example.session.getProperty("appPackage"), example.session.getProperty("appActivity"));
    rdt.ns_send_keys("XPATH=//input[@name='q']", "VALUE=size=9");
    rdt.ns_close_alert("XPATH=//button[@id='go']");
    Thread.sleep(1000);
    assertEquals(0, rdt.ns_end_page());
    rdt.ns_end_session();
    return har(example, 0);
  }
}
