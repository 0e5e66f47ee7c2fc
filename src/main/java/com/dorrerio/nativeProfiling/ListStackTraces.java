/*
 * Writes each stored pair's leaf stack trace, one per line, to a stream or a string, and when
 * asked sorts the list first and skips repeated pairs.
 */
package com.dorrerio.nativeProfiling;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link StackTraces} backed by a list of stack traces.
 */
class ListStackTraces implements StackTraces {
  private final List<MatchesPair> list;

  ListStackTraces(List<MatchesPair> list) {
    this.list = list;
  }

  public int dump(PrintStream out, boolean unique) {
    if (unique) {
      // Collections.sort reorders the stored list itself (the same list object passed to the
      // constructor), so the order persists after this call.
      Collections.sort(list);
    }
    int count = 0;
    Set<MatchesPair> uniqueSet = new HashSet<MatchesPair>(list.size());
    for (MatchesPair p : list) {
      if (unique) {
        // HashSet.add returns false for a pair equal to one already seen, so pairs A, A, B print
        // two traces and the method returns 2.
        if (!uniqueSet.add(p)) {
          continue;
        }
      }
      ++count;
      out.println(p.leaf.getStackTraceString());
    }
    return count;
  }

  public String toString(boolean unique) {
    if (unique) {
      Collections.sort(list);
    }
    StringBuilder sb = new StringBuilder();
    Set<MatchesPair> uniqueSet = new HashSet<MatchesPair>(list.size());
    for (MatchesPair p : list) {
      if (unique) {
        if (!uniqueSet.add(p)) {
          continue;
        }
      }
      sb.append(p.leaf.getStackTraceString());
      sb.append('\n');
    }
    return sb.toString();
  }
}
