/*
 * Equality and hashCode both come from the leaf's stack trace string. Two calls reached through
 * the same chain of methods therefore count as one in a set and sort next to each other.
 */
package com.dorrerio.nativeProfiling;

/**
 * A call that matched a search; ordered, and equal, by its stack trace.
 */
class MatchesPair implements Comparable<MatchesPair>
{
  final MethodCallNode leaf;

  MatchesPair(MethodCallNode leaf)
  {
    this.leaf = leaf;
  }

  public int compareTo(MatchesPair other)
  {
    return leaf.getStackTraceString().compareTo(other.leaf.getStackTraceString());
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof MatchesPair && compareTo((MatchesPair) other) == 0;
  }

  @Override
  public int hashCode()
  {
    return leaf.getStackTraceString().hashCode();
  }
}
