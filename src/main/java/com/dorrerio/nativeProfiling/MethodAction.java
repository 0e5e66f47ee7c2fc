package com.dorrerio.nativeProfiling;

public enum MethodAction {
  METHOD_TRACE_ENTER,  // method entry
  METHOD_TRACE_EXIT,   // method exit
  METHOD_TRACE_UNROLL; // method exited by exception unwinding

  /**
   * Decode an action value.
   */
  public static MethodAction decodeAction(int val) {
    // The value must equal a constant's ordinal, so reordering the constants changes decoding.
    for (MethodAction action : values()) {
      if (action.ordinal() == val) {
        return action;
      }
    }
    // Any value outside the ordinal range throws.
    throw new IllegalStateException("decodeAction failed: " + val);
  }
}
