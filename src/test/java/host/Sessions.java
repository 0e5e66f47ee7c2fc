package host;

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
    String[] names = new File(example.partitionDir, folder).list((dir, name) -> new File(dir, name).isFile());
    Arrays.sort(names);
    return names;
  }

  static String read(ExampleScript example, String path) throws Exception
  {
    return new String(Files.readAllBytes(new File(example.partitionDir, path).toPath()));
  }

  /** The page dump of the page with this id. */
  static String pageDump(ExampleScript example, int pageId) throws Exception
  {
    return read(example, "ns_logs/req_rep/rep_0_0_0_" + pageId + "_0_0_" + pageId + ".dat");
  }

  /** The speed index, the last field of an RBU stats message. */
  static int speedIndex(String rbuStats)
  {
    return Integer.parseInt(rbuStats.substring(rbuStats.lastIndexOf('|') + 1));
  }
}
