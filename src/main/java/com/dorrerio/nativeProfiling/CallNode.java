/*
 * Lets a node in the call tree expose its child method-call nodes.
 */
package com.dorrerio.nativeProfiling;

public interface CallNode {
  MethodCallNode[] getChildren();
}
