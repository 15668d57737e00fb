/*
 * Loads a menu definition in XML, from a readable file path, an http location or a string, into
 * lists of hashtables for menus, commands and content entries, plus a Header built from the header
 * tags, and then answers lookups over those lists. A setup call (setupMenuFile, setupMenuXml or
 * the file constructor) must come first: it parses into the shared domDocument, and
 * setupMenuArrays fills the menus, commands and contents lists that getMenu, getCommand,
 * getContent, the tree builders and the category filters read. When a setup step fails it sets
 * validMenuFile to false and leaves a message in xmlFileErrors. The inner Command, Menu, Content,
 * Header and Prompt classes each wrap one parsed entry, and Command reads its prompts back from
 * the shared document.
 */
package oracle.sysman.da.model;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sysman.da.utils.DaCliMenuUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DaCliMenuObj {
  private ArrayList menus = null;
  private ArrayList commands = null;
  private ArrayList contents = null;
  /**
   * Overwritten by getCategoryKeys and getAllCategories with the result of getAllElements; those
   * methods read it by the keys "1", "2", ... and by "<id>.title" and "<id>.description".
   */
  private Map categoryMap = new LinkedHashMap<String, String>();
  
  private ArrayList commandHistory = null;
  /**
   * Set by every getCommand call, including the ones made inside getTreeXml, getMapData and
   * getDiagnosticModules, so it names the last lookup rather than the last command the user chose.
   */
  private String lastCommand = "";
  private String lastMenu = "";
  private File currentFile;
  /**
   * Result of the latest setup step; callers check it through isValidMenuFile after a constructor
   * or setup call.
   */
  private boolean validMenuFile = false;
  private boolean xmlLoaded = false;
  /**
   * Holds only the latest message: each setXmlFileErrors call replaces the previous text, so an
   * earlier failure can be hidden by a later one.
   */
  private String xmlFileErrors = "";
  /**
   * Shared parse result: getCommandPrompts evaluates its XPath against this document, so a Command
   * built after a later setup call reads prompts from the newer document.
   */
  private org.w3c.dom.Document domDocument = null;
  private DaCliMenuUtil menuUtil = null;
  /**
   * Created at field initialization so that parseHeader can call setup on an existing object;
   * every later parse reuses this same instance instead of making a new one.
   */
  private Header header = createHeaderObj();

  /**
   * Leaves menus, commands and contents null; a setup method must run before any lookup or tree
   * builder is used.
   */
  public DaCliMenuObj() {
    menuUtil = new DaCliMenuUtil();
  }

  /**
   * True only for a non-null string with at least one non-whitespace character, so null, "" and "
   * " all give false.
   */
  public static boolean notEmpty(String field) {
    if (field != null && field.trim().length() > 0) {
      return true;
    } else {
      return false;
    }
  } 
  /**
   * Parses the file at once; construction does not report failure, so callers must check
   * isValidMenuFile and getXmlFileErrors afterwards.
   */
  public DaCliMenuObj(String xmlfile) {
    menuUtil = new DaCliMenuUtil();
    setupMenuFile(xmlfile);
  }

  /**
   * Menu, Command, Content, Header and Prompt are inner classes that need an enclosing instance,
   * so code outside builds them through these factory methods.
   */
  public Menu createMenuObj() {
    return new Menu();
  }

  public Menu createMenuObj(Hashtable menu) {
    return new Menu(menu);
  }

  public Command createCommandObj() {
    return new Command();
  }

  /**
   * The Command constructor also calls getCommandPrompts on this object, so the command's prompts
   * come from this object's loaded document.
   */
  public Command createCommandObj(Hashtable command) {
    return new Command(command);
  }

  public Prompt createPromptObj() {
    return new Prompt();
  }

  public Header createHeaderObj() {
    return new Header();
  }

  public Header getHeader() {
    return this.header;
  }

  public Category createCategoryObj() {
    return new Category();
  }

  public Category createCategoryObj(String name, String title, String description, int version) {
    return new Category(name, title, description, version);
  }

  public Content createContentObj() {
    return new Content();
  }

  public Content createContentObj(Hashtable content) {
    return new Content(content);
  }

  /**
   * Rereads the current file from disk instead of returning the parsed document, and returns ""
   * when it cannot be read, for example when currentFile was set from an http location that is not
   * a local file.
   */
  public String getXml() {
    String xml = "";
    File f = getCurrentFile();
    if (f.canRead()) {
      xml = DaCliMenuUtil.readFile(f.getAbsolutePath());
    }
    return xml;
  }

  /**
   * Returns and stores in validMenuFile whether the menu file parsed and its menus loaded; a path
   * is accepted when it is readable as a local file or starts with "http".
   */
  public boolean setupMenuFile(String xmlfile) {
    boolean okValidMenuFile = true;
    File menu_file = new File(xmlfile);
    if (menu_file.canRead() || xmlfile.startsWith("http")) {
      // Set before parsing so that error messages built inside setupMenuArrays can name the file.
      setCurrentFile(menu_file);
      try {
        domDocument = menuUtil.getDomDocument(xmlfile);
      } catch (Exception e) {
        okValidMenuFile = false;
        validMenuFile = okValidMenuFile;
        // A parser error whose message mentions accessExternalDTD, the JAXP setting that governs
        // loading external DTDs, gets its own message; every other parse error gets the generic
        // one.
        if (e.getMessage().contains("accessExternalDTD")) {
          setXmlFileErrors("XXE not allowed: " +  e.getMessage());
        } else {
          setXmlFileErrors("Invalid parsing xml file: " + xmlfile);
        }
        // Returns before setupMenuArrays, so menus, commands and contents from any earlier load
        // stay in place.
        return okValidMenuFile;  
      }
      // On a good parse, validity is decided by whether the menus, commands and contents could be
      // extracted.
      okValidMenuFile = setupMenuArrays(domDocument);
    } else {
      okValidMenuFile = false;
      setXmlFileErrors("Could not read xml file: " + xmlfile);
    }
    // Stored here as well so isValidMenuFile agrees with the value returned.
    validMenuFile = okValidMenuFile;
    return okValidMenuFile;
  }

  /**
   * Extracts the menus first and loads commands, contents and the header only when at least one
   * menu was found; a document with zero menus yields false and the message "Menus are empty".
   */
  public boolean setupMenuArrays(org.w3c.dom.Document domDocument) {
    try {
      // Menus use getMenuElements while commands and contents use getElements; a
      // NullPointerException from the menu step gets its own message, separate from other
      // exceptions.
      menus = menuUtil.getMenuElements(domDocument, "/menus/menu/*");
      validMenuFile = true;
    } catch (java.lang.NullPointerException n) {
      validMenuFile = false;
      setXmlFileErrors("Invalid parsing of menus in xml file: " + getCurrentFile().getName());
    } catch (Exception e1) {
      validMenuFile = false;
      setXmlFileErrors("Unknown Error Parsing Menu: " + getCurrentFile().getName());
    }
    // MUST ONLY LOAD COMMANDS TO ARRAY IF MENUS ARRAY HAS AN OK SIZE !!!
    if (validMenuFile && menus != null && menus.size() >= 1) {
      // load the commands from the file.
      try {
        // get list of commands elements parent tags
        commands = menuUtil.getElements(domDocument, "/menus/commands/command/*");
        // An empty or null commands list does not change validMenuFile here; only an exception in
        // this step marks the file invalid.
        if (validMenuFile && commands != null && commands.size() > 0) {
          validMenuFile = true;
        }

      } catch (Exception e2) {
        // A command failure makes the result false, but contents and the header are still parsed
        // below.
        validMenuFile = false;
        // When no readable current file exists, as after setupMenuXml, the message says an XML
        // string was used instead of naming a file.
        String wasUsed = "Using Xml String";
        if (getCurrentFile() != null && getCurrentFile().exists()) {
          wasUsed = getCurrentFile().getName();
        }
        setXmlFileErrors("Invalid parsing of commands in xml file: " + wasUsed);
      }
      try {
        // get list of contents elements parent tags
        contents = menuUtil.getElements(domDocument, "/menus/data/content/*");
      } catch (Exception e3) {
        String wasUsed = "Using Xml String";
        if (getCurrentFile() != null && getCurrentFile().exists()) {
          wasUsed = getCurrentFile().getName();
        }
        setXmlFileErrors("Invalid parsing of contents in xml file: " + wasUsed);
      }

      // The header is parsed only on this path, so a document whose menus fail keeps the header
      // from any earlier load.
      header = parseHeader();

      // at this point we have loaded menus, commands, and contents.
      return validMenuFile;
    }
    //quit with an error
    setXmlFileErrors("Menus are empty: " + getCurrentFile().getName());
    return false;
  }

  /**
   * Parses menu XML given as a string; strings shorter than two characters are rejected before
   * parsing, with their length (0 for null) placed in the message.
   */
  public boolean setupMenuXml(String xmlin) {
    if (xmlin == null || xmlin.length() < 2) {
      validMenuFile = false;
      setXmlFileErrors("Null menu xml provided or size < 200 bytes inputed xml string size:  " + (xmlin == null ? 0 : xmlin.length()));
      return validMenuFile;
    }
    try {
      // currentFile is not changed here, so later messages and Header.report may still name a file
      // loaded earlier.
      domDocument = menuUtil.getDomDocumentFromStringXml(xmlin);
      validMenuFile = true;
    } catch (Exception e) {
      validMenuFile = false;
      setXmlFileErrors("Invalid parsing of commands from xml string size:  " + xmlin.length() + " e=" + e.toString());
      return validMenuFile;
    }
    try {
      // Any exception escaping setupMenuArrays is caught here; the message it left is printed and
      // then appended to the new message.
      validMenuFile = setupMenuArrays(domDocument);
    } catch (Exception e) {
            System.out.println("" + getXmlFileErrors());
      setXmlFileErrors("Invalid parsing of MenuArrays from xml string size:  " + xmlin.length() + "\n ERRORS: " + getXmlFileErrors() );
      validMenuFile = false;
    }
    return validMenuFile;
  }

  // load just the command_section into the command array list
  public boolean setupCommandXml(String commandXml) {
    try {
      domDocument = menuUtil.getDomDocument(commandXml);
    } catch (Exception e) {
      validMenuFile = false;
      setXmlFileErrors("Invalid parsing xml file: " + commandXml);
    }
    try {
      // get list of commands elements parent tags
      commands = menuUtil.getElements(domDocument, "/menus/commands/command/*");
      if (validMenuFile && commands != null && commands.size() > 0) {
        validMenuFile = true;
      }

    } catch (Exception e2) {
      validMenuFile = false;
      setXmlFileErrors("Invalid parsing of commands in xml file: " + getCurrentFile().getName());
    }
    return validMenuFile;
  }

  // fills the header object from the header tags and their attributes
  private Header parseHeader() {
    Map headMap = null;
    // The union selects the header element and all its children; Header.setup then reads keys such
    // as header.title and required_component.DA from the resulting map.
    String headerPath = "/menus/header|/menus/header/*";
    try {
      headMap = menuUtil.getElementsAttributes(domDocument, headerPath);
      header.setup(headMap);
    } catch (Exception e) {
      setXmlFileErrors("Problem in makeHeader() parsing of header tags in xml file: " + e.toString());
    }
    return header;
  }

  /**
   * Matches menu_name ignoring case, so "main" finds a menu named "MAIN"; the first match wins and
   * an empty Hashtable comes back when there is none or menus is null.
   */
  public Hashtable getMenu(String menuname) {
    Hashtable menu_hash = new Hashtable();
    // lastMenu is recorded even when no menu matches.
    setLastMenu(menuname);

    // LOAD MENUS !!
    if (menus != null) {
      for (int i = 0; i < menus.size(); i++) {

        Hashtable current_menu = (Hashtable)menus.get(i);
        // look for matching menu_name
        if (((String)current_menu.get("menu_name")).toUpperCase().equals(menuname.toUpperCase())) {
          menu_hash = current_menu;
          break;
        }
      }
    }
    return menu_hash;
  }

  /**
   * Matches command_menu exactly and case-sensitively; the first match wins, and an empty
   * Hashtable (never null) comes back when there is no match or commands is null.
   */
  public Hashtable getCommand(String commandName) {
    Hashtable command_hash = new Hashtable();
    setLastCommand(commandName);

    // LOAD COMMANDS !!

    if (commands != null) {
      for (int i = 0; i < commands.size(); i++) {

        Hashtable current_command = (Hashtable)commands.get(i);
        // look for matching command_menu
        if (current_command != null &&
            current_command.get("command_menu").equals(commandName)) {
          command_hash = current_command;
          break;
        }
      }
    }
    return command_hash;
  }

  /**
   * Same lookup for content entries by content_name, printing a line to standard output when no
   * contents were loaded.
   */
  public Hashtable getContent(String contentName) {
    Hashtable content_hash = new Hashtable();

    // LOAD DATA !!
    if (contents != null) {
      for (int i = 0; i < contents.size(); i++) {

        Hashtable current_content = (Hashtable)contents.get(i);
        // look for matching content_name
        if (current_content != null &&
            current_content.get("content_name").equals(contentName)) {
          content_hash = current_content;
          break;
        }
      }
    } else {
      System.out.println("OPPS: getContent is null ");
    }
    return content_hash;
  }

  // get command category_id entries if available
  public List getCommandCategoryIds(String xmlin, String commandMenu) {
    String xpathString =
      "/menus/commands/command/category_id[../command_menu/text() = \"" +
      commandMenu + "\"]";
    List nodes = new ArrayList();
    nodes = menuUtil.getElements(xmlin, xpathString);
    return nodes;
  }


  public void setCommand_history(ArrayList command_history) {
    this.commandHistory = command_history;
  }

  public ArrayList getCommand_history() {
    return commandHistory;
  }

  public void setCommands(ArrayList commands) {
    this.commands = commands;
  }

  public ArrayList getCommands() {
    return commands;
  }

  public void setMenus(ArrayList menus) {
    this.menus = menus;
  }

  public ArrayList getMenus() {
    return menus;
  }

  public void setContents(ArrayList contents) {
    this.contents = contents;
  }

  public ArrayList getContents() {
    return contents;
  }

  public void setLastCommand(String lastCommand) {
    this.lastCommand = lastCommand;
  }

  public String getLastCommand() {
    return lastCommand;
  }

  public void setLastMenu(String lastMenu) {
    this.lastMenu = lastMenu;
  }

  public String getLastMenu() {
    return lastMenu;
  }

  public void setCurrentFile(File currentFile) {
    this.currentFile = currentFile;
  }

  public File getCurrentFile() {
    return currentFile;
  }

  public void setValidMenuFile(boolean validMenuFile) {
    this.validMenuFile = validMenuFile;
  }

  public boolean isValidMenuFile() {
    return validMenuFile;
  }

  public void setXmlFileErrors(String xmlFileErrors) {
    this.xmlFileErrors = xmlFileErrors;
  }

  public String getXmlFileErrors() {
    return xmlFileErrors;
  }

  /**
   * getTreeXml()
   *
   * Builds the tree item xml for the menus and their entries,
   * the ^ marks are turned into single quotes.
   *
   * @return
   */
  public String getTreeXml() {
    StringBuffer data = new StringBuffer();
    // MessageFormat treats a single quote as an escape character, so the templates use ^ for the
    // attribute quotes and the finished text swaps them for single quotes at the end.
    MessageFormat formatItem =
      new MessageFormat("\"<item id=^{0}^>\"+\n" + "\"  <content><name>{1}</name></content>\"+\n" +
                        "\"</item>\"+");
    MessageFormat formatChildItem =
      new MessageFormat("\"  <item id=^{0}^ parent_id=^{1}^>\"+\n" + "\"    <content><name>{2}</name></content>\"+\n" +
                        "\"  </item>\"+");
    String xpathString = "";
    String category_id_string = "";
    String xpathCommand = "";

    Hashtable command_hash = null;

    String menu_name = "";
    String title = "";
    String text = "";
    String network = "";

    // Needs menus to be loaded first; each output line is a double-quoted fragment ending in "+".
    for (int i = 0; i < menus.size(); i++) {
      Hashtable current_menu = (Hashtable)menus.get(i);
      int k = 0;
      int len = current_menu.size();
      Enumeration keysEnum = current_menu.keys();
      while (keysEnum.hasMoreElements()) {
        String thisKey = (String)keysEnum.nextElement();

        if (thisKey.equals("menu_name")) {
          menu_name = (String)current_menu.get(thisKey);
          // The title is fetched directly from the map, so it does not depend on whether
          // menu_title comes before or after menu_name in the enumeration.
          title = (String)current_menu.get("menu_title");
          String str = formatItem.format(new Object[] { menu_name, title });
          data.append("\n" + str);

        } else if (thisKey.equals("menu_title") ||
                   thisKey.equals("menu_help") ||
                   thisKey.equals("menu_text") ||
                   thisKey.equals("menu_default")) {
          // pass, skip this one.
        } else { // now we have data to get title, parent, and show command in name


          // The parent comes from the same map, not from the last item written, so out-of-order
          // keys still get the right parent id.
          String parent_menu = (String)current_menu.get("menu_name");
          String command_text = (String)current_menu.get(thisKey);
          // Every remaining key's value must contain a colon: a value such as "command" alone
          // gives a single field, and all_fields[1] then throws ArrayIndexOutOfBoundsException.
          String[] all_fields = ((String)current_menu.get(thisKey)).split(":");
          String command_type = all_fields[0].trim();
          // Not trimmed, so spaces after the colon show up in the label.
          String command_cmd = all_fields[1];

          String str =
            formatChildItem.format(new Object[] { command_text, parent_menu,
                                                  "(" + thisKey + "): " +
                                                  command_cmd });
          data.append("\n" + str);

          if (command_type.equals("command")) {
            // The lookup also sets lastCommand, so after the walk it holds the last command-type
            // entry visited.
            command_hash = getCommand(all_fields[1]);
          }

        }
      }
    }
    // The regex "\\^" matches a literal caret and the replacement "\\'" produces a plain single
    // quote.
    return data.toString().replaceAll("\\^", "\\'");
  }


  /**
   *
   * Method builds jsTree JSON nodes for the menus and their entries.
   *
   * @return String
   *
   */
  @Deprecated
  public String getMainTreeJSON() {
    StringBuffer data = new StringBuffer();

    String menu_name = "";
    String parent_menu = "";

    for (int i = 0; i < menus.size(); i++) {
      Hashtable current_menu = (Hashtable)menus.get(i);
      int k = 0;
      int len = current_menu.size();
      Enumeration keysEnum = current_menu.keys();
      while (keysEnum.hasMoreElements()) {
        String thisKey = (String)keysEnum.nextElement();
        if (thisKey.equals("menu_name")) {
          menu_name = (String)current_menu.get(thisKey);
          String title = (String)current_menu.get("menu_title");
          data.append("{ \"id\" :\"" + menu_name + "\", \"parent\" : \"" + "#" +
                      "\", \"text\" : \"" + title + "\"},");

        } else if (thisKey.equals("menu_help") ||
                   thisKey.equals("menu_title") || thisKey.equals("menu_text")) {
          // pass, skip this one.
        } else { // now we have data to get title, parent, and show command in name


          parent_menu = (String)current_menu.get("menu_name");
          String[] all_fields = ((String)current_menu.get(thisKey)).split(":");
          String command_cmd = all_fields[1].trim();
          data.append("{ \"id\" :\"" + command_cmd + "\", " + "\"parent\" : \"" +
                      parent_menu + "\", " + "\"text\" : \"" + "(" + thisKey +
                      ") " + all_fields[1] + "\"},");
        }
      }
    }
    return data.toString();
  }

  /**
   * Produces the same output as getTreeXml, through the same steps: menu items, child items for
   * choice keys, and carets turned into single quotes.
   */
  public String getMapData() {

    StringBuffer data = new StringBuffer();
    MessageFormat formatItem =
      new MessageFormat("\"<item id=^{0}^>\"+\n" + "\"  <content><name>{1}</name></content>\"+\n" +
                        "\"</item>\"+");
    MessageFormat formatChildItem =
      new MessageFormat("\"  <item id=^{0}^ parent_id=^{1}^>\"+\n" + "\"    <content><name>{2}</name></content>\"+\n" +
                        "\"  </item>\"+");
    String xpathString = "";
    String category_id_string = "";
    String xpathCommand = "";

    Hashtable command_hash = null;

    String menu_name = "";
    String title = "";
    String text = "";
    String network = "";

    for (int i = 0; i < menus.size(); i++) {
      Hashtable current_menu = (Hashtable)menus.get(i);
      int k = 0;
      int len = current_menu.size();
      Enumeration keysEnum = current_menu.keys();
      while (keysEnum.hasMoreElements()) {
        String thisKey = (String)keysEnum.nextElement();

        if (thisKey.equals("menu_name")) {
          menu_name = (String)current_menu.get(thisKey);
          title = (String)current_menu.get("menu_title");
          String str = formatItem.format(new Object[] { menu_name, title });
          data.append("\n" + str);

        } else if (thisKey.equals("menu_title") ||
                   thisKey.equals("menu_help") ||
                   thisKey.equals("menu_text") ||
                   thisKey.equals("menu_default")) {
          // pass, skip this one.
        } else { // now we have data to get title, parent, and show command in name


          String parent_menu = (String)current_menu.get("menu_name");
          String command_text = (String)current_menu.get(thisKey);
          String[] all_fields = ((String)current_menu.get(thisKey)).split(":");
          String command_type = all_fields[0].trim();
          String command_cmd = all_fields[1];

          String str =
            formatChildItem.format(new Object[] { command_text, parent_menu,
                                                  "(" + thisKey + "): " +
                                                  command_cmd });
          data.append("\n" + str);

          if (command_type.equals("command")) {
            command_hash = getCommand(all_fields[1]);
          }

        }
      }
    }
    return data.toString().replaceAll("\\^", "\\'");
  }

  /**
   * takes an input string of menu options
   *  1,2,3,4 etc.
   *
   *
   * @param menuline
   * @return Map < string, string > of matches without the (), the rest of match (...)
   *
   */
  public static Map makeMenuMap(String menuline) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    String[] fieldStrings = {};

    boolean irregular = false;
    if (menuline.indexOf("\n") >= 0) {
      irregular = true;
      fieldStrings = menuline.split("[\n]");
    }

    if (!irregular) {
      if (menuline.indexOf("\r") >= 0) {
        irregular = true;
        fieldStrings = menuline.split("[\r]");
      }
    }

    int i = 0;
    String label = "";
    int openloc = 0;
    int endloc = 0;
    Map<String,String> result = map;

    for (int my = 0; my < fieldStrings.length; my++) {
      String line = fieldStrings[my];
      if (line.indexOf("(M)ain")>=0 || line.indexOf("(B)ack")>=0|| line.indexOf("(H)elp")>=0 || 
             line.indexOf("(Q)uit")>=0 || line.indexOf("(E)xit")>=0) {
        continue; 
      }
      String desc = "";
      openloc = line.indexOf("(");
      endloc = line.indexOf(")");

      if (openloc < 0) { continue; }
      if (endloc <= openloc + 1) { continue; }
      i++;
      label = fieldStrings[my].substring(openloc + 1, endloc);
      // trim also removes the trailing "\r" left on each line when "\r\n" text is split on "\n".
      desc = fieldStrings[my].substring(endloc + 1).trim();
      result.put(label, desc);
    }
    return result;
  }

  // filters out any menu elements.
  public static Map getMenuMapping(Map data) {
    Map<String, String> map = new LinkedHashMap<String, String>();

    Map<String, String> result = map;
    String value = "";

    int i = 0;
    int len = data.size();

    for (String key : (Set<String>) data.keySet()) {
      value = (String) data.get(key);
      if (!key.startsWith("menu")) {
        result.put(key, value);
      }
    }
    return result;
  }


  /**
   * takes a command hash and gets the prompts of that command from the loaded xml, if any.
   * prompts are optional for a command.
   *
   * @param commandHash
   * @return Map <String, prompt>    : keyed by the prompt number, empty if the command has no command_prompt tags.
   *
   */
  public Map getCommandPrompts(Map commandHash) {
    String xpathString;
    String category_id_string;
    String xpathCommand;
    NodeList nodes = null;
    String node_cmd_prompt;
    String prompt_find = "";
    String prompts_find = "";
    String validation_type_find = "";
    String validation_match_find = "";
    String type = "string"; //default type for prompt validation
    String match = ""; //default
    boolean required = false; //default : not required

    // list of command prompt objects, commands can have 0 to many command prompts.
    Map<String, Prompt> prompts_obj = new LinkedHashMap<String, Prompt>();
    Prompt command_prompt = createPromptObj();
    int all_prompts_len = 0;
    int number_of_prompts = commandHash.size();
    // The four subtracted entries stand for the command's non-prompt fields; a hash of four
    // entries or fewer checks no prompts and returns an empty map.
    number_of_prompts = number_of_prompts - 4;
    String command_menu = (String)commandHash.get("command_menu");
    for (int i = 1; i < number_of_prompts; i++) {
      if ((String)commandHash.get("command_prompt" + i) != null) { //
        try {
          node_cmd_prompt = "/menus/commands/command/command_prompt" + i;
          xpathString =
              node_cmd_prompt + "[../command_menu/text() = \"" + command_menu +
              "\"]";
          // The XPath selects the command_promptN elements of the command whose command_menu text
          // equals this command's; exceptions are ignored and nodes keeps its previous value.
          nodes = DaCliMenuUtil.eval(domDocument, xpathString);
        } catch (Exception e) { /* do nothing */
        }
        // When several elements match, as with two commands sharing a command_menu, each one
        // writes into the same Prompt and the last one's values win.
        for (int j = 0; j < nodes.getLength(); j++) {
          String name = nodes.item(j).getNodeName();
          if (j == 0) {
            prompts_find = name;
          }
          String text = "";

          if (nodes.item(j).getChildNodes().item(0) != null &&
              nodes.item(j).getChildNodes().item(0).getNodeValue() != null) {
            text = nodes.item(j).getChildNodes().item(0).getNodeValue();
          }
          // The text is "variable|prompt text|default": "host|Enter host|localhost" gives default
          // "localhost", "host|Enter host" gives default "", and text without "|" leaves all three
          // fields unset.
          String[] field_text = text.split("[|]");
          if (field_text != null && field_text.length > 1) {
            if (field_text[0] != null && !"".equals(field_text[0])) {
              command_prompt.setInput_variable(field_text[0]);
            }
            if (field_text[1] != null && !"".equals(field_text[1])) {
              command_prompt.setPrompt_text(field_text[1]);
            }
            if (field_text.length == 3) {
              command_prompt.setInput_default(field_text[2]);
            } else {
              command_prompt.setInput_default("");
            }
          }
          // all of these are attributes off a command_prompt tag
          String notfound = "";
          String thisAttribute = "";
          if (nodes != null && nodes.item(j) != null &&
              nodes.item(j).getAttributes() != null) {
            NamedNodeMap node_list = nodes.item(j).getAttributes();
            for (int k = 0; k < node_list.getLength(); k++) {
              org.w3c.dom.Node node = node_list.item(k);
              thisAttribute = node.getNodeValue();
              if ("type".equals(node.getNodeName())) {
                // setValidation_type is called ONLY here, so if null, default to string
                if (thisAttribute != null && thisAttribute.length() >= 1) {
                  command_prompt.setValidation_type(node.getNodeValue());
                } else {
                  command_prompt.setValidation_type(type); //def to string
                }
              } else if ("validation_match".equals(node.getNodeName())) {
                if (thisAttribute != null && thisAttribute.length() >= 1) {
                  command_prompt.setValidation_match(node.getNodeValue());
                } else {
                  command_prompt.setValidation_match(match); //def to ""
                }
              } else if ("required".equals(node.getNodeName())) {
                // Only the exact value "true" marks the prompt required; "TRUE" or "yes" leave it
                // false.
                if (thisAttribute.equals("true")) {
                  command_prompt.setRequired(true);
                } else {
                  command_prompt.setRequired(required);
                }
              }
            }
          }
        }
        // add prompt obj to the map with key = prompt number
        prompts_obj.put("" + i, command_prompt);
        command_prompt = createPromptObj();

      }
    }
    return prompts_obj;
  }


  /**
   * Purpose: gathers the list of command names into a string array 
   *
   *  Case 1 :  check for command_type=System and for run_da_batch with a cmds= token and | seperated list of commands.
   *  Case 2 :  check for command_args field if BATCH: command with a comma seperated list of commands.
   *  Case 3 :  single command match, so just return original args field as only one array enty.
   *  
   *
   * @param commandName
   * @return the String array of diagnostic modules for a command 
   */
  public String[] getDiagnosticModules(String commandName) {
    String[] modules = {""};
    if (commandName == null || commandName.length() < 1) {
      return modules;
    }
    Hashtable commandPropertyMap = getCommand(commandName);
    if (commandPropertyMap == null) { return modules; } // null here, exits ok and returns the empty entry array.
    Command thisCommand = createCommandObj(commandPropertyMap);
    String type = thisCommand.getType();

    String command_args = thisCommand.getArgs();
    if (command_args == null) { return modules; }
    boolean isBatchField = command_args.startsWith("BATCH:");
    boolean isBatchOne = command_args.startsWith("run_da_batch ");
    // Prints the args to standard output on every call that gets this far.
    System.out.println("FOUND COMMAND_ARGS: " + command_args);
    if (type.equals("System") && isBatchOne) {
        // Splits on single whitespace characters and uses the first token that starts with
        // "cmds="; replaceAll drops every occurrence of "cmds=" in that token.
        String[] cmd_fields = command_args.split("\\s");
        boolean got_something = false;
         for(String a : cmd_fields) {
             if (a.startsWith("cmds=") ) {
                 String temp = a.replaceAll("cmds=","");
                 command_args = temp;
                 got_something=true;
                 break;
             }
         }
        // Falls back to the whole original args as one entry when no cmds= token exists or its
        // list has no "|" after the first character.
        if (got_something && command_args.indexOf("|") > 0) {
            modules = command_args.split("[|]");
        } else {
          modules =new String[1];
          modules[0] = thisCommand.getArgs();
        } 
    } else if (type.equals("System") && isBatchField) {
      command_args = command_args.replaceAll("BATCH:", "");
      // All spaces are removed before the comma split, so "a b" becomes one module named "ab".
      command_args = command_args.replaceAll(" ", "");
      modules = command_args.split(",");
    } else { // case 3, so only 1 command, so fill up array correctly w/ original value
      modules = new String[1];
      modules[0] = command_args;
    }
    System.out.println("OK: Returing  COMMAND_ARGS: " + command_args);
    return modules;
  }
    
 //
 //new category keys using category xml tag "id" entries as parent ids.
 //
 public Map getCategoryKeys(String xmlin ){
     int loaded = 1;
     String categoryTags = "/menus/categories/*|/menus/categories/category/*|/menus/categories/category//category/*";
     Map map = new LinkedHashMap();
     try {
         DaCliMenuUtil duo = new DaCliMenuUtil();
         Document doc = duo.getDomDocumentFromStringXml(xmlin);
         categoryMap = duo.getAllElements(doc, categoryTags);
       } catch (java.lang.NullPointerException n) {
            loaded=0;
       } catch (Exception e1) {
          loaded=0;
       }
         Map mp = categoryMap;
        if (categoryMap != null) {
            mp=categoryMap;
            for (int indice = 1; indice < 150; indice ++ ) {
               Object value =  mp.get("" + indice );
               if ( value == null) {
                    return map;
               }
               map.put(""+indice, value );
            }
        }
   return map;
 }
 
 /**
  * Same parse as getCategoryKeys, but it reads keys "1" up to "49" and treats each value v as a
  * category id, producing "v|<v.title>|<v.description>"; a missing title or description appears as
  * the text null.
  */
 public List getAllCategories(String xmlin ){
     int loaded = 1;
     String categoryTags = "/menus/categories/*|/menus/categories/category/*|/menus/categories/category//category/*";
     List mylist = new ArrayList();
     try {
         DaCliMenuUtil duo = new DaCliMenuUtil();
         Document doc = duo.getDomDocumentFromStringXml(xmlin);
         categoryMap = duo.getAllElements(doc, categoryTags);
       } catch (java.lang.NullPointerException n) {
            loaded=0;
       } catch (Exception e1) {
          loaded=0;
       }
         Map mp = categoryMap;
        if (categoryMap != null) {
            mp=categoryMap;
            for (int indice = 1; indice < 50; indice ++ ) {
               String value =  (String) mp.get("" + indice );
               if ( value == null) {
                    return mylist;
               }
               String key = value;
               mylist.add(key+"|"+mp.get(key + ".title") +"|"+mp.get(key + ".description"));
            }
        }
   return mylist;
 }
 
 //get id's = categories keys, their titles and their descriptions.
 //+categories.id| category_title | category_desc
 //
 //
 public Map getCategories(String xmlin) {
    String path = "//category/@id|//*/category//*";
    String keyName = "id";
    Map mymap = new LinkedHashMap();
    try {
       mymap = DaCliMenuUtil.getXpathMapMap(xmlin, path, keyName, true );
   } catch (Exception e1) {
        System.out.println("ERROR: getCategories did not find any categories found in xml");
        return mymap;
   }
   return mymap;
 }
 
 
