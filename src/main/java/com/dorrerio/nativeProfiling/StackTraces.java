package com.dorrerio.nativeProfiling;

import java.io.PrintStream;

/**
 * Allows access to the stack traces for a {@link TraceFile}, filtered by
 * some method.
 */
public interface StackTraces {
  /**
   * Dumps the stack traces represented by this object to the supplied stream.
   * @param out the stream to write to
   * @param uniq if true, uniquify the stack traces
   * @return the number of stack traces written
   */
  public int dump(PrintStream out, boolean uniq);

  /**
   * Dumps the stack traces represented by this object to a string.
   * @param uniq if true, uniquify the stack traces
   * @return formatted stack traces
   */
  public String toString(boolean uniq);
}
