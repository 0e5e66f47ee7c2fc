package host;

import com.dorrerio.dto.RDTDeviceTestingDataDto;
import com.dorrerio.rdt.RDT;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pacJnvmApi.NSApi;

/**
 * Stand-in for the load-test host's part (not this project's code): it reads a session file,
 * makes the test run's folders as the host does, builds the NSApi and the session's settings, and
 * runs one script through RDT: a home page that launches the app (for app sessions), then a search
 * page with keys, a click and an alert.
 *
 * Session file keys: testRun, script, spec (the script's registrations.spec), url.home,
 * url.search, appPackage, appActivity; "set.X" calls the settings' setX; "device.X" is the device
 * parameter X; "param.X" is the script parameter X.
 */
public class ExampleScript
{
  public final Properties session = new Properties();
  public final NSApi nsApi;
  public final RDTDeviceTestingDataDto settings = new RDTDeviceTestingDataDto();
  public final String partitionDir;

  public ExampleScript(String sessionFile) throws Exception
  {
    session.load(new FileReader(sessionFile));
    int testRun = Integer.parseInt(session.getProperty("testRun"));
    String script = session.getProperty("script", "rdt_script");
    nsApi = new NSApi(testRun, "default", "default", script);
    String testRunDir = System.getenv("NS_WDIR") + "/logs/TR" + testRun;
    String partition = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    partitionDir = testRunDir + "/" + partition;
    new File(partitionDir + "/ns_logs/req_rep").mkdirs();
    new File(partitionDir + "/rbu_logs").mkdirs();
    Files.write(new File(testRunDir, ".curPartition").toPath(), ("CurPartitionIdx=" + partition + "\n").getBytes());
    File scriptDir = new File(testRunDir + "/scripts/default/default/" + script);
    scriptDir.mkdirs();
    if (session.getProperty("spec") != null)
      Files.copy(new File(session.getProperty("spec")).toPath(), new File(scriptDir, "registrations.spec").toPath(), StandardCopyOption.REPLACE_EXISTING);
    Map<String, String> device = new HashMap<String, String>();
    for (String key : session.stringPropertyNames())
    {
      String value = session.getProperty(key);
      if (key.startsWith("device."))
        device.put(key.substring(7), value);
      else if (key.startsWith("param."))
        nsApi.setParameter(key.substring(6), value);
      else if (key.startsWith("set."))
        set(key.substring(4), value);
    }
    nsApi.addParameterRow("device", device);
  }

  private void set(String name, String value) throws Exception
  {
    for (Method method : RDTDeviceTestingDataDto.class.getMethods())
    {
      if (!method.getName().equals("set" + name))
        continue;
      Class<?> type = method.getParameterTypes()[0];
      Object arg = type == int.class ? Integer.valueOf(value) : type == long.class ? Long.valueOf(value) : type == boolean.class ? Boolean.valueOf(value) : value;
      method.invoke(settings, arg);
      return;
    }
    throw new IllegalArgumentException("No setting " + name);
  }

  /** Runs the script as a host does; returns each page's status. */
  public List<Integer> run() throws Exception
  {
    List<Integer> statuses = new ArrayList<Integer>();
    RDT rdt = new RDT();
    rdt.ns_start_session(settings, nsApi);
    nsApi.setPage("home", 0);
    rdt.ns_start_page("home", session.getProperty("url.home"));
    rdt.ns_open_url();
    rdt.ns_launch_app(session.getProperty("appPackage"), session.getProperty("appActivity"));
    Thread.sleep(3000); // the host's think time
    statuses.add(rdt.ns_end_page());
    rdt.ns_add_cookie("visitor", "rdt");
    nsApi.setPage("search", 1);
    rdt.ns_start_page("search", session.getProperty("url.search"));
    rdt.ns_open_url();
    rdt.ns_send_keys("ID=q", "VALUE={SearchText}");
    rdt.ns_click("XPATH=//button[@id='go']");
    Thread.sleep(1000); // the host's think time
    rdt.ns_close_alert("ID=close");
    statuses.add(rdt.ns_end_page());
    rdt.ns_end_session();
    return statuses;
  }

  public static void main(String[] args) throws Exception
  {
    ExampleScript example = new ExampleScript(args[0]);
    int exitStatus = 0;
    try
    {
      System.out.println("Page statuses: " + example.run());
    }
    catch (Throwable e)
    {
      System.out.println("Session stopped: " + e);
      exitStatus = 1;
    }
    System.out.println("Host session ended by the library: " + example.nsApi.isSessionEnded());
    for (String stats : example.nsApi.getRbuStats())
      System.out.println("RBU stats: " + stats);
    System.out.println("Outputs: " + example.partitionDir + " (rbu_logs, ns_logs/req_rep), logs: " + new File(example.partitionDir).getParent());
    // The host ends its virtual users; a session's proxy would keep the JVM alive.
    System.exit(exitStatus);
  }
}
