/*
 * Holds one traced thread's id and name, its top-level call nodes, and working state made of a
 * node list, a record stack and the last exit delta time. getNodes copies the list out and clears
 * that working state, while getChildren gives the top nodes.
 */
package com.dorrerio.nativeProfiling;

import java.util.List;
import java.util.Stack;

class TraceThreadInfo implements ThreadInfo
{
	private final int threadId;
	private final String threadName;
	public MethodCallNode[]			top;	// top nodes for this thread
	List<MethodCallNode> list;
	Stack<TraceRecord> stack;
	int lastExitDeltaTimeInUsec;

	TraceThreadInfo(int threadId, String threadName)
	{
		this.threadId = threadId;
		this.threadName = threadName;
	}

	public int getThreadId()
	{
		return threadId;
	}

	public String getThreadName()
	{
		return threadName;
	}

	void setTop(MethodCallNode[] top)
	{
		this.top = top;
	}

	public MethodCallNode[] getChildren()
	{
		// An unset top gives a new empty array, so callers never get null here.
		return top == null ? new MethodCallNode[0] : top;
	}

	MethodCallNode[] getNodes()
	{
		// A second call returns null, because the list is cleared after the copy.
		MethodCallNode[] nodes = list == null ? null : list.toArray(new MethodCallNode[0]);
		list = null;
		stack = null;
		lastExitDeltaTimeInUsec = 0;
		return nodes;
	}

	public String toString()
	{
			StringBuilder sb = new StringBuilder();

			sb.append(threadId);
			// Left-pads the id with spaces to at least four characters, so id 7 prints as "   7 -
			// name".
			while (sb.length() < 4)
					sb.insert(0, ' ');
			sb.append(" - ").append(threadName);

			return sb.toString();
	}
}
