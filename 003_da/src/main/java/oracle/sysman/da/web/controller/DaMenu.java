/*
 * Serves the web pages for XML-defined diagnostic menus: it lists and searches menu files, renders
 * one menu level as radio options, renders the input form for one command, runs that command and
 * shows its output. service() sends GET requests that carry at least one parameter, and POSTs that
 * are not prereq lookups, into doGet(), which branches on the frm_action parameter.
 * showCommandPrompts() stores the chosen menu file in the session attribute "menu_xml", and the
 * later JSON prereq lookups and command runs read it back when the request names no file. Before a
 * command runs, submitted form values are pushed into the shared PropertiesManager singleton by
 * storeParameters(). Every menu path is passed through isKnownMenuFile() before it is loaded or
 * executed.
 */
package oracle.sysman.da.web.controller;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.minidev.json.JSONValue;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RequiredPropertiesObj;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.HtmlEscape;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.web.utils.DaMenuUtils;
import oracle.sysman.da.web.utils.MiniTemplator;
import oracle.sysman.da.web.utils.ServletUtilities;

/**
 * All static fields are shared by every request and every servlet instance, so values written
 * during one request stay visible to the next.
 */
public class DaMenu extends HttpServlet {

  private static String outputTarget = "STD_OUT";
  /**
   * Only read by debug lines; service() and doGet() work with their own local counts and actions
   * instead.
   */
  private static int paramCount = 0;
  /**
   * Set once when the class loads; showTimes() reports uptime measured from this moment.
   */
  private static long startTime = System.currentTimeMillis();
  private static final Logger logger = Logger.getLogger(DaMenu.class.getName());
  private static String menuFile = "";
  /**
   * The action local in service() and doGet() hides this field; doPost() prints this static value,
   * not the request's action.
   */
  private static String action = "";
  /**
   * Passed by doGet() as the user name shown in the header of the command prompt page.
   */
  public static String userName = "";
  public static String access_level = "help";
  public static boolean SECURITY_OFF = true;
  public static java.io.File cwd;
  private static String lastMenu = "";
  private static String fileSeparator = java.io.File.separator;
  /**
   * Assigned in init(); every handler reads and writes properties through it, so init() must run
   * before any request is served.
   */
  private static PropertiesManager propertiesManager = null;
  private static ErrorObj errorObj = new ErrorObj();
  /**
   * Collects error events from every request for the life of the class; getErrList() hands out
   * this same list.
   */
  private static ArrayList errorList = new ArrayList();
  private Constants constants = new Constants();
  private DaMenuUtils menuUtils = new DaMenuUtils();
  /**
   * Set by runMenuCommand() before rewriteCollectedPaths() builds links from it, so that order of
   * calls must be kept.
   */
  private String rootUrl;

  public DaMenu() {
  }

  /**
   * Caches the PropertiesManager singleton in the static field that all later handlers
   * dereference.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    propertiesManager = PropertiesManager.getInstance();
    return;
  }

  /**
   * Overrides HttpServlet's own method routing: any method other than GET, including PUT or
   * DELETE, takes the POST path below.
   */
  protected void service(HttpServletRequest Request, HttpServletResponse Response)
    throws ServletException, IOException
  {
    String action = null;
    // Creates the session up front so showCommandPrompts() can later store "menu_xml" in it.
    HttpSession session = Request.getSession(true);
    constants.Debug("Menus MaxInactiveInterval: " + 
      session.getMaxInactiveInterval() + " sec");
    int paramCount = ServletUtilities.getParmCount(Request);
    String theMethod = Request.getMethod();

    constants.Debug("service(): method=" + theMethod + 
      " action=" + action + " parm_count=" + paramCount);

    if ("GET".equals(theMethod)) {
      action = Request.getParameter("frm_action");

      if (StringUtils.isEmpty(action))
        action = "da_menu";
      // A GET with no query parameters gets an error page instead of the default menu list; for
      // example a bare request reports "You submited 0 args".
      if (paramCount >= 1) {
        doGet(Request, Response);
      }
      else {
        constants.Debug("service(): ERROR, wrong args, calling DaMenu.messagePage");
        ServletUtilities.messagePage(Request, 
          Response, 
          "Invalid access request", 
          "<P><I>You submited " + paramCount + " args, and requires at least 1 arg</I>", 
          "center");
      }
    }
    else
    {
      String cmd = Request.getParameter("run_command");
      action = Request.getParameter("frm_action");
      constants.Debug("METHOD POST: Action=" + action + " command=" + cmd);
      try {
        // Prereq lookups are recognised case-sensitively by a run_command starting with "PREREQ"
        // or a frm_action starting with "prereq"; they return JSON rather than HTML.
        if (((cmd != null) && cmd.startsWith("PREREQ")) || ((action != null) && action.startsWith("prereq")))
          buildJsonPreReq(Request, Response);
        else
          doPost(Request, Response);
      }
      catch (Exception e) {
            // A failure here is only logged and added to errorList; no response body is written
            // for it.
            logError("DA_00003", 
                    new Object[] { "Invalid parameter Received: Command =" + cmd }, 
                    null, 
                    null, 
                    e, Boolean.valueOf(false));
      }
    }
    return;
  }

  /**
   * Reuses the GET handler so that form posts and links follow the same frm_action dispatch.
   */
  public void doPost(HttpServletRequest Request, HttpServletResponse Response)
    throws ServletException, IOException
  {
    constants.Debug("doGet(): ### action=" + action + ", Param Count=" + 
      paramCount);
    doGet(Request, Response);
    return;
  }