/**
 * Uses path2 with getXpathMapKey; on an exception it prints the stack trace and returns an empty
 * list.
 */
public List<Map<String, String>> getCategoriesList(String xmlin) {
    String path = "//category/@id|//*/category/*|//*/category//*";
    String path2 = "//category/@id|//*/category//*";
    String keyName = "id";
    List mylist = new ArrayList();
    try {
       mylist =  DaCliMenuUtil.getXpathMapKey(xmlin, path2, keyName, false );
   } catch (Exception e1) {
        e1.printStackTrace();
        return mylist;
   }
   return mylist;
}

/**
 * Reparses xmlin through setupMenuXml, which replaces this object's menus, commands, contents and
 * document, then selects commands by category_id. "all" returns every command; any other value is
 * a substring match, so "1" also matches "11" and "21". Commands without a category_id are left
 * out.
 */
public List getCategoryCommands(String xmlin, String category_id) {
   Map<String,String> map = new Hashtable<String, String>();
   List all_commands_array = new ArrayList();
   int i = 0;
   int elements = 0;
   boolean parsed_ok = setupMenuXml(xmlin);
   
   if (commands != null && parsed_ok) {
    for (i = 0; i < commands.size(); i++) {

      map = (Hashtable)commands.get(i);
      String cat_id_str = map.get("category_id");

      // look for matching category_id
      if (category_id.equals("all")) {
        elements++;
        all_commands_array.add(map);
      } else if (cat_id_str != null && cat_id_str.indexOf(category_id) > -1) {
        elements++;
        all_commands_array.add(map);
      }
    }
  }
  
  return all_commands_array;
 
 } //EOF getCategoryCommands
 
 // get all commands of a certain category type = category_id, found in the command_category field
 //
 public List getTypeCommands(DaCliMenuObj da_obj, String category_id, String filterHtml) {
    return getTypeCommands(da_obj.getCurrentFile() != null ? da_obj.getXml() : "", category_id, filterHtml);
}
  
