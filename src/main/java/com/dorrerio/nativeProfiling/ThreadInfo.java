/*
 * A traced thread: a call-tree root with a numeric id and name.
 */
package com.dorrerio.nativeProfiling;

public interface ThreadInfo extends CallNode {
  int getThreadId();
  String getThreadName();
}