  /**
   * An empty or absent frm_action falls back to "da_menu", and any value not matched below shows
   * the active menu list.
   */
  public void doGet(HttpServletRequest Request, HttpServletResponse Response)
    throws ServletException, IOException
  {
    java.io.PrintWriter outputWriter = Response.getWriter();
    String action = Request.getParameter("frm_action");
    if (StringUtils.isEmpty(action))
      action = "da_menu";

    constants.Debug("doGet(): ### action=" + action + ", Param Count=" + 
      paramCount);

    // "execute" runs a command and returns its output fragment rather than a full page.
    if (action.equals("execute")) {
      runMenuCommand(Request, Response);
    }
    else if (action.equals("da_menu")) {
      Response.setContentType("text/html; charset=utf-8");
      String sMenuFile = "";
      String sXmlFile = "";
      String lastMenu = Request.getParameter("frm_last_menu");
      DaCliMenuObj da_menu = null;
      // Marks the shared properties as being used from the web interface before the menu object is
      // built.
      propertiesManager.setUI_TYPE("web");
      try {
        String menuFile = Request.getParameter("s_menu_file");
        String sCurrentXmlFile = Request.getParameter("frm_current_xmlfile");
        // A frm_current_xmlfile value overrides s_menu_file, so a page that already knows its menu
        // keeps using it.
        if (StringUtils.notEmpty(sCurrentXmlFile))
        {
          menuFile = sCurrentXmlFile;
        }
        if (StringUtils.notEmpty(menuFile))
        {
          sXmlFile = "";
          // Relative paths starting with "output" or "menus" plus the separator are also tried
          // under DA_HOME; for "menus/os.xml" sXmlFile becomes DA_HOME/menus/os.xml, while any
          // other path leaves sXmlFile empty.
          if (menuFile.startsWith("output" + fileSeparator) || menuFile.startsWith("menus" + fileSeparator))
            sXmlFile = Constants.DA_HOME + fileSeparator + menuFile.trim();
          constants.Debug("ABOUT TO READ LOCAL FILE: " + menuFile);
          try {

            File f = new File(menuFile);

            // Three candidates are tried in order: the path as given, the DA_HOME-based path, then
            // an http(s) URL; each must also pass isKnownMenuFile() before it is parsed.
            if (f.canRead() && isKnownMenuFile(menuFile)) {
              da_menu = new DaCliMenuObj(menuFile);
            }
            else if (new File(sXmlFile).canRead() && isKnownMenuFile(sXmlFile)) {
              da_menu = new DaCliMenuObj(sXmlFile);
            }
            else if (menuFile.toLowerCase().startsWith("http") && isKnownMenuFile(menuFile)) {
              constants.Debug("Hanldes http URL: " + menuFile);
              da_menu = new DaCliMenuObj(menuFile);

              // A remote menu file that failed to parse because of an external DTD is answered
              // with a popup and the request ends here.
              if ((da_menu != null) && 
                (!da_menu.isValidMenuFile())) {
                constants.Debug("processing of external menu file:  " + 
                  menuFile + 
                  " returned following error: " + 
                  da_menu.getXmlFileErrors());
                if (da_menu.getXmlFileErrors().contains("accessExternalDTD")) {
                  ServletUtilities.messagePopup(Request, 
                    Response, 
                    ServletUtilities.Tabs.MENUS, 
                    "Diagnostic Assistant - Menus", 
                    "<h3>External xml file contains external DTD, processing is rejected. <br> Check $OUTPUT/log/diagnostic_assistant.log for details.</h3>", 
                    "danger", "admin");
                  logError("DA_00003", 
                    new Object[] { "DoGet().da_menu Invalid parameter Received: URL link" }, 
                    null, 
                    null, 
                    null, Boolean.valueOf(false));
                  return;
                }
              }

            }
            else
            {
              // The message shows the escaped DA_HOME-based path, so user-supplied text does not
              // reach the HTML as markup.
              ServletUtilities.messagePage(Request, 
                Response, 
                "Invalid access request", 
                "<h1>ERROR: Menu not found!</h1><br> Unable to read:" + 
                escapeAttr(sXmlFile), 
                "center");
            }

            // The loaded menu is passed on to DaAdminUtils with the flag set to true.
            DaAdminUtils daAdminUtils = new DaAdminUtils();
            daAdminUtils.setMenuHeaderInPropMan(da_menu, true);
          } catch (Exception e) {
                    logError("DA_00003", 
                            new Object[] { "Invalid menu file received: " + sXmlFile }, 
                            null, 
                            null, 
                            e, 
                            Boolean.valueOf(false));
          }
        }
        else {
          // Without a menu file the page lists the active menus instead of a single menu.
          showAvailableMenus(Request, Response, "", Boolean.valueOf(false));
        }

        String command = Request.getParameter("command");

        // A command parameter means the user picked a command, so its input form is rendered with
        // the current menu file and last menu.
        if (StringUtils.notEmpty(command)) {
          showCommandPrompts(Request, 
            Response, 
            "Diagnostic Assistant - Run Command", 
            da_menu, 
            menuFile, 
            lastMenu, 
            command, 
            userName);
        }

        // The "menu" parameter names the submenu to open; when it is empty the "main" menu is
        // shown, otherwise for example menu=2 opens submenu "2".
        String s_menu_choice = Request.getParameter("menu");
        lastMenu = Request.getParameter("frm_last_menu");
        if ("".equals(lastMenu)) {
          lastMenu = "main";
        }

        if (StringUtils.isEmpty(s_menu_choice)) {
          String menuName = "main";
          lastMenu = "main";
        }
        else {
          lastMenu = s_menu_choice;
        }

        // The menu hashtable holds menu_title, menu_text and menu_help, which showMenu() reads;
        // the mapping gives, per option key, a "name:value" string that findMenuValue() returns.
        Hashtable menu = da_menu.getMenu(lastMenu);
        Map menuMapping = DaCliMenuObj.getMenuMapping(menu);
 
        DaCliMenuObj daCliMenuObj = da_menu;

        showMenu(Request, 
          Response, 
          menuMapping, 
          menu, 
          menuFile, 
          lastMenu, 
          "da_menu");

        outputWriter.close();
      } catch (Exception e) {
        // Any failure while loading or rendering the menu becomes a popup telling the user to
        // check the log, plus a logged DA_00003 error.
        ServletUtilities.messagePopup(Request, 
                    Response, 
                    ServletUtilities.Tabs.MENUS, 
                    "Diagnostic Assistant - Menus", 
                    "<h3>Invalid Parameter Received!</br>Check $OUTPUT/log/diagnostic_assistant.log for details.</h3>", 
                    "danger", "admin");
        logError("DA_00003", 
                new Object[] { "DoGet().da_menu Invalid parameter Received" }, 
                null, 
                null, 
                e, 
                Boolean.valueOf(false));
      }
    }
    else if (action.equals("active_menus")) {
      showAvailableMenus(Request, Response, "", Boolean.valueOf(false));
    }
    else if (action.equals("collect_menus")) {
      showAvailableMenus(Request, Response, "", Boolean.valueOf(true));
    }
    else if (action.equals("list_menus")) {
      // A non-empty type switches showAvailableMenus() into folder-scan mode; the text of the path
      // itself is not read there.
      showAvailableMenus(Request, Response, 
        Constants.DA_HOME + fileSeparator + "menus", Boolean.valueOf(false));
    }
    else if (action.equals("search_menus")) {
      String sFindCommand = Request.getParameter("find_command");
      // A missing search text becomes empty, which searchMenuCommand() treats as "no search".
      String sFiltertext = StringUtils.isEmpty(sFindCommand) ? 
        "" : 
        sFindCommand.trim();
      constants.Debug("FIND CMD:" + sFiltertext);

      searchMenuCommand(Request, Response, sFiltertext);
    }
    else {
      showAvailableMenus(Request, Response, "", Boolean.valueOf(false));
    }
    return;
  }

  /**
   * Builds the message text for the code, records an event in errorList (with the cause form of
   * addErrorEvent only when a cause message resolves), optionally prints to standard output, and
   * always logs at SEVERE.
   */
  private void logError(String errorCode, Object[] errorMsgParms, String errorCause, Object[] errorCauseParms, Exception errorException, Boolean showError)
  {
    constants.Debug("--BEGIN addError code=" + errorCode + " errorCause=" + 
      errorCause + " showError=" + showError);
    String errMsg = errorObj.getErrorMessage(errorCode, errorMsgParms);
    String errCause = errorObj.getErrorMessage(errorCause, errorCause);
    if (StringUtils.notEmpty(errCause))
    {
      errorObj.addErrorEvent(errorList, errorCode, errorMsgParms, 
        errorCause, errorCauseParms, null, null, errorException);
    }
    else
    {
      errorObj.addErrorEvent(errorList, errorCode, errorMsgParms, 
        errorException);
    }
    if (showError) {
      System.out.println(errorCode + ":" + errMsg + "\n" + 
        errCause);
    }
    logger.severe(errorCode + ":" + errMsg + ", Exception: " + 
      errorException);
  }

  /**
   * Returns the shared static list itself, so callers see errors from all requests so far.
   */
  public ArrayList<ErrorObj> getErrList()
  {
    return errorList;
  }

  /**
   * A prompt text is only split when its first colon sits past index 1; for "a:b:c" the colon is
   * at index 1, so the given default is returned unchanged. When the split yields exactly three
   * parts the first part becomes the default.
   */
  public static String getMenuDefaultValue(String prompt_text, String default_value)
  {
    String[] namesArray = (String[])null;

    String dflt = default_value;
    if ((prompt_text != null) && (prompt_text.indexOf(":") > 1)) {
      namesArray = OsUtils.SplitData(prompt_text, "[:]");
      if (namesArray.length == 3) {
        dflt = namesArray[0];
      }
      return dflt;
    }

    return dflt;
  }

  /**
   * Logs two figures: the time since t1 in milliseconds, and the class uptime, shown in whole
   * seconds above 1000 ms, so 2500 ms shows as "2 sec" and 800 ms as "800 ms".
   */
  public void showTimes(long t1, String sAction)
  {
    long elapsed = System.currentTimeMillis() - startTime;
    String elapsedTime = "";
    if (elapsed > 1000L) {
      long sec = elapsed / 1000L;
      elapsedTime = sec + " sec";
    }
    else {
      elapsedTime = elapsed + " ms";
    }
    long t2 = System.currentTimeMillis();
    long delta = t2 - t1;
    constants.Debug("### DaMenuServlet.doGet() action=" + sAction + 
      " execution time was " + delta + " ms Been Running: " + elapsedTime);
  }

  /**
   * Answers the browser's prereq lookup: the command comes from run_command and the menu file from
   * the session's "menu_xml", set earlier by showCommandPrompts(). Submitted inputs are stored
   * first so the prereq command sees them, then the value list is written as a JSON object; any
   * missing or unknown input yields the plain text "ERROR".
   */
  public void buildJsonPreReq(HttpServletRequest Request, HttpServletResponse Response)
    throws ServletException, IOException
  {
    java.io.PrintWriter out = null;
    String paramName = "";
    String output = "";

    Map lov = new LinkedHashMap();

    Response.setContentType("text/html; charset=utf-8");
    constants.Debug("#IN buildJsonPreReq");
    String command = Request.getParameter("run_command");
    String menu_file = (String)Request.getSession(true).getAttribute("menu_xml");
    if ((StringUtils.notEmpty(command)) && (StringUtils.notEmpty(menu_file)) && isKnownMenuFile(menu_file))
    {
      storeParameters(Request);
      constants.Debug("### AFTER: storeParameters");

      lov = buildPreReq(menu_file, command);
      StringWriter sWriter = new StringWriter();
      out = Response.getWriter();
      // JSONValue serialises the LinkedHashMap in insertion order, so options keep the order of
      // the command's output lines.
      JSONValue.writeJSONString(lov, sWriter);
      String jsonText = sWriter.toString();
      constants.Debug("jsonText:" + jsonText);

      out.print(jsonText);
    }
    else {
      out = Response.getWriter();
      out.print("ERROR");
    }
    out.close();

    return;
  }

