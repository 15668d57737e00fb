/*
 * Keeps an in-memory list of command records and can print it, save it as an XML file, or load
 * such a file and run its commands. Each record is a Hashtable keyed by command_menu,
 * command_type, command_args and, optionally, command_output_match. Loading goes through
 * DaCliMenuObj: its parsed command list replaces the history, and the same instance is later
 * passed to tokenizing and execution. Playback runs the records in list order through
 * ExecutionEngine and CliUtils, either all of them or only those whose command_menu equals a
 * filter.
 */
package oracle.sysman.da.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.sysman.da.cli.utils.CliUtils;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.OsUtils;

/**
 * Records commands and replays them in batch mode.
 */
public class DaRecordPlayer extends Constants
{
  /**
   * Only stored and read here; addToRecording does not check it, so callers decide whether
   * recording is active.
   */
  private boolean recordOn = false;

  /**
   * Replaced wholesale by setCommand_history, as when a file is loaded, which drops any records
   * added before.
   */
  private ArrayList commandHistory = null;

  PropertiesManager propertiesManager = null;
  /**
   * Assigned only in playRecordedFile; playRecording passes it to tokenizeCommand and runCommand,
   * so playing without loading a file passes null.
   */
  private DaCliMenuObj daCliMenuObj = null;

  public DaRecordPlayer()
  {
    this.propertiesManager = PropertiesManager.getInstance();
    this.commandHistory = new ArrayList();
  }

  public void setRecordOn(boolean recordOn)
  {
    this.recordOn = recordOn;
  }

  public boolean isRecordOn()
  {
    return this.recordOn;
  }

  /**
   * The caller's list itself is kept, so later changes by either side are shared.
   */
  public void setCommand_history(ArrayList commandHistory)
  {
    this.commandHistory = commandHistory;
  }

  public ArrayList getCommand_history()
  {
    return this.commandHistory;
  }

  public void addToRecording(Hashtable commandElement)
  {
    this.commandHistory.add(commandElement);
  }

  public void showRecording()
  {
    ArrayList command_history = getCommand_history();
    // Reads the field directly, which is the same list the getter returned.
    System.out.println("History: " + commandHistory.size());
    for (int i = 0; i < command_history.size(); i++)
    {
      Hashtable het = (Hashtable)command_history.get(i);
      String command_menu = (String)het.get("command_menu");
      String command_type = (String)het.get("command_type");
      String command_args = (String)het.get("command_args");
      String command_output_match = (String)het.get("command_output_match");
      System.out.println("\n" + i + ") command_menu=" + command_menu + ", command_type=" + command_type);
      System.out.println("command_args=" + command_args);
    }
  }

  public void playRecording(String filter)
  {
    System.out.println("### in playRecording: before getCommand_history");
    ArrayList command_history = getCommand_history();
    ExecutionEngine executionEngine = new ExecutionEngine();
    CliUtils cliUtils = new CliUtils();

    // no filter means every recorded command is run
    boolean all = false;

    // A null or empty filter selects every record; a filter such as "disk" runs only records whose
    // command_menu is exactly "disk".
    if (filter == null || "".equals(filter))
    {
      all = true;
    }
    for (int i = 0; i < command_history.size(); i++)
    {
      Hashtable het = (Hashtable)command_history.get(i);

      String command_menu = (String)het.get("command_menu");
      String command_type = (String)het.get("command_type");
      String command_args = (String)het.get("command_args");
      String command_output_match = (String)het.get("command_output_match");
      // The record itself is modified, and this happens before the filter check, so skipped
      // records also gain a platform_cmd entry.
      het.put("platform_cmd", executionEngine.getPlatFormCommand(het));

      if (all)
      {
        System.out.println("\n" + i + ") Running: " + i + " command_menu=" + command_menu + ", command_type=" + command_type);
        // The command output goes to processCmdOutput together with the record, which still holds
        // its command_output_match.
        cliUtils.processCmdOutput(executionEngine.runCommand(cliUtils.tokenizeCommand(het, this.daCliMenuObj), "", this.daCliMenuObj), "", het);
      } 
      else if (filter.equals(command_menu))
      {
        System.out.println("\n" + i + ") Running: " + i + " command_menu=" + command_menu + ", command_type=" + command_type);
        cliUtils.processCmdOutput(executionEngine.runCommand(cliUtils.tokenizeCommand(het, this.daCliMenuObj), "", this.daCliMenuObj), "", het);
      }
    }
  }
  
