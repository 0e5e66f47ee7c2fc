package com.dorrerio.nativeProfiling;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * This class contains methods to parse a trace file.
 */
public class TraceReader {
  /**
   * Parse a trace file based on an input file.
   */
  public static TraceFile parseTraceFile(File file) throws IOException {
    RandomAccessFile raf = null;
    try {
      raf = new RandomAccessFile(file, "r");
      return new AndroidTraceFile(raf, file.getAbsolutePath());
    } finally {
      // The file is closed once construction returns, so all reading must finish inside the
      // constructor.
      closeQuietly(raf);
    }
  }

  /**
   * Parse a trace file based on an input stream towards trace file.
   */
  public static TraceFile parseTraceFile(InputStream is) throws IOException {
    // The stream is not closed here; the caller still owns it.
    return new AndroidTraceFile(new DataInputStream(is));
  }

  public static void closeQuietly(Closeable closeable) {
    try {
      // Accepts null, and any error from close is ignored.
      if (null != closeable)
        closeable.close();
    } catch (Exception e) {
      // Ignore
    }
  }
}
