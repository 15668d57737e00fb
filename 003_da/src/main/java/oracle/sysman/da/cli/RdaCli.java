/*
 * Command-line entry point for RDA tasks. main turns the arguments into numeric flags plus an
 * action string, then runs one task through RdaApplicationImpl, ExecutionEngine or DaCollector.
 * The constructor loads the shared PropertiesManager and logs when ORACLE_HOME, ORACLE_SID or
 * RDA_HOME look empty; main may then override RDA_HOME from a system property. Module and profile
 * runs are encoded as run_module= and run_profile= actions with optional RDA_FLAGS text, while the
 * list requests use fixed action names. When several task options are given, a fixed priority
 * order after the loop picks the single one that runs.
 */
package oracle.sysman.da.cli;

import java.util.logging.Logger;

import oracle.sysman.da.apps.RdaApplicationImpl;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.PropertiesManager;

/**
 * <h1>Application interface to RDA - Command Line (CLI)</h1>
 */
public class RdaCli extends Constants
{
	private Logger logger18 = Logger.getLogger(this.getClass().getName());
    /** os name */
    String        osName        = OS_NAME;
    String        oracleHome    = "";
    String        oracleSid     = "";
    String        rdaHome = "";
    /**
     * Static and set by -v during parsing, so only arguments after the -v are echoed.
     */
    private static boolean verbose = false;
    private static boolean verbose_special = false; // not used in this class
    private static String no_ocm_args = "NO_OCM=1,"; // not used in this class
    private static boolean onDebug = false; // not used in this class
    
    private static String emptyText = ""; // not used in this class
    
    public RdaCli()
    {
      // Stores the PropertiesManager singleton in the inherited static propertiesManager, which
      // the static main later uses directly. main must therefore create an RdaCli before touching
      // it.
      propertiesManager = PropertiesManager.getInstance();
    
        oracleHome = propertiesManager.getOracle_home();
        // Both an empty value and the literal text "null" count as missing. The check only logs at
        // FINER level and never stops start-up.
        if (( "".equals(oracleHome) ) || ( "null".equals(oracleHome) ))
        {
            logger18.finer("### Missing ENV ORACLE_HOME value ");
        }

        oracleSid = propertiesManager.getORACLE_SID();

        if (( "".equals(oracleSid) ) || ( "null".equals(oracleSid) ))
        {
            logger18.finer("### Missing ENV ORACLE_SID value ");
        }
        rdaHome = propertiesManager.getRDA_HOME();
        
        if (( "".equals(rdaHome) ) || ( "null".equals(rdaHome) ))
        {
            logger18.finer("### Missing ENV RDA_HOME value ");
        }

        logger18.info("\"Top of RdaCli\"");

    }

    /** Command Line help */
    public static String help()
    {
        // Returns the usage text without printing it. main prints it for an empty command line and
        // for -rda_help.
        String help = "";

        help = "RDA Command Line Interface \n\nUsage: java -DORACLE_HOME=path RdaCli [-?|-h|-v] \n         -help\n         -summary [detail]\n         -collect\n         -custom <args> - calls rda command with args.\n         -rda_run_profile <profile> [-collect_ocm]\n         -rda_run_modules <module> [module] [module] [-collect_ocm]\n         -rda_profile_list\n         -rda__module_list\n Other Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n" ;

        return help;
    } // end help

