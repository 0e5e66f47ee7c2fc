/*
 * Exposes a parsed trace's threads and looks up stack traces matching a string.
 */
package com.dorrerio.nativeProfiling;

import java.util.List;

public interface TraceFile {
  List<ThreadInfo> getThreads();
  StackTraces findStackTrace(String str);
}
