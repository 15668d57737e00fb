/*
 * Parses command-line arguments for file tasks and hands one assembled action string, together
 * with a FileApplicationImpl, to an ExecutionEngine. main builds the application object and scans
 * the arguments once. Help options print usage and exit, -v turns on verbose echoing, and
 * -file_help selects the application's own help text. Any recognised action option takes every
 * later argument into a single space-separated action string. After the scan, file help wins over
 * an action; with neither, the application help and this class's usage text are printed together
 * after a warning. The static verbose flag is shared by every step of main.
 */
package oracle.sysman.da.cli;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.sysman.da.apps.FileApplicationImpl;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;

/**
 * <h1>File </h1>
 * performs all file functions based on user input form a view and calls the model.
 * differs from FileSystem due to that class does generic file and dir operations that could be used anywhere.
 * FileCli - File Command Line is the main used wants file ops done using the command line interface.
 */
public class FileCli extends Constants
{

    // setup logger
    Logger logger17 = Logger.getLogger(this.getClass().getName());

    /**
     * Set by -v or by the testing branch. It is checked on each loop pass, so only arguments after
     * the -v are echoed and only later action-building steps print their progress.
     */
    private static boolean verbose    = false;

    /**
     * Constructor - reports the logging configuration in use.
     */
    public FileCli()
    {
        // The logging configuration path is printed before this message is logged, so the console
        // shows which java.util.logging properties file is in use before the first record goes
        // through the logger. If the system property is unset, string concatenation prints the
        // word null.
        String txtA1 = "\"Start FileCli() - main constructor ... \"";

        // show which logging properties file is being read
        System.out.println("LOGGER CONFIG: " + System.getProperty("java.util.logging.config.file"));

        logger17.info(txtA1);

    }

    /**
     * Prints the usage text only and does not exit, so the caller decides whether to stop. main
     * calls it before System.exit for help options, and alongside the application help for an
     * empty or unrecognised command line.
     */
    public void help()
    {
        System.out.println("File Command Line \n\nUsage: java FileCli [-?|-h|-v] [options]\n       [options]\n         -file_help\n         -od  file=D:\\java.java  format=c|d|o line_numbers=true\n         -get_file file=D:\\java.java\n         -get_files_by_date path=/home/oracle date=21-AUG-20143 00:00:00,21-AUG-2013 01:00:00\n         -show_file file=D:\\java.java line_numbers=true\n         -grep \"main\" D:\\java.java\n         -xpath \"//command_title\" ..\\menus\\qa_menus.xml\n         -show_dir D:\\tmp \"*\" \n\n         -custom args - runs emCCR directory with args. \n Other Non-required Options: \n         -?|-help - this programs help\n         -v - verbose mode shows more details\n\nExamples:\n  java FileCli -show_file \"D:\\\\java.java\" , \"line_numbers=true\" \n  java FileCli -help");

    } // end help

