/*
 * Builds a key map from the arguments with StringUtils.makeArgsHashmap and drives a DaMaker with
 * it. Help text is printed and the program returns when no arguments or a help key are given. A v
 * key swaps in a verbose DaMaker before any work starts. An import or view key sends the action
 * value to importFilesToCommands, an export key sends it to exportDaCommands, and each path then
 * prints DaMaker's report.
 */
package oracle.sysman.da.cli;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.da.cli.utils.DaMaker;
import oracle.sysman.da.utils.StringUtils;

/** java -cp . oracle.sysman.da.cli.DaMakerCli -?
 *
 * */
public class DaMakerCli  {

  Date created                            = new Date();
  DateFormat dateFormat                   = new SimpleDateFormat("MM-dd-yy HH:mm");
  String timestamp                        = dateFormat.format(created);


  public static void main(String[] args) {
    // Created without the verbose flag; a v key replaces it so that every later import or export
    // call runs on the verbose instance.
    DaMaker                 dama = new DaMaker();
    String dirSep              = System.getProperty("file.separator");
    String oke                 = "";
    String fileName            = "";


    // Test scenarios; disabled by the constant condition
    if ( 0 != 0 ) {
      String OMS_COMMANDS               = "OMS_COMMANDS";
      String SQL_DEVELOPER_DEMO         = "SQL_DEVELOPER_DEMO";
      String JAVAS_XPATH                = "JAVAS_XPATH";
      String DA_UPDATES_PATH            = "DA_UPDATES_PATH";
      String IMPORT_SQL_DEVELOPER       = "IMPORT_SQL_DEVELOPER";
      String EXCEL_PARSE2               = "EXCEL_PARSE2";
      String SHOW_IMPORTED_COMMANDS     = "SHOW_IMPORTED_COMMANDS";
      String EXPORT_DA_COMMANDS         = "EXPORT_DA_COMMANDS";

      String AddValue                   = "SHOW_IMPORTED_COMMANDS";
String adir                  = "";
  String base                 = "."+dirSep+"qa"+dirSep+"junit_support"+
                                dirSep+"sql_developer"+dirSep;
  if (SHOW_IMPORTED_COMMANDS.equals( AddValue)) {
      dama.showCommands( new String[] {
        "c:\\tmp\\importDirCmds.xml",
        "sqlplus_",
        "verbose"
      });
      System.exit( 1) ;
  }
  if ("IMPORT_FILES_DIR".equals( AddValue)) {
    String idir                 = "."+dirSep+"qa"+
      dirSep+"junit_support"+dirSep+"imports";
    String fil1                 = base + "a" +
      "ll_objects_report_export.xml";
    String fil2                 = "."+dirSep+"qa"+
      dirSep+"junit_support"+dirSep+"imports"+dirSep+
      "importDirCmds.xml";

        String apFile               = "."+dirSep+"qa"+
          dirSep+"junit_support"+dirSep+"imports"+
          dirSep+"test_menu_append.xml";

        String iDirs                = "import directory="+idir+
        " merge_file="+apFile+
        " import_types=OS"+
        ",Sqlplus "+
        " destination="+fil2;
      iDirs                       = "import directory="+idir+
        " import_types=OS"+
        ",Sqlplus"+
        " destination="+fil2;


      boolean ook                 = dama.importFilesToCommands( iDirs);
        System.out.println("RETURNED: "+ook);
    System.exit( 1) ;
  }
  if (IMPORT_SQL_DEVELOPER.equals( AddValue)) {
    String menu_in             = "."+dirSep+"menus"+dirSep+
        "qa_menus.xml";
    String menu_out            = "D:\\tmp\\newCmds3.xml";
    String adminReport           = base + "db_administration_report_export.xml";
    String adir1                  = base + "a" +
    "ll_objects_report_export.xml";
        String dirCmds              = "import source="+adir1+
          " da_types=sqlplus"+
        " destination="+menu_out;
      boolean ook                 = dama.importSql( dirCmds);
        System.out.println("RETURNED: "+ook);
    System.exit( 1) ;
  }
  if (EXPORT_DA_COMMANDS.equals( AddValue)) {
    String menu_in              = "."+dirSep+"menus"+dirSep+
                                    "oracle_database.xml";
    String dir_out              = "."+dirSep+"qa"+dirSep+"junit_support"+
                                     dirSep+"JUNIT_TMP_DIR";
    String eqp                  = "export source="+menu_in+
                                    " export_types="+"Sqlplus,OS,Java"+
                                    " destination="+dir_out ;
    System.exit( 1) ;
  }
  if ("CREATE_DA_SQL_DEVELOPER".equals( AddValue)) {
    String adminReport           = base + "db_administration_report_export.xml";
    String adir1               = base + "/all_objects_report_export.xml";
      List<Map<String,String>> mlist = new ArrayList<Map<String,String>>();
      mlist                       = dama.createDaFromSqlDeveloper( adir1);

      Map<String,String> mNnM     = new LinkedHashMap<String,String>();
      for (int t=0; t<mlist.size(); t++ ) {
        mNnM                     = mlist.get( t);
        StringBuilder sb         = dama.makeSqlPlusCommand( mNnM);
        System.out.println(sb.toString());
      }
  }
  if (SQL_DEVELOPER_DEMO.equals( AddValue)) {
    String adir1               = base + "/all_objects_report_export.xml";
    String adminReport         = base + "db_administration_report_export2.xml";
      dama.testSqlDeveloper( adminReport, "/displays/folder/display");
      System.exit( 1) ;
  }
  if (OMS_COMMANDS.equals( AddValue)) {
      String out                  = dama.makeCommandFromFile("menus/oracle_oms.xml");
    System.out.println("out="+out);
  }
  if (EXCEL_PARSE2.equals( AddValue)) {

    String in2                  = "qa\\junit_support\\imports\\excel\\DA_BUILD_COMMANDS.xml";
    String xp                   = "/spreadsheet:Workbook/spreadsheet:Worksheet/spreadsheet:Table/spreadsheet:Row/spreadsheet:Cell/spreadsheet:Data/text()";
    dama.extractExcel( in2, xp);
  }

  }

  // things to actually run
  boolean verbose                 = false;
  // Below, only key presence is tested, except for action, whose value is handed on unchanged as
  // the request string; the raw HashMap needs a String cast when it is read.
  HashMap params                  = StringUtils.makeArgsHashmap( args);

  // Help wins over every other key: no arguments, a map with no entries, or a literal help, ? or
  // -h key all print dama.help() and end main before any import or export.
  if (args.length == 0 || params.isEmpty() || params.containsKey("help") || params.containsKey("?") || params.containsKey("-h")) {
    System.out.println( dama.help());
    return;
  }
  // The verbose DaMaker must be built here, ahead of the import and export checks, for its output
  // to cover them. The parsed map is echoed so the user can see how the arguments were read.
  if (params.containsKey("v")) {
    verbose                       = true;
    dama                          = new DaMaker( verbose);
    System.out.println("Params in:"+params);
  }

  // Import and view take the same path, and both read the request from the action key.
  if (params.containsKey("import") || params.containsKey("view")) {
    // HashMap.get yields null when no action key was parsed, and that null is then what
    // importFilesToCommands receives.
    String value                  = (String) params.get("action");
    if (verbose)
    System.out.println (" ... importing( "+value+" )");
    boolean results               =  dama.importFilesToCommands( value);
    System.out.println( ""+dama.getReport());
  } else  if (params.containsKey("export")) {
    String value                  = (String) params.get("action");
    if (verbose)
      System.out.println (" ... exporting( "+value+" )");
    dama.exportDaCommands( value);
    System.out.println( ""+dama.getReport());
  }
  
  }
}