/**
 * Reparses xml, keeps commands whose command_category contains category_id followed by "=", and
 * lets parseAndAddTypetoMap add derived keys. A command is returned only when that call added at
 * least one key. The maps are changed in place, so the entries in commands gain the new keys too.
 */
public List getTypeCommands(String xml, String category_id, String filterHtml) {
   Hashtable map = new Hashtable();
   List all_commands_array = new ArrayList();
   int i,k = 0;
   int elements=0;
   boolean parsed_ok = setupMenuXml(xml);
   
   if ( !parsed_ok) {
        System.out.println("ERROR: okXml = " + parsed_ok + " need to get formatted errors ... ");
   }
   if (commands != null && parsed_ok) {
    for (i = 0; i < commands.size(); i++) {
      map = (Hashtable)commands.get(i);
      String cat_str = (String)map.get("command_category");
      boolean matches = false;
      String[] all_fields;
      // For category_id "analyzer_category_id" and command_category "analyzer_category_id=5 x=y"
      // the test passes, and the next step adds analyzer_category_id = "5".
      if (notEmpty(cat_str) && cat_str.indexOf(category_id+"=") > -1) {
          elements=map.size();
          map = parseAndAddTypetoMap(map,category_id);
          if ( map.size() > elements ) {
            all_commands_array.add(map);
          }
      }
    }
  }
  return all_commands_array;
 } //EOF getTypeCommand
 
 /**
  * Splits command_category on whitespace, so values cannot contain spaces and doc text uses "+"
  * for them. For known_problem, "known_problem=note:123" adds known_problem_note "123", "bug:"
  * adds known_problem_bug, and "known_problem=doc:Read+this|target" adds known_problem_doc "Read
  * this|target", known_problem_doc_text "Read this" and known_problem_doc_link "target". A token
  * holding both "note:" and "doc:" goes to the note branch first.
  */
 public java.util.Hashtable parseAndAddTypetoMap(java.util.Hashtable map, String category_id) {
    String parts[] = {};
    
    String cat_str = (String)map.get("command_category");
    if (notEmpty(cat_str)){
        parts = cat_str.split("\\s");
    }
    if (parts != null && notEmpty(cat_str) && "analyzer_category_id".equals(category_id)) {
        for(String a : parts) {
             if (a.contains("analyzer_category_id=") ) {
                String tmp = a.replaceAll("analyzer_category_id=","");
                map.put("analyzer_category_id",tmp);
             }
        }
    }
    if (parts != null && notEmpty(cat_str) && "known_problem".equals(category_id)) {
        for(String a : parts) {
             if (a.contains("note:") ) {
                String tmp = a.replaceAll("note:","");
                tmp = tmp.replaceAll("known_problem=","");
                map.put("known_problem_note",tmp);
             } else if(a.contains("bug:") ) {
                 String tmp = a.replaceAll("bug:","");
                 tmp = tmp.replaceAll("known_problem=","");
                 map.put("known_problem_bug",tmp);
             } else if(a.contains("doc:") ) {
                 String tmp = a.replaceAll("doc:","");
                 tmp = tmp.replaceAll("\\+"," ");
                 tmp = tmp.replaceAll("known_problem=","");
                 tmp = tmp.trim();
                 if (notEmpty(tmp)) {
                     map.put("known_problem_doc",tmp);
                 }
                 String docParts[] = tmp.split("\\|");
                 if (docParts != null && docParts.length>0) {
                    map.put("known_problem_doc_text",docParts[0]);
                }
                 if (docParts != null && docParts.length>1) {
                    map.put("known_problem_doc_link",docParts[1]);
                }
             }
        }
    }
    return map;
  }
   
