/*
 * Runs a command-line front end to ADR. It takes the ADR base and home from the ADR_BASE and
 * ADR_HOME environment variables or from adrBase= and adrHome= arguments, and checks them against
 * the lists AdrApplicationImpl reports. It then maps one dash-prefixed command to an
 * AdrApplicationImpl call, or hands it to ExecutionEngine for adrci. The base and home live in the
 * shared propertiesManager, and the base is set there before a home list is read. A bad count,
 * base, home or command prints an error with help text and calls System.exit(0); otherwise the one
 * result string is printed at the end.
 */
package oracle.sysman.da.cli;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.da.apps.AdrApplicationImpl;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;

/**
 * Inherits through Constants the isWindows flag, the Debug method and the static propertiesManager
 * used throughout, none of which are declared here.
 */
public class AdrCli extends Constants {

  Logger logger12 = Logger.getLogger(getClass().getName());

  // **************************************************************************
  // displayBasesandHomes
  //
  // **************************************************************************
  public void displayBasesandHomes() {
    // Prints every ADR base and the homes under it. The homes list is fetched only after
    // setAdrBase has made that base current, so each base shows its own homes. The base is then
    // reset to an empty string so the last listed base does not stay selected; main calls this
    // when an adrHome value fails, just before exiting.
    AdrApplicationImpl adrapp = new AdrApplicationImpl();
    List<String> adrBases = new ArrayList<String>();
    List<String> adrHomes = new ArrayList<String>();

    System.out.println( "\n Accepted values for adrBase and adrHome parameters in this environment:") ;
    adrBases = adrapp.getAdrBases();

    if (adrBases.size() > 0) {
      for (String base : adrBases) {
        System.out.println("  ADR base = " + base);
        propertiesManager.setAdrBase( base );  // Set the most current adr base from the list

        adrHomes = adrapp.getAdrHomes();

        if (adrHomes.size() > 0) {
          System.out.println("   ADR Homes:");
          for (String home : adrHomes) {
            System.out.println("    " + home);
          }
        }
      }
    }
    propertiesManager.setAdrBase("") ;  // Clean up
  }

  // **************************************************************************
  // displayBases
  //
  // **************************************************************************
  public void displayBases() {
    // Lists the bases only, leaving propertiesManager untouched; main calls it when the adrBase
    // value is rejected, just before exiting.
    AdrApplicationImpl adrapp = new AdrApplicationImpl();
    List<String> adrBases = new ArrayList<String>();

    System.out.println( "\n Accepted values for adrBase in this environment:") ;
    adrBases = adrapp.getAdrBases();

    if (adrBases.size() > 0) {
      for (String base : adrBases) {
        System.out.println("  ADR base = " + base);
      }
    }
  }