  /**
   * Builds the same JSON text as the request version but only writes it to the debug log; an empty
   * command or file is logged with showError true, so it also reaches standard output.
   */
  public void buildJsonPreReq(String menu_file, String command)
  {
    StringWriter sWriter = new StringWriter();
    Map lov = new LinkedHashMap();
    String jsonText = "";

    if ((StringUtils.notEmpty(command)) && 
      (StringUtils.notEmpty(menu_file))) {
      lov = buildPreReq(menu_file, command);
      constants.Debug("#BEFORE writeJSONString");
      try {
        JSONValue.writeJSONString(lov, sWriter);
        jsonText = sWriter.toString();
        constants.Debug("JSON:" + jsonText);
      }
      catch (IOException e) {
        logError("DA_00003", 
          new Object[] { 
          "Error creating Json list object: JSON:" + 
          jsonText + 
          " LOV:" + 
          lov.toString() }, 
          null, 
          null, 
          e, 
          Boolean.valueOf(false));
      }
    }
    else
    {
      logError("DA_00003", 
        new Object[] { 
        "Error creating Json list object: JSON:" + 
        jsonText }, 
        null, 
        null, 
        null, 
        Boolean.valueOf(true));
    }
  }

  /**
   * Runs a prereq command and turns its output lines into an ordered value list. da_command must
   * hold "command:type"; for "list_dbs:name" the command is "list_dbs" and the type is "name".
   * Without a colon, the first substring is the whole string and the second call throws
   * StringIndexOutOfBoundsException.
   */
  public Map buildPreReq(String list_file, String da_command)
  {
    Map lov = new LinkedHashMap();
    String prereqSelected = "";
    String jsonText = "";
    String[] lines = (String[])null;
    String prereqSelectedLine = "";

    String[] namesArray = (String[])null;
    String sValue = "";
    String sKey = "";

    String prereqType = da_command.substring(da_command.indexOf(":") + 1);
    String this_command = da_command.substring(0, da_command.indexOf(":"));
    constants.Debug("#RUNNING: file=" + list_file + " command=" + this_command);
    StringBuilder prereqOutput = this.menuUtils.runDaCommand(list_file, this_command, true);
    constants.Debug("#prereqOutput:" + prereqOutput);
    // When the output starts with "|ERROR:", the extra text is appended so it also shows up among
    // the parsed lines.
    if (prereqOutput.toString().startsWith("|ERROR:")) {
      prereqOutput.append("ERROR: No values found");
    }
    lines = StringUtils.getLinesFromString(prereqOutput.toString(), false);
    for (String s : lines) {
      try {
        sKey = "";
        sValue = "";

        // A line such as "ORCL = /u01/db" becomes key "ORCL" and value "/u01/db"; for "a=b=c" the
        // value is just "b". Lines without "=" use the whole line for both, and lines containing
        // "Select all" keep both empty, which puts an empty-string entry in the map.
        if ((s.indexOf("=") > 0) && (s.indexOf("Select all") < 0)) {
          namesArray = s.split("=");
          // For a line like "ORCL=" split drops the trailing empty piece, so namesArray[1] throws;
          // the catch below logs it and the line is left out.
          sKey = StringUtils.isEmpty(namesArray[0]) ? "NULL" : 
            namesArray[0].trim();
          sValue = StringUtils.isEmpty(namesArray[1]) ? "NULL" : 
            namesArray[1].trim();
          constants.Debug("\n### prereqSelectedLine=" + s);
        } else if (s.indexOf("Select all") < 0)
        {
          sKey = s;
          sValue = s;
        }
        // With type "name" the map holds key to key, otherwise value to value; for "ORCL=/u01/db"
        // that is ORCL or /u01/db, and repeated entries collapse into one because map keys are
        // unique.
        if ("name".equals(prereqType))
          lov.put(sKey, sKey);
        else
          lov.put(sValue, sValue);
      }
      catch (ArrayIndexOutOfBoundsException e) {
        logError("DA_00003", new Object[] { "buildPreReq" }, null, 
          null, e, Boolean.valueOf(false));
      }

    }

    return lov;
  }

  /**
   * Linear, case-sensitive scan over the table's keys that prints the entry count and any match to
   * standard output. It returns "" when the table is null or has no such key; myKey must not be
   * null once the table has entries.
   */
  public static String lookupMenuMap(Hashtable hashMap, String myKey) {
    int cnt = 0;
    String menuKey = "";

    if (hashMap != null)
    {
      cnt = hashMap.size();
      System.out.println("dumpHashTable Total Count: " + cnt);

      Enumeration keys = hashMap.keys();

      while (keys.hasMoreElements()) {
        menuKey = (String)keys.nextElement();
        if (myKey.equals(menuKey))
        {
          System.out.println("MATCHED KEY: " + menuKey + "=" + 
            hashMap.get(menuKey));
          return (String)hashMap.get(menuKey);
        }
      }

    }
    else
    {
      System.out.println("dumpHashTable Total Count: 0, Map is NULL!");
    }
    return "";
  }

