/*
 * The constructor does all the parsing. parse reads the header lines into the thread and method
 * name maps, checks the binary header, and hands off to readRecords. readRecords replays entries
 * and exits against a per-thread stack of TraceRecord and builds MethodCallNode trees as calls
 * close. Threads that appear only in records get a generated name. findStackTrace then walks the
 * finished trees. Any format mismatch throws IOException out of the constructor.
 */
package com.dorrerio.nativeProfiling;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * An Android method trace (versions 1 to 3), read whole when it is built: the text header with its
 * *version, *threads, *methods and *end sections, then the binary "SLOW" records, each a method
 * entry or exit on a thread. Each thread's records become its call tree.
 */
public class AndroidTraceFile implements TraceFile
{
  private static final int TRACE_MAGIC = 0x574f4c53; // "SLOW" read little-endian

  /**
   * A LinkedHashMap keeps threads in the order first seen, header first and then records, and
   * getThreads returns them in that order.
   */
  private final Map<Integer, TraceThreadInfo> threads = new LinkedHashMap<Integer, TraceThreadInfo>();
  private final Map<Integer, String> methods = new HashMap<Integer, String>();
  private final String name;

  public AndroidTraceFile(RandomAccessFile file, String name) throws IOException
  {
    this.name = name;
    parse(file);
  }

  public AndroidTraceFile(DataInputStream in) throws IOException
  {
    this.name = "stream";
    parse(in);
  }

  public List<ThreadInfo> getThreads()
  {
    return new ArrayList<ThreadInfo>(threads.values());
  }

  public StackTraces findStackTrace(String str)
  {
    List<MatchesPair> matches = new ArrayList<MatchesPair>();
    for (TraceThreadInfo thread : threads.values())
      findCalls(thread.getChildren(), str, matches);
    return new ListStackTraces(matches);
  }

  /**
   * Depth first, each node before its children. The match is a substring of the full method text,
   * so "Bar.baz" matches "com.foo.Bar.baz(Bar.java:12)".
   */
  private static void findCalls(MethodCallNode[] nodes, String str, List<MatchesPair> matches)
  {
    for (MethodCallNode node : nodes)
    {
      if (node.getMethod().contains(str))
        matches.add(new MatchesPair(node));
      findCalls(node.getChildren(), str, matches);
    }
  }

  private void parse(DataInput in) throws IOException
  {
    String line = in.readLine();
    if (!"*version".equals(line))
      throw new IOException("Not an Android method trace, no *version line: " + name);
    // Stays empty until the first '*' line, so data lines before any section are ignored.
    String section = "";
    while ((line = in.readLine()) != null && !line.equals("*end"))
    {
      if (line.startsWith("*"))
        section = line;
      else if (section.equals("*threads"))
      {
        // The limit of 2 keeps any tabs inside a thread name. Integer.decode accepts decimal and
        // 0x-prefixed ids.
        String[] fields = line.split("\t", 2);
        getThread(Integer.decode(fields[0]), fields[1]);
      }
      else if (section.equals("*methods"))
      {
        // id, class, method, signature, source file and, in old traces, the line number
        String[] fields = line.split("\t");
        // Example: "0x10\tcom/foo/Bar\tbaz\t()V\tBar.java\t12" becomes
        // "com.foo.Bar.baz(Bar.java:12)". The signature field is not used, and with only four
        // fields no source part is added.
        String source = fields.length > 4 ? "(" + fields[4] + (fields.length > 5 ? ":" + fields[5] : "") + ")" : "";
        methods.put(Long.decode(fields[0]).intValue(), fields[1].replace('/', '.') + "." + fields[2] + source);
      }
    }
    if (line == null)
      throw new IOException("Trace header has no *end line: " + name);
    if (readLittleEndian(in, 4) != TRACE_MAGIC)
      throw new IOException("Trace data does not start with SLOW: " + name);
    // After the 4-byte magic come a 2-byte version, a 2-byte offset to the records and an 8-byte
    // start time, 16 bytes in all. Version 3 adds a 2-byte record size, making 18. The skips below
    // pass over whatever else lies before the offset.
    int version = (int) readLittleEndian(in, 2);
    int offset = (int) readLittleEndian(in, 2);
    readLittleEndian(in, 8); // start time
    int recordSize = version == 1 ? 9 : 10;
    if (version == 3)
    {
      recordSize = (int) readLittleEndian(in, 2);
      in.skipBytes(offset - 18);
    }
    else
      in.skipBytes(offset - 16);
    readRecords(in, version, recordSize);
  }

