/*
 * Builds a small method trace in memory and checks that TraceReader turns it into per-thread call
 * trees, stack traces and counted stack traces. The file is a text header listing threads and
 * methods, followed at once by a binary block of fixed-size call records. On main, the records
 * nest onCreate around two load-then-fetch calls; the worker's fetch sits in a load whose enter
 * was never recorded. A second test gives the reader plain text and expects it to be refused.
 */
package com.dorrerio.nativeProfiling;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class TraceReaderTest
{
  /**
   * The method ids step by 4, and the action is ORed into the low bits, so LOAD | EXIT is 0x1005.
   */
  private static final int ON_CREATE = 0x1000, LOAD = 0x1004, FETCH = 0x1008, ENTER = 0, EXIT = 1;

  /** A version 3 trace with a dual clock: main runs onCreate > 2 x (load > fetch); the worker
   *  runs fetch inside a load it entered before tracing began. */
  static File writeTrace() throws IOException
  {
    // The header is line-based, with tab-separated fields in the sections *version, *threads and
    // *methods, and ends at *end.
    String header = "*version\n3\nclock=dual\nvm=art\n*threads\n1\tmain\n2\tworker\n*methods\n"
        + "0x1000\tcom.example.App\tonCreate\t()V\tApp.java\n0x1004\tcom.example.App\tload\t()V\tApp.java\n"
        + "0x1008\tcom.example.Net\tfetch\t(Ljava/lang/String;)V\tNet.java\n*end\n";
    // Each record is {thread, method | action, time}. The worker's LOAD EXIT at 35 has no matching
    // enter.
    int[][] records = {{1, ON_CREATE | ENTER, 10}, {1, LOAD | ENTER, 20}, {2, FETCH | ENTER, 15}, {1, FETCH | ENTER, 30}, {1, FETCH | EXIT, 40},
        {2, FETCH | EXIT, 25}, {1, LOAD | EXIT, 50}, {2, LOAD | EXIT, 35}, {1, LOAD | ENTER, 60}, {1, FETCH | ENTER, 70}, {1, FETCH | EXIT, 80},
        {1, LOAD | EXIT, 90}, {1, ON_CREATE | EXIT, 100}};
    // The block is a 32-byte data header followed by 14 bytes per record: a 2-byte thread id, a
    // 4-byte method word and two 4-byte times, all little-endian.
    ByteBuffer data = ByteBuffer.allocate(32 + records.length * 14).order(ByteOrder.LITTLE_ENDIAN);
    // The data header holds the magic number, version 3, header length 32, start time 0 and record
    // size 14; the rest, up to byte 32, stays zero.
    data.putInt(0x574f4c53).putShort((short) 3).putShort((short) 32).putLong(0).putShort((short) 14);
    data.position(32);
    for (int[] r : records)
      data.putShort((short) r[0]).putInt(r[1]).putInt(r[2] / 2).putInt(r[2]);
    File file = File.createTempFile("sample", ".trace");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(header.getBytes(StandardCharsets.US_ASCII));
    out.write(data.array());
    Files.write(file.toPath(), out.toByteArray());
    return file;
  }

  @Test
  public void readsThreadsCallTreesAndUniqueStackTraces() throws Exception
  {
    TraceFile trace = TraceReader.parseTraceFile(writeTrace());

    List<ThreadInfo> threads = trace.getThreads();
    assertEquals(2, threads.size());
    assertEquals("main", threads.get(0).getThreadName());
    // The main thread's only root is onCreate, and its two children are the two loads.
    MethodCallNode[] main = threads.get(0).getChildren();
    assertEquals(1, main.length);
    assertEquals(2, main[0].getChildren().length);
    // The fetch inside the second load gives a stack from fetch out to onCreate, with one indented
    // "at" line per frame and no trailing newline.
    assertEquals("  at com.example.Net.fetch(Net.java)\n  at com.example.App.load(App.java)\n  at com.example.App.onCreate(App.java)",
        main[0].getChildren()[1].getChildren()[0].getStackTraceString());
    // the worker's load was entered before tracing: it still becomes the caller of its fetch
    MethodCallNode[] worker = threads.get(1).getChildren();
    assertEquals("  at com.example.Net.fetch(Net.java)\n  at com.example.App.load(App.java)", worker[0].getChildren()[0].getStackTraceString());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // With true, main's two identical onCreate, load, fetch stacks count once beside the worker's
    // load, fetch stack, giving 2; with false, all three fetch calls count.
    assertEquals(2, trace.findStackTrace("Net.fetch").dump(new PrintStream(out), true));
    assertEquals(3, trace.findStackTrace("Net.fetch").dump(new PrintStream(new ByteArrayOutputStream()), false));
    // toString(true) gives exactly the text that dump prints with true.
    assertEquals(trace.findStackTrace("Net.fetch").toString(true), out.toString());
  }

  @Test(expected = IOException.class)
  public void aFileThatIsNotATraceIsRefused() throws Exception
  {
    File file = File.createTempFile("notrace", ".trace");
    // An HTTP status line has no trace header, so parsing must throw.
    Files.write(file.toPath(), "HTTP/1.1 200 OK\n".getBytes());
    TraceReader.parseTraceFile(file);
  }
}
