package pacJnvmApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the load-test host's script API (not this project's code). The host program builds
 * one per virtual user session and hands it to the scripts that call the library. This plain
 * replacement keeps the ids, the page state and the script parameters in memory and records the
 * RBU stats it is sent.
 */
public class NSApi
{
  private int testId;
  private int nvmId = 0;
  private int userId = 0;
  private int sessInst = 0;
  private int groupId = 0;
  private int sessId = 0;
  private int hostId = 0;
  private int pageId = -1;
  private int pageInstance = -1;
  private String pageName = "";
  private String projectName;
  private String subProjectName;
  private String scriptName;
  private int pageStatus = 0;
  private long pageLoadTime = 0;
  private int jsProfiling = 0;
  private String rdtDeviceName = "";
  private boolean sessionEnded = false;
  private Map<String, String> values = new HashMap<String, String>();
  private Map<String, List<Map<String, String>>> paramSets = new HashMap<String, List<Map<String, String>>>();
  private Map<String, Integer> paramRows = new HashMap<String, Integer>();
  private List<String> rbuStats = new ArrayList<String>();

  public NSApi(int testId, String projectName, String subProjectName, String scriptName)
  {
    this.testId = testId;
    this.projectName = projectName;
    this.subProjectName = subProjectName;
    this.scriptName = scriptName;
  }

  // ---- host side: what the host sets up and advances ----

  /** A parameter whose value stays the same for the session, e.g. SearchText. */
  public void setParameter(String name, String value)
  {
    values.put(name, value);
  }

  /** Adds a row to a parameter set; ns_advance_param moves through the rows in order. */
  public void addParameterRow(String setName, Map<String, String> row)
  {
    paramSets.computeIfAbsent(setName, k -> new ArrayList<Map<String, String>>()).add(row);
  }

  /** The host moves to the next page of the script. */
  public void setPage(String pageName, int pageId)
  {
    this.pageName = pageName;
    this.pageId = pageId;
    pageInstance++;
  }

  public boolean isSessionEnded()
  {
    return sessionEnded;
  }

  public List<String> getRbuStats()
  {
    return rbuStats;
  }

  // ---- script API ----

  public int ns_get_testid() { return testId; }
  public int ns_get_nvmid() { return nvmId; }
  public int ns_get_userid() { return userId; }
  public int ns_get_sessinst() { return sessInst; }
  public int ns_get_groupid() { return groupId; }
  public int ns_get_sessid() { return sessId; }
  public int ns_get_host_id() { return hostId; }
  public int ns_get_pageId() { return pageId; }
  public int ns_get_pageInstance() { return pageInstance; }
  public String ns_get_pageName() { return pageName; }
  public String getProjectName() { return projectName; }
  public String getSubProjectName() { return subProjectName; }
  public String getScriptName() { return scriptName; }
  public int getPageStatus() { return pageStatus; }
  public void setPageStatus(int pageStatus) { this.pageStatus = pageStatus; }
  public long ns_get_page_loadTime() { return pageLoadTime; }
  public void ns_set_page_loadTime(long pageLoadTime) { this.pageLoadTime = pageLoadTime; }
  public int ns_get_js_profiling() { return jsProfiling; }
  public void ns_set_js_profiling(int jsProfiling) { this.jsProfiling = jsProfiling; }
  public String getRDTDeviceName() { return rdtDeviceName; }
  public void setRDTDeviceName(String rdtDeviceName) { this.rdtDeviceName = rdtDeviceName; }

  /** Moves the named parameter set to its next row (wrapping round); -1 for an unknown set. */
  public int ns_advance_param(String setName)
  {
    List<Map<String, String>> rows = paramSets.get(setName);
    if (rows == null || rows.isEmpty())
      return -1;
    int row = (paramRows.getOrDefault(setName, -1) + 1) % rows.size();
    paramRows.put(setName, row);
    values.putAll(rows.get(row));
    return 0;
  }

  /** Replaces each {name} by the parameter's current value; an unknown name stays as written. */
  public String ns_eval_string(String str)
  {
    Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(str);
    StringBuffer sb = new StringBuffer();
    while (m.find())
    {
      String value = values.get(m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  public void ns_end_session()
  {
    sessionEnded = true;
  }

  public void ns_send_rbu_stats(String msg)
  {
    rbuStats.add(msg);
  }
}
