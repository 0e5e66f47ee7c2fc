/*
 * Reads a trace file either on its own thread or from main, and keeps the traced threads sorted by
 * ascending id. Both paths go through openTraceFile, which parses the file with TraceReader,
 * copies the thread list, sorts the copy and stores it in the threads field. Exceptions are
 * printed rather than rethrown.
 */
package com.dorrerio.nativeProfiling;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StartTraceParsing extends Thread {

    /**
     * Must be set before start() when the no-argument constructor is used.
     */
    public String traceFilePath;

    private ThreadInfo[] threads;

    StartTraceParsing() {
    }

    public StartTraceParsing(String trace_file) {
        this.traceFilePath = trace_file;
    }

    /**
     * Any failure, including a null traceFilePath passed to new File, is printed and ends the
     * thread.
     */
    @Override
    public void run() {
        try {
            openTraceFile(new File(traceFilePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        try {
            String androidTracePath = "/home/appuser/controller_user/webapps/MyPractice/RDT_trace/sample.trace";
            new StartTraceParsing(androidTracePath).openTraceFile(new File(androidTracePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openTraceFile(File traceFile) throws Exception {
        TraceFile trace = TraceReader.parseTraceFile(traceFile);
        List<ThreadInfo> traceThreads = trace.getThreads();
        // Sorting a copy leaves the list returned by the TraceFile unchanged.
        List<ThreadInfo> list = new ArrayList<ThreadInfo>(traceThreads.size() + 1);
        list.addAll(traceThreads);
        Collections.sort(list, new Comparator<ThreadInfo>() {
            public int compare(ThreadInfo first, ThreadInfo second) {
                return first.getThreadId() - second.getThreadId();
            }
        });
        threads = (ThreadInfo[]) list.toArray(new ThreadInfo[]{});
    }

}