  public void playRecordedFile(String filepath, String filter)
  {
    System.out.println("Trying to play: " + filepath);
    // A missing or unreadable file leaves the history and menu object untouched.
    if(!new File(filepath).canRead())
    {
      System.out.println("Warning: Could not read file to play: " + filepath);
      return;
    }
    
    try
    {
      // A fresh menu object is created for each file, so one loaded earlier is discarded.
      this.daCliMenuObj = new DaCliMenuObj();
      this.daCliMenuObj.setupCommandXml(filepath);
      if(this.daCliMenuObj == null || this.daCliMenuObj.getCommands() == null)
      {
        System.out.println("ERROR: DA Commands are NULL");
        return;
      }
      // Only reached when parsing yielded a non-null command list.
      this.setCommand_history(this.daCliMenuObj.getCommands());
    }
    catch(Exception ex)
    {
      // daCliMenuObj is already the new instance here, so its getXmlFileErrors reports problems
      // from this file's setup.
      System.out.println("ERROR:" + daCliMenuObj.getXmlFileErrors());
      ex.printStackTrace();
      return;
    }
    
    if(filter != null && !"".equals(filter))
    {
      playRecording(filter);
    }
    else
    {
      playRecording();
    }
  }
  
  public void playRecording()
  {
    playRecording("");
  }
  
  public void saveRecording(String fileName)
  {
    ArrayList command_history = getCommand_history();
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version=\"1.0\" encoding=\"windows-1252\" ?>\n<menus>\n  <commands>");
    for (int i = 0; i < command_history.size(); i++)
    {
      Hashtable het = (Hashtable)command_history.get(i);
      String command_menu = (String)het.get("command_menu");
      String command_type = (String)het.get("command_type");
      String command_args = (String)het.get("command_args");
      String command_output_match = (String)het.get("command_output_match");
      System.out.println("\n" + i + ") Saved: " + i + " command_menu=" + command_menu + ", command_type=" + command_type);
      // The literal text "null" is treated like a missing value, so no command_output_match
      // element is written for it.
      if (command_output_match != null && !"null".equals(command_output_match))
      {
        sb.append("\n    <command>\n      <command_menu >");
        sb.append(escapeXml(command_menu));
        sb.append("</command_menu>\n      <command_type>");
        sb.append(escapeXml(command_type));
        sb.append("</command_type>\n      <command_args>");
        sb.append(escapeXml(command_args));
        sb.append("</command_args>\n      <command_output_match>");
        sb.append(escapeXml(command_output_match));
        sb.append("</command_output_match>\n    </command>");
      } 
      else
      {
        sb.append("\n    <command>\n      <command_menu >");
        sb.append(escapeXml(command_menu));
        sb.append("</command_menu>\n      <command_type>");
        sb.append(escapeXml(command_type));
        sb.append("</command_type>\n      <command_args>");
        sb.append(escapeXml(command_args));
        sb.append("</command_args>\n    </command>");
      }

    }
    sb.append("\n  </commands>\n</menus>");
    try
    {
      // A write failure is only reported on the console; nothing is thrown to the caller.
      OsUtils.writeFile(fileName, sb.toString());
    }
    catch (IOException ioe)
    {
      System.out.println("ERROR: Problem creating recording file.");
    }

  }

  /**
   * Escapes only &, < and >, which is enough for element text. For example, "a<b&c" becomes
   * "a&lt;b&amp;c". Null is returned unchanged, and StringBuffer.append then writes it as the text
   * "null".
   */
  private static String escapeXml(String s)
  {
    if (s == null)
    {
      return s;
    }
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '&') out.append("&amp;");
      else if (c == '<') out.append("&lt;");
      else if (c == '>') out.append("&gt;");
      else out.append(c);
    }
    return out.toString();
  }

  public static void main(String[] argv)
  {
    DaRecordPlayer drp = new DaRecordPlayer();
    // This history is replaced when playRecordedFile loads the same file again below.
    drp.setCommand_history(new DaCliMenuObj("./output/recorded.xml").getCommands());
    // Sets the UI type to batch before playback starts.
    drp.propertiesManager.setUI_TYPE("batch");
    drp.playRecordedFile("./output/recorded.xml", "");
  }

}
