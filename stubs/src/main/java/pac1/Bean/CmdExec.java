package pac1.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the load-test host's API (not this project's code): runs "cmd args" through the
 * shell and collects the lines it prints. A command starting with "/" is a host tool under the work
 * dir, e.g. /RDT/nsu_get_tomcat_port. The user and password of the host are not used here.
 */
public class CmdExec
{
  public Vector getResultByCommand(String cmd, String args, int mode, String user, String password)
  {
    Vector out = new Vector();
    getResultByCommand(out, cmd, args, mode, user, password);
    return out;
  }

  /** Returns true when the command exits with 0. */
  public boolean getResultByCommand(Vector out, String cmd, String args, int mode, String user, String password)
  {
    if (cmd.startsWith("/"))
      cmd = Config.getWorkPath() + cmd;
    try
    {
      ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd + " " + args);
      pb.redirectError(ProcessBuilder.Redirect.DISCARD);
      Process p = pb.start();
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line;
      while ((line = br.readLine()) != null)
        out.add(line);
      return p.waitFor() == 0;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
}