  /**
   * Renders the input form for one command from the output page template. The menu file is saved
   * in the session as "menu_xml" first, because the prereq JSON requests and the later execute
   * request fall back to it. The heading joins the command's menu and title, for example "os_101:
   * Disk usage".
   */
  private void showCommandPrompts(HttpServletRequest Request, HttpServletResponse Response, String sTitle, DaCliMenuObj da_menu, String menuFile, String sLastMenu, String sCommand, String userName)
    throws ServletException, IOException
  {
    String pageTemplate = "";
    String sError = "";
    Hashtable menuHashTbl = new Hashtable();
    Hashtable currentMenuHash = new Hashtable();
    String thisMenu = "";
    String thisCommandID = "";
    String objCommandId = "";
    String bgColor = "#eeeeee";
    List commandList = new ArrayList();
    MiniTemplator template = null;
    Response.setContentType("text/html; charset=utf-8");
    java.io.PrintWriter out = Response.getWriter();

    Request.getSession().setAttribute("menu_xml", menuFile);
    String menuBar = ServletUtilities.header(Request, 
      ServletUtilities.Tabs.MENUS, 
      "Diagnostic Assistant - Execution Output", 
      userName, 
      "", 
      "");

    currentMenuHash = da_menu.getCommand(sCommand);
    constants.Debug("currentMenuHash:" + currentMenuHash);
    DaCliMenuObj.Command objCommand = da_menu.createCommandObj(currentMenuHash);
    thisMenu = objCommand.getMenu();
    // Both COMMAND_ID and COMMAND carry the command's menu value, not the raw command parameter.
    thisCommandID = thisMenu;

    String sCommandName = thisCommandID + ": " + objCommand.getTitle();
    constants.Debug("---Begin showPrompts");
    try {
      File template_source = new File(ServletUtilities.outputPage);
      MiniTemplator.Builder builder = new MiniTemplator.Builder();

      template = builder.build(template_source.toURI().toURL());
      template.setVariable("RURL", ServletUtilities.getContextUrl(Request), 
        true);
      template.setVariable("MENU_FILE", escapeAttr(menuFile));
      template.setVariable("LAST_MENU", escapeAttr(sLastMenu));
      template.setVariable("COMMAND_ID", thisCommandID);
      template.setVariable("COMMAND", thisMenu, true);
      template.setVariable("COMMAND_NAME", sCommandName, true);
      template.setVariable("COMMAND_TITLE", "Command Input(s)");
      template.setVariable("COMMAND_DESC", 
        HtmlEscape.escapeTags(objCommand.getDescr()));
      template.setVariable("DATE", formatCurrentDate());
      template.setVariable("DA_OUTPUT", "");

      String commandButton = "<a role=\"button\" class=\"btn btn-primary btn-sm\" href=\"#\" id=\"run\"><span class=\"ui-button-text glyphicon glyphicon-play-circle\">&nbsp;</span>Run Command</a>&nbsp;&nbsp;";

      // Required property prompts are added before the command's own prompts, which sets their
      // order on the page; each helper adds an entry to commandList whenever it had prompts to
      // process.
      commandList = 
        addRequiredPropertyPrompts(template, commandList, da_menu, 
        sCommand);
      int num = addCommandPrompts(template, commandList, menuFile, 
        objCommand);

      // With no prompts at all the form shows the no-inputs layout and embeds script that clicks
      // the finish button after 1e3 ms, that is one second, so the command runs without user
      // action.
      if ((commandList.size() <= 0) && (num <= 0)) {
        template.setVariable("DIV_TYPE", "no-inputs", true);
        template.setVariable("BUTTONS", commandButton, true);
        if ((commandList.size() < 1) && (num < 1)) {
          template.setVariable("INSTRUCTION", 
            "This command does not requires any input(s).Click Run Command.", 
            true);
        }
        else {
          template.setVariable("INSTRUCTION", 
            "This command requires the following input(s):");
        }

        template.setVariable("AUTOSUBMIT_JS", 
          "setTimeout(function() {\n    $('.jw-button-finish').trigger('click');\n}, 1e3);", 
          true);
      }
      else {
        // With any prompts the standard layout is used and the auto-submit script is set to an
        // empty string so it does not carry over.
        template.setVariable("DIV_TYPE", "std-inputs", true);
        template.setVariable("BUTTONS", commandButton, true);
        template.setVariable("INSTRUCTION", 
          "This command requires the following input(s):");
        template.setVariable("AUTOSUBMIT_JS", "", true);
      }
    }
    catch (MalformedURLException e) {
      logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    catch (IOException e) {
      logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    // MODE "execute" makes the form post back with the execute action handled by doGet().
    template.setVariable("MODE", "execute", true);
    String output = template.generateOutput();

    out.println(menuBar + output);
    out.println(sError);
    out.close();

    return;
  }

  /**
   * Adds one template "options" block per required system property for this command. Wallet-stored
   * properties become password fields named "wal_" plus the property and the rest become text
   * fields named "usr_" plus it; storeParameters() strips those prefixes when the form comes back.
   * For example property DB_USER with a non-wallet storage type gives the field "usr_DB_USER".
   */
  private List addRequiredPropertyPrompts(MiniTemplator template, List returnList, DaCliMenuObj da_menu, String thisMenu)
  {
    new ArrayList();
    constants.Debug("---Begin getRequiredPropertyPrompts");
    ArrayList requiredProps = 
      propertiesManager.getRequiredSystemValues(da_menu, thisMenu);

    String storageType = "";
    String userPrompt = "";
    String userProperty = "";
    String propertyDefault = "";
    RequiredPropertiesObj reqProperties = null;
    try {
      if ((requiredProps != null) && (requiredProps.size() > 0)) {
        for (int cnt = 0; cnt < requiredProps.size(); cnt++) {
          reqProperties = (RequiredPropertiesObj)requiredProps.get(cnt);

          userProperty = reqProperties.getDaPropertyName();
          storageType = reqProperties.getStorageType();
          userPrompt = reqProperties.getUserPrompt();
          propertyDefault = reqProperties.getPropertyDefault();

          constants.Debug(" REQUIRED PROPS PROMPTS Name:" + userProperty + 
            ",Store:" + storageType + ",prompt:" + userPrompt + 
            ",default:" + propertyDefault + "<br> \n");
          if (userProperty != null) {
            // A null storage type throws here; the catch logs it and the remaining properties get
            // no prompt.
            if ("wallet".equals(storageType.toLowerCase())) {
              template.setVariable("INPUT_TYPE", "password");
              template.setVariable("INPUT_NAME", "wal_" + 
                userProperty);
            }
            else {
              template.setVariable("INPUT_TYPE", "text");
              template.setVariable("INPUT_NAME", "usr_" + 
                userProperty);
            }

            template.setVariable("INPUT_VALUE", propertyDefault);
            template.setVariable("PROMPT_TEXT", userPrompt);
            template.setVariable("INPUT_PATTERN", "", true);
            template.setVariable("REQUIRED", "required", true);
            template.addBlock("options");
          }

        }

        // One marker entry is added per call when any required property exists, which is what
        // showCommandPrompts() counts.
        returnList.add("Required Properties Prompts.");
      }
    } catch (Exception e) {
      logError("DA_00003", 
        new Object[] { "Required Setup Properties File Processing Error" }, 
        null, 
        null, 
        e, Boolean.valueOf(false));
    }
    return returnList;
  }

  /**
   * Renders each prompt of a command into the template and returns how many PREREQ prompts were
   * rendered. Prompts are fetched by the keys "1", "2" and so on up to the map size, so a gap in
   * the numbering yields a null prompt, the generic catch ends the loop, and prompts already added
   * stay in the page.
   */
  private int addCommandPrompts(MiniTemplator template, List returnList, String menu, DaCliMenuObj.Command objCommand)
  {
    new Hashtable();

    String subtype = "";
    String userPrompt = "";
    String userProperty = "";
    String userDefault = "";
    String promptKeyValue = "";

    Boolean requiredFlag = null;

    String preReqSelected = "";

    String searchPatten = "";

    String lovLabel = "";
    String lovValue = "";
    int lovCnt = 0;
    String promptsHTML = "";
    int prereqCnt = 0;
    Pattern dirPattern = Pattern.compile("\\%%(.*?)\\%%", 32);

    constants.Debug("---Begin getCommandPrompts");
    try {
      Map MapOfPrompts = objCommand.getPromptObj();

      if ((MapOfPrompts != null) && (MapOfPrompts.size() > 0)) {
        for (int cnt = 1; cnt <= MapOfPrompts.size(); cnt++) {
          DaCliMenuObj.Prompt prompt = 
            (DaCliMenuObj.Prompt)MapOfPrompts.get("" + cnt);
          constants.Debug("   PROMPTS: " + prompt.toString() + "<br> \n");
          userProperty = prompt.getInput_variable();
          userDefault = prompt.getInput_default();
          userPrompt = prompt.getPrompt_text();
          subtype = prompt.getValidation_type();
          searchPatten = prompt.getValidation_match();
          requiredFlag = prompt.isRequired();

          // The value already stored for this input decides whether SAVE_ONCE and SAVE_WALLET
          // prompts are skipped and supplies prefilled values below.
          promptKeyValue = this.propertiesManager.getProperty(userProperty);
          constants.Debug("..INPUT:" + userProperty + 
            " LOOKUP promptKeyValue:" + promptKeyValue);

          // Defaults and prompt texts have PropertiesManager values substituted before they are
          // examined or shown.
          if (StringUtils.notEmpty(userDefault)) {
            userDefault = this.propertiesManager.updateWithPropertiesManagerValues(userDefault);
          }

          if (StringUtils.notEmpty(userPrompt)) {
            userPrompt = this.propertiesManager.updateWithPropertiesManagerValues(userPrompt);
          }

          // Static list defaults use the forms "LOV:name:", "LOV:all:" or "LOV:value:" followed by
          // entries; any other text starting with "LOV" is kept as it is and listed as entries.
          if (userDefault.startsWith("LOV")) {
            constants.Debug("---Begin Static LOV");
            boolean showLabel = true;
            // lovCnt gives each static list a distinct select id such as lov1 and lov2.
            lovCnt++;
            if (userDefault.startsWith("LOV:name:")) {
              showLabel = false;
              userDefault = userDefault.replace("LOV:name:", "");
            }
            else if (userDefault.startsWith("LOV:all:")) {
              userDefault = userDefault.replace("LOV:all:", "");
            }
            else {
              userDefault = userDefault.replace("LOV:value:", "");
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<label for=\"" + userProperty + "\">" + 
              userPrompt + ": </label><br>\n<select id=\"lov" + 
              lovCnt + "\" name=\"" + userProperty + "\">\n");

            List lovItems = StringUtils.makeStringToList(userDefault);

            lovLabel = "";
            lovValue = "";
            String entry = "";
            for (int i = 0; i < lovItems.size(); i++) {
              entry = lovItems.get(i).toString();
              if (StringUtils.notEmpty(entry)) {
                String[] namesArray = (String[])null;
                // Entry "Small=S" gives label Small and value S, entry "Small" gives Small for
                // both, and "a=b=c" splits into three parts, so the whole entry is used for both;
                // empty entries show "N/A".
                namesArray = entry.split("=", -1);
                if (namesArray.length == 2) {
                  lovLabel = namesArray[0];
                  lovValue = namesArray[1];
                }
                else if (namesArray.length == 1) {
                  lovLabel = namesArray[0];
                  lovValue = lovLabel;
                }
                else {
                  lovLabel = entry;
                  lovValue = entry;
                }
              }
              else {
                lovLabel = "N/A";
                lovValue = "N/A";
              }
              // Normally the option posts the value and shows the label; in "LOV:name:" mode they
              // swap, so "Small=S" posts "Small" and shows "S".
              if (showLabel)
                sb.append("<option value=\"" + lovValue + "\">" + 
                  lovLabel + "</option>\n");
              else {
                sb.append("<option value=\"" + lovLabel + "\">" + 
                  lovValue + "</option>\n");
              }
              constants.Debug("LOVS ENTRY:" + entry + "|" + 
                sb.toString());
            }
            sb.append("</select>\n<br>");

            template.setVariable("DA_PREREQ_INPUT", sb.toString(), true);
            template.addBlock("lovs");
          }
          else if (userProperty.startsWith("PREREQ")) {
            constants.Debug("---Begin PREREQ");
            preReqSelected = "";
            String requiredStr = "\" class=\"" + userDefault + 
              "\" multiple=\"multiple\" required>\n";
            if (subtype.indexOf("multi") < 0) {
              requiredStr = "\" class=\"" + userDefault + 
                "\" required>\n";
            }
            // Only the first PREREQ prompt gets its options filled by running the prereq command
            // here; later ones get a single "--" placeholder whose value is their prereq string.
            if (prereqCnt < 1) {
              prereqCnt++;
              promptsHTML = promptsHTML + "<label for=\"" + userProperty + 
                "\">" + userPrompt + 
                ": </label><br>\n<select id=\"prereq" + 
                prereqCnt + "\" name=\"" + 
                userProperty + requiredStr;
              Map preReqMap = buildPreReq(menu, userDefault);
              Iterator preReqIterator = preReqMap.entrySet().iterator();
              while (preReqIterator.hasNext()) {
                Map.Entry pair = (Map.Entry)preReqIterator.next();
                String setupKey = pair.getKey().toString();
                String setupValue = pair.getValue().toString();
                constants.Debug("PREREQ ENTRY:" + setupKey + " = " + 
                  setupValue);
                // Options whose key contains "select all" in any case are left out of the list.
                if (setupKey.toLowerCase().indexOf("select all") < 
                  0) {
                  promptsHTML = promptsHTML + 
                    "<option value=\"" + 
                    setupValue + "\">" + 
                    setupKey + "</option>\n";
                }
                // Removing entries as they are read empties only the map just built by
                // buildPreReq(), which nothing else holds.
                preReqIterator.remove();
              }

              promptsHTML = promptsHTML + "</select>\n<br>";
            }
            else {
              prereqCnt++;
              // substring(7) drops the first seven characters of the variable, so "PREREQ_DB"
              // shows as "DB" in the tooltip; this branch replaces promptsHTML instead of
              // appending to it.
              promptsHTML = "<div title=\"Input: " + 
                userProperty.substring(7) + 
                "\"><label for=\"" + 
                userProperty + 
                "\">" + 
                userPrompt + 
                ":</label><br>\n<select id=\"prereq" + prereqCnt + 
                "\" name=\"" + userProperty + 
                requiredStr + "  <option value=\"" + 
                userDefault + 
                "\">--</option>\n</select>\n<br> \n</div>";
            }

            template.setVariable("DA_PREREQ_INPUT", promptsHTML, true);

            template.addBlock("lovs");
          }
          else if (
            ((userProperty.startsWith("SAVE_ONCE")) || (userProperty.startsWith("SAVE_WALLET"))) && 
            (StringUtils.notEmpty(promptKeyValue)))
          {
            // value already stored, no prompt needed
          }
          else {
            // The "password" and "wallet" checks need the word past index 0: "Enter password"
            // matches at index 6, while a prompt beginning "Password" gives 0 and is not masked
            // unless its validation type is "password".
            if (("password".equals(subtype)) || 
              (userPrompt.toLowerCase().indexOf("password") > 0) || 
              (userProperty.toLowerCase().indexOf("wallet") > 0)) {
              template.setVariable("INPUT_TYPE", "password");
              template.setVariable("INPUT_NAME", "wal_" + userProperty);
              template.setVariable("PROMPT_TEXT", userPrompt);

              // Only REPEAT_WALLET inputs have their stored secret refilled into the password
              // field.
              if ((userProperty.startsWith("REPEAT_WALLET")) && 
                (StringUtils.notEmpty(promptKeyValue)))
                template.setVariable("INPUT_VALUE", promptKeyValue);
            }
            else if ((userProperty.startsWith("SAVE_REPEAT")) || 
              (userProperty.startsWith("SAVE_ONCE"))) {
              template.setVariable("INPUT_TYPE", "text");
              template.setVariable("INPUT_NAME", "usr_" + userProperty);
              if (StringUtils.notEmpty(promptKeyValue))
                template.setVariable("INPUT_VALUE", promptKeyValue);
              else {
                template.setVariable("INPUT_VALUE", userDefault);
              }
              template.setVariable("PROMPT_TEXT", userPrompt);
            }
            else {
              // Plain inputs keep their raw name, so storeParameters() puts them in the session
              // wallet.
              template.setVariable("INPUT_TYPE", "text");
              template.setVariable("INPUT_NAME", userProperty);
              template.setVariable("INPUT_VALUE", userDefault);
              template.setVariable("PROMPT_TEXT", userPrompt);
            }

            if (StringUtils.notEmpty(searchPatten)) {
              template.setVariable("INPUT_PATTERN", searchPatten, true);
            }
            else {
              template.setVariable("INPUT_PATTERN", "", true);
            }

            // requiredFlag is unboxed here, so a null from isRequired() throws and is caught
            // below.
            if (requiredFlag) {
              template.setVariable("REQUIRED", "required", true);
            }
            else {
              template.setVariable("REQUIRED", "", true);
            }

            template.addBlock("options");
          }
        }

        // The marker is added whenever the command has prompts, even if every prompt was skipped
        // or was a list.
        returnList.add("Command Prompts.");
      }
    } catch (Exception e) {
      // Failures are only printed as a stack trace; the template keeps whatever blocks were added
      // before the failure.
      e.printStackTrace();
    }
    constants.Debug("---End getCommandPrompts");
    return prereqCnt;
  }

  private String formatCurrentDate()
  {
    Date date = new Date();
    // Pattern gives month-day and hour:minute:second with no year.
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    return sdf.format(date);
  }

  /**
   * Copies submitted form fields into PropertiesManager. Fields with several values are joined
   * with commas, so db=A and db=B store "A,B"; empty values and any field starting with "frm_" are
   * skipped and values are trimmed. "wal_" fields go to the wallet when one is in use and to the
   * session wallet otherwise, "usr_" fields become user properties under the name without prefix,
   * and all other fields go to the session wallet.
   */
  private void storeParameters(HttpServletRequest Request)
  {
      String parmValue = "";
      String parmName = "";
      String[] parmValues = (String[])null;
      Enumeration parmNames = Request.getParameterNames();
      while (parmNames.hasMoreElements()) {
          parmName = (String) parmNames.nextElement();
          parmValues = Request.getParameterValues(parmName);
          if (parmValues.length > 1) {
              parmValue = StringUtils.makeArrayToString(parmValues, ",");
          }
          if (parmValues.length == 1) {
              parmValue = parmValues[0];
          }
          // Values of "wal_" fields are masked in the debug output.
          constants.Debug("##storeParameters:" + parmName + "= " + 
              (parmName.startsWith("wal_") ? "********" : parmValue));
          if ( (parmValue.length() > 0) && (!(parmName.startsWith("frm_")))) {
              String param = "";
              if (parmName.startsWith("wal_")) {
                  param = parmName.substring(4);
                  if (this.propertiesManager.isWalletUsed()) {
                      this.propertiesManager.addWalletProperty(param, parmValue.trim());
                  } else {
                      this.propertiesManager.addToSessionWallet(param, parmValue.trim());
                  }
              } else if (parmName.startsWith("usr_")) {
                  param = parmName.substring(4);
                  this.propertiesManager.addUserProperty(param, parmValue.trim());
              } else {
                  this.propertiesManager.addToSessionWallet(parmName, parmValue.trim());
              }
          }
      }

      return;
  }

  /**
   * Runs a command and writes its output as an HTML fragment with a link to its output file. The
   * command comes from frm_run_command and the menu from frm_current_xmlfile or, when that is
   * empty, the session's "menu_xml"; inputs are stored before the run so the command sees them.
   */
  private void runMenuCommand(HttpServletRequest Request, HttpServletResponse Response)
  {
    String cmd = "";
    String sInput = "";
    Map addtlParams = null;
    String paramValue = "";
    java.io.PrintWriter out = null;
    String menu = "";
    String msg = "";
    try {
      Response.setContentType("text/html; charset=utf-8");
      out = Response.getWriter();
      String this_command = Request.getParameter("frm_run_command");
      menu = Request.getParameter("frm_current_xmlfile");

      if (StringUtils.isEmpty(menu)) {
        menu = (String)Request.getSession(true).getAttribute("menu_xml");
      }
      if ((StringUtils.notEmpty(this_command)) && (StringUtils.notEmpty(menu)) && isKnownMenuFile(menu))
      {
        storeParameters(Request);
        constants.Debug("CALLING menu:" + menu + " CMD:" + this_command);
        StringBuilder sb = this.menuUtils.runDaCommand(menu, this_command, false);
        msg = sb.toString().trim();
        // The SUMMARY: and OUTPUT: markers in the output are wrapped in strong tags before the
        // text is escaped for output.
        msg = 
          msg.replace("SUMMARY:", "<strong>SUMMARY:</strong>");
        msg = msg.replace("OUTPUT:", "<strong>OUTPUT:</strong>");

        constants.Debug("Command Output:" + msg);

        // rootUrl has to be set before rewriteCollectedPaths(), which builds its links from this
        // field.
        this.rootUrl = ServletUtilities.getContextUrl(Request);
        logger.info("rootURL:" + this.rootUrl);

        if (msg.contains("_COLLECTED")) {
          msg = rewriteCollectedPaths(msg);
        }
        String sFile = "";

        // When "sr_uploads" appears past the start of the output, the link points at the
        // sr_uploads folder; otherwise at the spool file named from the menu file, the command and
        // the session key date, e.g. menu "menus/os.xml" with command "os_101" gives "os_os_101_"
        // plus the date and ".html".
        if (msg.indexOf("sr_uploads") > 0) {
          sFile = this.propertiesManager.getOutputDirectory() + fileSeparator + 
            "output" + fileSeparator + "sr_uploads";
        }
        else {
          File f = new File(menu);
          String sFilePrefix = f.getName().replace(".xml", "");

          sFile = sFilePrefix + "_" + this_command + "_" + 
            this.propertiesManager.getSESSION_KEY_DATE() + ".html";

          sFile = this.propertiesManager.getOutputDirectory() + fileSeparator + 
            "spool" + fileSeparator + sFile;
        }

        String redirect = "";
        String slash = "/";
        if (new File(sFile).exists()) {
          // On Windows the backslashes in the link target become forward slashes so the viewer URL
          // holds a usable path; the visible text keeps the native form.
          if (Constants.isWindows) {
            String tmpFile = sFile.replaceAll("\\\\", "/");
            redirect = 
              "<div class=\"redirect_output\">View Output File (New Tab): <a href=\"" + 
              this.rootUrl + "/viewer/" + slash + tmpFile + 
              "?view=details\" target=\"_blank\" style=\"target-new: tab;\"> " + 
              sFile + "</a></div>";
          }
          else {
            redirect = 
              "<div class=\"redirect_output\">View Output File (New Tab): <a href=\"" + 
              this.rootUrl + "/viewer/" + slash + sFile + 
              "?view=details\" target=\"_blank\" style=\"target-new: tab;\"> " + 
              sFile + "</a></div>";
          }

        }
        else
        {
          // When the expected file does not exist the link points at the spool directory instead.
          String tempFile = this.propertiesManager.getOutputDirectory() + 
            fileSeparator + "spool";
          String tmpFile = tempFile.replaceAll("\\\\", "/");
          redirect = 
            "<div class=\"redirect_output\">No Output File Created (New Tab): <a href=\"" + 
            this.rootUrl + "/viewer/" + slash + tmpFile + 
            "?view=details\" target=\"_blank\" style=\"target-new: tab;\"> " + 
            tempFile + "</a></div>";

        }

        String msg1 = HtmlEscape.escapeOutput(msg);
        out.println(redirect + "<hr width=\"100%\"><br>");
        out.println(msg1);
      }
      else {
        // An empty command, missing menu or menu rejected by isKnownMenuFile() returns only this
        // error text.
        out.println("ERROR: Invalid parameters!");
      }
    } catch (MalformedURLException e) {
      logError("DA_00003", 
        new Object[] { 
        "Menu Command Processing Error: Menu File=" + 
        menu }, 
        null, 
        null, 
        e, Boolean.valueOf(false));
    }
    catch (IOException e) {
      logError("DA_00003", 
        new Object[] { 
        "Menu Command Processing Error: Menu File=" + 
        menu }, 
        null, 
        null, 
        e, Boolean.valueOf(false));
    }

    out.close();
  }

  /**
   * Replaces each output line starting with DA_DIR_COLLECTED or DA_FILE_COLLECTED and holding "="
   * by a viewer link to the path after the first "="; other lines are kept trimmed. For
   * "DA_FILE_COLLECTED=/tmp/x.zip" the link targets rootUrl + "/viewer//" + "/tmp/x.zip" with
   * view=list.
   */
  private String rewriteCollectedPaths(String str)
  {
    String path = "";
    String line = "";
    String collected = "";
    StringBuilder rewrite = new StringBuilder();
    String[] namesArray = (String[])null;
    Scanner input = new Scanner(str);
    while (input.hasNextLine()) {
      line = input.nextLine().trim();
      if (((line.startsWith("DA_DIR_COLLECTED")) || 
        (line.startsWith("DA_FILE_COLLECTED"))) && (line.contains("="))) {
        constants.Debug("Found _COLLECTED:" + line);
        namesArray = line.split("=");
        if (namesArray.length > 1) {
          path = namesArray[1];
          constants.Debug("Found Path:" + path);

          // A path containing "rda" past index 0 whose folder holds RDA__start.htm is pointed at
          // that start page.
          if ((path.indexOf("rda") > 0) && (new File(path + fileSeparator + "RDA__start.htm").exists())) {
            path = path + fileSeparator + "RDA__start.htm";
          }

          // A path containing "RDA_" past index 0 becomes parent/parent-name/RDA__start.htm; since
          // the previous step's result contains "RDA_", "/out/rda1" ends up as
          // "/out/rda1/rda1/RDA__start.htm".
          if (path.indexOf("RDA_") > 0) {
            File temp = new File(path);
            String parent = temp.getParent();
            File temp1 = new File(parent);
            parent = temp1.getName();
            path = temp.getParent() + fileSeparator + parent + fileSeparator + "RDA__start.htm";
          }

          if (Constants.isWindows)
          {
            path = path.replaceAll("\\\\", "/");
          }

          line = 
            "<div class=\"redirect_output\">" + namesArray[0] + 
            "= <a href=\"" + this.rootUrl + "/viewer//" + path + 
            "?view=list\" target=\"_blank\" style=\"target-new: tab;\"> " + 
            path + "</a></div>";
        }
      }

      rewrite.append(line + "\n");
    }
    constants.Debug("Returning Path:" + rewrite.toString());

    return rewrite.toString();
  }

  /**
   * Renders one menu level as radio options from the menu page template. menu_text is split before
   * every "(", so "Choose:\n(1) Disk\n(B) Back" gives the heading "Choose:\n" and the items "(1)
   * Disk\n" and "(B) Back"; the text between the parentheses is the option key and what follows is
   * its label.
   */
  public void showMenu(HttpServletRequest Request, HttpServletResponse Response, Map menuMapping, Hashtable menu, String menuFile, String lastMenu, String menuType)
    throws ServletException, IOException
  {
    String output = "";
    String sError = "";
    String title = "Diagnostic Assistant - Display Menu";
    Response.setContentType("text/html; charset=utf-8");
    java.io.PrintWriter out = Response.getWriter();
    String menuBar = ServletUtilities.header(Request, 
      ServletUtilities.Tabs.MENUS, 
      title, 
      "", 
      "", 
      "");
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    String today = sdf.format(date);
    String menuTitle = (String)menu.get("menu_title");
    String menuText = (String)menu.get("menu_text");
    String[] namesArray = new String[2];
    try
    {
      namesArray = menuText.split("(?=[(])");
      constants.Debug("TOP PART:" + namesArray[0]);
    }
    catch (Exception localException) {
    }
    String part1 = namesArray[0];
    // A heading shorter than three characters is replaced by a fixed prompt; newlines and "#" in
    // the heading become HTML line breaks.
    if (part1.length() < 3) {
      part1 = "Please a select problem category:\n";
    }
    menuText = part1.replaceAll("(\r\n|\n|#)", "<br />");
    String helpText = (String)menu.get("menu_help");

    try {
      File template_source = new File(ServletUtilities.menuPage);
      MiniTemplator.Builder builder = new MiniTemplator.Builder();

      MiniTemplator template = builder.build(template_source.toURI().toURL());

      template.setVariable("TITLE", menuTitle);
      template.setVariable("DATE", today);

      template.setVariable("MENU_TEXT", menuText);
      template.setVariable("HELP_TEXT", helpText);
      template.setVariable("MENU_TYPE", menuType);

      template.setVariable("MENU_FILE", escapeAttr(menuFile));
      template.setVariable("LAST_MENU", escapeAttr(lastMenu));
      template.setVariable("CUSTOM_JS", "$('.helpBtn').hide();", true);

      String button = "<a role=\"button\" class=\"btn btn-primary btn-sm\" href=\"#\" id=\"backLink\"><span class=\"glyphicon glyphicon-circle-arrow-left\">&nbsp;</span>Back</a>&nbsp;&nbsp;";
      template.setVariable("BUTTONS", button);

      String menuValue = "";
      String displayValue = "";
      String menuKey = "";
      String cmdValue = "";
      for (int i = 1; i < namesArray.length; i++) {
        menuKey = 
          namesArray[i].substring(namesArray[i].indexOf("(") + 1, namesArray[i].indexOf(")"));
        // Splitting on the parenthesised key leaves the label as the second piece; when nothing
        // follows the key there is no second piece and the label becomes "menu:TBD".
        String[] cmdKey = namesArray[i].split("\\(.+\\)");
        try {
          cmdValue = cmdKey[1].trim();
        } catch (ArrayIndexOutOfBoundsException e) {
          cmdValue = "menu:TBD";
        }

        String tmpMenuKey = "";

        // Keys H, Q and E in any case produce no option; B or M switch the buttons to Back plus
        // Main Menu.
        if ((!menuKey.equalsIgnoreCase("H")) && 
          (!menuKey.equalsIgnoreCase("Q")) && 
          (!menuKey.equalsIgnoreCase("E")))
        {
          if ((menuKey.equalsIgnoreCase("B")) || 
            (menuKey.equalsIgnoreCase("M"))) {
            button = "<a role=\"button\" class=\"btn btn-primary btn-sm\" href=\"#\" id=\"backLink\"><span class=\"ui-button-text glyphicon glyphicon-circle-arrow-left\">&nbsp;</span>Back</a>&nbsp;&nbsp;<a role=\"button\" class=\"btn btn-primary btn-sm\" href=\"#\" id=\"mainMenuLink\"><span class=\"ui-button-text glyphicon glyphicon-list-alt\">&nbsp;</span>Main Menu</a>";

            template.setVariable("BUTTONS", button);
          }
          else {
            // findMenuValue() returns "name:value" for the key; when it returns "" or a string
            // without a colon no option is rendered.
            String menuOption = findMenuValue(menuMapping, menuKey);

            String[] findCommand = menuOption.split(":");
            if (findCommand.length > 1)
            {
              template.setVariable("OPTION_NAME", findCommand[0]);
              template.setVariable("OPTION_VALUE", findCommand[1]);
              // Letter keys are shown directly in front of the label, so key "A" with label "All"
              // shows "AAll", while numeric keys show only the label.
              if (Pattern.matches("[a-zA-Z]+", menuKey))
                template.setVariable("OPTIONTEXT", menuKey + 
                  cmdValue);
              else {
                template.setVariable("OPTIONTEXT", cmdValue);
              }
              template.setVariable("RADIO_ID", menuKey);

              template.addBlock("menus");
            }
          }
        }
      }

      output = template.generateOutput();
    }
    catch (MalformedURLException e) {
         logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    catch (IOException e) {
         logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    out.println(menuBar + output);

    out.close();

    return;
  }

  /**
   * Searches the map's entries from last to first, ignoring case, and returns the first match's
   * value or "" when none matches; with keys like "a" and "A" the one later in iteration order
   * wins.
   */
  private static String findMenuValue(Map map, String searchKey)
  {
    String returnValue = "";
    List mapKeys = new ArrayList(map.entrySet());
    ListIterator scrambledList = mapKeys.listIterator(map.size());
    while (scrambledList.hasPrevious()) {
      Map.Entry entry = (Map.Entry)scrambledList.previous();
      if (searchKey.equalsIgnoreCase((String)entry.getKey())) {
        returnValue = (String)entry.getValue();
        break;
      }
    }
    return returnValue;
  }

  /**
   * Lists menus as radio options in the menu page template, posted back as s_menu_file to the
   * da_menu branch of doGet(). An empty type shows the active menu list; any other type scans
   * DA_HOME/menus (keys "menus/" plus file, sorted, two collection-map files left out) and
   * DA_OUTPUT/menus (keys "output/menus/" plus file), shown in a separate custom section. Titles
   * are cut to 50 characters on a word boundary and followed by the file name.
   */
  public void showAvailableMenus(HttpServletRequest Request, HttpServletResponse Response, String type, Boolean collectionMode)
    throws ServletException, IOException
  {
    int RID = 0;
    int custRID = 0;
    String output = "";
    String sMenuTitle = "";
    String sXmlMenuFile = "";
    String sCurrentXmlFile = "";
    Map activeMenus = new LinkedHashMap();
    Map customMenus = new LinkedHashMap();
    ArrayList catCnts = new ArrayList();
    String nfMsg = "Please select a DA target menu:";
    String helpText = 
      "This pages displays available target diagnostic menus. Based on what products were discovered by Diagnostic Assistant.";
    String title = "Diagnostic Assistant - Active Target Menus";
    propertiesManager.setUI_TYPE("web");

    Response.setContentType("text/html; charset=utf-8");
    java.io.PrintWriter out = Response.getWriter();
    try
    {
      if (StringUtils.isEmpty(type)) {
        activeMenus = this.propertiesManager.getActiveMenuList();
      } else {
        title = "Diagnostic Assistant - Available Default Target Menus";

        List xmlMenus = FileUtils.listFilesWithinFolderByExt(new File(Constants.DA_HOME + fileSeparator + "menus"), false, ".xml");

        Collections.sort(xmlMenus);
        String defaultMenus = "";
        String menu = "";
        for (int i = 0; i < xmlMenus.size(); i++) {
          defaultMenus = ((String)xmlMenus.get(i)).toString();

          constants.Debug("DEFAULT MENU FILE:" + defaultMenus);

          menu = "menus" + fileSeparator + defaultMenus;
          sMenuTitle = readMenuTitle(menu);
          sMenuTitle = 
            StringUtils.truncateOnWord(sMenuTitle, 50) + " ( " + 
            defaultMenus + " )";
          // Files starting with "asr_error_collection_map" or "da_collection_map" are never
          // offered as menus.
          if ((!defaultMenus.startsWith("asr_error_collection_map")) && (!defaultMenus.startsWith("da_collection_map")))
            activeMenus.put(menu, sMenuTitle);
        }
        List customMenuFiles = 
          FileUtils.listFilesWithinFolderByExt(new File(Constants.DA_OUTPUT + fileSeparator + "menus"), false, ".xml");

        if (customMenuFiles.size() > 0) {
          custRID = 1;
          Collections.sort(customMenuFiles);
          for (int i = 0; i < customMenuFiles.size(); i++) {
            defaultMenus = ((String)customMenuFiles.get(i)).toString();

            constants.Debug("CUSTOM MENU FILE:" + defaultMenus);

            menu = "output" + fileSeparator + "menus" + fileSeparator + defaultMenus;
            sMenuTitle = readMenuTitle(menu);
            customMenus.put(menu, StringUtils.truncateOnWord(sMenuTitle, 50) + " ( " + defaultMenus + " )");
          }
        }
      }

      // Collection mode replaces the list with only those active menus whose file holds more than
      // one "<category" section, and records each section count in catCnts.
      if (collectionMode.booleanValue())
      {
        int tmpCnt = 0;
        int basicCnt = 0;
        String catDesc = "";
        title = "Diagnostic Assistant - Active Problem Category Menus";
        int first_level_cat = 0;
        int strBeg = 50;
        int strEnd = 500;

        Map menuList = this.propertiesManager.getActiveMenuList();

        Map catMenusList = new LinkedHashMap();

        for (Map.Entry menu : (Set<Map.Entry>) menuList.entrySet()) {
          sCurrentXmlFile = (String)menu.getKey();
          constants.Debug("Checking Active Menus Menu for categories: " + sCurrentXmlFile);
          try
          {
            first_level_cat = FileUtils.countSections(new File(sCurrentXmlFile), "<category", "</category>", 
              strBeg, strEnd);
            constants.Debug(" ... First Level Category Count: " + 
              first_level_cat + " menu: " + sCurrentXmlFile);
          } catch (IOException e) {
            first_level_cat = 0;
            constants.Debug(" ... IO issue getting cat.count checking Active Menus Menu: " + sCurrentXmlFile);
          }

          if (first_level_cat > 1) {
            tmpCnt++;

            catDesc = (String)menu.getValue();
            constants.Debug("...OK: adding to catMenuList " + 
              catDesc + " desc: " + catDesc);
            catCnts.add(Integer.valueOf(first_level_cat));
            catMenusList.put(sCurrentXmlFile, catDesc);
          }

        }

        activeMenus = catMenusList;
        constants.Debug(" catMenusList SIZE: " + catMenusList.size());
        constants.Debug(" catCounts. SIZE: " + catCnts.size());
      }
    }
    catch (Exception e) {
      logError("DA_00003", new Object[] { "Menu Listing error" }, null, null, e, Boolean.valueOf(false));
    }

    String menuBar = ServletUtilities.header(Request, 
      ServletUtilities.Tabs.MENUS, 
      title, 
      "", 
      "", 
      "");
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    String today = sdf.format(date);
    try
    {
      File template_source = new File(ServletUtilities.menuPage);
      MiniTemplator.Builder builder = new MiniTemplator.Builder();
      MiniTemplator template = builder.build(template_source.toURI().toURL());
      template.setVariable("TITLE", title);
      template.setVariable("DATE", today);
      template.setVariable("BUTTONS", "");
      template.setVariable("MENU_TEXT", nfMsg);
      template.setVariable("HELP_TEXT", helpText);
      template.setVariable("MENU_TYPE", "da_menu");
      template.setVariable("MENU_FILE", "");
      template.setVariable("LAST_MENU", "");

      // Options are numbered from 1 in the map's order, which is insertion order for the
      // LinkedHashMaps built above.
      for (Map.Entry menu : (Set<Map.Entry>) activeMenus.entrySet()) {
        RID++;
        sXmlMenuFile = (String)menu.getKey();
        sMenuTitle = (String)menu.getValue();
        template.setVariable("OPTION_NAME", "s_menu_file");
        template.setVariable("OPTION_VALUE", sXmlMenuFile.toString());
        template.setVariable("OPTIONTEXT", sMenuTitle.toString());
        template.setVariable("RADIO_ID", RID);
        template.addBlock("menus");
      }

      // custRID is set only in folder-scan mode with at least one custom file, so only then is the
      // custom section revealed by its script.
      if (custRID != 0) {
        template.setVariable("CUSTOM_MENU_TEXT", "Custom Menus List:");
        template.setVariable("CUSTOM_JS", "$('#customMenus').removeClass('hide');");

        int custCnt = 0;
        for (Map.Entry menu : (Set<Map.Entry>) customMenus.entrySet()) {
          custCnt++;
          sXmlMenuFile = (String)menu.getKey();
          sMenuTitle = (String)menu.getValue();
          template.setVariable("OPTION_NAME", "s_menu_file", true);
          template.setVariable("OPTION_VALUE", sXmlMenuFile.toString(), true);
          if (collectionMode.booleanValue()) {
            template.setVariable("OPTIONTEXT", 
              sMenuTitle.toString() + 
              "  [" + 
              catCnts.get(custCnt) + "]", true);
          }
          else
            template.setVariable("OPTIONTEXT", sMenuTitle.toString(), true);
          template.setVariable("RADIO_ID", custCnt);
          template.addBlock("custom");
        }

      }

      output = template.generateOutput();
    }
    catch (MalformedURLException e) {
          logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    catch (IOException e) {
          logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    } catch (Exception e) {
          logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    out.println(menuBar + output);
    out.close();

    return;
  }

  /**
   * Finds commands across the active menus and the .xml files in DA_OUTPUT/menus whose menu, title
   * or description match the search text. The text is converted to a regex by makeRegexSearch and
   * uppercased, and fields are uppercased and must match as a whole. Each hit is keyed
   * "command_menu|file", e.g. "os_101|menus/os.xml", and posted back as run_command.
   */
  public void searchMenuCommand(HttpServletRequest Request, HttpServletResponse Response, String sFiltertext)
    throws ServletException, IOException
  {
    String output = "";
    // ConcurrentHashMap does not keep insertion order, so results are not listed in file or
    // command order; a command matched twice in one file is listed once.
    Map activeTargets = new ConcurrentHashMap();
    new ArrayList();
    String nfMsg = "Please select a command to run:";
    String helpText = 
      "This pages displays available target Diagnostic Assistant Commands based your Search critera. It limits the results by what Targets/products were discovered by Diagnostic Assistant. It search the command name, title and description fields. Note: % (to see all commands)";
    String title = "Diagnostic Assistant - Search DA Target Menus";
    propertiesManager.setUI_TYPE("web");

    Response.setContentType("text/html; charset=utf-8");
    java.io.PrintWriter out = Response.getWriter();
    try
    {
      if (StringUtils.notEmpty(sFiltertext))
      {
        List oldTargetList = new ArrayList(this.propertiesManager.getActiveMenuList().keySet());
        List searchTargetList = FileUtils.listFilesWithinFolderByExt(new File(Constants.DA_OUTPUT + fileSeparator + "menus"), Boolean.valueOf(true), ".xml");

        oldTargetList.addAll(searchTargetList);
        String wildCard = StringUtils.makeRegexSearch(sFiltertext).toUpperCase();
        constants.Debug("searchMenuCommand filterType:" + wildCard);

        DaCliMenuObj daMenuObj = null;
        logger.finer("### ActiveTargets Size:" + oldTargetList.size());
        for (int i = 0; i < oldTargetList.size(); i++) {
          daMenuObj = new DaCliMenuObj();

          constants.Debug("setupMenuFile: " + 
            (String)oldTargetList.get(i));
          daMenuObj.setupMenuFile((String)oldTargetList.get(i));

          Hashtable thisCommand = new Hashtable();
          if ((daMenuObj != null) && (daMenuObj.getCommands() != null))
            for (int n = 0; n < daMenuObj.getCommands().size(); n++) {
              thisCommand = (Hashtable)daMenuObj.getCommands().get(n);

              String sCmdTitle = (String)thisCommand.get("command_title");
              String sTmpTitle = sCmdTitle == null ? "" : sCmdTitle;

              String sMenu = (String)thisCommand.get("command_menu");
              String sTmpMenu = sMenu == null ? "" : sMenu;

              String sCmdDesc = (String)thisCommand.get("command_descr");
              String sTmpDesc = sCmdDesc == null ? "" : sCmdDesc;
              if ((sTmpMenu.toUpperCase().matches(wildCard)) || 
                (sTmpTitle.toUpperCase().matches(wildCard)) || 
                (sTmpDesc.toUpperCase().matches(wildCard))) {
                activeTargets.put(thisCommand.get("command_menu") + "|" + 
                  (String)oldTargetList.get(i), 
                  thisCommand.get("command_menu") + " - " + 
                  thisCommand.get("command_title").toString());
              }
            }
        }
      }
      else
      {
        // An empty search runs nothing and only prefills the search box with "os_101".
        sFiltertext = "os_101";
      }
    }
    catch (Exception e)
    {
    	logError("DA_00003", new Object[] { "Issues during searching command" }, null, null, e, Boolean.valueOf(false));
    }

    String menuBar = ServletUtilities.header(Request, 
      ServletUtilities.Tabs.MENUS, 
      title, 
      "", 
      "", 
      "");
    Date date = new Date();
    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    String today = sdf.format(date);
    // the search text is written back into an HTML attribute
    String safeFilterText = sFiltertext.replace("&", "&amp;").replace("\"", "&quot;")
      .replace("<", "&lt;").replace(">", "&gt;");
    String sTempBox = "<label for=\"find_command\">Please enter name of the command to Find and Run:</label>\n<input id=\"find_command\" name=\"find_command\" class=\"search input-medium\" value=\"" + 
      safeFilterText + "\" title=\"Enter name of a DA command to find:\" type=\"\">";

    String sSearchButton = "<button id=\"searchMenus\" class=\"btn daButton\"><span style=\"text-decoration:underline;\">S</span>earch Menus</span></button>";

    // With no hits, the heading tells the user nothing matched.
    if (activeTargets.size() < 1) {
      nfMsg = "No matching command was found!";
    }
    try {
      File template_source = new File(ServletUtilities.commandPage);
      MiniTemplator.Builder builder = new MiniTemplator.Builder();

      MiniTemplator template = builder.build(template_source.toURI().toURL());
      template.setVariable("TITLE", title);
      template.setVariable("DATE", today);
      template.setVariable("SEARCH_BOX", sTempBox);
      template.setVariable("BUTTONS", sSearchButton, true);
      template.setVariable("MENU_TEXT", nfMsg);
      template.setVariable("HELP_TEXT", helpText);
      template.setVariable("MENU_TYPE", "search_menus");
      template.setVariable("MENU_FILE", "", true);
      template.setVariable("LAST_COMMAND", "", true);
      String option = "";
      int RID = 0;
      String MAP_KEY = "";
      for (Iterator iterator = activeTargets.keySet().iterator(); iterator.hasNext(); ) {
        RID++;
        MAP_KEY = "";
        Object key = iterator.next();
        Object value = activeTargets.get(key);
        MAP_KEY = key.toString();
        // The file part after the first "|" is shown in brackets after the command text.
        String sTarget1 = MAP_KEY.substring(MAP_KEY.indexOf("|") + 1);

        template.setVariable("OPTION_TYPE", "fnd_command", true);
        template.setVariable("OPTION_NAME", "run_command");
        template.setVariable("OPTION_VALUE", MAP_KEY);
        template.setVariable("OPTIONTEXT", 
          value.toString() + " (" + sTarget1 + ")");
        template.setVariable("RADIO_ID", RID);
        template.addBlock("options");
      }
      output = template.generateOutput();
    }
    catch (MalformedURLException e) {
        logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }
    catch (IOException e) {
        logError("DA_00003", new Object[] { "Template File Error" }, null, null, e, Boolean.valueOf(false));
    }

    out.println(menuBar + output);

    out.close();

    return;
  }

  /**
   * Escapes "&" first so the entities added afterwards are not escaped again; for example a"<b
   * becomes a&quot;&lt;b, and null becomes "".
   */
  private static String escapeAttr(String s) {
    if (s == null)
      return "";
    return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
      .replace("<", "&lt;").replace(">", "&gt;");
  }

  /** A menu file of DA_HOME's menus or output trees, the output directory, or the active (and custom) menus list */
  private boolean isKnownMenuFile(String menuFile) throws IOException {
    // Canonical paths resolve ".." and links before comparing, and the trailing separator keeps a
    // sibling such as DA_HOME/menus2 from passing as DA_HOME/menus; relative paths resolve against
    // the process working directory, while the active list check uses the string as given.
    String path = new File(menuFile).getCanonicalPath();
    return path.startsWith(new File(Constants.DA_HOME, "menus").getCanonicalPath() + fileSeparator)
      || path.startsWith(new File(Constants.DA_HOME, "output").getCanonicalPath() + fileSeparator)
      || path.startsWith(new File(propertiesManager.getOutputDirectory()).getCanonicalPath() + fileSeparator)
      || propertiesManager.getActiveMenuList().containsKey(menuFile);
  }

  /**
   * Parses the menu file, resolved against the working directory, and returns its header title, or
   * "N/A" when the title is empty or parsing fails, the failure being logged.
   */
  private String readMenuTitle(String menuFile) {
    DaCliMenuObj daMenuObj = null;
    String menuTitle = "";
    try {
      daMenuObj = new DaCliMenuObj(new File(menuFile).getAbsolutePath());
      menuTitle = daMenuObj.getHeader().getTitle();
      menuTitle = StringUtils.isEmpty(menuTitle) ? "N/A" : menuTitle;
    }
    catch (Exception e) {
        logError("DA_00003", new Object[] { "Menu Parse error" }, null, null, e, Boolean.valueOf(false));
        menuTitle = "N/A";
    }
    return menuTitle;
  }
}