  private void readRecords(DataInput in, int version, int recordSize) throws IOException
  {
    byte[] record = new byte[recordSize];
    // Version 1 stores thread ids in one byte, later versions in two.
    int idSize = version == 1 ? 1 : 2;
    while (true)
    {
      try
      {
        in.readFully(record);
      }
      catch (EOFException e)
      {
        break;
      }
      TraceThreadInfo thread = getThread((int) littleEndian(record, 0, idSize), null);
      int methodValue = (int) littleEndian(record, idSize, 4);
      // With a dual clock the thread time comes first, then the wall time.
      long time = littleEndian(record, recordSize >= idSize + 12 ? idSize + 8 : idSize + 4, 4);
      // The low two bits carry the action, and clearing them leaves the method id, which matches
      // the header's ids.
      int methodId = methodValue & ~3;
      if (MethodAction.decodeAction(methodValue & 3) == MethodAction.METHOD_TRACE_ENTER)
        thread.stack.push(new TraceRecord(methodId, time));
      else
      {
        // Every exit updates this time, so the last one can close calls still open at the end.
        thread.lastExitDeltaTimeInUsec = (int) time;
        if (thread.stack.isEmpty())
        {
          // Entered before tracing began: the calls seen so far become its children.
          long entryTime = thread.list.isEmpty() ? time : thread.list.get(0).getEntryTime();
          MethodCallNode node = new MethodCallNode(getMethod(methodId), entryTime, time, thread.list);
          thread.list = new ArrayList<MethodCallNode>();
          thread.list.add(node);
        }
        else
          close(thread, thread.stack.pop(), time);
      }
    }
    for (TraceThreadInfo thread : threads.values())
    {
      // Calls still open when tracing stopped end at the thread's last exit.
      while (!thread.stack.isEmpty())
        close(thread, thread.stack.pop(), thread.lastExitDeltaTimeInUsec);
      thread.setTop(thread.getNodes());
    }
  }

  /**
   * The finished call goes to the enclosing open call's children, or to the thread's top-level
   * list when nothing is open.
   */
  private void close(TraceThreadInfo thread, TraceRecord record, long exitTime)
  {
    MethodCallNode node = new MethodCallNode(getMethod(record.methodId), record.entryTime, exitTime, record.children);
    if (thread.stack.isEmpty())
      thread.list.add(node);
    else
      thread.stack.peek().children.add(node);
  }

  private String getMethod(int methodId)
  {
    String method = methods.get(methodId);
    // An id missing from the header still yields a node, named by its hex id, for example "unknown
    // method 0x1a4".
    return method != null ? method : "unknown method 0x" + Integer.toHexString(methodId);
  }

  private TraceThreadInfo getThread(int threadId, String threadName)
  {
    TraceThreadInfo thread = threads.get(threadId);
    if (thread == null)
    {
      // Record-only threads get "thread <id>". A later header name cannot replace it, because the
      // existing entry is returned unchanged.
      thread = new TraceThreadInfo(threadId, threadName != null ? threadName : "thread " + threadId);
      thread.list = new ArrayList<MethodCallNode>();
      thread.stack = new Stack<TraceRecord>();
      threads.put(threadId, thread);
    }
    return thread;
  }

  private static long readLittleEndian(DataInput in, int size) throws IOException
  {
    byte[] bytes = new byte[size];
    in.readFully(bytes);
    return littleEndian(bytes, 0, size);
  }

  /**
   * Reads from the highest byte down, so the bytes {0x34, 0x12} give 0x1234.
   */
  private static long littleEndian(byte[] bytes, int offset, int size)
  {
    long value = 0;
    for (int i = size - 1; i >= 0; i--)
      value = (value << 8) | (bytes[offset + i] & 0xff);
    return value;
  }
}