    /**
     * Main User interface application that controls the flow of file and
     * command by delegating to File.
     */
    public static void main(String[] args)
    {
        // all the instance
        FileCli file_cli = new FileCli();

        // Creating the instance first prints the logging configuration and logs the constructor
        // message; only then does main log its own entry through the instance logger.
        file_cli.logger17.info("Main() top of FileCli");

        // Every run logs this SEVERE record whatever the arguments are, so it appears whenever the
        // configured level admits SEVERE.
        file_cli.logger17.log(Level.SEVERE, " SEVER EXAMPLE: ");

        // This one application instance supplies the help text and is also the target passed to
        // the execution engine.
        FileApplicationImpl file = new FileApplicationImpl();

        // enable testing mode to repeat all tests
        int testing = 0; // 0 -off

        String file_status = "n";
        String start_nd = "n";
        String all_flag = "n";

        // These 0/1 switches and the action text are only filled in by the loop and are read after
        // it to choose what runs.
        int file_help_flg = 0;
        int get_all_requested = 0;
        int action_found_flg = 0;
        String action = "";

        // When testing is nonzero, this branch builds sample argument arrays and replaces args.
        // That skips the empty-argument help path below, and the loop parses the built-in request
        // instead.
        if (testing != 0)
        {

            start_nd = "n";
            all_flag = "y";
            String path_csp = "." +FS+ "qa" +FS+ "junit_support" + FS + "file" +FS;

            String path_factor2_alert_xml = path_csp + "apache_log_small.log";
            String path_factor2_csp_log = path_csp + "csp.log";

            String[] help_sample_args1 = {"-v", "-grep", "main", "D:\\java.java"};
            String[] help_sample_args2 = {"-v", "-file_help"};

            String[] od_sample_args1 = {"-v", "-get_file", "file=D:\\java.java", "line_numbers=true"};
            String[] od_sample_args2 = {"-v", "-get_file", "file=D:\\java.java"};
            String[] od_sample_args3 = {"-v", "-get_file", "contains=ORACLE", "file=D:\\java.java"};
            String[] od_sample_args4 = {"-v", "-get_file", "starts_with=ORACLE", "file=D:\\java.java"};
            String[] od_sample_args5 = {"-get_file", "ends_with=ORA", "file=D:\\java.java", "show_lines=true"};

            String[] xpath_sample_args1 = {"-v",
                    "-xpath",
                    "match=/TargetMetadata/@TYPE|/TargetMetadata/@META_VER|/TargetMetadata/@CATEGORY_PROPERTIES",
                    "file=C:\\oraclexe\\app\\oracle\\product\\10.2.0\\server\\ccr\\sysman\\admin\\metadata\\host.xml" };

            // given <command_title> xpath search for all command_args and command_tite
            String[] xpath_sample_args2 = {"-v", "-xpath", "match=//command_title|//command_args", "file=.\\menus\\qa_menus.xml"};

            String[] xpath_sample_args3 = {"-v", "-xpath", "contains=set_", "match=//command_title|//command_args",
                    "file=.\\menus\\qa_menus.xml"};
            String[] xpath_sample_args4 = {"-v",
                    "-xpath",
                    "starts_with=command_title",
                    "match=//command_title|//command_args",
                    "file=.\\menus\\qa_menus.xml"};

            // params: "-v", "-get_dir", "path=.", "match=.*.txt"
            String[] show_dir_sample_args1 = {"-v", "-get_dir", "path=D:\\tmp", "match=RDA_PERF.*.txt"};
            String[] show_dir_sample_args4 = {"-v",
                    "-get_dir",
                    "path=%%ORACLE_HOME%%\\rda",
                    "match=(?i)RDA.*",
                    "sub_directories=true"};

            String[] show_dir_sample_args6 = {"-v", "-get_dir", "path=D:\\tmp"};

            String[] od_cpp_args1 = {"-od", "file=D:\\java.java", "format=d"};
            String[] od_cpp_args2 = {"-od", "file=D:\\java.java"};

            String[] od_cpp_args3 = {"-od", "file=D:\\java.java", "format=x"};
            String[] od_cpp_args5 = {"-od", "file=%%DA_HOME%%\\config\\user.properties", "format=h"};

            String[] show_dir_RDA_sample_args4 = {"-get_dir", "path=D:\\tmp"};
            String[] show_dir_RDA_sample_args7 = {"-get_dir", "path=%%ORACLE_HOME%%\\rda", "match=(?i)RDA.*", "sub_directories=true"};

            String[] factor2_help_sample2 = {"-v", "-file_help"};

            String[] factor2_alert_xml_sample2 = {"-extract_file", "file=qa" + FS + "apache_log_small.log", "output_format=csv", "regex_extraction=(\\d+\\.\\d+\\.\\d+\\.\\d+) \\- (\\S+)",
                    "fields=ip,user", "row_filter_type=or", "field_filter_regexes=.*,null"};
            String[] factor2_alert_xml_sample3 = {
                    "-extract_file", "file=qa" + FS + "apache_log_small.log", "output_format=csv",
                    "regex_extraction=(\\d+\\.\\d+\\.\\d+\\.\\d+) \\- (\\S+) \\[(.+?)\\] "
                            + "\"(.+?)\" (\\d+?) (\\S+) \"(.*?)\" \"(.*?)\"",
                    "fields=ip,user,date,request,ret_code,resp_bytes,url,browser", "row_filter_type=or",
                    "field_filter_regexes=null,null, null, null,302,null,null,null"};

            String[] factor2_alert_xml_sample4 = {
                    "-extract_file", "file=qa" + FS + "alert_log.xml", "output_format=csv",
                    "regex_extraction=<root>(.*)</root>",
                    "fields=text", "row_filter_type=or",
                    "field_filter_regexes=.*"};

            String[] factor2_csp_log_sample6 = {"-extract_file", "file=qa" + FS + "csp.log", "output_format=csv",
                    "regex_extraction=\\[(.*?)\\] \\[(.*?)\\] \\[(.*?)\\] \\[\\] \\[(.*?)\\] \\[host: (.*?)\\] \\[nwaddr: (.*?)\\] \\[tid: (.*?)\\] \\[userId: (.*?)\\] \\[ecid: (.*?)\\] (.*+)",
                    "fields=date,user,error,class,host,ip,tid,userid,ecid,message", "row_filter_type=and",
                    "field_filter_regexes=2010-08-23T08:34:36.*,.*,ERROR,.*,.*,.*,.*,.*,.*,^SSL.*"};

            String[] factor2_csp_log_sample7 = {"get_file",
                    "line_numbers=true \nget_file %%ORACLE_HOME%%/network/admin/tnsnames.ora, contains=DESCRIPTION\nod %%ORACLE_HOME%%/network/admin/sqlnet.ora\nget_file %%ORACLE_HOME%%/log/diag/adrci_dir.mif -v"};

            String[] factor2_csp_log_sample8 = {
                    "-batch separate_output_files=true",
                    "\nget_file file=%%ORACLE_HOME%%/network/admin/tnsnames.ora contains=DESCRIPTION\nod file=%%ORACLE_HOME%%/network/admin/sqlnet.ora \nget_file file=%%ORACLE_HOME%%/log/diag/adrci_dir.mif"};

            // Col Header fix
            String[] extract_file_sample9 = {"-extract_file", "file=" + path_factor2_csp_log + " output_format=csv", "regex_extraction=\\[(.*?)\\] \\[(.*?)\\] \\[(.*?)\\] \\[\\] \\[(.*?)\\] \\[host: (.*?)\\] \\[nwaddr: (.*?)\\] \\[tid: (.*?)\\] \\[userId: (.*?)\\] \\[ecid: (.*?)\\] (.*+)",
                    "fields=date,user,error,class,host,ip,tid,userid,ecid,message", "row_filter_type=and",
                    "field_filter_regexes=2010-08-23T08:34:36.*,.*,ERROR,.*,.*,.*,.*,.*,.*,^SSL.*"};
            // save_output_to_file
            String[] extract_file_sample10 = {"-extract_file", "file=" + path_factor2_csp_log + " save_output_to=qa" +FS+ "csp_parsed.xml",
                    "output_format=csv",
                    "show_output=false",
                    "regex_extraction=\\[(.*?)\\] \\[(.*?)\\] \\[(.*?)\\] \\[\\] \\[(.*?)\\] \\[host: (.*?)\\] \\[nwaddr: (.*?)\\] \\[tid: (.*?)\\] \\[userId: (.*?)\\] \\[ecid: (.*?)\\] (.*+)",
                    "fields=date,user,error,class,host,ip,tid,userid,ecid,message", "row_filter_type=and",
                    "field_filter_regexes=2010-08-23T08:34:36.*,.*,ERROR,.*,.*,.*,.*,.*,.*,^SSL.*"};

            // all options passed in a single argument
            String[] factor2_alert_xml_sample_11 = {"-extract_file", "file=" + path_factor2_alert_xml +
                    " output_format=csv " +
                    " regex_extraction=(\\d+\\.\\d+\\.\\d+\\.\\d+) \\- (\\S+)" +
                    "  fields=ip,user row_filter_type=or field_filter_regexes=.*,null"};

            String[] factor2_alert_xml_sample_12 = {
                    "-extract_file", "file=" + path_factor2_alert_xml, "output_format=csv",
                    "regex_extraction=(\\d+\\.\\d+\\.\\d+\\.\\d+) \\- (\\S+) \\[(.+?)\\] "
                            + "\"(.+?)\" (\\d+?) (\\S+) \"(.*?)\" \"(.*?)\"",
                    "fields=ip,user,date,request,ret_code,resp_bytes,url,browser", "row_filter_type=or",
                    "field_filter_regexes=null,null, null, null,302,null,null,null"};

            String[] extract_file_sample13 = {"-extract_file",
                    "file=" + path_factor2_csp_log + " output_format=csv", "regex_extraction=\\[(.*?)\\] \\[(.*?)\\] \\[(.*?)\\] \\[\\] \\[(.*?)\\] \\[host: (.*?)\\] \\[nwaddr: (.*?)\\] \\[tid: (.*?)\\] \\[userId: (.*?)\\] \\[ecid: (.*?)\\] (.*+)",
                    "fields=date,user,error,class,host,ip,tid,userid,ecid,message", "row_filter_type=and",
                    "field_filter_regexes=2010-08-23T08:34:36.*,.*,ERROR,.*,.*,.*,.*,.*,.*,^SSL.*"};

            String[] factor2_alert_xml_sample_14 = {"-extract_file", "file=" + path_factor2_alert_xml +
                    " output_format=csv " +
                    " regex_extraction=(\\d+\\.\\d+\\.\\d+\\.\\d+) \\- (\\S+)" +
                    "  fields=ip,user row_filter_type=or field_filter_regexes=.*10.175.25.194.*,null"};

            String[] get_files_by_date_sample_15 = {"-v", "-get_files_by_date",
                    "zipfilename=DA_OMS_agentpush path=/home/devuser/mywork/FY15/DA/EM/SRDC/files/agentpush,/home/devuser/mywork/FY15/DA/EM/SRDC/files/agent_install_home/oraInventory date=21-AUG-2014 00:00:00,21-AUG-2014 01:00:00"};

            // get_file contains will return the given file if the file contains the word

            String[] batch_sample_17 = {
                    "get_file file=C:\\Users\\devuser\\My_Code\\DA2\\dacore\\qa\\junit_support\\file, contains=ERROR\nget_dir path=.\\config\\*\nget_file file=C:\\Users\\devuser\\My_Code\\DA2\\dacore\\qa\\junit_support\\file\\OUI.xml"};

            String[] batch_sample_18 = {"-v",
                    "batch\n",
                    "get_file", "file=.\\qa\\junit_support\\file\\OUI.xml",
                    "line_numbers=true\nget_file", "file=.\\qa\\junit_support\\file\\csp.log\nget_dir",
                    "path=.\\qa\\junit_support\\file"};

            String[] xpath_sample_19 = {"-v",
                    "-xpath",
                    "match=//@item|//@value",
                    "file=D:\\da\\dev\\rda\\sample\\collect\\OS_OS_protocol.xml"};

            // match wrapped in double quotes
            String[] xpath_sample_20 = {"-v",
                    "-xpath",
                    "\"match=//sdp_row[@item='Guarantees Delivery']/@item|//sdp_row[@item='Guarantees Delivery']/@value|//sdp_row[@item='Name']/@value\"",
                    "file=D:\\da\\dev\\rda\\sample\\collect\\OS_OS_protocol.xml"};

            // Reassigning args makes this -xpath request the command line that the loop below
            // parses.
            args = new String[] {"-v",
                    "-xpath",
                    "match=//sdp_row[@item='Guarantees Delivery']/@item|//sdp_row[@item='Guarantees Delivery']/@value|//sdp_row[@item='Name']/@value",
                    "file=D:\\da\\dev\\rda\\sample\\collect\\OS_OS_protocol.xml"};

            // Setting verbose directly makes the echo apply from the very first argument, before
            // the -v element is even reached.
            verbose = true;

        } // end testing
        else if (args.length == 0)
        {
            // No help params then call helper
            System.out.println("DA API Help: " + file.getHelp());
            // Both help texts are printed and the program exits with status 0, so an empty command
            // line never reaches the parsing loop.
            file_cli.help();

            file_cli.logger17.info("Main end Help from FileCli");
            System.exit(0);
        }

        // Arguments are matched by prefix in a fixed order, so the first matching branch wins.
        // "-help" is caught by the "-h" test, and "-get_files_by_date" falls into the same branch
        // as "-get_file". An action branch consumes every later argument, so flags such as -v must
        // come before the action to be treated as flags.
        for (int i = 0; i < args.length; i++)
        {
            if (verbose)
            {
                System.out.println("Setting args[" + i + "]: " + args[i]);
            }

            // The program exits at once with status 0, so an action placed after a help option
            // never runs.
            if (args[i].startsWith("-?") || args[i].startsWith("-h") || args[i].startsWith("-help"))
            {
                i++;
                file_cli.help();

                file_cli.logger17.info("Main end Help from FileCli");
                System.exit(0);
            }
            else if (args[i].startsWith("-file_help"))
            {
                // The flag is only recorded here. After the loop it takes priority over any action
                // found on the same command line.
                file_help_flg = 1;

            }
            else if (args[i].startsWith("-file_status"))
            {
                all_flag = "y";
                file_status = "y";
            }
            else if (args[i].startsWith("-batch") || args[i].startsWith("-get_file") || args[i].startsWith("-get_dir")
                    || args[i].startsWith("-od") || args[i].startsWith("-xpath") || args[i].startsWith("-get_files_by_date")
                    || args[i].startsWith("-extract_file"))
            {
                // valid actions based on command found, matches command name
                action_found_flg = 1;

                if (verbose)
                {
                    System.out.println("OK:::::::");
                }

                // substring(1) drops the leading dash, so "-get_file" becomes "get_file". For
                // {"-v","-get_file","file=D:\\java.java","line_numbers=true"}, the loop below then
                // yields the action "get_file file=D:\\java.java line_numbers=true".
                action = "" + args[i].substring(1); // skip dash
                if (verbose)
                {
                    System.out.println("action= (" +action+ ") ");
                }

                // remaining args are passed on to the action
                i++;
                // Each remaining argument is appended after one space whatever it contains, so a
                // trailing -v becomes part of the action and is not parsed as a flag. i ends at
                // args.length, which also ends the outer loop.
                while (i < args.length)
                {
                    action += " " + args[i];
                    i++;
                    if (verbose)
                    {
                        System.out.println("while action= (" +action+ ") ");
                    }

                } // end while

                if (verbose)
                {
                    System.out.println("action= (" +action+ ") ");
                }

            } // end if action command found
            else if (args[i].startsWith("-custom"))
            {
                action_found_flg = 1;

                // The option text itself is kept after the word custom. For example, -custom a b
                // gives "custom -custom a b" once the remaining arguments are appended the same
                // way as for other actions.
                action = "custom " + args[i];
                i++;
                while (i < args.length)
                {
                    action += " " + args[i];
                    i++;
                } // end while
            }
            else if (args[i].startsWith("-v"))
            {
                // Any argument starting with -v matches, so -verbose works too. The flag only
                // affects arguments after this one.
                all_flag = "y";
                verbose = true;
            }

        } // FOR LOOP

        // Dispatch order: file help beats an action found on the same command line, and with
        // neither the warning path runs.
        if (file_help_flg != 0)
        { // default help action found
            if (verbose)
            {
                System.out.println("main() ... file.getHelp()");
            }
            System.out.println("" + file.getHelp());

        }
        else if (action_found_flg != 0)
        { // run the action found

            // use the engine here.
            if (verbose)
            {
                System.out.println("main() ... file.runApplication( " + action + " )");
            }
            // A new engine runs the action against the file application, and its return value is
            // printed as text; a null result prints as the word null.
            ExecutionEngine ee = new ExecutionEngine();
            System.out.println("" + ee.runAppCli(file, action));
        }
        else
        {
            // Reached when neither an action nor file help was requested, for example when only -v
            // or -file_status was given. Both help texts follow the warning.
            System.out.println("WARNING: Invalid Command Argument: (see help)\n");
            System.out.println(file.getHelp());
            file_cli.help();
        }

        // Logged on every path that reaches the end of main. The help paths exit earlier after
        // logging their own end message.
        file_cli.logger17.info("Main end ... FileCli");

    } // end FileCli::main
} // end class FileCli
