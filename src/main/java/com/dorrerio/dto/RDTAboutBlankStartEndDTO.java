/*
 * Plain holder of two int values with getters and setters. Both stay 0 until set, and nothing here
 * checks that the end comes after the start.
 */
package com.dorrerio.dto;

/**
 * Frame range of a page in the session video: from the last about:blank frame before the page to
 * the first about:blank frame after it.
 */
public class RDTAboutBlankStartEndDTO {

  private int startTime;
  private int endTime;

  public int getStartTime() {
    return startTime;
  }

  public void setStartTime(int startTime) {
    this.startTime = startTime;
  }

  public int getEndTime() {
    return endTime;
  }

  public void setEndTime(int endTime) {
    this.endTime = endTime;
  }
}
