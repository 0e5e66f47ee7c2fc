package pacJnvmApi;

/**
 * Stand-in for the load-test host's API (not this project's code): the exception a script throws to
 * abort its session when a checkpoint fails. It is an Error, so it passes the catch (Exception)
 * blocks between the library and the host's script runner.
 */
public class CVFailException extends Error
{
  public CVFailException(String message)
  {
    super(message);
  }
}
