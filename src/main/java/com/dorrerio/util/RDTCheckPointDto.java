/*
 * Carries a check point's string, its fail value and its action on fail as plain properties, each
 * starting as an empty string, so a getter returns null only after a setter stores null.
 */
package com.dorrerio.util;

public class RDTCheckPointDto {

  private String ActionOnFail = "";
  private String fail = "";
  private String checkPointStr = "";

  public String getActionOnFail() {
    return ActionOnFail;
  }

  public void setActionOnFail(String actionOnFail) {
    ActionOnFail = actionOnFail;
  }

  public String getFail() {
    return fail;
  }

  public void setFail(String fail) {
    this.fail = fail;
  }

  public String getCheckPointStr() {
    return checkPointStr;
  }

  public void setCheckPointStr(String checkPointStr) {
    this.checkPointStr = checkPointStr;
  }
}