    /** main Entry point */
    public static void main(String[] args)
    {
        String action;

        // sets up the properties manager and logging
        new RdaCli();

        	// Read after new RdaCli() so that the properties manager already exists. A non-empty
        	// RDA_HOME system property, such as -DRDA_HOME=path, replaces the value the
        	// constructor checked.
        	String tmpRdaHome =  System.getProperties().getProperty("RDA_HOME") ;
        	if ( (null != tmpRdaHome) && (!tmpRdaHome.equals("")) ){
        		propertiesManager.setRDA_HOME(tmpRdaHome);
        	}
        
        // the sub menus for rda
        int all_nd = 0; // enable testing mode
        int help_nd, status_nd, summary_nd, collect_nd, phelp_nd, profile_list_nd, module_list_nd, run_module_nd, run_profile_nd, custom_nd;

    	RdaApplicationImpl rda = new RdaApplicationImpl();
    	
    	ExecutionEngine ee = new ExecutionEngine();

        // testing mode
        if (all_nd != 0)
        {
            // When all_nd is nonzero, OCM collection is switched on and the arguments are replaced
            // by a verbose module run of DBA, which bypasses the empty-argument check.
            rda.setCollectOcm(true);
            args = new String[] {"-v","-rda_run_modules", "DBA"};
        }
        else
        {
            // An empty command line prints this class's usage and exits with status 0.
            if (args.length == 0)
            {
                System.out.println(help());
                System.exit(0);
            }
        }
        
        help_nd = 0;
        status_nd = 0;
        summary_nd = 0;
        collect_nd = 0;
        phelp_nd = 0;
        profile_list_nd = 0;
        module_list_nd = 0;
        run_module_nd = 0;
        run_profile_nd = 0;
        custom_nd = 0;
        

        action = " ";
        String summaryDetail = null; // could be empty string if given
        String extendedHelpTopic = null;
        // arg_size starts at the argument count and loses one for each -v met, so the module
        // branch can tell whether module names follow. For {"-v","-rda_run_modules","DBA"} it
        // becomes 3 - 1 = 2.
        int arg_size = args.length;
        for (int i = 0; i < args.length; i++)
        {
        	if (verbose)
            {
                System.out.println("Setting args[" + i + "]: " + args[i]);
            }
            
            // Prefix tests run in order, so any argument starting with -h, including -help, prints
            // RdaApplicationImpl's help and exits. Options such as -rda_help start with -r and are
            // not caught here.
            if (args[i].startsWith("-?") || args[i].startsWith("-h") || args[i].startsWith("-help"))
            {
                i++;
                RdaApplicationImpl.help();
                System.exit(0);
            }
            else if (args[i].startsWith("-rda_help"))
            {
                help_nd = 1;
            }
            else if (args[i].startsWith("-rda_status"))
            {
               status_nd = 1;
            }
            else if (args[i].startsWith("-rda_collect"))
            {
               collect_nd = 1;
            }
            else if (args[i].startsWith("-rda_summary"))
            {
                summary_nd = 1;
                summaryDetail = "";
                // Only the exact word detail is consumed; any other next argument is left for the
                // loop. Without it, summaryDetail stays "" rather than null.
                if (i + 1 < args.length && args[i + 1].equals("detail")){
            		i++; // consume next text
            		if (args[i].equals("detail")){
            			summaryDetail = args[i]; // subtask
            		}
                }
            }
            else if (args[i].startsWith("-collect_ocm"))
            {
            	// The setting lives on the rda object, so it works before or after a module list:
            	// module scanning stops at the first argument starting with a dash.
            	rda.setCollectOcm(true);
            	// no increment as does not need arg
            }
            else if (args[i].startsWith("-rda_extended_help"))
            {
               // The next argument is taken as the topic whatever it is, even if it starts with a
               // dash. When there is none, the topic is the empty string.
               phelp_nd = 1;
               extendedHelpTopic = "";
               if (i + 1 < args.length){
                   i++; // consume next text
                   extendedHelpTopic = args[i];
               }
            }
            else if (args[i].startsWith("-rda_profile_list"))
            {
               profile_list_nd = 1;
            }
            else if (args[i].startsWith("-rda_module_list"))
            {
               module_list_nd = 1;
            }
            else if (args[i].startsWith("-rda_run_modules"))
            {
               run_module_nd = 1;  // flag for main controller
               // module parameters: RDA_FLAGS args are kept apart from the module names
               String flags = "";
                // Following arguments are collected until one starts with a dash. For
                // {"-rda_run_modules","DBA","OS","RDA_FLAGS=x"}, arg_size is 4, modules "DBA OS "
                // is trimmed and comma-joined to "DBA,OS", and the action becomes
                // "run_module=DBA,OS RDA_FLAGS=x".
                if (arg_size > 2){
               	 String modules = new String();
               	 	i++; // consume next text
               	 	int k = i;
               	 	for ( ; k < args.length && !args[k].startsWith("-") ; k++)
               	 	{
               	 			// The match ignores case. If several RDA_FLAGS arguments appear, only
               	 			// the last one is kept.
               	 			if(args[k].toUpperCase().startsWith("RDA_FLAGS"))
               	 				flags = " "+args[k];
               	 			else
               	 				modules = modules.concat(args[k] + " ");
               	 }
               	 	// Leaves i on the last consumed argument, so the outer i++ resumes at the
               	 	// first dash-prefixed argument, such as -collect_ocm.
               	 	i = k - 1;
               	 	String moduleList = modules.trim().replaceAll(" ", ",");
               	 	action = "run_module=" + moduleList + flags;
               	 	System.out.println("action is : "+action);
                }
                else if (arg_size == 2){
                	i++;
                	action = "run_module=" + args[i];
                }
                else
                {
                	// Fewer than two counted arguments means only the option itself was given, so
                	// help is shown and the program exits with status 0.
                	System.out.println("WARNING: Need argument(s) for -run_module.");
                	RdaApplicationImpl.help();
                	System.exit(0);
                }
            }
            else if (args[i].startsWith("-rda_run_profile"))
            {
               run_profile_nd = 1;
               // The argument right after the option is taken as the profile name.
               i++;
               action = "run_profile=" +args[i];
              
              // check the next arg to see if this is rda_flags type
              i++;
              // The next argument is appended only when it starts with RDA_FLAGS in any case.
              // Otherwise i steps back so the outer loop parses it as a normal option; for
              // example, {"-rda_run_profile","P","-v"} leaves -v to set verbose.
              if (args.length > i && args[i].toUpperCase().startsWith("RDA_FLAGS"))
            		 action += " " + args[i];
              else
            		 i--;
              
            } 
            else if (args[i].startsWith("-custom"))
            {
                custom_nd = 1;
                i++;
                // Unlike FileCli, the option text itself is dropped: {"-custom","-S","x"} gives
                // "custom -S x". Every remaining argument is taken.
                action = "custom " +args[i];
                i++;
                while (i < args.length)
                {
                    action += " " + args[i];
                    i++;
                } // end while
            }
            else if (args[i].startsWith("-v"))
            {
                verbose = true;
                // Decrementing arg_size keeps -v from counting as a module argument in later size
                // checks.
                arg_size --;
            }
        } // end for LOOP

        // Priority order: help, status, summary, collect, profile list, module list, module run,
        // profile run, extended help, then custom. Only the first flag set runs.
        if (help_nd != 0)
        { // -1- get check help
            if (verbose)
            {
                System.out.println("main() ... getHelp()");
            }
            System.out.println("" + help() );

        }
        else if (status_nd != 0)
        { // -2- RDA GetSetup status
            if (verbose)
            {
                System.out.println("main() ... getSetupStatus ()");
            }
            System.out.println("" + rda.getSetupStatus());

        }
        else if (summary_nd != 0)
        { // -3- RDA Summary
            if (verbose)
            {
                System.out.println("main() ... getSummary ()");
            }
            System.out.println("" + rda.getSummary(summaryDetail));

        }
        else if (collect_nd != 0)
        {
            if (verbose)
            {
                System.out.println("main() ... collect");
            }

            // Collection goes through a DaCollector instead of the rda object, naming the
            // application and the task as strings.
            DaCollector dc = new DaCollector();
            System.out.println("" + dc.runCollection("Rda", "collect"));
        }
        else if (profile_list_nd != 0){
            // The list requests pass fixed action names to the engine, with no argument text.
            System.out.println(ee.runAppCli(rda, "get_profile_list"));
        }
        else if (module_list_nd != 0){
            System.out.println(ee.runAppCli(rda, "get_module_list"));
        }
        else if (run_module_nd != 0)
        {
            if (verbose)
            {
                System.out.println("main() ... ee.runAppCli( " + action + " )");
            }
            System.out.println(ee.runAppCli(rda, action));
        }
        else if (run_profile_nd != 0)
        {
            if (verbose)
            {
                System.out.println("main() ... ee.runAppCli( " + action + " )");
            }
            System.out.println(ee.runAppCli(rda, action));
        }
        else if (phelp_nd != 0)
        {
            if (verbose)
            {
                System.out.println("main() ... getExtendedHelp()");
            }
            System.out.println("" + rda.getExtendedHelp(extendedHelpTopic));
        }
        else if (custom_nd != 0)
        {
            if (verbose)
            {
                System.out.println("main() ... runCustom( " + action + " )");
            }
            // The custom command goes straight to the rda object instead of through the engine.
            System.out.println("" + rda.runCustom("" + action));
        }
        else
        {
            // Reached when no task option matched, for example when only -v or -collect_ocm was
            // given.
            System.out.println("WARNING: Invalid Command Argument: (see help)\n");
            System.out.println("" + RdaApplicationImpl.help());
        }

    } // end main
}
