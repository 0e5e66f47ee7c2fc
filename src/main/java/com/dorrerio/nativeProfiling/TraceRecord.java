/*
 * AndroidTraceFile pushes one of these on each method entry, adds closed callees to children, and
 * turns it into a MethodCallNode when its exit arrives.
 */
package com.dorrerio.nativeProfiling;

import java.util.ArrayList;
import java.util.List;

/**
 * A method entered on a thread and not yet left: its entry time and the calls it made so far.
 */
class TraceRecord
{
  final int methodId;
  final long entryTime;
  final List<MethodCallNode> children = new ArrayList<MethodCallNode>();

  TraceRecord(int methodId, long entryTime)
  {
    this.methodId = methodId;
    this.entryTime = entryTime;
  }
}
