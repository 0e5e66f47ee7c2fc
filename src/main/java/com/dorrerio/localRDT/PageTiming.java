/*
 * One instance is built per page when that page starts, so the id records the host's page instance
 * at that moment. The caller sets the name, start and duration afterwards, and
 * RDTLocalCSTUtility.splitVideo reads them to place the page in the session video.
 */
package com.dorrerio.localRDT;

import pacJnvmApi.NSApi;

/**
 * Timing of one page of a local device session: its start in ms since the session's base time and
 * its duration in ms. The unique page id is taken from the host's ids when the page starts.
 */
public class PageTiming {

  private String pageName;
  /**
   * When the session video is the pages' joined recordings, splitVideo ignores this value and uses
   * the sum of the earlier pages' durations instead.
   */
  private long pageStartTime;
  private long pageDuration;
  private String uniquePageId;

  public PageTiming(NSApi nsApi) {
    // Same form as RDTBrowserUtility.getPageVideoName, so page videos and clips share the id.
    uniquePageId = nsApi.ns_get_nvmid() + "_" + nsApi.ns_get_userid() + "_" + nsApi.ns_get_sessinst() + "_" + nsApi.ns_get_pageInstance() + "_0_"
        + nsApi.ns_get_groupid() + "_" + nsApi.ns_get_sessid() + "_" + nsApi.ns_get_pageId() + "_0";
  }

  public String getPageName() {
    return pageName;
  }

  public void setPageName(String pageName) {
    this.pageName = pageName;
  }

  public long getPageStartTime() {
    return pageStartTime;
  }

  public void setPageStartTime(long pageStartTime) {
    this.pageStartTime = pageStartTime;
  }

  public long getPageDuration() {
    return pageDuration;
  }

  public void setPageDuration(long pageDuration) {
    this.pageDuration = pageDuration;
  }

  public String getUniquePageId() {
    return uniquePageId;
  }
}
