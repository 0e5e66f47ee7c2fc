/*
 * RDTLocalCSTUtility.splitVideo fills one instance per page and puts them in a map for
 * RDTBrowserUtility to cut the session video. The units differ by field: the two Milis/Millis
 * fields are milliseconds, while the interval and load time are seconds. As splitVideo sets them,
 * both millisecond fields are offsets into the session video, not lengths.
 */
package com.dorrerio.dto;

/**
 * Timing of one page of a session, used to cut the session video into page videos.
 */
public class RDTPageStartEndDto {

  private long pageStartTimeInMilis;
  private long pageEndTimeInMilis;
  private long pageThinkTimeInMillis;
  /**
   * A double, so a page of 4500 ms is kept as 4.5 s rather than rounded to 4.
   */
  private double totalPageInterValTime;
  private long pageLoadTime;
  private String pagePartition;
  private String pageVideoName;
  /**
   * A String.format pattern with four %d slots, built by splitVideo from the page's unique id.
   */
  private String pageImageClipFormat;

  public long getPageStartTimeInMilis() {
    return pageStartTimeInMilis;
  }

  public void setPageStartTimeInMilis(long pageStartTimeInMilis) {
    this.pageStartTimeInMilis = pageStartTimeInMilis;
  }

  public long getPageEndTimeInMilis() {
    return pageEndTimeInMilis;
  }

  public void setPageEndTimeInMilis(long pageEndTimeInMilis) {
    this.pageEndTimeInMilis = pageEndTimeInMilis;
  }

  public long getPageThinkTimeInMillis() {
    return pageThinkTimeInMillis;
  }

  public void setPageThinkTimeInMillis(long pageThinkTimeInMillis) {
    this.pageThinkTimeInMillis = pageThinkTimeInMillis;
  }

  /** In seconds. */
  public double getTotalPageInterValTime() {
    return totalPageInterValTime;
  }

  public void setTotalPageInterValTime(double totalPageInterValTime) {
    this.totalPageInterValTime = totalPageInterValTime;
  }

  /** In seconds. */
  public long getPageLoadTime() {
    return pageLoadTime;
  }

  public void setPageLoadTime(long pageLoadTime) {
    this.pageLoadTime = pageLoadTime;
  }

  public String getPagePartition() {
    return pagePartition;
  }

  public void setPagePartition(String pagePartition) {
    this.pagePartition = pagePartition;
  }

  public String getPageVideoName() {
    return pageVideoName;
  }

  public void setPageVideoName(String pageVideoName) {
    this.pageVideoName = pageVideoName;
  }

  public String getPageImageClipFormat() {
    return pageImageClipFormat;
  }

  public void setPageImageClipFormat(String pageImageClipFormat) {
    this.pageImageClipFormat = pageImageClipFormat;
  }
}
