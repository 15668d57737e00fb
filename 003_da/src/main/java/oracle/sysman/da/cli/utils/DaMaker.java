/*
 * Converts between script files and the command-menu XML format: it turns .sql, .sh and .pl files,
 * or an XML report of folders and displays, into `<command>` elements, and it turns the commands
 * of a menu XML back into script files. Import output is either wrapped in a fresh menus document
 * with categories and menus, or spliced into an existing file just before its `</commands>` tag.
 * Every command is rendered by the ten-argument makeCommand. Its source and isWindows arguments
 * choose the header lines, the built-in prompts and how `%%KEY%%`, `&&KEY` and short `SR__`-style
 * keys are rewritten. Import and export write a DA prompt block into each script, marked by DA
 * START and DA END lines, and read it back on the next import, so the two directions must keep the
 * same layout. Status messages go to one shared report builder, the creation timestamp is fixed
 * per instance, and the verbose flag adds detail lines.
 */
package oracle.sysman.da.cli.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DaMaker
{
  private final String allExportTypes = "Sqlplus,Sql,OS,Java";
  private final String defaultImportTypes = "Sqlplus,Sql,OS";

  /**
   * Platform path separator, used to join destination directories with generated file names such
   * as da_import.xml or `<command>.sh`.
   */
  String fileSeparator = System.getProperty("file.separator");

  /**
   * Captured once when the instance is built, so every command generated by one instance carries
   * the same "Imported ... on" stamp, in MM-dd-yy HH:mm form.
   */
  Date createdDate = new Date();
  DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy HH:mm");
  String timestamp = dateFormat.format(this.createdDate);
  
  /**
   * When true, the import and export methods add per-file category, title and target-path lines to
   * the report.
   */
  private boolean verbose = false;
  /**
   * Shared message log. The import and export entry points return only a boolean, so callers read
   * their errors, warnings and summaries from here through getReport.
   */
  private StringBuilder report = new StringBuilder();

  /**
   * Swaps in a caller-owned builder so later report lines land in it directly. The argument must
   * be non-null, because its length is printed first.
   */
  public void setReport(StringBuilder inVal)
  {
    System.out.println("JUST SET REPORT: " + inVal.length());
    this.report = inVal;
  }
  
  public StringBuilder getReport()
  {
    return this.report;
  }
  
  public DaMaker()
  {
  }
  
  /**
   * Same as the default constructor but sets the verbose flag up front.
   */
  public DaMaker(boolean verbose)
  {
    this.verbose = verbose;
  }
  
  public void setVerbose(boolean inVal)
  {
    this.verbose = inVal;
  }

  public boolean isVerbose()
  {
    return this.verbose;
  }

  // Parser factory with external entities and external DTD loading disabled
  private DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // setFeature throws ParserConfigurationException when the underlying parser does not recognise
    // a feature name; every caller catches that and prints the stack trace instead of parsing.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory;
  }

  /**
   * Reads a plain text map: "category_id=ID Title" lines become `<category>` elements, and each
   * "name=FILE" line plus up to five following description lines becomes a command of type "Swb".
   * Reading stops at the first END_DATA line. The result is all categories, a newline, then all
   * commands.
   */
  public String makeCommandFromFile(String sqlTempFile) {
    String lastCategoryMatch = "";
    String lastMapCategory = "";
    String lineCategory = "";
    String lastCategoryArrow = "";
    int categoryChange = 0;

    StringBuilder categoryXml = new StringBuilder();
    StringBuilder xml = new StringBuilder();

    String sqlFile = "";
    int id = 0;
    ArrayList categoryMapLines = new ArrayList();

    try {
      // A read failure is swallowed and leaves the list empty, so the method then returns just the
      // newline separator.
      categoryMapLines =  OsUtils.readFileLines(sqlTempFile);
    } catch (Exception e) {
    }
    for (int i = 0; i < categoryMapLines.size(); i++) {
      String line = (String)categoryMapLines.get(i);
      if (line.startsWith("category_id="))
      {
        // The id is the first whitespace-separated token minus its prefix, and the title is
        // everything after the first space; for example "category_id=net Network checks" gives id
        // "net" and title "Network checks".
        lineCategory = line.split("\\s")[0].replaceAll("category_id=", "");
        String title = line.substring(line.indexOf(" ")).trim();
        System.out.println("# " + lineCategory + " title: " + title);
        categoryXml.append("\n  <category id=\"" + lineCategory + "\">\n    " + 
          "<title>" + title + "</title>\n    " + 
          "<description>" + title + "</description>\n  " + 
          "</category>\n");
      }
      else if (line.startsWith("END_DATA"))
      {
        int found_end_data = 1;
        break;
      }
      else if (line.startsWith("name=")) {
        String name = "";
        String title = "";
        String descr = "";
        sqlFile = line.replaceAll("name=", "").trim();
        // Advances the outer index as well, so the description lines consumed here are not
        // examined again as keys; the first empty line ends the description early.
        for (int j = 0; j < 5; j++) {
          i++;

          line = (String)categoryMapLines.get(i);
          if (!StringUtils.notEmpty(line)) {
            break;
          }
          descr = descr + " " + line;
        }
        System.out.println(" ... name=" + sqlFile);
        StringBuilder old_cmd_hint = new StringBuilder();
        old_cmd_hint.append(descr.trim().replaceAll(".  ", "\n"));
        descr = old_cmd_hint.toString();
        System.out.println("     " + descr);
        // The eight-argument overload passes an empty source and isWindows false, so no header or
        // built-in prompts are added; the file name serves as both menu name and title, and the
        // category is the last one seen above this line.
        xml.append(makeCommand(sqlFile, sqlFile, descr, "Swb", lineCategory, "", "", null));
      }
    }

    // Categories are placed before commands so a reader of the fragment sees every category id
    // before any command that refers to it.
    return categoryXml.toString() + "\n" + xml.toString();
  }

  /**
   * Shortcut with an empty source and no Windows handling. Because no branch in the full overload
   * matches, the prompt base stays at 3, so a first extra prompt becomes command_prompt4.
   */
  public StringBuilder makeCommand(String command_menu, String command_title, String command_descr, String command_type, String catId, String command_args, String command_args_windows, ArrayList prompts)
  {
    StringBuilder cmdXml = makeCommand("", command_menu, command_title, command_descr, command_type, catId, command_args, command_args_windows, prompts, false);
    return cmdXml;
  }

  /**
   * Renders one `<command>` element. The branch chosen by isWindows and source sets the args
   * header, the built-in prompts and the base number for extra prompts. source must be non-null
   * because it is upper-cased. Callers in this class pass either false or the file's DA-marker
   * flag as isWindows.
   */
  public StringBuilder makeCommand(String source, String command_menu, String command_title, String command_descr, String command_type, String catId, String command_args, String command_args_windows, ArrayList prompts, boolean isWindows)
  {
    StringBuilder cmdXml = new StringBuilder();
    StringBuilder cmdPromptXml = new StringBuilder();
    int prompts_start_num = 3;
    int prompt_counter = 3;
    String cmd_args_header = "";

    // Windows OS commands get no built-in prompts, and the short keys in both Unix and Windows
    // args are expanded, e.g. SR__host becomes SAVE_REPEAT.host.
    if ((isWindows) && ("OS".equals(source.toUpperCase()))) {
      prompts_start_num = 0;
      prompt_counter = 0;
      command_args = explodeDaKeys(command_args);
      if (StringUtils.notEmpty(command_args_windows))
        command_args_windows = explodeDaKeys(command_args_windows);
    }
    else if (isWindows) {
      // Any other source with isWindows set first turns `&&NAME` substitutions back into
      // `%%NAME%%` tokens and then expands short keys, so "select &&SR__user" becomes "select
      // %%SAVE_REPEAT.user%%".
      prompts_start_num = 0;
      prompt_counter = 0;
      command_args = explodeDaKeys(returnSqlPercentTokens(command_args)).trim();
    }
    else if ("SQL".equals(source.toUpperCase()))
    {
      // The header is put in front of both command_args and command_args_windows; its
      // `%%SQL_OUTPUT%%`, `%%SQL_PASS%%` and `%%JDBC%%` tokens are filled by the three built-in
      // prompts below of the same names.
      cmd_args_header = "sql output_format=%%SQL_OUTPUT%% jdbc=%%SQL_PASS%%:%%JDBC%%\n";

      // Each prompt string has the form VARIABLE|question|default, the same shape the import code
      // builds for extra prompts.
      cmdPromptXml.append("    <command_prompt1>JDBC|Enter jdbc details user:machine:port:sid|system:localhost:1529:ORCL</command_prompt1>\n    <command_prompt2>SQL_PASS|Please enter sql password|</command_prompt2>\n    <command_prompt3>SQL_OUTPUT|Please output type of xml,csv,html,(text)|csv</command_prompt3>\n");

      prompts_start_num = 3;
      prompt_counter = 3;
    }
    else if ("SQLPLUS".equals(source.toUpperCase()))
    {
      // SQLPLUS commands start with a connect line filled from the two built-in user and password
      // prompts.
      cmd_args_header = "connect %%SQL_USER%%/%%SQL_PASS%%\n";

      cmdPromptXml.append("    <command_prompt1>SQL_USER|Please enter user to connect as|scott</command_prompt1>\n    <command_prompt2>SQL_PASS|Please enter sql password|tiger</command_prompt2>\n");

      prompts_start_num = 2;
      prompt_counter = 2;
    }

    // extra prompts are numbered after the built-in ones
    prompt_counter = 0;
    // The counter restarts at zero and the base is added, so extra prompts follow the built-in
    // ones: with source "sqlplus" two extra prompts become command_prompt3 and command_prompt4,
    // and with "sql" they become 4 and 5.
    for (int i = 0; prompts != null && i < prompts.size(); i++) {
      prompt_counter++;
      int prompt_num = prompt_counter + prompts_start_num;
      cmdPromptXml.append("    <command_prompt" + prompt_num + ">" + prompts.get(i) + "</command_prompt" + prompt_num + ">\n");
    }

    // The Windows args element is written only when Windows args are non-empty. Only the
    // description and args sit inside CDATA sections; menu, title, type and category text are
    // inserted as they are.
    if (StringUtils.notEmpty(command_args_windows)) {
      cmdXml.append("\n<!-- Imported from SQL Developer on: " + this.timestamp + " -->\n" + 
        "  <command>\n" + 
        "    <command_menu>" + command_menu + "</command_menu>\n" + 
        "    <command_title>" + command_title + "</command_title>\n" + 
        "    <command_descr><![CDATA[" + command_descr + "\n    ]]></command_descr>\n" + 
        "    <command_type>" + command_type + "</command_type>\n" + 
        "    <category_id>" + catId + "</category_id>  \n" + 
        "    <command_args><![CDATA[" + cmd_args_header + command_args + "\n    ]]></command_args>\n" + 
        "    <command_args_windows><![CDATA[" + cmd_args_header + command_args_windows + "\n    ]]></command_args_windows>\n" + cmdPromptXml.toString() + "" + 
        "  </command>\n");
    }
    else {
      cmdXml.append("\n<!-- Imported from SQL Developer on: " + this.timestamp + " -->\n" + 
        "  <command>\n" + 
        "    <command_menu>" + command_menu + "</command_menu>\n" + 
        "    <command_title>" + command_title + "</command_title>\n" + 
        "    <command_descr><![CDATA[" + command_descr + "\n    ]]></command_descr>\n" + 
        "    <command_type>" + command_type + "</command_type>\n" + 
        "    <category_id>" + catId + "</category_id>  \n" + 
        "    <command_args><![CDATA[" + cmd_args_header + command_args + "\n    ]]></command_args>\n" + cmdPromptXml.toString() + "" + 
        "  </command>\n");
    }

    return cmdXml;
  }
  public StringBuilder makeSqlCommand(Map<String, String> m) {
    StringBuilder cmdXml = new StringBuilder();

    String command_menu = m.get("command_menu");
    String command_title = m.get("command_title");
    String command_descr = m.get("command_descr");
    String command_type = "Sql";
    String command_args = m.get("command_args");

    if (StringUtils.isEmpty(command_title)) {
      command_title = command_menu;
    }

    if (StringUtils.isEmpty(command_descr)) {
      command_descr = command_menu + " TODO: needs update";
    }

    String descrFormat = "<![CDATA[\n  Command Summary\n    %%CURRENT_DESC%%\n\n  Input Requirements\n%%INPUT_PROMPT_DESC%%\n\n  Output Details\n    o SQL output based on output format\n\n  Note: Imported from SQL Developer on: " + this.timestamp + "\n]]>";
    // A description that already holds "Command Summary" is treated as formatted and kept. Any
    // other description is dropped into the template's summary slot, and the template's
    // input-requirements slot is filled further down.
    if ((!StringUtils.notEmpty(command_descr)) || 
      (!command_descr.contains("Command Summary"))) {
      if ((StringUtils.isEmpty(command_descr)) && (StringUtils.isEmpty(command_title)))
      {
        command_descr = descrFormat.replaceAll("%%CURRENT_DESC%%", "TODO!");
      }
      else if (StringUtils.notEmpty(command_descr)) {
        // quoteReplacement keeps any `$` or backslash in the description literal instead of
        // letting replaceAll read it as a group reference.
        command_descr = descrFormat.replaceAll("%%CURRENT_DESC%%", Matcher.quoteReplacement(command_descr));
      }
    }

    String finalDescr = "";
    ArrayList prompts = new ArrayList();
    String tempPrompt = "";
    // Looks up command_prompt1 to command_prompt19 one by one, so gaps in the numbering are
    // allowed. Each prompt must have text after its first `|`, because ts[1] is read.
    for (int i = 1; i < 20; i++) {
      tempPrompt = m.get("command_prompt" + i);
      if (tempPrompt != null) {
        prompts.add(tempPrompt);

        String[] ts = tempPrompt.split("[|]");
        String variable = ts[0];
        String text = ts[1];

        // For "SQL_USER|Enter user|scott" this adds the line "    o SQL_USER - Enter user" to the
        // input-requirements list.
        finalDescr = finalDescr + "    o " + variable + " - " + text + "\n";
      }

    }

    System.out.println();
    // Source "sql" adds the jdbc header and the JDBC, SQL_PASS and SQL_OUTPUT prompts, so the
    // map's own prompts are renumbered from 4; the category id is left empty.
    cmdXml = makeCommand("sql", command_menu, command_title, 
      command_descr.replaceAll("%%INPUT_PROMPT_DESC%%", finalDescr), command_type, "", 
      command_args, "", prompts, false);

    return cmdXml;
  }

  /**
   * Same flow as makeSqlCommand, except the type is "Sqlplus", a semicolon is appended to the
   * args, and the source "sqlplus" adds the connect header and the user and password prompts; the
   * map's prompts are renumbered from 3.
   */
  public StringBuilder makeSqlPlusCommand(Map<String, String> m)
  {
    StringBuilder cmdXml = new StringBuilder();

    String command_menu = m.get("command_menu");
    String command_title = m.get("command_title");
    String command_descr = m.get("command_descr");
    String command_type = "Sqlplus";
    String command_args = m.get("command_args");
    // For args "select * from dual" the stored command_args becomes "connect
    // %%SQL_USER%%/%%SQL_PASS%%" on one line and "select * from dual;" on the next.
    String final_command_args = command_args + ";";

    if (StringUtils.isEmpty(command_title)) {
      command_title = command_menu;
    }

    if (StringUtils.isEmpty(command_descr)) {
      command_descr = command_menu + " TODO: needs update";
    }

    String descrFormat = "<![CDATA[\n  Command Summary\n    %%CURRENT_DESC%%\n\n  Input Requirements\n%%INPUT_PROMPT_DESC%%\n\n  Output Details\n    o SQL output based on output format\n\n  Note: Imported from SQL Developer on: " + this.timestamp + "\n]]>";
    if ((!StringUtils.notEmpty(command_descr)) || 
      (!command_descr.contains("Command Summary"))) {
      if ((StringUtils.isEmpty(command_descr)) && (StringUtils.isEmpty(command_title)))
      {
        command_descr = descrFormat.replaceAll("%%CURRENT_DESC%%", "TODO!");
      }
      else if (StringUtils.notEmpty(command_descr)) {
        command_descr = descrFormat.replaceAll("%%CURRENT_DESC%%", Matcher.quoteReplacement(command_descr));
      }
    }

    String finalDescr = "";
    ArrayList prompts = new ArrayList();
    String tempPrompt = "";
    for (int i = 1; i < 20; i++) {
      tempPrompt = m.get("command_prompt" + i);
      if (tempPrompt != null) {
        prompts.add(tempPrompt);

        String[] ts = tempPrompt.split("[|]");
        String variable = ts[0];
        String text = ts[1];

        finalDescr = finalDescr + "    o " + variable + " - " + text + "\n";
      }

    }

    cmdXml = makeCommand("sqlplus", command_menu, command_title, 
      command_descr.replaceAll("%%INPUT_PROMPT_DESC%%", finalDescr), command_type, "", final_command_args, "", prompts, false);

    return cmdXml;
  }
  /**
   * Diagnostic dump: parses the file, evaluates the given XPath as a node set and prints each
   * node's parent element name and value, with a blank line after every five. A second pass walks
   * the same nodes in groups of seven and builds command objects. Errors are printed, not thrown.
   * For element matches getNodeValue is null, so the expression is expected to select text or
   * attribute nodes.
   */
  public void extractExcel(String inputFile, String xpathText) {
    try {
      File stylesheet = new File(inputFile);

      if (!stylesheet.canRead()) {
        System.out.println("ERROR: Could not read: " + inputFile);
        return;
      }

      FileInputStream inputStream = new FileInputStream(stylesheet);
      Document document = newDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);

      XPath xPath = XPathFactory.newInstance().newXPath();

      System.out.println("******* ALL ******************");
      System.out.println(xpathText);

      // Only prefix-to-URI lookup is provided: "spreadsheet" and "xml" are bound, and any other
      // prefix resolves to the empty string, meaning no namespace; the reverse lookups throw
      // because they are not implemented.
      xPath.setNamespaceContext(new NamespaceContext() {
        public String getNamespaceURI(String prefix) {
          if (prefix == null) throw new NullPointerException("Null prefix");
          if ("spreadsheet".equals(prefix)) return "urn:schemas-microsoft-com:office:spreadsheet";
          if ("xml".equals(prefix)) return "http://www.w3.org/XML/1998/namespace";
          return "";
        }

        public String getPrefix(String uri) {
          throw new UnsupportedOperationException();
        }

        public Iterator getPrefixes(String uri) {
          throw new UnsupportedOperationException();
        }

      });
      Object result = xPath.compile(xpathText).evaluate(document, XPathConstants.NODESET);
      System.out.println("Dump Xpath text example: " + xpathText);
      NodeList nodeList = (NodeList)result;
      System.out.println("COUNT: " + nodeList.getLength());
      for (int i = 0; i < nodeList.getLength(); i++) {
        if (i % 5 == 0)
          System.out.println("");
        System.out.println("" + nodeList.item(i).getParentNode().getNodeName() + " = " + nodeList.item(i).getNodeValue());
      }

      DaCliMenuObj daCliMenuObj = new DaCliMenuObj();
      daCliMenuObj.createCommandObj();
      ArrayList commandList = new ArrayList();
      Hashtable rowHash = new Hashtable();
      for (int i = 0; i < nodeList.getLength(); i++) {
        if (i % 7 == 0) {
          rowHash = new Hashtable();
          System.out.println("");
        }
        System.out.println("" + nodeList.item(i).getParentNode().getNodeName() + " = " + nodeList.item(i).getNodeValue());
        if ("SQL".equalsIgnoreCase((String)rowHash.get("command_type"))) {
          System.out.println(makeSqlCommand(rowHash));
        }

        commandList.add(new Object[] { Integer.valueOf(i), daCliMenuObj.createCommandObj(rowHash) });
      }

      System.out.println("*************************");
    } catch (FileNotFoundException fileNotFound) {
      fileNotFound.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (XPathExpressionException e) {
      e.printStackTrace();
    }
  }

  /**
   * The argument must be a NodeList, i.e. the result of an evaluation with XPathConstants.NODESET;
   * each node is printed as parent element name = node value.
   */
  public void printXpathResult(Object o) {
    NodeList nodeList = (NodeList)o;
    System.out.println("COUNT: " + nodeList.getLength());
    for (int i = 0; i < nodeList.getLength(); i++)
      System.out.println("" + nodeList.item(i).getParentNode().getNodeName() + " = " + nodeList.item(i).getNodeValue());
  }

  /**
   * Exploratory walk over a report document with displays, folders and display elements. It prints
   * the root folder name, then groups the child elements of folders, displays and binds into
   * records, and derives dotted category names for folder records. Last it runs a few fixed
   * lookups and prints their results. Nothing is returned, and the collected lists stay local.
   */
  public void testSqlDeveloper(String inputFile, String xpathText)
  {
    try
    {
      File stylesheet = new File(inputFile);

      if (!stylesheet.canRead()) {
        System.out.println("ERROR: Could not read file: " + inputFile);
        return;
      }

      System.out.println("OK, can read file: " + stylesheet.getAbsolutePath());
      FileInputStream inputStream = new FileInputStream(stylesheet);
      Document document = newDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);

      XPath xPath = XPathFactory.newInstance().newXPath();

      System.out.println("BASE URL: " + document.getBaseURI());
      NodeList disNodes = document.getElementsByTagName("display");
      System.out.println("Note: There are: " + disNodes.getLength() + " SQLs to process.");

      System.out.println("\n*************************");
      xpathText = "/displays/folder/name/text()";
      System.out.println("1. Using: " + xpathText);
      String daName = xPath.compile(xpathText).evaluate(document);
      System.out.println("name=" + daName);
      
    	System.out.println("\n*************************");
    	xpathText = "/displays/folder/display/*/*";
    	xpathText = "/displays/folder/display/*|/displays/folder/display/*/sql";
      xpathText = "//display/*|//display/*/sql|//binds/bind/*|//folder/folder/*|//folder/*"; 
      System.out.println("2. Using: " + xpathText);
      System.out.println(xpathText);
      Object result = xPath.compile(xpathText).evaluate(document, XPathConstants.NODESET);
      NodeList nodeList = (NodeList)result;

      List sqlsList = new ArrayList();
      List commandSqlList = new ArrayList();
     
    	int ii = 0;
    	Map<String, String> alist = new LinkedHashMap<String, String>();
      String last_category = "";
      String last_ancestor = "";
      String lastField = "";
      String prompt_desc = "";
      String lastInsideName = "";
      String lastMapCategory = "";
      String currentCategory = "";
      boolean lastFolderProcessed = false;

      for (int i = 0; i < nodeList.getLength(); i++) {
      	// Elements without children are skipped; for the rest only the first child's value is
      	// read, so a record holds each field's leading text.
      	if(nodeList.item(i).getFirstChild() != null)
      	{	
      		String field = nodeList.item(i).getNodeName();
      		String value = nodeList.item(i).getFirstChild().getNodeValue();
      		if(field.equals("folder"))
      			System.out.println(" field: " + field);
      		
      		lastField = field;
      	
	       	// Each name element after the first node closes the record built so far. A record
	       	// without a sql value is a folder and yields a category; one with sql is a display and
	       	// is kept in sqlsList after its folder path is printed.
	       	if ("name".equals(field) && i > 0) 
	       	{
	          ii++;
	         
	          if (StringUtils.isEmpty(alist.get("sql"))) 
	          {
	          	String last_name = alist.get("name");
	          	System.out.println(" FOLDER no-sql name=" + value);
	          	System.out.println(" m=" + alist.toString());
	          	
	          	if(StringUtils.notEmpty(last_name)) {
			          // Folder names become ids by lower-casing and turning spaces into
			          // underscores, e.g. "Disk Space" becomes "disk_space".
			          String catMapName = last_name.toLowerCase().replaceAll(" ", "_");
			          System.out.println(" Adding category: " + catMapName + " last" + lastFolderProcessed);
			          // The first folder record becomes the root ancestor. Later ones are nested
			          // under it, with the previous category in the middle once a folder record
			          // has been processed, so folders named A, B and C in that order give "a",
			          // "a.a.b" and "a.b.c".
			          if(commandSqlList.size() > 0) {
				          if(lastFolderProcessed) {
				          	currentCategory = last_ancestor + "." + last_category + "." + catMapName;
				          }
				          else {
					          currentCategory = last_ancestor + "." + catMapName;
				          }
				      }
			          else {
			          	last_ancestor = catMapName;
			          	currentCategory = last_ancestor;
			       		}
			          last_category = catMapName;
			          System.out.println(" ... current category: " + currentCategory);
			          commandSqlList.add(alist);
			        }
			        
		        alist = new LinkedHashMap<String, String>();
		        lastFolderProcessed = true;
	          } 
	          else {
		          	System.out.println(ii + "] ##########################################");
		          	String folderPath = getFolderPath(document, value);
		          	System.out.println("FOLDER: " + folderPath);
	             sqlsList.add(alist);
	             alist = new LinkedHashMap<String, String>();
	          }
	        }

	        if (StringUtils.notEmpty(value)) {
	           alist.put(field, value);
	        }
        }
      }

      System.out.println("\n*************************");
      // Looks up one display by a fixed id attribute and prints name and text for each of its
      // element children, i.e. nodes whose type is 1 (Node.ELEMENT_NODE).
      xpathText = "/displays/folder/display[@id='4d6ef979-0145-1000-8008-0a9a9ea3200d']";
      System.out.println("3. Using: " + xpathText);
      Node sqlNode = (Node)xPath.compile(xpathText).evaluate(document, XPathConstants.NODE);

      if (null != sqlNode)
      {
        NodeList childNodes = sqlNode.getChildNodes();
        for (int i = 0; (null != childNodes) && (i < childNodes.getLength()); i++) {
          Node child = childNodes.item(i);
          if (child.getNodeType() == 1)
          {
            System.out.println(childNodes.item(i).getNodeName() + " : " + child.getFirstChild().getNodeValue());
          }
        }
      }

      System.out.println("\n*************************");
      // Selects top-level displays whose style child is 'Sql' and prints the value of each match's
      // first child node.
      xpathText = "/displays/folder/display[style='Sql']";
      System.out.println("4. Using: " + xpathText);
      result = xPath.compile(xpathText).evaluate(document, XPathConstants.NODESET);
      nodeList = (NodeList)result;
      System.out.println(xpathText);
      for (int i = 0; i < nodeList.getLength(); i++) {
        System.out.println(nodeList.item(i).getFirstChild().getNodeValue());
      }

      System.out.println("\n*************************");
      xpathText = "/displays/folder/display[1]/description";

      String xpathText2 = "//folder/name|//display/name";
      String xpathText3 = "//folder/name|//display/name[text()=\"Tablespaces\"]";
      xpathText = "//folder/name|//display/name[text()=\"Segments For Past 1 Hour\"]";
      String findName = "Segments For Past 1 Hour";

      xpathText = "//folder/name[./display/name[text()=\"" + findName + "\"]|//display/name[text()=\"" + findName + "\"]";

      // Selects folder names that sit next to a display called findName, plus that display's own
      // name, and joins the folder names into a dotted path until the display itself is reached;
      // folders "Storage" and "Space" give "storage.space".
      xpathText = "//folder/name[../display/name/text()=\"" + findName + "\"]|//display/name[text()=\"" + findName + "\"]";

      System.out.println("5. Using: " + xpathText);
	    System.out.println(xpathText);
      result = xPath.compile(xpathText).evaluate(document, XPathConstants.NODESET);
      nodeList = (NodeList)result;
      String catPath = "";
      String lastValue = "";
      for (int i = 0; i < nodeList.getLength(); i++) {
        lastValue = nodeList.item(i).getFirstChild().getNodeValue();
        System.out.println(nodeList.item(i).getFirstChild().getNodeValue());
        if (findName.equals(lastValue)) {
          break;
        }
        if (i == 0)
          catPath = lastValue.toLowerCase().replaceAll(" ", "_");
        else {
          catPath = catPath + "." + lastValue.toLowerCase().replaceAll(" ", "_");
        }
      }

      System.out.println("FINAL: " + catPath);
    }
    catch (FileNotFoundException fileNotFound) {
      fileNotFound.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (XPathExpressionException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the dotted folder path for the display called nodeName. The union picks folder names
   * whose folder, parent or grandparent element holds that display, plus the display's own name
   * element. Matches are joined in node-set order until the display name itself comes up. A name
   * holding a double quote makes the expression fail to compile; that exception is printed and an
   * empty path returned.
   */
  public String getFolderPath(Document document, String nodeName)
  {
    String xpathText = "//folder/name[../display/name/text()=\"" + nodeName + "\"]" + 
      "|/diplays/folder/folder/name[./display/name/text()=\"" + nodeName + "\"]" + 
      "|/diplays/folder/folder/name[../display/name/text()=\"" + nodeName + "\"]" + 
      "|/diplays/folder/name/text()" + 
      "|/diplays/folder/name[../display/name/text()=\"" + nodeName + "\"]" + 
      "|/diplays/folder/name[./display/name/text()=\"" + nodeName + "\"]" + 
      "|//folder/name[../../display/name/text()=\"" + nodeName + "\"]" + 
      "|//folder/name[../../../display/name/text()=\"" + nodeName + "\"]" + 
      "|//display/name[text()=\"" + nodeName + "\"]";

    XPath xPath = XPathFactory.newInstance().newXPath();
    Object result = null;
    NodeList nodeList = null;
    String catPath = "";
    String lastValue = "";
    try {
      System.out.println("Xpath: " + xpathText);
      result = xPath.compile(xpathText).evaluate(document, XPathConstants.NODESET);
      nodeList = (NodeList)result;
      // For nodeName "Top SQL" with matches "Performance", "Sessions" and then "Top SQL" the loop
      // stops at the third and returns "performance.sessions".
      for (int i = 0; i < nodeList.getLength(); i++) {
        lastValue = nodeList.item(i).getFirstChild().getNodeValue();
        System.out.println(nodeList.item(i).getFirstChild().getNodeValue());
        if (nodeName.equals(lastValue)) {
          break;
        }
        if (i == 0)
          catPath = lastValue.toLowerCase().replaceAll(" ", "_");
        else {
          catPath = catPath + "." + lastValue.toLowerCase().replaceAll(" ", "_");
        }
      }

      System.out.println("FINAL: " + catPath);
    } catch (XPathExpressionException e) {
      e.printStackTrace();
    }

    return catPath;
  }

  /**
   * Turns the report's displays into one map per command: names, descriptions, tooltips and sql
   * are renamed to command_menu, command_descr, command_title and command_args. Bind prompts
   * become command_promptN entries and their `:NAME` references become `%%NAME%%` tokens. An
   * unreadable file or a parse error gives an empty or partial list.
   */
  public List<Map<String, String>> createDaFromSqlDeveloper(String inputFile)
  {
    List returnCommands = new ArrayList();
    String xpathText30 = "/displays/folder/display/*/*";
    String xpathText3 = "/displays/folder/display/*|/displays/folder/display/query/sql|/displays/folder/name/text()|/displays/folder/folder/name/text()|/displays/folder/*/display/*|/displays/folder/*/display/query/sql|/displays/folder/*/display/query/binds/bind/*";

    String xpathText4 = "//display/*|//display/*/sql|//binds/bind/*|//folder/folder/*";

    Set promptSet = new HashSet();
    StringBuilder out = new StringBuilder();
    try
    {
      File stylesheet = new File(inputFile);

      if (!stylesheet.canRead()) {
        System.out.println("ERROR: Could not read file: " + inputFile);
        return returnCommands;
      }

      System.out.println("OK, can read file: " + stylesheet.getAbsolutePath());
      FileInputStream inputStream = new FileInputStream(stylesheet);
      Document document = newDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);

      XPath xPath = XPathFactory.newInstance().newXPath();

      System.out.println("BASE URL: " + document.getBaseURI());
      NodeList disNodes = document.getElementsByTagName("display");
      System.out.println("Note: There are: " + disNodes.getLength() + " SQLs to process.");

      System.out.println("\n*************************");
      String xpathText = "/displays/folder/name/text()";
      System.out.println("1. Foler Category: " + xpathText);
      String daCategory = xPath.compile(xpathText).evaluate(document);
      System.out.println("Category: " + daCategory);

      System.out.println("\n*************************");
      xpathText = xpathText4;
      System.out.println("2. Using: " + xpathText);
      System.out.println(xpathText);
      // The union gathers the children of every display, the sql under those children, the
      // children of each bind, and the children of nested folders, and the loop below treats them
      // as one flat field stream.
      Object result = xPath.compile(xpathText).evaluate(document, XPathConstants.NODESET);
      NodeList nodeList = (NodeList)result;

      int ii = 0;
      Map<String, String> alist = new LinkedHashMap();
		
	    int command_prompt = 0;
      String prompt1, prompt2, prompt3 = "";
	    alist = new LinkedHashMap<String, String>();
	    
      for (int i = 0; i < nodeList.getLength(); i++)
      {
        if(nodeList.item(i).getFirstChild() != null)
        {
	        String field = nodeList.item(i).getNodeName();
	        String value = nodeList.item(i).getFirstChild().getNodeValue();
	        
	        String last_field = field;

	        // A name element starts a new record. The previous one is kept only if it has more
	        // than two entries, which drops bare folder records. The per-command prompt numbering
	        // restarts for each kept record.
	        if ("name".equals(field)) {
	          if(alist.size() > 2) {
		          returnCommands.add(alist);
		        	command_prompt = 0;
		        	ii++;
		        }
	        	alist = new Hashtable();
	        }
	        
	        System.out.println("last_field=" + last_field);
	        if ("name".equals(field))
	          System.out.println(ii + ") " + field + " = " + value);

	        // Empty values add nothing to the record, whether they are prompts or ordinary fields.
	        if (!StringUtils.notEmpty(value)) {
	        }
	        else if ("prompt".equals(field)) {
	          String prompt = value.toUpperCase().replaceAll(" ", "_");
	          String curArgs = alist.get("command_args");
	          if (curArgs != null) {
	            alist.put("command_args", curArgs.replaceAll(":" + prompt, "'%%" + prompt + "%%'"));
	          }

	          // The two nodes after the prompt are taken by position as question and default,
	          // whatever their element names, giving e.g. "OWNER_NAME|Enter owner|SCOTT".
	          prompt1 = prompt + "|";
	          i++;
	          String key = nodeList.item(i).getNodeName(); String value2 = nodeList.item(i).getFirstChild().getNodeValue();
	          prompt2 = value2 + "|";
	          i++;
	          key = nodeList.item(i).getNodeName(); String value3 = nodeList.item(i).getFirstChild().getNodeValue();
	          prompt3 = value3;

	          String cmdPrompt = prompt1 + prompt2 + prompt3;

	          // An identical prompt string is numbered only once per command; the set is cleared
	          // whenever a new name is stored, so the same bind can still appear in other
	          // commands.
	          if (!promptSet.contains(cmdPrompt)) {
	            command_prompt++;
	            alist.put("command_prompt" + command_prompt, cmdPrompt);
	          }
	          promptSet.add(cmdPrompt);

	          prompt2 = "";
	          // Together with the loop's own increment this passes over a third node after the
	          // prompt, so the prompt and the next three nodes are consumed as one bind.
	          i++;
	        }
	        else {
	          // Display names become menu ids with underscores and lower case, e.g. "Top Sessions"
	          // becomes "top_sessions"; other element names such as style are stored under their
	          // own names.
	          if ("name".equals(field)) {
	            field = "command_menu";
	          	value = value.replaceAll(" ", "_").toLowerCase();
	            promptSet = new HashSet();
	          } else if ("description".equals(field)) {
	            field = "command_descr";
	          } else if ("tooltip".equals(field)) {
	            field = "command_title";
	          } else if ("sql".equals(field)) {
	            field = "command_args";
	          }
	          alist.put(field, value);
	        }
        }
      }

      // Flushes the last record, which no later name element closes, under the same
      // more-than-two-entries rule.
      if (alist.size() > 2) {
        returnCommands.add(alist);
      }
    }
    catch (FileNotFoundException fileNotFound)
    {
      fileNotFound.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (XPathExpressionException e) {
      e.printStackTrace();
    }

    return returnCommands;
  }

  /**
   * Imports a report file: the args string supplies source, import_types, merge_file and
   * destination. Each display is rendered with makeSqlCommand when import_types is exactly "sql"
   * and with makeSqlPlusCommand when it is exactly "sqlplus"; any other value adds no commands.
   */
  public boolean importSql(String argsTemp)
  {
    boolean reportBool = true;
    StringBuilder commandXml = new StringBuilder();
    StringBuilder outCommandsXml = new StringBuilder();
    HashMap argsMap = StringUtils.makeArgsHashmap(argsTemp);
    String finalFileOut = "";
    String source = (String)argsMap.get("source");
    String da_type = (String)argsMap.get("import_types");
    String append_to_file = (String)argsMap.get("merge_file");
    String destination = (String)argsMap.get("destination");
    System.out.println("### importSQL using: ####\n source=" + source + "\n da_type=" + da_type + "\n destination=" + destination);

    List commandList = new ArrayList();

    commandList = createDaFromSqlDeveloper(source);
    Map commandMap2 = new LinkedHashMap();
    for (int i = 0; i < commandList.size(); i++) {
      commandMap2 = (Map)commandList.get(i);
      if ("sql".equals(da_type))
        commandXml = makeSqlCommand(commandMap2);
      else if ("sqlplus".equals(da_type)) {
        commandXml = makeSqlPlusCommand(commandMap2);
      }
      outCommandsXml.append(commandXml);
    }
    if (StringUtils.notEmpty(append_to_file)) {
      System.out.println("About to merge into file: " + append_to_file);
      String readFileText = "";
      try {
        readFileText = OsUtils.readTxtFile(append_to_file);
      } catch (Exception e) {
        int exitStatus = 0;
        System.out.println("e " + e.toString());
        return false;
      }

      if (StringUtils.notEmpty(readFileText))
      {
        System.out.println("New commands size: " + outCommandsXml.length());
        System.out.println("File destination starting size: " + readFileText.length());
        // The merge file must contain `</commands>`; the new commands are spliced in directly
        // before its first occurrence, with a newline after them.
        int endIndex = readFileText.indexOf("</commands>");
        finalFileOut = readFileText.substring(0, endIndex) + outCommandsXml.toString() + "\n" + readFileText.substring(endIndex);

        System.out.println("New output file size: " + finalFileOut.length());
      }
      else
      {
        System.out.println("Error: the merge_file didn't exist or was empty, check path: " + append_to_file);
        reportBool = false;
      }
    }
    else {
      System.out.println("No import, merge_file= not provided, create new file with only SQL commands.");
      // Without a merge file the commands are wrapped in the fixed template from newSqlMenuFile.
      finalFileOut = newSqlMenuFile(outCommandsXml.toString());
    }

    // Writing happens only when a destination is given and there is output. With no destination
    // the method returns true without writing, and empty output with a destination returns false.
    if ((StringUtils.notEmpty(destination)) && (StringUtils.notEmpty(finalFileOut)))
      try {
        OsUtils.writeFile(destination, finalFileOut);
      } catch (IOException e) {
        reportBool = false;
      } else if ((StringUtils.notEmpty(destination)) && (StringUtils.isEmpty(finalFileOut))) {
      reportBool = false;
    }

    return reportBool;
  }

  /**
   * Builds a whole menus document from rendered command XML and a list of (category id,
   * "menu|title") entries, one entry per imported command, so ids may repeat. It emits a nested
   * categories block, a main menu listing each category, one sub-menu per category mapping its
   * commands, and then the commands.
   */
  public String newMenuFile(String commandXml, List<Map.Entry<String, String>> catMap)
  {
    StringBuilder finalXml = new StringBuilder();
    StringBuilder catOut = new StringBuilder();
    StringBuilder catMainOutXml = new StringBuilder();
    String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<?xml-stylesheet type=\"text/xsl\" href=\"menus.xsl\"?>\n\n<menus>\n\n";
    String parent = "";
    Set<String> cat2Set = new HashSet<String>();

    int cat_count = 0;
    // First pass handles each distinct category once; the entry value is split at its first `|`
    // into name (the command menu) and description (the title).
    for (Map.Entry<String, String> entry : catMap) {
      String catId = entry.getKey();
      if (cat2Set.contains(catId)) {
        continue;
      }
      String newCatName = entry.getValue().substring(0, entry.getValue().indexOf("|"));
      String newCatDesc = entry.getValue().substring(entry.getValue().indexOf("|") + 1);
      cat_count++;
      // Each category element carries a "%%id" placeholder line, which later ids use as an anchor
      // for inserting child categories inside it.
      String catXmlMain = "\n  <category id=\"" + catId + "\">\n     " + 
        "<title>" + newCatName + "</title>\n     " + 
        "<description>" + newCatDesc + "</description>\n     " + 
        "%%" + catId + "\n  </category>\n";
      
      String catXml = "\n    <category id=\"" + catId + "\">\n       " + 
        "<title>" + newCatName + "</title>\n       " + 
        "<description>" + newCatDesc + "</description>\n       " + 
        "%%" + catId + "\n    </category>\n";

      boolean catAdded = false;

      Iterator catForward = cat2Set.iterator();
      catAdded = false;

      while (catForward.hasNext()) {
        String innerCatId = (String)catForward.next();
        catAdded = false;

        // If an id seen earlier occurs within the new id, e.g. "db" within "db.perf", the indented
        // child is inserted right after that parent's anchor line; the test is a plain substring
        // search, and the first match in the set's iteration order wins.
        if (catId.indexOf(innerCatId) > -1) {
          String[] lineArray = catMainOutXml.toString().split("\n");
          catMainOutXml = new StringBuilder();
          for (String line : lineArray) {
            if ((!catAdded) && (line.indexOf("%%" + innerCatId) > -1))
            {
              catMainOutXml.append(line + "\n");
              catMainOutXml.append(catXml + "\n");
              catAdded = true;
            }
            else
            {
              catMainOutXml.append(line + "\n");
            }
          }

          break;
        }

      }

      // With no parent found, the category is appended at top level with its own anchor.
      if (!catAdded) {
        catMainOutXml.append(catXmlMain);
      }

      cat2Set.add(catId);
    }

    // Second pass drops every line holding any "%%id" anchor, so the placeholders never reach the
    // output.
    String[] lineArray = catMainOutXml.toString().split("\n");
    StringBuilder catMainOutXmlFinal2 = new StringBuilder();
    int ind = 0;
    for (String line : lineArray) {
      Iterator cat3Forward = cat2Set.iterator();
      boolean catFound = false;

      while (cat3Forward.hasNext()) {
        String innerCatId = (String)cat3Forward.next();

        if (line.indexOf("%%" + innerCatId) > -1) {
          catFound = true;
          break;
        }

      }

      if (catFound == false) {
        catMainOutXmlFinal2.append(line + "\n");
      }

    }

    String catMainOutXmlFinal = "<categories>\n\n" + catMainOutXmlFinal2.toString() + "\n</categories>\n\n\n";

    String tempXml = "<!--  \n   TODO: Add commands for below menu to support Generic usage \n-->  \n<menu>\n   <menu_name>main</menu_name>\n   <menu_title>Main Menu</menu_title>   \n   <menu_text><![CDATA[\n    The Main Menu allows users direct access the provided \n    commands just imported just using the name of the file.\n    \n    Select one of the following options:\n      (1) List all imported commands - default\n      (2) Run one of the imported commands\n      (3) Run category collector with your new commands by category \n      \n      (H)elp   (E)xit  \n   ]]>\n   </menu_text>\n      <menu_help>\n    Explanation of available options:\n\n    (1) The SQL files have built-in prompts for User and Password\n        that and expect the env to have the Oracle Home and Sid\n        set for default connection to the right instance.\n        \n    (2) The OS command will work directly as long as there are no\n        prompts required. If a prompt is required that is expected\n        as an Env. variable. Those can just be setup in an env file\n        before running da.sh|cmd.\n        \n\n   </menu_help>\n" + catOut.toString() + "   <menu_map>M:menu:main</menu_map>\n   \n";

    // The main menu text and its menu_map entries both iterate the same unchanged set, so the
    // number shown beside each category matches the number mapped to that category's sub-menu.
    StringBuilder catMainList = new StringBuilder();
    int cat_num = 0;
    for (String catId : cat2Set) {
      cat_num++;
      catMainList.append("      (" + cat_num + ") Run " + catId + " imported commands \n");
    }

    StringBuilder catMainMap = new StringBuilder();
    int catMap_num = 0;
    for (String catId : cat2Set) {
      catMap_num++;
      catMainMap.append("   <menu_map>" + catMap_num + ":menu:" + catId + "_menu</menu_map>\n");
    }

    String catMainXml = "<!--  \n   Main Menu of Menus for each sub-directory menu \n-->  \n<menu>\n   <menu_name>main</menu_name>\n   <menu_title>Main Menu</menu_title>   \n   <menu_text><![CDATA[\n    This is the MAIN used to access the imported \n    commands from the XYZ directory.\n    \n    Select one of the following options:\n" + catMainList.toString() + "      \n      " + "(H)elp   (E)xit  \n   ]]>\n   </menu_text>\n      <menu_help>\n    Explanation of available options:\n\n   </menu_help>\n" + catMainMap.toString() + "   <menu_map>M:menu:main</menu_map>\n   \n" + "</menu> \n\n";

    StringBuilder catOutSub = new StringBuilder();
    int catMapSub = 0;
    int catMapMapSub = 0;
    ind = 0;
    StringBuilder catMapSb = new StringBuilder();
    String menu_map = "";
    // Each sub-menu lists the commands whose entry id equals this category. The option counter is
    // shared across all sub-menus, so a first category with two commands uses 1 and 2 and the next
    // one starts at 3.
    for (String catId : cat2Set) {
      String target = "";
      catMapSb = new StringBuilder();
      catOut = new StringBuilder();
      for (Map.Entry entry : catMap) {
        String uid = (String)entry.getKey();
        String newCatName = ((String)entry.getValue()).substring(0, ((String)entry.getValue()).indexOf("|"));
        String newCatDesc = ((String)entry.getValue()).substring(((String)entry.getValue()).indexOf("|") + 1);

        if (catId.equals(uid)) {
          catMapMapSub++;
          catMapSb.append("      (" + catMapMapSub + ") " + newCatDesc + " - " + newCatName + " \n");
          catOut.append("   <menu_map>" + catMapMapSub + ":command:" + newCatName + "</menu_map>\n");
        }

      }

      // For the sub-menu text the directory shown starts at the first "/" in the id; failing that,
      // when the id holds a double backslash, it starts at the first backslash; otherwise the
      // whole id is used.
      target = catId;
      if (catId.indexOf("/") > -1) {
        target = catId.substring(catId.indexOf("/"));
      } else if (catId.indexOf("\\\\") > -1) {
        target = catId.substring(catId.indexOf("\\"));
      }
      catOutSub.append("<!--  \n   SUB-MENU: Add commands for each Sub-Menu \n" + "-->  \n" + "<menu>\n" + "   <menu_name>" + catId + "_menu</menu_name>\n" + "   <menu_title>Sub-Menu: " + catId.replaceAll("/", " ") + "</menu_title>   \n" + "   <menu_text><![CDATA[\n" + "    This is the " + catId.replaceAll("/", " ").replaceAll("\\\\", " ") + " sub-menu used to access the imported \n" + "    commands from the " + target + " directory.\n" + "    \n    Select one of the following options:\n" + catMapSb.toString() + "      \n      (M)ain    (B)ack    (H)elp    (E)xit\n" + "   ]]>\n" + "   </menu_text>\n" + "      <menu_help>\n" + "    Explanation of available options:\n\n" + "   </menu_help>\n" + catOut.toString() + "   <menu_map>B:menu:main</menu_map>" + "   <menu_map>M:menu:main</menu_map>\n" + "   \n" + "</menu> \n\n");
    }

    // Output order is header, categories, main menu, sub-menus and then the commands inside
    // `<commands>`, closing with `</menus>`.
    finalXml.append(xmlHeader + "\n");
    finalXml.append(catMainOutXmlFinal + "\n");
    finalXml.append(catMainXml + "\n");
    finalXml.append(catOutSub + "\n");
    finalXml.append("<commands>");
    finalXml.append("\n" + commandXml + "\n");
    finalXml.append("\n</commands>\n\n</menus>\n");

    return finalXml.toString();
  }
  /**
   * Wraps command XML in a fixed menus document with two preset categories, testing and other, and
   * a preset main menu; the commands are placed between the `<commands>` tags.
   */
  public String newSqlMenuFile(String commandXml) {
    StringBuilder finalXml = new StringBuilder();
    String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + 
      "<?xml-stylesheet type=\"text/xsl\" href=\"menus.xsl\"?>\n\n" + 
      "<menus>\n\n";
    String str2 = "<categories>\n\n" + 
      "  <category id=\"testing\">\n     <title>Testing</title>\n" + 
      "     <description>Test required set-up properties</description>\n  </category>  \n  \n" + 
      "   <category id=\"other\">\n     <title>Other</title>\n" + 
      "     <description>Other issues</description>\n   </category>\n\n</categories>\n\n\n";
    String str3 = "<!--  \n     TODO: Add commands for below menu to support Generic usage \n-->  \n<menu>\n   <menu_name>main</menu_name>\n   <menu_title>Main Menu</menu_title>   \n   <menu_text><![CDATA[\n    The Main Menu allows users direct access the provided \n    commands just imported just using the name of the file.\n    \n    Select one of the following options:\n      (1) List all imported commands - default\n      (2) Run one of the imported commands\n      (3) Run category collector with your new commands by category \n      \n      (H)elp   (E)xit  \n   ]]>\n   </menu_text>\n      <menu_help>\n    Explanation of available options:\n\n    (1) The SQL files have built-in prompts for User and Password\n        that and expect the env to have the Oracle Home and Sid\n        set for default connection to the right instance.\n        \n    (2) The OS command will work directly as long as there are no\n        prompts required. If a prompt is required that is expected\n        as an Env. variable. Those can just be setup in an env file\n        before running da.sh|cmd.\n        \n\n   </menu_help>\n" + "   <menu_map>1:command:rda_332</menu_map>\n" + "   <menu_map>2:command:rda_334</menu_map>\n" + "   <menu_map>3:command:rda_333</menu_map>\n" + "   <menu_map>M:menu:main</menu_map>\n" + 
      "   \n" + "</menu> \n\n";
    String str4 = "\n\n \n" + "<commands>\n";
    String str5 = "\n" + commandXml + "\n";
    String str6 = "\n" + "</commands>\n\n" + 
      "</menus>\n";

    finalXml.append(xmlHeader + "");

    finalXml.append(str2 + "");

    finalXml.append(str3 + "");

    finalXml.append(str4 + "");
    finalXml.append(str5 + "");
    finalXml.append(str6 + "");

    return finalXml.toString();
  }

  /**
   * Scans at most the first 20 lines; the line following the first one containing " Category" is
   * returned with "#", "REM" and spaces removed, so the marker must sit within the first 19 lines.
   * "REM   Category" followed by "REM    perf.io" gives "perf.io", matching the header
   * exportDaCommands writes. No marker gives "".
   */
  public String containsCategory(ArrayList<String> lines)
  {
    String category = "";
    int lineCount = 0;
    int startboolean = 0;
    for (String line : lines) {
      lineCount++;
      if (lineCount > 20) {
        break;
      }
      if (startboolean != 0) {
        category = line.replaceAll("#", "").replaceAll("REM", "").replaceAll(" ", "");
        break;
      }

      if (line.contains(" Category")) {
        startboolean = 1;
        System.out.println("MATCHED: Category: " + line);
      }

    }

    return category;
  }

  /**
   * Imports a directory of scripts. It validates arguments, resolves a writable destination and
   * lists the matching files, then renders each .sql, .sh or .pl file as a command. Last it either
   * merges the result into merge_file or builds a fresh menu document, and writes it. Every
   * problem goes to the report, and any validation failure returns false before anything is
   * written.
   */
  public boolean importFilesToCommands(String argsTemp)
  {
    StringBuilder commandXml = new StringBuilder();
    StringBuilder outCommandsXml = new StringBuilder();
    StringBuilder reportSb = new StringBuilder();

    boolean reportBool = true;
    String finalFileOut = "";
    int totalImported = 0;
    String user_name = System.getProperty("user.name");
    HashMap argsMap = StringUtils.makeArgsHashmap(argsTemp);
    // Each setting has a long and a short key (directory/dir, import_types/types,
    // destination/dest, merge_file/menu); the long key wins whenever it holds a non-empty value.
    String directory = StringUtils.isEmpty((String)argsMap.get("directory")) ? (String)argsMap.get("dir") : (String)argsMap.get("directory");
    String da_type = StringUtils.isEmpty((String)argsMap.get("import_types")) ? (String)argsMap.get("types") : (String)argsMap.get("import_types");
    String destination = StringUtils.isEmpty((String)argsMap.get("destination")) ? (String)argsMap.get("dest") : (String)argsMap.get("destination");

    String append_to_file = StringUtils.isEmpty((String)argsMap.get("merge_file")) ? (String)argsMap.get("menu") : (String)argsMap.get("merge_file");

    boolean argsBool = true;
    String[] argsKeysArray = { "action", "v", "import", "import_types", 
      "types", "directory", "dir", "destination", "dest", "merge_file", "menu" };

    // Every supplied key must appear in the allowed list. Unknown keys are each reported and the
    // scan goes on, so one run lists all bad keys before the help text.
    for (Map.Entry item : (Set<Map.Entry>) argsMap.entrySet())
    {
      boolean found_match = false;
      String index = "";

      for (String testKey : argsKeysArray) {
        String currentKey = (String)item.getKey();

        if (testKey.equals(item.getKey()))
        {
          found_match = true;
          break;
        }
      }

      if (found_match == false) {
        System.out.printf("ERROR: Invalid arg: " + (String)item.getKey() + "\n");
        argsBool = false;
      }

    }

    String dirFound = null;
    boolean dirReadable = false;

    if (!OsUtils.canReadPath(directory)) {
      appendReport(commandXml, "ERROR: Could not read import \"directory\": " + directory);
      argsBool = false;
    }
    else
    {
      dirReadable = true;
      dirFound = new File(directory).getAbsolutePath();
    }

    boolean validDestinationFile = false;

    // Destination checks run in order: an existing writable file; a writable directory where
    // da_import.xml can be newly created; the path itself created as a new file. createNewFile
    // returns false for a file that already exists, so that case falls through to the next check.
    if (StringUtils.notEmpty(destination)) {
      File testFile = new File(destination);
      if ((testFile.isFile()) && (testFile.canWrite())) {
        validDestinationFile = true;
      }
      if ((!validDestinationFile) && (testFile.isDirectory()) && (testFile.canWrite())) {
        String test = testFile.getPath() + this.fileSeparator + "da_import.xml";
        File testFile2 = new File(test);
        try {
          if (testFile2.createNewFile()) {
            validDestinationFile = true;
            appendReport(commandXml, "INFO: No \"destination\" file provided, using default import file: " + test);
          }
        }
        catch (IOException e)
        {
        }

      }

      if (!validDestinationFile) {
        File testFile3 = new File(destination);
        try {
          if (testFile3.createNewFile()) {
            validDestinationFile = true;
            appendReport(commandXml, "INFO: No \"destination\" file existed, created file: " + destination);
          }
        }
        catch (IOException e)
        {
        }
      }
    }

    // Last fallback when nothing above worked, including when no destination was given: a new
    // da_import.xml under Constants.DA_OUTPUT, if that directory is writable.
    if ((!validDestinationFile) && (new File(Constants.DA_OUTPUT).canWrite())) {
      destination = Constants.DA_OUTPUT + this.fileSeparator + "da_import.xml";
      File destinationWriteFile = new File(destination);
      appendReport(commandXml, "Try to create: " + destination + " in " + Constants.DA_OUTPUT);
      try {
        if (destinationWriteFile.createNewFile()) {
          validDestinationFile = true;
          appendReport(commandXml, "INFO: No \"destination\" directory file provided, using default import file: " + 
            destination);
        }
      }
      catch (IOException e)
      {
      }
    }

    if (!validDestinationFile) {
      appendReport(commandXml, "ERROR: Could not read or create file \"destination\": " + destination);
      argsBool = false;
    }

    // Import types are checked one by one, case-insensitively, against Sqlplus, Sql and OS; an
    // empty value defaults to all three.
    if (StringUtils.isEmpty(da_type)) {
      appendReport(commandXml, "INFO: No \"import_types\" provided, using default: Sqlplus,Sql,OS");
      da_type = "Sqlplus,Sql,OS";
    }
    else
    {
      String[] da_array_temp = { da_type };

      if (da_type.contains(",")) {
        da_array_temp = da_type.split("[,]");
      }

      for (String da : da_array_temp) {
        boolean valid = false;
        for (String testType : "Sqlplus,Sql,OS".split("[,]")) {
          if (da.toUpperCase().equals(testType.toUpperCase())) {
            valid = true;
            break;
          }
        }
        if (!valid) {
          appendReport(commandXml, "ERROR: Invalid \"import_type\" type: " + da);
          argsBool = false;
        }
      }
    }

    String regexSqlShell = ".*.sql|.*.sh|.*.cmd|.*.bat|.*.pl";

    ArrayList ImportedFilesList = OsUtils.getFileList(directory, regexSqlShell, true, false, true, true);

    // The empty-listing warning is given only for a readable directory, so an unreadable one is
    // not reported twice.
    if ((dirReadable) && ((ImportedFilesList == null) || (ImportedFilesList.size() < 1))) {
      appendReport(commandXml, "WARNING: No files found in \"directory\": " + 
        directory + " matching \"import_types\": " + da_type);
      argsBool = false;
    }

    if (argsBool == false) {
      appendReport(commandXml, "");
      appendReport(commandXml, help());
      return false;
    }

    String usedArgs = "import directory=" + directory + " import_types=" + da_type + " destination=" + destination;

    appendReport(commandXml, "\nImport using: \n " + usedArgs + "\n");

    int numberSql = 0;
    int numberOs = 0;

    List<Map.Entry<String, String>> catMap = new ArrayList<Map.Entry<String, String>>();
    for (String path : (ArrayList<String>) ImportedFilesList)
    {
      File file_import = new File(path);
      StringBuilder commandSb = new StringBuilder();
      StringBuilder sbFileComments = new StringBuilder();
      String commandArgs = "";
      String command_title = "";
      ArrayList dynamic_prompts = new ArrayList();
      StringBuilder sb_OS_cmd = new StringBuilder();
      StringBuilder sb_OS_cmd_windows = new StringBuilder();
      String comment_leading_character = "REM ";
      String full_path = "";
      String base_filename = "";
      String filename_category = "";
      String daFileType = "";
      String winepath = "";
      String command_category = "";

      File winFile = null;

      boolean daMarkers = false;

      // Only .sql and .sh set a type. For .pl the type stays empty, and indexOf of an empty string
      // is 0, so .pl files pass the import_types check whatever it holds. .sql files need Sqlplus
      // in import_types, because a bare "Sql" does not contain "SQLPLUS".
      if (file_import.getName().endsWith(".sql"))
        daFileType = "Sqlplus";
      else if (file_import.getName().endsWith(".sh")) {
        daFileType = "OS";
      }

      ArrayList sbFileListWindows = null;
      ArrayList sbFileList = null;
      try
      {
        full_path = file_import.getAbsolutePath();
        base_filename = file_import.getName();

        if (file_import.isFile()) {
          sbFileList = OsUtils.readFileLines(file_import.getAbsolutePath());
          String readFileTxt = OsUtils.readTxtFile(file_import.getAbsolutePath());
          // The prompt block is parsed only when both the start and the end marker occur somewhere
          // in the file.
          if ((readFileTxt.contains("# DA START ")) && (readFileTxt.contains("# DA END "))) {
            daMarkers = true;
          }
          // A category header near the top of the file is honoured only for .sql files; the OS
          // branch below always derives its category from the directory.
          String hasCategory = containsCategory(sbFileList);
          if (StringUtils.notEmpty(hasCategory)) {
            command_category = hasCategory;
          }
        }

        // A .sh file may have a Windows twin at the same path ending in .cmd or else .bat; the
        // first readable one is read and later becomes command_args_windows.
        if (full_path.contains(".sh")) {
          winepath = full_path.replace(".sh", ".cmd");
          String winepath2 = full_path.replace(".sh", ".bat");
          winFile = new File(winepath);
          File winFile2 = new File(winepath2);

          if (winFile.canRead()) {
            winepath = full_path.replace(".sh", ".cmd");
            sbFileListWindows = OsUtils.readFileLines(winepath);
          } else if (winFile2.canRead()) {
            winepath = winepath2;
            sbFileListWindows = OsUtils.readFileLines(winepath);
            winFile = winFile2;
          }

        }

      }
      catch (Exception e)
      {
        // A read error is reported and processing goes on with whatever was read for this file.
        appendReport(commandXml, "ERROR: " + e);
      }
      boolean daType = false;

      if (da_type.toUpperCase().indexOf(daFileType.toUpperCase()) > -1) {
        daType = true;
      }

      if ((file_import.getName().endsWith(".sql")) && (daType))
      {
        numberSql++;
        // The category comes from the file's directory relative to the import root. Backslash
        // separators become dots, so db\perf gives "db.perf"; forward slashes are kept, and
        // newMenuFile later uses them in sub-menu text. Files in the root itself go to "misc".
        String subPathString = file_import.getAbsolutePath().substring(dirFound.length() + 1);
        String dirBinPath = new File(subPathString).getParent();
        if (StringUtils.notEmpty(command_category)) {
          filename_category = command_category;
        }
        else if (StringUtils.isEmpty(dirBinPath))
          filename_category = "misc";
        else {
          filename_category = dirBinPath.replaceAll("\\\\\\\\", ".").replaceAll("\\\\", ".");
        }

        appendReport(commandXml, " ... importing SQL: " + subPathString.trim());
        if (verbose)
          appendReport(commandXml, " ... Category: " + filename_category);
        daFileType = "Sqlplus";
        // Command names add a running count per kind of file, so the second imported .sql file
        // check.sql becomes "check.sql_2".
        commandArgs = file_import.getName() + "_" + numberSql;
        command_title = base_filename + " imported by " + user_name;

        sbFileComments.append(full_path);
      }
      else if (((file_import.getName().endsWith(".sh")) || (file_import.getName().endsWith(".pl"))) && (daType))
      {
        numberOs++;
        String subPathString = file_import.getAbsolutePath().substring(dirFound.length() + 1);
        String dirBinPath = new File(subPathString).getParent();

        if (StringUtils.isEmpty(dirBinPath))
          filename_category = "misc";
        else {
          filename_category = dirBinPath.replaceAll("\\\\\\\\", ".").replaceAll("\\\\", ".");
        }
        String windows_msg = "";
        if (StringUtils.notEmpty(winepath)) {
          String windowsName = winFile.getName();
          windows_msg = ", " + windowsName + " (windows version)";
          appendReport(commandXml, " ... importing OS: " + subPathString.trim() + windows_msg);
        }
        else {
          appendReport(commandXml, " ... importing OS: " + subPathString.trim());
        }
        if (verbose) {
          appendReport(commandXml, " ... Category: " + filename_category);
        }

        daFileType = "OS";
        commandArgs = file_import.getName() + "_" + numberOs;
        command_title = base_filename + " imported by " + user_name;
        sbFileComments.append(full_path);
      }
      else {
        // Files that are neither .sql nor .sh/.pl, such as .cmd or .bat, are skipped here; they
        // are read only as the Windows twin of a .sh file.
        continue;
      }

      if (daType) {
        totalImported++;

        if (("Sql".equals(daFileType)) || 
          ("Sqlplus".equals(daFileType))) {
          // Within a DA block each ACCEPT line becomes a prompt. Splitting on single whitespace
          // keeps empty tokens for the two leading spaces that createSqlPrompts writes, so token 3
          // is the variable: `  ACCEPT SR__user PROMPT "Enter user: "` yields
          // "SAVE_REPEAT.user|Enter user|".
          for (int i = 0; i < sbFileList.size(); i++) {
            String line = (String)sbFileList.get(i);
            if ((daMarkers) && (line.contains("# DA START "))) {
              i++;
              line = (String)sbFileList.get(i);
              String output_variable = "";
              String prompt_text = "";
              // The loop runs through the end-marker line. The line after it is passed over by the
              // for-loop's own increment, and the one after that too when it is empty, which
              // matches the blank line createSqlPrompts writes after its end marker.
              while (line.indexOf("# DA END ") < 0) {
                line = (String)sbFileList.get(i);

                if (line.trim().startsWith("ACCEPT")) {
                  String[] ls = line.split("\\s");

                  prompt_text = line.substring(line.indexOf("\"")).replaceAll("\"", "").trim();
                  if (prompt_text.endsWith(":")) {
                    prompt_text = prompt_text.substring(0, prompt_text.length() - 1);
                  }
                  output_variable = ls[3];
                  output_variable = explodeDaKeys(output_variable);
                  dynamic_prompts.add(output_variable + "|" + prompt_text + "|");
                }

                i++;
              }

              String tempStr = (String)sbFileList.get(i + 1);
              if (StringUtils.isEmpty(tempStr))
                i++;
            }
            else if ((!line.startsWith("REM")) && (!line.startsWith("rem"))) {
              sb_OS_cmd.append(line + "\n");
            }
            else {
              sbFileComments.append(line.substring(3) + "\n");
              if (line.endsWith("Title")) {
                command_title = (String)sbFileList.get(i + 1);

                if ((StringUtils.notEmpty(command_title)) && (command_title.length() > 4)) {
                  command_title = command_title.substring(4).trim();
                }

              }

            }

          }

          // The DA-marker flag goes in as isWindows. With markers the body's `&&` substitutions
          // are turned back into `%%` tokens and prompts number from 1; without them makeCommand
          // adds the connect header and the user and password prompts, so file prompts start at 3.
          commandSb = makeCommand("Sqlplus", commandArgs, command_title, sbFileComments.toString(), daFileType, filename_category, sb_OS_cmd.toString(), "", dynamic_prompts, daMarkers);

          if (verbose) {
            appendReport(commandXml, " ... Title: " + command_title);
          }
          // Records "name|title" under the category, which newMenuFile splits at the first `|` to
          // fill category titles and sub-menu entries.
          catMap.add(new AbstractMap.SimpleEntry<String, String>(filename_category, commandArgs + "|" + command_title));
        } else if ("OS".equals(daFileType))
        {
          String comment_leading_char = "# ";
          for (int i = 0; i < sbFileList.size(); i++) {
            String line = (String)sbFileList.get(i);

            if ((daMarkers) && (line.contains("# DA START "))) {
              i++;
              line = (String)sbFileList.get(i);
              String output_variable = "";
              String prompt_text = "";
              while (line.indexOf("# DA END ") < 0) {
                line = (String)sbFileList.get(i);

                // A printf line holds the question and the following read line names the variable,
                // matching the block createUnixPrompts writes: `printf "Enter host: "` and then
                // `read SR__host` give "SR__host|Enter host|". The name is kept as written here.
                if (line.trim().startsWith("printf ")) {
                  output_variable = line.trim().replaceAll("printf ", "");
                  prompt_text = line.substring(line.indexOf("\"")).replaceAll("\"", "").trim();
                  if (prompt_text.endsWith(":")) {
                    prompt_text = prompt_text.substring(0, prompt_text.length() - 1);
                  }
                }
                else if (line.trim().startsWith("read ")) {
                  output_variable = line.trim().replaceAll("read ", "");
                  dynamic_prompts.add(output_variable + "|" + prompt_text + "|");
                }

                i++;
              }

              String tempStr = (String)sbFileList.get(i + 1);
              if (StringUtils.isEmpty(tempStr))
                i++;
            }
            else if ((line.startsWith("#")) && (!line.startsWith("#!/"))) {
              sbFileComments.append(line.substring(1) + "\n");

              if (line.endsWith("Title")) {
                command_title = (String)sbFileList.get(i + 1);

                if ((StringUtils.notEmpty(command_title)) && (command_title.length() > 1)) {
                  command_title = command_title.substring(1).trim();
                }

              }

            }
            else
            {
              sb_OS_cmd.append(line + "\n");
            }
          }

          // The Windows twin contributes its body only: lines starting with `#` (except a shebang)
          // or "REM " are dropped, and a DA block is skipped through its end marker.
          if ((sbFileListWindows != null) && (sbFileListWindows.size() > 0)) {
            for (int i = 0; i < sbFileListWindows.size(); i++) {
              String line = (String)sbFileListWindows.get(i);

              if ((daMarkers) && (line.contains("# DA START "))) {
                i++;
                line = (String)sbFileList.get(i);
                String output_variable = "";
                String prompt_text = "";
                while (line.indexOf("# DA END ") < 0) {
                  line = (String)sbFileListWindows.get(i);
                  i++;
                }

                String tempStr = (String)sbFileList.get(i + 1);
                if (StringUtils.isEmpty(tempStr))
                  i++;
              }
              else if (((!line.startsWith("#")) || (line.startsWith("#!/"))) && 
                (!line.startsWith("REM ")))
              {
                sb_OS_cmd_windows.append(line + "\n");
              }
            }

          }

          // With DA markers, the OS branch of makeCommand expands short keys in both bodies and
          // numbers prompts from 1; without them no branch matches "OS", so the base stays 3 and
          // file prompts start at command_prompt4.
          commandSb = makeCommand("OS", commandArgs, command_title, sbFileComments.toString(), daFileType, filename_category, sb_OS_cmd.toString(), sb_OS_cmd_windows.toString(), dynamic_prompts, daMarkers);

          if (verbose) {
            appendReport(commandXml, " ... Title: " + command_title);
          }

          catMap.add(new AbstractMap.SimpleEntry<String, String>(filename_category, commandArgs + "|" + command_title));
        }
      }

      outCommandsXml.append(commandSb);
    }

    String finalOutString = "";

    // Merging splices the new commands in before `</commands>` in merge_file. A merge file that
    // cannot be read ends the method with false; one that is empty marks the import failed, so
    // nothing is written.
    if (StringUtils.notEmpty(append_to_file)) {
      appendReport(commandXml, "\nSummary of merge new commands with file: " + append_to_file + " into: " + destination);

      String readFileText = "";
      try {
        readFileText = OsUtils.readTxtFile(append_to_file);
      } catch (Exception e) {
        int exitStatus = 0;
        appendReport(commandXml, "e " + e.toString());
        return false;
      }

      if (StringUtils.notEmpty(readFileText))
      {
        appendReport(commandXml, " ... New command count: " + totalImported + "                  containing: " + (outCommandsXml.length() + 1) + " bytes");

        appendReport(commandXml, " ... Existing merge_file has a file size    containing: " + readFileText.length() + " bytes");
        int endIndex = readFileText.indexOf("</commands>");
        finalFileOut = readFileText.substring(0, endIndex) + outCommandsXml.toString() + "\n" + readFileText.substring(endIndex);

        appendReport(commandXml, " ... New destination file with both will be containing: " + finalFileOut.length() + " bytes");
      }
      else
      {
        appendReport(commandXml, "Error: the merge_file didn't exist or was empty, check path: " + append_to_file);
        reportBool = false;
      }
    }
    else {
      appendReport(commandXml, "\nSummary: merge_file not provided, therefore created a new file with commands: " + destination);

      finalFileOut = newMenuFile(outCommandsXml.toString(), catMap);
    }

    // The final document is written only when the earlier steps succeeded; a write error turns the
    // result to false, and the success lines are then not added.
    if (reportBool == true) {
      try {
        OsUtils.writeFile(destination, finalFileOut);
        appendReport(commandXml, " ... Successfully imported: " + totalImported + " commands to file: " + destination);
        appendReport(commandXml, " ... Note: To use the new DA Menu: ./da.sh run " + destination + " {command_match}");
      }
      catch (IOException e) {
        reportBool = false;
      }
    }

    return reportBool;
  }

  /**
   * Expands the short key prefixes used inside scripts into the dotted names used in menu XML,
   * e.g. "SR__user" becomes "SAVE_REPEAT.user"; each pattern is applied across the whole string.
   */
  public String explodeDaKeys(String key)
  {
    return key.replaceAll("SR__", "SAVE_REPEAT.").replaceAll("DB__", "ORACLE_DATABASE.").replaceAll("RW__", "REPEAT_WALLET.");
  }

  /**
   * Inverse of explodeDaKeys. The patterns are regular expressions, so the trailing dot in each
   * matches any single character.
   */
  public String compressDaKeys(String key) {
    return key.replaceAll("SAVE_REPEAT.", "SR__").replaceAll("ORACLE_DATABASE.", "DB__").replaceAll("REPEAT_WALLET.", "RW__");
  }

  /**
   * Appends one line plus a newline to the shared report builder, which getReport exposes and
   * setReport can redirect.
   */
  private void appendReport(StringBuilder commandXml, String reportLine) {
    this.report.append(reportLine + "\n");
  }
  /**
   * Exports commands from a menu XML into script files under destination/`<xml name>`. One .sql,
   * .sh, .pl or .cmd file is written per command whose type is selected, plus a .cmd twin where
   * Windows args exist. Each file gets a comment header, description, prompt block and body that
   * importFilesToCommands can read back.
   */
  public boolean exportDaCommands(String argsTemp) { StringBuilder commandXml = new StringBuilder();
    StringBuilder reportSb = new StringBuilder();

    boolean reportBool = true;
    String finalFileOut = "";
    int totalReadyExport = 0;
    int totalExported = 0;
    int totalExportedWindows = 0;
    String currentDate = new Date().toString();
    String user_name = System.getProperty("user.name");
    HashMap argsMap = StringUtils.makeArgsHashmap(argsTemp);
    String source = (String)argsMap.get("source");
    String da_type = StringUtils.isEmpty((String)argsMap.get("export_types")) ? (String)argsMap.get("types") : (String)argsMap.get("export_types");
    String destination = StringUtils.isEmpty((String)argsMap.get("destination")) ? (String)argsMap.get("dest") : (String)argsMap.get("destination");

    boolean argsBool = true;

    String destinationDir = "";

    // Both source and destination must already be readable paths; each problem is reported before
    // the help text is added and false returned.
    if (!OsUtils.canReadPath(source)) {
      appendReport(commandXml, "ERROR: Could not read export \"source\" file: " + source);
      argsBool = false;
    }

    if (!OsUtils.canReadPath(destination)) {
      appendReport(commandXml, "ERROR: Could not read \"destination\" export to file: " + destination);
      argsBool = false;
    }

    if (StringUtils.isEmpty(da_type)) {
      appendReport(commandXml, "INFO: No export_types provided, using default: Sqlplus,Sql,OS,Java");
      da_type = "Sqlplus,Sql,OS,Java";
    }
    else
    {
      String[] da_array_temp = { da_type };

      if (da_type.contains(",")) {
        da_array_temp = da_type.split("[,]");
      }

      for (String da : da_array_temp) {
        boolean valid = false;
        for (String testType : "Sqlplus,Sql,OS,Java".split("[,]")) {
          if (da.toUpperCase().equals(testType.toUpperCase())) {
            valid = true;
            break;
          }
        }
        if (!valid) {
          appendReport(commandXml, "ERROR: Invalid \"export_type\" type: " + da);
          argsBool = false;
        }
      }
    }

    if (argsBool == false) {
      appendReport(commandXml, "");
      appendReport(commandXml, help());
      return false;
    }
    appendReport(commandXml, "Export using:\n source=" + source + "\n export_types=" + da_type + "\n destination=" + destination + "\n");

    DaCliMenuObj daCliMenuObj = new DaCliMenuObj(source);
    List commandsList = daCliMenuObj.getCommands();

    File daXmlFile = new File(source);
    if (!daXmlFile.canRead()) {
      appendReport(commandXml, "ERROR: Could not read da xml file to export: " + source);
      return false;
    }
    // Output goes to a folder named after the source file without its .xml ending, e.g.
    // qa_menu.xml exported to /tmp/out writes into /tmp/out/qa_menu.
    String da_xml_name = daXmlFile.getName().replaceAll(".xml", "");

    destinationDir = destination + this.fileSeparator + da_xml_name;

    for (int i = 0; i < commandsList.size(); i++)
    {
      StringBuilder commandSb = new StringBuilder();
      StringBuilder commandSbWin = new StringBuilder();
      String fileExtension = "";
      String comment_leading_character = "REM ";

      Hashtable commandMap = (Hashtable)commandsList.get(i);

      String command_type = (String)commandMap.get("command_type");
      String command_menu = (String)commandMap.get("command_menu");

      // Commands whose menu name starts with PREREQ, in any case, are skipped and not counted.
      if (command_menu.toUpperCase().startsWith("PREREQ"))
      {
        continue;
      }
      // The type test is a substring search, so a command of type Sql is also picked when only
      // Sqlplus is selected.
      if (da_type.toUpperCase().indexOf(command_type.toUpperCase()) > -1)
      {
        totalReadyExport++;

        String command_args = (String)commandMap.get("command_args");
        String command_args_windows = (String)commandMap.get("command_args_windows");
        String command_descr = (String)commandMap.get("command_descr");
        String command_title = (String)commandMap.get("command_title");
        String command_category = (String)commandMap.get("category_id");
        if ((StringUtils.isEmptyOrNull(command_args_windows)) || 
          ("Sql".equals(command_type)) || 
          ("Sqlplus".equals(command_type))) {
          appendReport(commandXml, totalReadyExport + "] Exporting command: " + commandMap.get("command_menu") + " (type: " + command_type + ")");
        }
        else
        {
          appendReport(commandXml, totalReadyExport + "] Exporting command: " + commandMap.get("command_menu") + " (type: " + command_type + " [Unix plus Windows])");
        }

        boolean isWindowsShell = false;
        // SQL types are written as .sql. OS and Java bodies containing "REM " or "@echo " are
        // written as .cmd, those naming .pl or perl as .pl, and the rest as .sh.
        if (("Sql".equals(command_type)) || 
          ("Sqlplus".equals(command_type)))
        {
          fileExtension = "sql";
        } else if (("OS".equals(command_type)) || 
          ("Java".equals(command_type)))
        {
          if ((command_args.indexOf("REM ") > -1) || (command_args.indexOf("@echo ") > -1))
          {
            isWindowsShell = true;
            fileExtension = "cmd";
          }
          else if ((command_args.indexOf(".pl") > -1) || (command_args.indexOf("perl") > -1))
          {
            isWindowsShell = false;
            fileExtension = "pl";
          }
          else {
            isWindowsShell = false;
            fileExtension = "sh";
          }
        }
        else {
          if (verbose) {
            appendReport(commandXml, "Skip command: " + command_menu + " " + command_type);
          }
        }
        if (verbose) {
          appendReport(commandXml, " ... exporting to: " + destinationDir + this.fileSeparator + command_menu + "." + fileExtension);
        }

        // Unix-style OS and Java scripts use "# " comments; everything else keeps the "REM "
        // default.
        if (("OS".equals(command_type)) || 
          ("Java".equals(command_type))) {
          if (isWindowsShell == false)
            comment_leading_character = "# ";
        }
        else if (isWindowsShell == true) {
          comment_leading_character = "REM ";
        }
        // The Title lines written here are what the importer later reads back: a comment ending in
        // "Title" followed by the title on the next line.
        commandSb.append(comment_leading_character + "$Id: " + 
          command_menu + "." + fileExtension + " " + 
          currentDate + " " + user_name + " $\n");
        commandSb.append(comment_leading_character + "Copyright (c) 2015, Acme and/or its affiliates. All rights reserved.\n");
        commandSb.append(comment_leading_character + "Source: Exported from DA file: " + source + "\n");
        commandSb.append(comment_leading_character + "\n");

        commandSb.append(comment_leading_character + "  Title\n" + 
          comment_leading_character + "   " + command_title.trim() + "\n");
        // The Category block matches what containsCategory looks for on import; SQL types always
        // switch to "REM " here so the block stays valid in a .sql script.
        if (!StringUtils.isEmptyOrNull(command_category)) {
          if (("Sql".equals(command_type)) || 
            ("Sqlplus".equals(command_type)))
            comment_leading_character = "REM ";
          commandSb.append(comment_leading_character + "\n" + 
            comment_leading_character + "  Category\n" + 
            comment_leading_character + "   " + command_category + "\n");
        }

        // The Windows copy is taken from the header at this point, with every `#` turned into REM,
        // before any prompts or body are appended to the Unix text.
        if ((StringUtils.notEmpty(command_descr)) && (command_descr.length() > 5)) {
          String command_descr_temp = formatHelp(command_descr, command_type, "");
          commandSb.append(command_descr_temp + "\n");
          commandSbWin.append(commandSb.toString().replaceAll("# ", "REM ").replaceAll("#", "REM "));
        }
        else
        {
          String command_descr_temp = "";
          commandSbWin.append(commandSb.toString().replaceAll("# ", "REM ").replaceAll("#", "REM "));
        }

        if (("Sql".equals(command_type)) || 
          ("Sqlplus".equals(command_type)))
        {
          // Drops any "connect / as sysdba" line, then lets createSqlPrompts write an ACCEPT block
          // with REM-marked DA lines and turn `%%KEY%%` tokens into `&&` substitutions.
          String currentCommandArg = command_args.replaceAll("connect / as sysdba", "");
          command_args = createSqlPrompts(daCliMenuObj, commandMap, currentCommandArg, commandSb, true);
        }
        else if (("OS".equals(command_type)) || 
          ("Java".equals(command_type))) {
          // The Unix body gets a shell or cmd prompt block depending on its detected style; the
          // Windows body, when present, always gets SET /P prompts and `%VAR%` references.
          command_args = createUnixPrompts(daCliMenuObj, commandMap, command_args, commandSb, isWindowsShell);

          if (StringUtils.notEmpty(command_args_windows)) {
            command_args_windows = createUnixPrompts(daCliMenuObj, commandMap, command_args_windows, commandSbWin, true);

            commandSbWin.append(command_args_windows + "\n");
          }
        }

        // Tool class references are rewritten to run through da.sh under DA_HOME, and a check that
        // asks for DA_HOME when it is unset is written before the body.
        if (command_args.indexOf("class=oracle.sysman.da.") > -1) {
          command_args = command_args.replaceAll("class=oracle.sysman.da.", "\\${DA_HOME}/da.sh class ");
          commandSb.append("if [ \"${DA_HOME}\" == \"\" ];then \n");
          commandSb.append("  printf \"Please enter DA_HOME path: \"\n");
          commandSb.append("  read DA_HOME\n");
          commandSb.append("fi\n\n");
        }

        commandSb.append(command_args + "\n");

        // A file is written only when the rendered body is non-empty. The .cmd twin is written for
        // non-SQL commands with Windows args, and every successful main file raises the exported
        // count.
        if ((StringUtils.notEmpty(destinationDir)) && (StringUtils.notEmpty(command_args)))
        {
          String target_file = destinationDir + this.fileSeparator + command_menu + "." + fileExtension;

          try {
            OsUtils.writeFile(target_file, commandSb.toString());
            if (verbose) {
              appendReport(commandXml, " ... successfully wrote file: " + target_file);
            }
            totalExported++;
            if ((StringUtils.notEmpty(command_args_windows)) && 
              (!"Sql".equals(command_type)) && 
              (!"Sqlplus".equals(command_type))) {
              target_file = destinationDir + this.fileSeparator + command_menu + ".cmd";
              OsUtils.writeFile(target_file, commandSbWin.toString());
              totalExportedWindows++;
            }
          }
          catch (IOException e) {
            reportBool = false;
          }
        }
        else if ((StringUtils.notEmpty(destinationDir)) && (StringUtils.isEmpty(finalFileOut))) {
          reportSb.append("  ERROR: " + command_menu + " failed to export, review its xml.\n");
          reportBool = false;
        }
      }
    }

    // Success is reported only when every selected command was written and at least one was
    // selected; any shortfall produces a warning that shows both counts.
    if ((totalReadyExport == totalExported) && (totalReadyExport > 0))
    {
      appendReport(commandXml, "\nSuccessfully exported: " + totalExported + " from DA file: " + source);

      reportBool = true;

      if (totalExportedWindows > 0) {
        appendReport(commandXml, " ... also exported: " + totalExportedWindows + " Windows .cmd files from DA file: " + source);
      }

      appendReport(commandXml, " ... see files in export directory: " + destinationDir);
    } else {
      appendReport(commandXml, "\nWarning: Matched commands(" + totalReadyExport + ") to export does not match count written to disk(" + totalExported + ").");
    }
    if (reportSb.length() > 0) {
      appendReport(commandXml, reportSb.toString() + "\n");
    }
    return reportBool;
  }

  /**
   * Turns a description into script comment lines, adding one bare marker line after the last: SQL
   * types use "REM ", OS with no subtype uses "# ", and OS with subtype WINDOWS uses "REM ". Any
   * other type, such as Java, yields "". For "Line A" and "Line B" as Sql this gives "REM Line A",
   * "REM Line B", "REM".
   */
  public String formatHelp(String commandDescr, String shellType, String shellSubType)
  {
    if (!StringUtils.isEmptyOrNull(shellType)) {
      shellType = shellType.toUpperCase();
    }

    if (!StringUtils.isEmptyOrNull(shellSubType)) {
      shellSubType = shellSubType.toUpperCase();
    }

    StringBuilder commandXml = new StringBuilder();

    int lineCount = 0;
    if (StringUtils.notEmpty(commandDescr)) {
      String[] lineArray = StringUtils.getLinesFromString(commandDescr);

      for (String line : lineArray) {
        if (shellType.startsWith("SQL")) {
          lineCount++;

          commandXml.append("REM " + line + "\n");

          if (lineArray.length == lineCount)
            commandXml.append("REM\n");
        }
        else if (("OS".equals(shellType)) && (StringUtils.isEmptyOrNull(shellSubType))) {
          lineCount++;

          commandXml.append("# " + line + "\n");

          if (lineArray.length == lineCount)
            commandXml.append("#\n");
        }
        else if (("OS".equals(shellType)) && (StringUtils.notEmpty(shellSubType)) && ("WINDOWS".equals(shellSubType)))
        {
          lineCount++;

          commandXml.append("REM " + line + "\n");

          if (lineArray.length == lineCount) {
            commandXml.append("REM\n");
          }
        }
      }
    }

    return commandXml.toString();
  }

  /**
   * Writes a shell prompt block for each `%%KEY%%` token that has a matching prompt definition and
   * rewrites every token as a shell variable with dots turned into double underscores. The matcher
   * runs over the original args, so each rewrite does not disturb the search.
   * `%%SAVE_REPEAT.host%%` becomes `$SAVE_REPEAT__host`, or `%SAVE_REPEAT__host%` for Windows.
   */
  public String createUnixPrompts(DaCliMenuObj daCliMenuObj, Hashtable commandMap, String argsIn, StringBuilder commandSb, boolean isWindowsShell)
  {
    Map cmdPrompts = daCliMenuObj.getCommandPrompts(commandMap);
    String argsOut = argsIn;
    int dynPromptCount = 0;

    // Group 1 is the whole token and group 2 the key, which may hold word characters, dots, `?`
    // and `|`.
    Pattern pattern = Pattern.compile("(%%([\\w|?|.]+)%%)", 40);
    Matcher matcher = pattern.matcher(argsOut);
    Set keysSet = new HashSet();
    String comment_leading_character = "#";

    if (isWindowsShell) {
      comment_leading_character = "REM ";
    }

    while (matcher.find()) {
      String match = matcher.group(1);
      String key = matcher.group(2);

      for (Object prompt_index : cmdPrompts.keySet())
      {
        DaCliMenuObj.Prompt commandPrompt = (DaCliMenuObj.Prompt)cmdPrompts.get(prompt_index);

        // Only a prompt whose input variable equals the key produces prompt lines; tokens without
        // a definition are still rewritten below.
        if (!key.equals(commandPrompt.getInput_variable())) {
          continue;
        }

        // The start marker comes before the first matched prompt; its run of `#` signs contains "#
        // DA START ", which the importer searches for.
        if (dynPromptCount == 0)
          commandSb.append("\n" + comment_leading_character + "####### DA START PROMPTS ####### \n");
        String shellVar = key.replaceAll("\\.", "__");

        // A key used several times gets one prompt: an if-empty check with printf and read for
        // Unix, or SET /P for Windows.
        if (!keysSet.contains(key)) {
          if (isWindowsShell) {
            commandSb.append("SET /P " + shellVar + "=" + commandPrompt.getPrompt_text().trim() + "\n\n");
          }
          else
          {
            commandSb.append("if [ \"${" + shellVar + "}\" == \"\" ];then \n");
            commandSb.append("  printf \"" + commandPrompt.getPrompt_text().trim() + ": \"\n");
            commandSb.append("  read " + shellVar + "\n");
            commandSb.append("fi\n");
          }

          keysSet.add(key);
        }
        dynPromptCount++;
        break;
      }

      String shellVar = key.replaceAll("\\.", "__");

      if (isWindowsShell) {
        argsOut = argsOut.replaceAll(match, "%" + shellVar + "%");
      }
      else {
        argsOut = argsOut.replaceAll(match, "\\$" + shellVar);
      }
    }

    // The end marker is written only when a start marker was, so scripts without prompts carry no
    // block.
    if (dynPromptCount > 0) {
      commandSb.append(comment_leading_character + "####### DA END PROMPTS ####### \n\n");
    }

    return argsOut;
  }
  /**
   * SQL twin of createUnixPrompts. Each prompted key gets one indented ACCEPT line with its long
   * prefix shortened, and tokens become `&&` substitutions: `%%SAVE_REPEAT.user%%` becomes
   * `&&SR__user` with `  ACCEPT SR__user PROMPT "Enter user: "`. Empty args are returned at once.
   */
  public String createSqlPrompts(DaCliMenuObj daCliMenuObj, Hashtable commandMap, String argsIn, StringBuilder commandSb, boolean isWindowsShell) {
    Map cmdPrompts = daCliMenuObj.getCommandPrompts(commandMap);
    String argsOut = argsIn;
    int dynPromptCount = 0;

    Pattern pattern = Pattern.compile("(%%([\\w|?|.]+)%%)", 40);

    if (StringUtils.isEmpty(argsOut)) {
      return argsOut;
    }

    Matcher matcher = pattern.matcher(argsOut);
    Set keysSet = new HashSet();
    String comment_leading_character = "#";

    if (isWindowsShell) {
      comment_leading_character = "REM ";
    }

    while (matcher.find()) {
      String match = matcher.group(1);
      String key = matcher.group(2);

      for (Object prompt_index : cmdPrompts.keySet())
      {
        DaCliMenuObj.Prompt commandPrompt = (DaCliMenuObj.Prompt)cmdPrompts.get(prompt_index);

        if (!key.equals(commandPrompt.getInput_variable())) {
          continue;
        }

        if (dynPromptCount == 0)
          commandSb.append("\n" + comment_leading_character + "####### DA START PROMPTS ####### \n");
        String shellVar = key.replaceAll("\\.", "__");

        if (!keysSet.contains(key)) {
          commandSb.append("  ACCEPT " + shellVar.replaceAll("SAVE_REPEAT", "SR").replaceAll("REPEAT_WALLET", "RW").replaceAll("ORACLE_DATABASE", "DB") + " PROMPT \"" + commandPrompt.getPrompt_text() + ": \"\n");

          keysSet.add(key);
        }
        dynPromptCount++;
        break;
      }

      String shellVar = key.replaceAll("\\.", "__");
      // The long prefixes are shortened again so the substitution name matches the ACCEPT variable
      // and the SR__ form that explodeDaKeys reverses on import.
      shellVar = shellVar.replaceAll("SAVE_REPEAT", "SR").replaceAll("REPEAT_WALLET", "RW").replaceAll("ORACLE_DATABASE", "DB");
      argsOut = argsOut.replaceAll(match, "\\&&" + shellVar);
    }

    if (dynPromptCount > 0) {
      commandSb.append(comment_leading_character + "####### DA END PROMPTS ####### \n\n");
    }

    return argsOut;
  }

  /**
   * Turns each `&&NAME` substitution back into a `%%NAME%%` token, e.g. "select &&SR__user"
   * becomes "select %%SR__user%%"; the name ends at the first character outside word characters,
   * dots, `?` and `|`.
   */
  public String returnSqlPercentTokens(String argsIn) {
    Pattern pattern = Pattern.compile("(&&([\\w|?|.]+))", 40);
    Matcher matcher = pattern.matcher(argsIn);
    StringBuffer sb = new StringBuffer();

    while (matcher.find()) {
      String match = matcher.group(1);
      String shellVar = matcher.group(2);
      argsIn = argsIn.replaceAll(match, "%%" + shellVar + "%%");
    }

    return argsIn;
  }

  /**
   * Inverse of returnSqlPercentTokens: each `%%KEY%%` token becomes `&&KEY`, and both the token
   * and the key are printed as it goes.
   */
  public String updateSqlPercentTokens(String argsIn) {
    Pattern pattern = Pattern.compile("(%%([\\w|?|.]+)%%)", 40);
    Matcher matcher = pattern.matcher(argsIn);
    StringBuffer sb = new StringBuffer();

    while (matcher.find()) {
      String match = matcher.group(1);
      String key = matcher.group(2);
      System.out.println("KEY: " + match);
      System.out.println("KEY2: " + key);

      argsIn = argsIn.replaceAll(match, "\\&&" + key);
    }
    return argsIn;
  }

  /**
   * Prints the message with a DEBUG prefix to standard output.
   */
  public void Debug(String logString)
  {
    System.out.println("DEBUG: " + logString);
  }

  /**
   * Searches the commands of one menu XML given among the args for names, titles or descriptions
   * matching a search term, and prints the numbered matches. args must hold at least one element,
   * since args[0] is logged first. The method always returns "", so its output is what it prints.
   */
  public String showCommands(String[] args)
  {
    Debug("--Begin showCommands -- " + args[0]);

    String searchName = "";
    String setupMenuFile = "";
    boolean setupMenuFileBOOL = false;
    boolean verbose = false;
    boolean targetedOnlySearch = true;
    boolean addDiagnosticChecks = false;
    String knownProblems = "all";
    boolean al = false;
    List activeTargets = new ArrayList();
    List commandMatches = new ArrayList();
    int matchCount = 0;
    for (String cmd : args) {
      Debug("... args:[" + cmd + "]");

      // An argument ending in .xml names the menu file. Any argument free of known, doc, note,
      // bug, check and analyze becomes the search term, and the last such one wins.
      if (cmd.endsWith(".xml")) {
        Debug("... matched .xml args:[" + cmd + "]");
        setupMenuFile = cmd.trim();
        setupMenuFileBOOL = true;
      }
      else if (cmd.startsWith("verbose"))
        verbose = true;
      else if ((cmd.indexOf("known") <= -1) && (cmd.indexOf("doc") <= -1) && 
        (cmd.indexOf("note") <= -1) && (cmd.indexOf("bug") <= -1)) {
        if ((cmd.indexOf("check") <= -1) && (cmd.indexOf("analyze") <= -1))
        {
          targetedOnlySearch = true;
          searchName = cmd;
          Debug("##### SETUP FOR general original search for all command: " + searchName);
        }
        else
        {
          addDiagnosticChecks = true;
          Debug("##### SETUP FOR checks, analyze categories");
        }
      } else {
        Debug("### PARSE: matched known|doc|note|bug args:[" + cmd + "]");

        if ("known".equals(cmd)) {
          al = true;
          Debug(" ... Matched only \"known\": " + cmd);
        }
        else if ((cmd.indexOf("_") > -1) || (cmd.indexOf("=") > -1)) {
          al = true;
          // The first six characters are cut, so "known_bug" and "known=doc" give "bug" and "doc".
          knownProblems = cmd.substring(6).trim();
          Debug(" ... Matched contained _ or =  args:[" + cmd + "] parsed knownProblemSubTypes: " + knownProblems);
        }
        else if (("bug".equals(cmd)) || ("note".equals(cmd)) || ("doc".equals(cmd))) {
          al = true;
          knownProblems = cmd;
          Debug(" ... Matched bug|note|doc  args:[" + cmd + "] parsed knownProblemSubTypes: " + knownProblems);
        }
        Debug("##### SETUP FOR known problems: known, doc, note, bugknownProblemSubType: " + knownProblems);
      }
    }

    // Once a known-problem or check argument is seen, targeted search is turned off, and the loop
    // below then skips every command.
    if ((al) || (addDiagnosticChecks))
    {
      Debug(" ... knownProblems || diagnosticChecks -- therefore flip allCommands to false");

      targetedOnlySearch = false;
    }

    if (StringUtils.isEmpty(searchName)) {
      searchName = "ALL";
    }

    String regexFilter = StringUtils.makeRegexSearch(searchName);

    List activeMenuMap = new ArrayList();

    // Only a menu file named in the args is searched; without one the target list stays empty and
    // nothing is printed.
    if (setupMenuFileBOOL) {
      Map menuMap = new LinkedHashMap();

      Debug("Adding to menusListMap: " + setupMenuFile + ", User provided Menu xml");
      menuMap.put(setupMenuFile, "User provided Menu Xml file to search");

      File stylesheet = new File(setupMenuFile);

      if (!stylesheet.canRead()) {
        System.out.println("ERROR: Could not read file: " + setupMenuFile);
        return "";
      }

      activeTargets = new ArrayList(menuMap.keySet());
      Debug("Active target simulated setupMenuFile: " + (String)activeTargets.get(0));
    }

    Debug("### ActiveTargets Size:" + activeTargets.size());

    for (int i = 0; i < activeTargets.size(); i++) {
      DaCliMenuObj daCliMenuObj = new DaCliMenuObj();

      Debug("### activeTargets loop: setupMenuFile: " + (String)activeTargets.get(i));

      daCliMenuObj.setupMenuFile((String)activeTargets.get(i));

      Hashtable commandMap = new Hashtable();
      if ((daCliMenuObj == null) || (daCliMenuObj.getCommands() == null)) {
        continue;
      }
      for (int m = 0; m < daCliMenuObj.getCommands().size(); m++) {
        commandMap = (Hashtable)daCliMenuObj.getCommands().get(m);

        String command_title = (String)commandMap.get("command_title");
        command_title = command_title == null ? "" : command_title;

        String command_menu = (String)commandMap.get("command_menu");
        command_menu = command_menu == null ? "" : command_menu;

        String command_descr = (String)commandMap.get("command_descr");
        command_descr = command_descr == null ? "" : command_descr;

        String command_category = (String)commandMap.get("command_category");
        command_category = command_category == null ? "" : command_category;

        Debug("... Checking Commmand: " + command_menu + " command_category: " + command_category);

        if (targetedOnlySearch == false)
        {
          continue;

        }

        boolean addflagAll = false;

        // String.matches needs the whole upper-cased field to match the upper-cased pattern from
        // StringUtils.makeRegexSearch, and a hit in any of the three fields counts.
        if ((command_menu.toUpperCase().matches(regexFilter.toUpperCase())) || 
          (command_title.toUpperCase().matches(regexFilter.toUpperCase())) || 
          (command_descr.toUpperCase().matches(regexFilter.toUpperCase()))) {
          addflagAll = true;
        }

        if (addflagAll == true) {
          matchCount++;

          if (verbose)
          {
            if (matchCount == 1) {
              System.out.println(" Search Filter: " + regexFilter + "\n");

              System.out.println(" Id  Command      Description  File Path");
              System.out.println("============================================================");
            }

            System.out.println("(" + matchCount + ") " + commandMap.get("command_menu") + " - " + commandMap.get("command_title") + " (" + (String)activeTargets.get(i) + ")");
            System.out.println("\nDetails:\n" + command_descr);
          }
          else {
            if (matchCount == 1) {
              System.out.println(" Search Filter: " + regexFilter + "\n");

              System.out.println(" Id  Command      Description");
              System.out.println("====================================");
            }

            System.out.println("(" + matchCount + ") " + commandMap.get("command_menu") + " - " + commandMap.get("command_title"));
          }

          activeMenuMap.add(activeTargets.get(i));

          commandMatches.add(commandMap);
        }
      }

    }

    return "";
  }

  /**
   * Usage text that the import and export methods add to the report after a failed argument check.
   */
  public String help()
  {
    String daMakeHead = "Acme DA Command Builder Help\n\n";

    String daMakeUsage = "Usage: java DaMakerCli [-?|-h|-v] [options]\n       [options]\n         -import dir{ectory}=[/path/to_sql_shell_files ]\n                        [dest{ination}]=/tmp/da_menu.xml]\n                        [merge_file=qa_menu.xml]{optional}\n                        import_types|types=sql|os|{sqlplus}\n\n        Note1: The optional merge_file path merges that file\n               with the new import commands. The output is still\n               created in the destination path.\n        Note2: destination is a file to import into, but can\n               optionally be a directory dest=./output. If it is just\n               a directory, the default da_import.xml will be created.\n        Note3: import files in dir are matched based on file extentions\n               of .sh|.cmd|.bat|.pl\n\n         -export source=[oracle_database.xml]\n                        [dest{ination}=/tmp/export_sql_dir]\n                        [export_types|types=sql|sqlplus|os|java]\n\n Other Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n";

    String daMakeInstruct2 = "\nExamples:\n  java DaMakerCli -import source=all_objects_report.xml da_type=sql\n  java DaMakerCli -help";

    String daMakeDesc = daMakeHead + daMakeUsage + daMakeInstruct2;
    return daMakeDesc;
  }
}
