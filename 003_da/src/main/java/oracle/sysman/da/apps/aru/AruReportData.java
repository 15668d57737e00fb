package oracle.sysman.da.apps.aru;

import java.util.ArrayList;

/**
 * One row of the patch prerequisites report: a patch found at a given
 * level of the prerequisite tree, with its status and the bugs it needs.
 */
public class AruReportData {
  private int       level         = 0;
  private String    bugName       = "";
  private String    patchName     = "";
  private String    status        = "";
  private String    replacedBy    = "";
  private String    parentBugName = "";
  private String    type          = "";
  private boolean   appliedStatus = false;
  private String    abstractTxt   = "";
  private String    details       = "";
  private String    date          = "";
  private String    comments      = "";
  private String    size          = "";
  private String    readme        = "";
  private ArrayList prereqsList   = new ArrayList();

  /**
   * Constructor
   *
   * @param level          level in the prerequisite tree (0 is the requested bug)
   * @param bug_name       bug number of the patch
   * @param patch_name     patch name
   * @param status         status text from ARU
   * @param replaced_by    bug that replaces this patch, or ""
   * @param parent_bug_name bug this patch is a prerequisite of
   * @param type           row type
   * @param applied        true if the patch is already applied
   * @param abstract_txt   abstract of the patch
   * @param details        url of the patch details
   * @param date           release date
   * @param comments       comments from ARU
   * @param size           size in bytes
   * @param readme         readme html
   * @param prereqs        bug numbers of the direct prerequisites
   */
  public AruReportData(int level, String bug_name, String patch_name, String status, String replaced_by, String parent_bug_name,
                       String type, boolean applied, String abstract_txt, String details, String date, String comments,
                       String size, String readme, ArrayList prereqs) {
    this.level = level;
    this.bugName = bug_name;
    this.patchName = patch_name;
    this.status = status;
    this.replacedBy = replaced_by;
    this.parentBugName = parent_bug_name;
    this.type = type;
    this.appliedStatus = applied;
    this.abstractTxt = abstract_txt;
    this.details = details;
    this.date = date;
    this.comments = comments;
    this.size = size;
    this.readme = readme;
    if (prereqs != null) {
      this.prereqsList = prereqs;
    }
  }

  public int getLevel() {
    return level;
  }

  public String getBug_name() {
    return bugName;
  }

  public String getPatch_name() {
    return patchName;
  }

  public String getStatus() {
    return status;
  }

  public String getReplaced_by() {
    return replacedBy;
  }

  public String getParent_bug_name() {
    return parentBugName;
  }

  public boolean isApplied_status() {
    return appliedStatus;
  }

  public String getAbstract_txt() {
    return abstractTxt;
  }

  public String getDetails() {
    return details;
  }

  public String getComments() {
    return comments;
  }

  public String getReadme() {
    return readme;
  }

  public ArrayList getPrereqs_list() {
    return prereqsList;
  }

  /**
   * getPrereqsCsv returns the prerequisites as a comma separated list
   *
   * @param prereqs list of bug numbers
   * @return "a, b, c" or "" for an empty list
   */
  public String getPrereqsCsv(ArrayList prereqs) {
    StringBuffer csv = new StringBuffer();
    if (prereqs == null) {
      return "";
    }
    for (int i = 0; i < prereqs.size(); i++) {
      if (i > 0) {
        csv.append(", ");
      }
      csv.append(prereqs.get(i));
    }
    return csv.toString();
  }

  @Override
  public String toString() {
    return "AruReportData: level=" + level + ", bug=" + bugName + ", patch=" + patchName + ", status=" + status +
      ", replaced_by=" + replacedBy + ", parent=" + parentBugName + ", type=" + type + ", applied=" + appliedStatus +
      ", abstract=" + abstractTxt + ", date=" + date + ", size=" + size + ", prereqs=" + getPrereqsCsv(prereqsList);
  }
}