  /* **************************************************************
   *  main
   *
   * **************************************************************
   * */
  public static void main(String[] args) {
    AdrCli    therpt = new AdrCli();
    AdrApplicationImpl adrapp = new AdrApplicationImpl();

    therpt.Debug( "--BEGIN AdrCli") ;

    String adrBase                          = "";
    String adrHome                          = "";

    String output                           = "";
    String Text                             = "";
    int     env = 0;

    // The Windows form shows each key=value quoted; both forms are replaced by shorter text when
    // the environment variables supply base and home.
    String usage  = ( isWindows )
      ? "Usage: da.cmd \"adrBase=<ADR_BASE>\" \"adrHome=<ADR_HOME>\" -adrCommand"
      : "Usage: da.sh adrBase=<ADR_BASE> adrHome=<ADR_HOME> -adrCommand"
    ;
    therpt.Debug( "usage="+usage );

    List<String> adrBases = new ArrayList<String>();
    List<String> adrHomes = new ArrayList<String>();

    // Read once up front; it is the whitelist an adrBase= argument must match exactly.
    adrBases = adrapp.getAdrBases();
    // Used as a regular expression with String.matches, so a command name must match the whole
    // pattern, not just a prefix.
    String listOfParams = AdrApplicationImpl.PARAMS.getListOfParams();

    // *************************************************************
    //
    // Jdev MODE
    //
    // *************************************************************
    if (0 != 0) {  // development-only test setup, never runs
      therpt.Debug("JDEV mode");
      String _home = "/home/devuser/mywork/FY14/DA/Bugs/ADR/AdrBase";
      Object oo = null;
      PropertiesManager app = PropertiesManager.getInstance();

      app.setAdrHome(_home);
      app.setAdrBase("diag/rdbms/mw1/mw1");
      adrapp.setAdrExeCmd("/home/devuser/mywork/FY14/DA/Bugs/ADR/AdrBase/adrci");

      String[] show_base         = { "show_base adrHome=diag/rdbms/mw1/mw1 CURRENT" };
      String[] show_home         = { };
      String[] collect           = { "-collect" };
      String[] custom            = { "-custom", "show problem" };
      String[] help              = {"-help"};
      String[] ips_create_gen_fin= {"-ips_create_gen_fin", "3123" };
      String[] ips_gen           = {"-ips_gen", "3123" };
      String[] ips_get_metadata_xml = {"-ips_get_metadata_xml", "randomString" };
      String[] summary                = {"-summary", };
      String[] ips_gen_20            = {"-ips_gen 20"};
      String[] show_incdir           = {"-show_incdir_range 20 20 20"};
      String[] ips_add               = {"-ips_add_file randomString 20"};

      args = ips_add;
    } // DEV

    // Both variables must be non-empty; if only one is set, env stays 0 and adrBase= and adrHome=
    // arguments are still required.
    if ( (StringUtils.notEmpty(propertiesManager.getOsEnvVarValue("ADR_BASE")) ) &&
         (StringUtils.notEmpty(propertiesManager.getOsEnvVarValue("ADR_HOME")) ) ) {
        propertiesManager.setAdrBase ( propertiesManager.getOsEnvVarValue("ADR_BASE") );
        propertiesManager.setAdrHome ( propertiesManager.getOsEnvVarValue("ADR_HOME") );

        usage  = ( isWindows )
        ? "Usage: da.cmd -adrCommand"
        : "Usage: da.sh -adrCommand";
        env = 1;
    }


    // **************************************************************************
    // Argument Validation
    // **************************************************************************
    int summaryDetail = ((args.length > 1) && args[args.length - 2].equals("-summary")) ? 1 : 0;
    // Expected counts are 1 argument with env 1 and 3 with env 0, plus one when the second-to-last
    // argument is -summary. Example: adrBase=b adrHome=h -summary detail gives length 4,
    // summaryDetail 1, and 3+1 = 4, so it passes.
    if ((args.length == 0) || (((env == 1) && (args.length != 1 + summaryDetail)) ||
        ((env == 0) && (args.length != 3 + summaryDetail)))) {
    System.out.println("ERROR: Incorrect number of arguments\n");
      System.out.println("ADR Application Interface \n" + "\n" + usage + "\n" +
                         AdrApplicationImpl.help());
      System.exit(0);
    }

    therpt.Debug( "Args Length="+args.length) ;

    // With env 1 the key=value branch is skipped, so every argument is handled as a command.
    for (int n = 0; n < args.length; n++) {
      String arg = args[n];

      therpt.Debug("param: "+arg);

      if (env == 0) {  //* Use these as parameters
        if (arg.startsWith("adrBase=")) {
          String x = arg.replaceAll("adrBase=", "");
          // An empty list rejects every value, and contains needs an exact string, so case or a
          // trailing separator makes the value fail.
          if (adrBases.size() > 0 && adrBases.contains(x)) {
            therpt.Debug( "adrBase="+x) ;
            propertiesManager.setAdrBase(x);
          } else {  // Invalid adrBase parameter - exit now
            therpt.Debug( "Invalid adrBase parameter") ;
            System.out.println("ERROR: Invalid value for adrBase parameter" );
            therpt.displayBases();
            System.exit(0);
          }
          // The argument is consumed as a parameter, so it must not fall through to the command
          // checks below.
          continue;

        }

        if (arg.startsWith("adrHome=")) {
          String x = arg.replaceAll("adrHome=", "");
          adrHomes = new ArrayList<String>();
          // Fetched afresh for each adrHome argument so the list reflects whatever base the
          // earlier adrBase argument set; an adrHome placed before adrBase is checked against the
          // previous base.
          adrHomes = adrapp.getAdrHomes();
          if (adrHomes.size() > 0 && adrHomes.contains(x)) {
            therpt.Debug( "adrHome="+x) ;
            propertiesManager.setAdrHome(x);
          } else {  // Invalid adrHome parameter - exit now
            therpt.Debug( "Invalid combination of adrBase and adrHome") ;
            System.out.println("ERROR: Invalid combination of adrBase and adrHome parameters" );
            therpt.displayBasesandHomes();
            System.exit(0);
          }

          continue;
        }
      }

      // Drops the first character, the leading dash, so -summary becomes summary.
      String x = arg.substring(1);
      therpt.Debug( "adrCommand="+x) ;

      // ****************************
      // Validate requested function
      // ****************************

      if (!x.matches(listOfParams)) {
        // Reached when the stripped command is not fully matched by listOfParams. In environment
        // mode the base and home are echoed so the user can see which ADR location was in effect.
        System.out.println("ERROR: Invalid value for adrCommand parameter\n");

        if (env == 1) {
          System.out.println("ADR_BASE = " +
                           propertiesManager.getAdrBase() +
                           "\nADR_HOME = " + propertiesManager.getAdrHome() +
                           "\n");
        }

        System.out.println(AdrApplicationImpl.help());
        System.exit(0);
      }

      // *********************************
      // Process requested ADR application
      // *********************************
      // Display ADR Application Interface help info including a list of all supported adrc functions
      else if (x.matches("^(\\?|h|help)$")) {
        // Matches exactly ?, h or help, so a name such as adr_help reaches its own branch below.
        Text =
"ADR Application Interface \n" + "\n" + usage + "\n";
        output = Text + AdrApplicationImpl.help();
      }

      // Get the help info for ADR CLI commands
      else if (x.startsWith("adr_help")) {
        output = adrapp.getHelp();

      } else if ( x.startsWith("summary")){
        // Only the two-argument form -summary detail is handled here. The next argument is
        // consumed through ++n so the loop does not treat it as a command, and it is compared in
        // lower case, so DETAIL also works.
        if (summaryDetail == 1) {
          String str= args[++n].toLowerCase();
          if ( str.equals("detail")){
             output = adrapp.getSummary("detail");
          }
        } else {
          output = adrapp.getSummary("");
        }

      } else if ( x.startsWith("collect")){
        output = adrapp.collect();

      // Display the ADR Application Interface version
      } else if (x.startsWith("version")) {
        output = adrapp.getVersion();

      // x = adrc function name (e.g. set base, show base, incident, ips, etc)
      // all processing ends here - pass anything else to adrci using the adrc command interface
      } else {
        int counter = 0;

        // get the index of the first-word adrc function
        int pos = StringUtils.makeArrayToString(args, " ").indexOf(x);

        // extract remainder of params into a string
        String params = StringUtils.makeArrayToString(args, " ").substring(pos);

        // The joined arguments are searched for the command text, and everything from there on is
        // the parameter string. Example: args adrBase=b, adrHome=h, "-ips_gen 20" give x =
        // "ips_gen 20". The joined string is "adrBase=b adrHome=h -ips_gen 20", and the substring
        // from pos is "ips_gen 20".
        therpt.Debug( "fullArgs="+params) ;

        // Send the params to the ADR Application Implementation class to process
        ExecutionEngine ee = new ExecutionEngine();
        output  = ee.runAppCli( adrapp, params );
        // The rest of the command line has gone to adrci in params, so the loop stops here.
        break;
      }

    }

    // Prints the result of the last branch taken; output starts empty, so nothing but a blank line
    // shows if no branch set it.
    System.out.println( output) ;

  }
}
