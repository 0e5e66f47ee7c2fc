/*
 * Nodes are built bottom-up. The constructor copies the child list into an array and points each
 * child's parent at this node, so a node's parent is set only once its enclosing call closes.
 * getStackTraceString walks those parent links upward. Example: c called from b called from a
 * gives "  at c", "  at b", "  at a" on three lines.
 */
package com.dorrerio.nativeProfiling;

import java.util.List;

/**
 * One call of a method in a thread's call tree: the method, its entry and exit time in usec and
 * the calls it made.
 */
public class MethodCallNode implements CallNode
{
  private final String method;
  private final long entryTime;
  private final long exitTime;
  private final MethodCallNode[] children;
  private MethodCallNode parent;

  MethodCallNode(String method, long entryTime, long exitTime, List<MethodCallNode> children)
  {
    this.method = method;
    this.entryTime = entryTime;
    this.exitTime = exitTime;
    // Copies into an array, so later changes to the given list do not reach this node.
    this.children = children.toArray(new MethodCallNode[0]);
    for (MethodCallNode child : this.children)
      child.parent = this;
  }

  String getMethod()
  {
    return method;
  }

  long getEntryTime()
  {
    return entryTime;
  }

  public MethodCallNode[] getChildren()
  {
    return children;
  }

  /**
   * The call and its callers, innermost first, one "at" line each.
   */
  public String getStackTraceString()
  {
    StringBuilder sb = new StringBuilder();
    for (MethodCallNode node = this; node != null; node = node.parent)
    {
      if (sb.length() > 0)
        sb.append('\n');
      sb.append("  at ").append(node.method);
    }
    return sb.toString();
  }
}
