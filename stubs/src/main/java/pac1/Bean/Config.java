package pac1.Bean;

/**
 * Stand-in for the load-test host's API (not this project's code): the host's settings.
 */
public class Config
{
  /** The host's work dir, NS_WDIR. */
  public static String getWorkPath()
  {
    return System.getenv("NS_WDIR");
  }
}