/**
 * Prints the elapsed time since startTime; above 1000 ms the second figure is whole seconds
 * truncated, so 2500 ms gives "2 sec", while exactly 1000 ms stays "1000 ms". The clock is read a
 * second time for the ms figure, so the two numbers can differ slightly.
 */
public static void showTimes(long startTime, String name) {
        long estimatedTime = System.currentTimeMillis() - startTime;
        String out = "";
        if (estimatedTime > 1000) {
            long sec = estimatedTime/1000;
            out = sec + " sec";
        } else {
        out = estimatedTime + " ms";
        }
        String dbg1 ="### " + name + " execution time was " + (System.currentTimeMillis() - startTime) + " ms Been Running: " + out;
        System.out.println(dbg1);
   }
    
   /**
    * Wraps one command hashtable; fields that are missing or blank become "", and the prompts are
    * loaded once, at construction, from the enclosing object's document.
    */
   public class Command {

    private String menu = "";
    private String title = "";
    private String descr = "";
    private String type = "";
    private Map promptObj = null;
    private String args = "";

    public Command() {
    }
    public Command(Hashtable command) {
        this.menu=(String)command.get("command_menu");
        this.title=(String)command.get("command_title");
        this.descr=(String)command.get("command_descr");
        this.type=(String)command.get("command_type");
        this.args=(String)command.get("command_args");

       if (!notEmpty(this.menu)) {
            this.menu ="";
       }
       if (!notEmpty(this.title)) {
            this.title ="";
       }
       if (!notEmpty(this.descr)) {
            this.descr ="";
       }
       if (!notEmpty(this.type)) {
            this.type ="";
       }
       if (!notEmpty(this.args)) {
            this.args ="";
       }
        // Reads prompts from the enclosing object's current document, so a Command should be built
        // after a setup call has loaded the document that holds this command.
        this.setPromptObj(getCommandPrompts(command));
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getMenu() {
        return menu;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }
    
    
    /**
     * Returns the third to fifth lines of str, stopping at the first line that is blank once
     * spaces are removed: "Title\n----\nline a\nline b\n\nmore" gives "line a\nline b". Text with
     * no line breaks, or fewer than two characters gathered, returns the whole string trimmed.
     */
    public String getCertainLinesFromString(String str) {
         String[] parts = {};
         boolean irregular = false; 
         String out = "";       
         if (str.indexOf("\n") >= 0) {
              irregular = true;     
              parts = str.split("[\n]");
            }
         if (!irregular) {
              if (str.indexOf("\r") >= 0) {
                irregular = true;        
                parts = str.split("[\r]");
                }
            }
     String line = "";
     String desc = "";
     if ((irregular) && (parts != null) && (parts.length > 1)) {
       for (int i = 2; i < 5; i++) {
          if (i >= parts.length) { break; }
          line = "";
          line = parts[i];
          if (line.replaceAll(" ","").length() < 1) { break;}
          out = out  + "\n" + line;
       }
      }
     if (out.length() < 2) {  out = str + "";  }  
     out = out.trim();     
     return out;
    }
    
    //long descriptions are cut down to a few of their lines
    public String getShortDescr() {
         String out = "";
         if (this.descr.length() > 80 ) {
            return getCertainLinesFromString(this.descr);
         } else  { 
            return this.descr; 
         }
    }


    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setPromptObj(Map promptObj) {
        this.promptObj = promptObj;
    }

    public Map getPromptObj() {
        return promptObj;
    }

    public void setArgs(String args) {
        this.args = args;
    }

    public String getArgs() {
        return args;
    }
    /**
     * Looks prompts up by the keys "1", "2", ... that getCommandPrompts uses and writes each as
     * "[command_promptN] ..." on its own line.
     */
    public String promptsToString() {
        StringBuffer out = new StringBuffer(); 
        Prompt prmpt = new Prompt();
        Map<String, Prompt> mapObj = this.promptObj;  
        for (int i=1; i < mapObj.size(); i ++ )  {
            prmpt = mapObj.get(""+i);  
           out.append("\n[command_prompt"+i+"] " + prmpt.toString() + "" );
        }
        return out.toString();
    }
    
    @Override
    public String toString() {
      // Prints a line to standard output every time the text is built.
      System.out.println("ABOUT TO DUMP toString() ");
     StringBuffer data = new StringBuffer();
     StringBuffer message = new StringBuffer();
    message.append( "[command_menu="   + this.menu + "], " +
                    "[command_title="  + this.title  + "], \n" +
                    "[command_descr="  + this.descr + "], \n" +
                    "[command_type="   + this.type + "], \n" +
                    "[command_args="   + this.args + "]" +
                    "[Prompts="        + promptsToString() + "]" + data.toString());
                    return message.toString();
    }

  }

  /**
   * Wraps one menu hashtable: categoryChoices maps each label in menu_text to its description, and
   * categoryAction holds the menu's non-menu_* keys, such as the numbered choices, with their
   * values.
   */
  public class Menu {

    public Menu() {
    }

    public Menu(Hashtable menu) {
      this.name=(String)menu.get("menu_name");
      this.title=(String)menu.get("menu_title");
      this.text=(String)menu.get("menu_text");
      this.help=(String)menu.get("menu_help");

       if (!notEmpty(this.name)) {
            this.name = "";
       }
       if (!notEmpty(this.title)) {
            this.title = "";
       }
       if (!notEmpty(this.text)) {
            this.text = "";
       }
       if (!notEmpty(this.help)) {
            this.help = "";
       }
      //make category_choices map          
      Map<String, String> categoryMenuMap = new LinkedHashMap<String, String>();
      // Runs after blank fields become "", so a menu without menu_text gets an empty choices map
      // instead of a failure.
      categoryMenuMap = makeMenuMap(this.text);
      //Set category choices
      this.categoryChoices = categoryMenuMap;

      //make category_action map
      Map<String, String> categoryActionMap = new LinkedHashMap<String, String>();
      categoryActionMap = getMenuMapping(menu);
      //Set categoryAction
      this.categoryAction = categoryActionMap;

    }
    private String name = "";
    private String title = "";
    private String text = "";
    private Map categoryChoices = null;
    private Map categoryAction = null;

    private String help = "";

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getTitle() {
      return title;
    }

    public void setText(String text) {
      this.text = text;
    }

    public String getText() {
      return text;
    }

    public void setCategory_choices(Map category_choices) {
      this.categoryChoices = category_choices;
    }

    public Map getCategory_choices() {
      return categoryChoices;
    }

    public void setCategory_action(Map category_action) {
      this.categoryAction = category_action;
    }

    public Map getCategory_action() {
      return categoryAction;
    }

    public void setHelp(String help) {
      this.help = help;
    }

    public String getHelp() {
      return help;
    }
    
    /**
     * Reads categoryAction by the keys "1" to n, where n is its size, giving "{1=command:a,
     * 2=menu:b}" for two numbered choices; keys that are not in that numeric run print as null.
     */
    public String categoryToString() {
     StringBuffer data = new StringBuffer();
      Map actionMap = this.categoryAction;
      String val="";
      data.append("{"); 
      for (int i=1;i<=actionMap.size();i++) { 
       val = (String)actionMap.get(""+i);
       data.append(""+i+"=" + val );
       if (i < actionMap.size()) {  data.append(", "); }
     }
      data.append("}"); 
      return data.toString();
    }

  }

  /**
   * Wraps one content hashtable, copying the content_* fields and turning the blank ones into "".
   */
  public class Content {
    public Content() {
    }

    public Content(Hashtable command) {
      this.name=(String)command.get("content_name");
      this.descr=(String)command.get("content_descr");
      this.help=(String)command.get("content_help");
      this.path=(String)command.get("content_path");
      this.usage=(String)command.get("content_usage");
      this.type=(String)command.get("content_type");
      this.data=(String)command.get("content_data");
       if (!notEmpty(this.name)) {
            this.name = "";
       }
       if (!notEmpty(this.descr)) {
            this.descr = "";
       }
       if (!notEmpty(this.help)) {
            this.help = "";
       }
       if (!notEmpty(this.path)) {
            this.path = "";
       }
       if (!notEmpty(this.requiredBy)) {
            this.requiredBy = "";
       } else {
       //for any related commands load the rest of the map 
            String[] parts =  this.requiredBy.split(",");
            for(String a : parts) {
                relatedCommands.put(""+a,""+this.usage); 
             }
             this.setRelatedCommands(relatedCommands);
       }
       if (!notEmpty(this.usage)) {
            this.usage = "";
       }
       if (!notEmpty(this.type)) {
            this.type = "";
       }

    }
    private String name = "";
    private String descr = "";
    private String help = "";
    private String path = "";
    private String requiredBy = "";
    private String usage = "";
    private String type = "";
    private String data = "";
    private Map<String, String> relatedCommands = new Hashtable<String, String>();

    public void setName(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public void setDescr(String descr) {
      this.descr = descr;
    }

    public String getDescr() {
      return descr;
    }

    public void setHelp(String help) {
      this.help = help;
    }

    public String getHelp() {
      return help;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public String getPath() {
      return path;
    }

    public void setUsage(String usage) {
      this.usage = usage;
    }

    public String getUsage() {
      return usage;
    }

    public void setType(String type) {
      this.type = type;
    }

    public String getType() {
      return type;
    }

    public void setData(String data) {
      this.data = data;
    }

    public String getData() {
      return data;
    }

    public void setRelatedCommands(Map relatedCommands) {
      this.relatedCommands = relatedCommands;
    }

    public Map getRelatedCommands() {
      return relatedCommands;
    }

    @Override
    public String toString() {
      StringBuffer message = new StringBuffer();
      message.append("[content_name=" + this.name + "], " + "\n[content_descr=" +
                     this.descr + "], " + "[content_help=" + this.help + "], " +
                     "[content_path=" + this.path + "], " + "\n[content_requried_by=" +
                     this.requiredBy + "], "  + "\n[content_usage=" +
                     this.usage + "], " + "\n[content_type=" + this.type + "], " +
                     "\n[content_data=" + this.data + "]");
      return message.toString();
    }

  }

  /**
   * Built by setup from the flat header map; keeps the required target and product lists and the
   * required component versions, and filters a caller's targets or products against them.
   */
  public class Header {

    private String title = "";
    private String menuFilePath = "";
    private String reqTargetType = "";
    private String reqProductId = "";
    private String reqCompName = "";
    private String reqCompVersion = "";
    private boolean headerFound = false;
    private Map headerMap = new LinkedHashMap<String, String>();
    private Map reqComponents = new LinkedHashMap<String, String>();
    private ArrayList<String> reqTargets = new ArrayList<String>();
    private ArrayList<String> reqProducts = new ArrayList<String>();
    
    /**
     * Keeps the caller's order and duplicates, comparing each entry exactly and case-sensitively
     * with the required targets.
     */
    public ArrayList<String> matchRequiredTargets(ArrayList<String> targets) {
       ArrayList<String> matchList = new ArrayList<String>();
       for(String t : targets) {
            if (isTargetRequired(t)) {
                matchList.add(t);
            }
       }
       return matchList; 
   }
    
    public ArrayList<String> matchRequiredProducts(ArrayList<String> products) {
       ArrayList<String> matchList = new ArrayList<String>();
       for(String p : products) {
            if (isProductRequired(p)) {
                matchList.add(p);
            }
       }
       return matchList; 
   }

    
    public boolean isTargetRequired(String target) {
        boolean yes = false;
        for (String a : reqTargets) {
            if (a.equals(target)) {
                yes=true;
                break;
            }
        }
        return yes;
    }
    
    public boolean isProductRequired(String product) {
        boolean yes = false;
        for (String a : reqProducts) {
            if (a.equals(product)) {
                yes=true;
                break;
            }
        }
        return yes;
    }
    
    
    //splits a comma separated line into a list, it will not check for good values
    public ArrayList<String> parseCsvLine(String line) {
        String[] fields;
        ArrayList<String> list=new ArrayList<String>();
        if (line != null && line.indexOf(",") > 0) {
             line = line.replaceAll(" ","");
             fields =  line.split("[,]");
             list=new ArrayList<String>(Arrays.asList(fields));
        } else {
             if (line != null) { list.add(line.trim()); }
        }
        return list;
    }
    
    
    /**
     * Fills the header only when both required_component.DA and header.title are non-blank, and
     * then returns true, since the DA key is itself one of the required_component keys counted.
     * Each required_component.X key goes into reqComponents as X, so "required_component.RDA"
     * becomes "RDA". Entries from earlier calls stay, as the map is never cleared.
     */
    public boolean setup(Map headMap) {
        this.headerMap = headMap;
        boolean ok=false;
        int counter = 0;
        this.title = (String) headerMap.get("header.title");
        String value = "";
        if (DaCliMenuObj.notEmpty((String) headerMap.get("required_component.DA")) &&  DaCliMenuObj.notEmpty(this.title)) {
             //req targets and req products are csv's, a single entry is fine too.
             this.reqTargetType = (String) headerMap.get("required_targets.name");
             this.reqProductId = (String) headerMap.get("required_products.id");
             this.setReq_products(parseCsvLine(this.reqProductId));
             this.setReq_targets(parseCsvLine( this.reqTargetType ));
             int len = headerMap.size(); 
             String name="";
             for (String key : (Set<String>)headerMap.keySet()) {
                  value = (String)headerMap.get(key);
                  if (key.startsWith("required_component")) {
                      name = key.replaceAll("required_component.","");
                      this.reqComponents.put(name,value.trim());
                      counter++;
                  }
             }
             if (counter >= 1) {
                 ok=true;
                 this.setHeaderFound(true);
             }
        }
        return ok;
    }
    
    /**
     * Returns an empty builder when no header map has been stored; the file line uses the
     * enclosing object's current file, which may be left over from an earlier load.
     */
    public StringBuilder report() {
       //now print out the menu title section of xml for this command.xml file
        StringBuilder data = new StringBuilder();
        if (headerMap != null && headerMap.size() > 0) {
            data.append("\nCurrent DA Menu File Header\n");
            data.append("#######################################################\n");
            data.append(" Title: " +  headerMap.get("header.title") + "\n");
            data.append(" Da Menu File: " + (getCurrentFile() != null ? getCurrentFile().getName() : "Using Xml String") + "\n");

            data.append("\n DA REQUIRED:\n");
            data.append("   required targets: " +  headerMap.get("required_targets.name") + "\n");
            data.append("   required products: " +  headerMap.get("required_products.id") + "\n");
            data.append("   Min Da Version: " +  headerMap.get("required_component.DA") + "\n");
            data.append("\n REQUIRED PLUGINS VERSIONS: \n");
            data.append("   RDA: " +  headerMap.get("required_component.RDA") + "\n");
        }
        return data;
    }
    
    /**
     * Joins the entries with commas and no spaces, so [a, b] gives "a,b" and an empty list gives
     * "".
     */
    public String listToCsv(ArrayList<String> myList) {
        StringBuffer csv = new StringBuffer();
        int len = 0;
        for (String b : myList) { 
            if (len==0) {
                csv.append(b); 
            } else {
                csv.append("," + b);
            }
            len++;
         }
        return csv.toString();
    }
    
    public String getTargetsCsv() {
       return listToCsv(reqTargets).toString();
    }

    public String getProductsCsv() {
       return listToCsv(reqProducts).toString();
    }
    
    @Override
    public String toString() {
      StringBuffer data = new StringBuffer();
      StringBuffer message = new StringBuffer();
      message.append( " [title="  + this.title  + "], \n " +
                      "[menu_file_path="  + this.menuFilePath  + "],\n " +
                      "[required_targets="  + this.reqTargetType  + "],\n " +
                      "[required_products="  + this.reqProductId + "]");
      String value="";
      for (String key : (Set<String>)this.reqComponents.keySet()) {
        value = (String)this.reqComponents.get(key);
        message.append(",\n [required_component: "  + key + "=" + value + "]");
      }
      return message.toString();
    }
    
        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setMenu_file_path(String menuFilePath) {
            this.menuFilePath = menuFilePath;
        }

        public String getMenu_file_path() {
            return menuFilePath;
        }

        public void setReq_target_type(String reqTargetType) {
            this.reqTargetType = reqTargetType;
        }

        public String getReq_target_type() {
            return reqTargetType;
        }

        public void setReq_product_id(String reqProductId) {
            this.reqProductId = reqProductId;
        }

        public String getReq_product_id() {
            return reqProductId;
        }

        public void setReq_comp_name(String reqCompName) {
            this.reqCompName = reqCompName;
        }

        public String getReq_comp_name() {
            return reqCompName;
        }

        public void setReq_comp_version(String reqCompVersion) {
            this.reqCompVersion = reqCompVersion;
        }

        public String getReq_comp_version() {
            return reqCompVersion;
        }

        public void setReq_components(Map reqComponents) {
            this.reqComponents = reqComponents;
        }

        public Map getReq_components() {
            return reqComponents;
        }

        public void setReq_targets(ArrayList<String> reqTargets) {
            this.reqTargets = reqTargets;
        }

        public ArrayList<String> getReq_targets() {
            return reqTargets;
        }
        
        public void setReq_products(ArrayList<String> reqProducts) {
            this.reqProducts = reqProducts;
        }

        public ArrayList<String> getReq_products() {
            return reqProducts;
        }
        
        public void setHeaderFound(boolean headerFound) {
            this.headerFound = headerFound;
        }

        public boolean isHeaderFound() {
            return headerFound;
        }

  }

  /**
   * Holds one command prompt's values as filled in by getCommandPrompts; every string field starts
   * as "" and required starts false.
   */
  public class Prompt {
    private String inputVariable = "";
    private String promptText = "";
    private String inputDefault = "";
    private String validationType = "";
    private String validationMatch = "";
    private boolean required = false;

    public Prompt() {
    }

    public void setInput_variable(String inputVariable) {
      this.inputVariable = inputVariable;
    }

    public String getInput_variable() {
      return inputVariable;
    }

    public void setPrompt_text(String promptText) {
      this.promptText = promptText;
    }

    public String getPrompt_text() {
      return promptText;
    }

    public void setInput_default(String inputDefault) {
      this.inputDefault = inputDefault;
    }

    public String getInput_default() {
      return inputDefault;
    }

    public void setValidation_type(String validationType) {
      this.validationType = validationType;
    }

    public String getValidation_type() {
      return validationType;
    }

    public void setValidation_match(String validationMatch) {
      this.validationMatch = validationMatch;
    }

    public String getValidation_match() {
      return validationMatch;
    }

    public void setRequired(boolean required) {
      this.required = required;
    }

    public boolean isRequired() {
      return required;
    }

    @Override
    public String toString() {
      StringBuffer data = new StringBuffer();
      StringBuffer message = new StringBuffer();
      message.append(" [input_variable=" + this.inputVariable + "], " +
                     "[prompt_text=" + this.promptText + "], " +
                     "[input_default=" + this.inputDefault + "], " +
                     "[validation_type=" + this.validationType + "], " +
                     "[validation_match=" + this.validationMatch + "], " +
                     "[required=" + this.required + "]" + data.toString());
      return message.toString();
    }
  }
}
