/*
 * Runs a console diagnostic tool in one of several modes chosen by main from its arguments:
 * replaying a recorded file, printing the version, driving one XML menu, choosing among active
 * target menus, collecting by category or search, or an interactive prompt read line by line in
 * initialize. Menu mode parses a file into a DaCliMenuObj, draws the menu, and maps each typed key
 * to a "menu:" entry, which switches tables, or a "command:" entry, which is run. A command runs
 * through CliUtils (required properties, tokenizing), ExecutionEngine (platform command, run) and
 * CliUtils.processCmdOutput, and is then appended to the recording players. The propertiesManager
 * and its UI_TYPE are shared by every path: UI_TYPE is set to command_menus, command_cli or batch
 * before work that depends on it. PAGE_SIZE, the divider and the settings table are also shared,
 * and the screen and ANSI helpers format all output.
 */
package oracle.sysman.da.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.da.apps.OsApplicationImpl;
import oracle.sysman.da.cli.utils.CliUtils;
import oracle.sysman.da.cli.utils.DaCategoriesMenu;
import oracle.sysman.da.cli.utils.RunCommand;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.common.DaOutput;
import oracle.sysman.da.common.DaRecordPlayer;
import oracle.sysman.da.common.DaSystemCommands;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

/**
 * Extends Constants, which supplies the members used here but not declared in this class: isUnix,
 * PAGE_SIZE, WINDOWS_PAGE_SIZE, WINDOWS_CLEAR_PAGE_SIZE, FS, DA_CLI_PROMPT, Debug and the
 * propertiesManager field that the constructor assigns.
 */
public class DaCli extends Constants {

	/**
	 * Logger named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger logger13 = Logger.getLogger(this.getClass().getName());

	/**
	 * Static, so it is shared by every instance and reflects the last setVerbose call in this JVM,
	 * such as the one made by main for -v.
	 */
	private static boolean verbose = false;

	/**
	 * Set by the spool on and spool off commands in initialize; the spool file itself is tracked
	 * by the DaOutput object in that loop, not by this flag.
	 */
	private boolean spoolOn = false;

	/**
	 * Static and 78 spaces wide by default; the constructor wraps it in yellow-on-blue ANSI codes
	 * on Unix so it shows as a coloured bar, and replaces it with a row of '#' elsewhere.
	 */
	private static String divider = "                                                                              ";

	/**
	 * Name/value pairs filled by set and load settings and read by get, show settings and save
	 * settings; keys and values are stored exactly as split, without trimming.
	 */
	Hashtable settings = new Hashtable();

	/**
	 * Menu object for the current screen: startMenu replaces it for every file it opens, and the
	 * host and load menu commands in initialize replace it too.
	 */
	private DaCliMenuObj menuObj = null;

	protected final String START_MENU = "main";

	/**
	 * Local copy of the menu file path that setCurrent_menu_file also writes to the session
	 * wallet.
	 */
	private String currentMenuFile = "";

	/**
	 * Bumped once for each host or tool command entered at the prompt, using a count kept in
	 * initialize.
	 */
	private int cliUniqueCounter = 0;

	private ErrorObj errorObj = null;

	/**
	 * Handed to ErrorObj.formatErrorList to print errors when CliUtils.runCommandMenu reports
	 * failure.
	 */
	private ArrayList errorList = null;

	// the session's history and its recording, kept across commands
	private DaRecordPlayer daRecordPlayer = new DaRecordPlayer();

	/**
	 * Driven by record, pause and stop. Commands are added only while its record flag is on, and
	 * show_record, save_record and play_record act on it. The daRecordPlayer above, by contrast,
	 * receives every command run from a menu.
	 */
	private DaRecordPlayer recordPlayer = new DaRecordPlayer();

	/**
	 * Gets the PropertiesManager singleton before anything else, because the platform-specific
	 * page size and clear-screen settings below are read from it.
	 */
	public DaCli() {
		propertiesManager = PropertiesManager.getInstance();

		errorList = new ArrayList();

		errorObj = new ErrorObj();
		// Unix starts from PAGE_SIZE and Windows from WINDOWS_PAGE_SIZE; in both cases a numeric
		// DA.page_screen_lines property overrides the default.
		if (isUnix) {
			divider = toYellowBlue(divider);
			setPAGE_SIZE(PAGE_SIZE, "DA.page_screen_lines");
		} else {

			// Sets how many blank lines clearScreen prints on non-Unix consoles; a value such as "
			// 40 " is trimmed and parsed to 40.
			if (propertiesManager.getProperty("DA.windows_clear_screen_lines") != null) {
				String daPropStringValue = propertiesManager.getProperty("DA.windows_clear_screen_lines");
				try {
					WINDOWS_CLEAR_PAGE_SIZE = Integer.parseInt(daPropStringValue.trim());
				}
				catch (NumberFormatException nfe) {
					// keep the default clear screen size
				}
			}
			setPAGE_SIZE(WINDOWS_PAGE_SIZE, "DA.page_screen_lines");
			divider = "##############################################################################";
		}

	}

	public void setCli_unique_counter(int cli_unique_counter) {
		this.cliUniqueCounter = cli_unique_counter;
	}

	public int getCli_unique_counter() {
		return cliUniqueCounter;
	}

	/**
	 * Writes the path to the session wallet under current_menu_file as well as to this object, so
	 * code that reads the wallet sees the same file that getCurrent_menu_file returns.
	 */
	public void setCurrent_menu_file(String current_menu_file) {
		propertiesManager.addToSessionWallet("current_menu_file", current_menu_file);
		this.currentMenuFile = current_menu_file;
	}

	public String getCurrent_menu_file() {
		return currentMenuFile;
	}

	// make PAGE_SIZE for screen configurable from user.properties
	public void setPAGE_SIZE(int i, String daPropKey) {
		String daPropStringValue = propertiesManager.getProperty(daPropKey);
		Debug("### setPAGE_SIZE daPropStringValue =" + daPropStringValue);
		if (StringUtils.notEmpty(daPropStringValue)) {
			try {
				setPAGE_SIZE(Integer.parseInt(daPropStringValue.trim()));
			}
			catch (NumberFormatException nfe) {
				setPAGE_SIZE(i);
			}
		}
		else {
			setPAGE_SIZE(i);
		}
	}

	/**
	 * Sets PAGE_SIZE, which viewOutput uses both to decide whether to page at all and to decide
	 * when to pause.
	 */
	public void setPAGE_SIZE(int i) {
		PAGE_SIZE = i;
	}

	public int getPAGE_SIZE() {
		return PAGE_SIZE;
	}

	public static void setVerbose(boolean arg) {
		verbose = arg;
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public void setSpool_on(boolean spool_on) {
		this.spoolOn = spool_on;
	}

	public boolean isSpool_on() {
		return spoolOn;
	}

	/**
	 * Prints command-line usage. main calls it for -?, -h and -help and for any run that selects
	 * no mode.
	 */
	public static void help() {
		System.out.println("Diagnostic Assistance Collector \n"
		                           + "\nUsage: java -DORACLE_HOME=path "
		                           + "DaCli"
		                           + " [-?|-help|-v] "
		                           + "\n         -start_menus  "
		                           + "\n         -mos_menus mos_note_number - download and run mos att. note"
		                           + "\n         -menu starting_menu.xml"
		                           + "\n          Note: xml file can be remote if user.properties"
		                           + "\n            OFFLINE_MODE_DIR is set to a URL such as:"
		                           + "\n            OFFLINE_MODE_DIR=http://internal.domain.com:8080/path/"
		                           + "\n         -play recorded.xml  "
		                           + "\n         -collect [starting_menu.xml|collection_category]  "
		                           + "\n Other Non-required Options: "
		                           + "\n         -?|-help - this programs help"
		                           + "\n         -v - verbose mode shows more details"
				                           + "\n\nExamples:"
		                           + "\n  java "
		                           + "DaCli"
		                           + " -menu starting_menu.xml "
		                           + "\n  java "
		                           + "DaCli"
		                           + " -help");

	}

	/**
	 * Clears the screen and lists the commands the interactive prompt accepts; the argument is not
	 * used.
	 */
	public void clihelp(String help_command) {
		clearScreen();
		System.out.println("Diagnostic Assistance Collector \n"
		                           + "\n"
		                           + "dacli>"
		                           + " help {additional args} "
		                           + "\n      Initial Commands:  "
		                           + "\n        start menu starting_menu.xml  "
		                           + "\n        spool on - starts capturing all output "
		                           + "\n        spool file - writes output to file  "
		                           + "\n        host cmd - runs os command cmd "
		                           + "\n      Collection Tools:   "
		                           + "\n        rda command  [help|details{optional}] "
		                           + "\n        adr {option} "
		                           + "\n        ocm {option} "
		                           + "\n        file {option} "
		                           + "\n      Settings: set|set|save  name=value pairs"
		                           + "\n        set ORACLE_HOME=/u1x/path"
		                           + "\n        set ADR_BASE=/u1x/path"
		                           + "\n        set RDA_HOME=/u1x/path - defaults $ORACLE_HOME/rda "
		                           + "\n        set RDA_BASE=/u1x/path - defaults $ORACLE_HOME/rda/da"
		                           + "\n        get ORACLE_HOME - shows current value"
		                           + "\n        get spool - shows current spool value"
		                           + "\n        show settings - shows all the current settings" + "\n        save settings {properties.file} - defaults session.properties " + "\n        load settings {properties.file} "
				                           + "\n\nExamples:"
		                           + "\n        set ORACLE_HOME=D:\\oraclexe\\product\\");

	}

	/**
	 * Draws one menu screen: a centred title with the current date, the divider, the menu text
	 * (with keys highlighted on Unix), and CliUtils disk usage. The second argument is not used in
	 * the body.
	 */
	public void showMenu(Hashtable menuHashTable, String help_command) {
		String menuText = "";
		String menuName = "";
		Date todays_date = new Date();

		String date_string = "";
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
		date_string = formatter.format(todays_date);

		menuText = (String) menuHashTable.get("menu_text");

		// The title must be present, because its length is taken before any null check; a table
		// without menu_title throws NullPointerException.
		menuName = (String) menuHashTable.get("menu_title");
		String padding_str = "";
		// Padding is computed from the plain title before ANSI codes are added, so escape
		// characters do not shift the centring: a 20-character title gets (60-20)/2 = 20 spaces on
		// each side.
		padding_str = StringUtils.padWith("", (60 - menuName.length()) / 2);
		// Menu text that is absent or is the literal string "null" takes the MENU PROBLEM branch,
		// which does not clear the screen first.
		if (menuText != null && !"null".equals(menuText)) {
			clearScreen();

			if (isUnix) {
				menuName = toYellowBlue(" " + menuName + " ");
			}
			System.out.println("" + padding_str + menuName + padding_str + date_string);
			System.out.println(divider);
			if (isUnix) {
				System.out.println("" + unixMenu(menuText));
			}
			else {
				System.out.println("" + menuText);
			}

			CliUtils cUtils = new CliUtils();
			System.out.println("" + cUtils.showDiskUsage());

		}
		else {
			System.out.println("        " + menuName + "        " + date_string);
			System.out.println(divider);
			System.out.println(" MENU PROBLEM: no data found for this menu xml found.");
			System.out.println(divider);
		}
		Debug("DaCli.showMenu UI_TYPE=" + propertiesManager.getUI_TYPE());

	}

	/**
	 * Builds the target-selection screen as text for the caller to print. A null map prints the
	 * problem notice directly and returns an empty builder.
	 */
	public StringBuilder menuOfMenus(Map activeTargets) {
		StringBuilder sb = new StringBuilder();
		CliUtils cUtils = new CliUtils();

		String menuName = "Enterprise Manager Diagnostic Assistant Target Menus";
		Date todays_date = new Date();

		String date_string = "";
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
		date_string = formatter.format(todays_date);

		String padding_str = "";
		padding_str = StringUtils.padWith("", (60 - menuName.length()) / 2);
		if (activeTargets != null) {

			if (isUnix) {
				menuName = toYellowBlue(" " + menuName + " ");
			}
			sb.append("" + padding_str + menuName + padding_str + date_string + "\n");
			sb.append(divider + "\n\n");

			// Numbers start at 1 and follow the map's key iteration order. startMenuOfMenus counts
			// the same way when it resolves a selection, so both must walk maps with the same
			// order for a typed number to reach the listed target.
			Iterator it = activeTargets.keySet().iterator();
			int menucount = 0;

			while (it.hasNext()) {
				menucount++;
				String temp = "";
				Object key = it.next();
				Object menuValue = activeTargets.get(key);
				if (isUnix) {
					// On Unix, unixMenu turns "(3)" into a highlighted "3", so the key stands out
					// in the list.
					temp = unixMenu("   (" + (menucount) + ") " + menuValue + "\n");
				}
				else {
					temp = "   (" + (menucount) + ") " + menuValue + "\n";
				}
				sb.append(temp);
			}
			// Help and quit go through unixMenu as well, so H and Q are highlighted like the
			// numbered keys.
			String helpQuit = "\n   (H)elp    (Q)uit\n";
			if (isUnix) {
				sb.append("" + unixMenu(helpQuit) + "\n");
			}
			else {
				sb.append(helpQuit + "\n");
			}

			sb.append("" + cUtils.showDiskUsage() + "\n");

		}
		else {
			System.out.println("        " + menuName + "        " + date_string);
			System.out.println(divider);
			System.out.println(" MENU PROBLEM: no data found for this menu xml found.");
			System.out.println(divider);
		}
		return sb;

	}

	/**
	 * Each println("\n") writes two line breaks, so a count of 25 scrolls by 50 lines.
	 */
	public static void blankLines(int tabs) {
		for (int i = 0; i < tabs; i++) {
			System.out.println("\n");
		}
	}

	/**
	 * ESC[2J clears the terminal and ESC[H moves the cursor to the top-left; other platforms push
	 * old content off screen with blank lines instead.
	 */
	public void clearScreen() {
		if (isUnix) {
			System.out.print("\033[2J\033[H");
		}
		else {
			blankLines(WINDOWS_CLEAR_PAGE_SIZE);
		}

	}

	/**
	 * Prints command output, one page at a time when it has more lines than PAGE_SIZE and the UI
	 * allows scrolling. While paging, grep_str_in limits the printed lines to those containing it.
	 */
	public void viewOutput(String cmd_output, String grep_str_in) {
		int i = 0;
		String input = "";
		boolean grep = false;
		boolean scrollable = false;

		String filter_str = "";
		String menuItems = "\n (N)ext Page (P)rev Page (F)ind (S)ave (Q)uit [N] ";

		// guards
		if (StringUtils.isEmpty(cmd_output)) {
			return;
		}

		// Splits the output into lines with OsUtils; the page check below uses this total, not the
		// number of lines that match the grep text.
		String[] line = OsUtils.linesToArray(cmd_output);
		if (grep_str_in != null && grep_str_in.length() > 0) {
			grep = true;
		}
		// Only the interactive menu and CLI UI types scroll; any other UI_TYPE, such as batch,
		// prints everything at once.
		if (("command_menus".equals(propertiesManager.getUI_TYPE())) || ("command_cli".equals(propertiesManager.getUI_TYPE()))) {
			scrollable = true;
		}
		// allow overide via user.properties or the environment

		String ui_type = propertiesManager.getProperty("DA.scrollable_ui");
		// A DA.scrollable_ui value of "false" wins. The SCROLLABLE_UI environment variable is
		// consulted only when that property is not "false", and either source can only turn
		// scrolling off.
		if ("false".equals(ui_type)) {
			logger13.info("Setting DA.scrollable_ui=" + ui_type);
			scrollable = false;
		}
		else {
			if (StringUtils.notEmpty(System.getenv("SCROLLABLE_UI"))) {
				ui_type = System.getenv("SCROLLABLE_UI");
				if ("false".equals(ui_type)) {
					logger13.info("ENV SCROLLABLE_UI=" + ui_type);
					scrollable = false;
				}
			}

		}

		logger13.info("SCROLLABLE_UI=" + scrollable);

		CliUtils cUtils = new CliUtils();

		// Paging needs both conditions; otherwise the else branch prints the whole output with no
		// grep filter applied.
		if (line.length > PAGE_SIZE && scrollable) {

			if (isUnix) {
				menuItems = unixMenu(menuItems);
			}
			for (i = 0; i < line.length; i++) {

				try {
					Debug("LINE[" + i + "] " + line[i]);
					if (grep == true) {
						if (line[i].indexOf(grep_str_in) >= 0) {
							System.out.println("" + line[i]);
						}
					}
					else {
						System.out.println("" + line[i]);
					}

					// pause after each page
					if (i % PAGE_SIZE == 0 && i > 0) {

						// Pauses after line index PAGE_SIZE, then after 2*PAGE_SIZE, and so on.
						// With PAGE_SIZE 20, the first prompt follows 21 lines (indices 0 to 20)
						// and each later prompt follows 20 more.
						input = cUtils.getInput(menuItems, true);
						// Only q stops; N, Enter or any unrecognised reply simply continues to the
						// next page.
						if (input.toLowerCase().equals("q")) {
							break;
						}

						if (input.toLowerCase().equals("p")) {
							// Goes back two pages, because the loop's i++ then moves one line
							// forward. At i=60 with PAGE_SIZE 20, i becomes 20 and printing
							// resumes at index 21, the start of the previous page. At i=40, i
							// becomes 0, is clamped to 1, and printing resumes at index 2.
							if (i > i - (2 * PAGE_SIZE)) {
								i = i - (2 * PAGE_SIZE);
								if (i < 1) {
									i = 1;
								}
							}
						}

						if (input.toLowerCase().equals("s")) {
							String filename = "";
							// Saves the complete output, not only the filtered lines, and offers
							// outputDir/spool/save.out as the default file name.
							filename = cUtils.getInput("Save file to: ", this.propertiesManager.getOutputDirectory() + File.separator + "spool" + File.separator + "save.out");
							OsUtils.writeFile(filename, cmd_output);
							System.out.println("  ... Saved file to: " + filename);
						}

						// still allow grep/finding
						if (input.toLowerCase().equals("f")) {
							// Reading a filter ends this pass; the check after the loop then calls
							// viewOutput again with that filter, and that call can itself be
							// filtered again in the same way.
							filter_str = cUtils.getInput("\nEnter a word/string to limit output lines to: ", true);
							break;

						}

					}
				}
				catch (ArrayIndexOutOfBoundsException e1) {
					logger13.severe("Viewer, array out of bounds: " + input + e1.getMessage());
				}
				catch (Exception e) {
					logger13.severe("viewer, unknown exception: " + input + e.getMessage());

				}
			}
			// An empty filter reply, or leaving with q, ends viewing without printing the output
			// again.
			if (filter_str.length() > 0) {
				viewOutput(cmd_output, filter_str);
			}

		}
		else {
			System.out.println(cmd_output);
		}
	}

	/**
	 * Wraps the text in SGR bold and then the reset sequence ESC[0m, which returns the terminal to
	 * default attributes after the text.
	 */
	public static String toBold(String input) {

		return "\033[1m" + input + '\033' + "[0m";
	}

	public static String toUnderline(String input) {

		return "\033[4m" + input + '\033' + "[0m";
	}

	/**
	 * Applies SGR attribute 5 (blink), then resets.
	 */
	public static String toGrey(String input) {
		return "\033[5m" + input + '\033' + "[0m";
	}

	/**
	 * Reverse video; used by the help headers in startMenu and startMenuOfMenus after their '#'
	 * characters are turned into spaces.
	 */
	public static String toInverse(String input) {

		return "\033[7m" + input + '\033' + "[0m";

	}

	/**
	 * Bold yellow text on a blue background; used for menu titles and the divider.
	 */
	public static String toYellowBlue(String input) {

		return "\033[1;33;44m" + input + '\033' + "[0m";

	}

	/**
	 * Bold red text on a blue background.
	 */
	public static String toError(String input) {

		return "\033[1;31;44m" + input + '\033' + "[0m";

	}

	/**
	 * Bold, underlined yellow text on blue; unixMenu applies it to each menu key.
	 */
	public static String toMenuKey(String input) {

		return "\033[1;4;33;44m" + input + '\033' + "[0m";

	}

	/**
	 * Returns the first field when menu_default contains a colon at index 2 or later and splits on
	 * ':' into exactly three parts; every other case returns defaultString. For example "12:x:y"
	 * gives "12", while "1:x:y" (colon at index 1) and "12:x" (two parts) both give defaultString.
	 */
	public static String getMenuDefaultValue(String menu_default, String defaultString) {
		String[] arr_menu_default = null;
		String returnValue = defaultString;
		if (menu_default != null && menu_default.indexOf(":") > 1) {
			arr_menu_default = OsUtils.SplitData(menu_default, "[:]");
			if (arr_menu_default.length == 3) {
				returnValue = arr_menu_default[0];
			}
			return returnValue;
		}
		else {
			return defaultString;
		}
	}

	/**
	 * Loops on the target-selection screen until an exit word is typed. Each pass redraws the
	 * screen from a fresh getActiveMenuList(), but numbers are resolved against the map fetched
	 * once here. The parameter is not read in the body.
	 */
	protected void startMenuOfMenus(String targetsXmlFile) {
		String input = "";
		String activeTarget = "";
		StringBuilder mainmenuSb = new StringBuilder();
		CliUtils cUtils = new CliUtils();
		Map activeMenuList = propertiesManager.getActiveMenuList();

		// mainmenu
		while (true) {
			mainmenuSb = menuOfMenus(propertiesManager.getActiveMenuList());

			// start over on each
			clearScreen();
			System.out.println(mainmenuSb.toString());
			input = cUtils.getInput("Make Selection ", true);

			if (isExitInput(input)) {
				break;
			}
			else if (input.toUpperCase().startsWith("H")) {
				String helpText = "";
				try {
					helpText = OsUtils.readTxtFile("menus" + File.separator + "main_menu_help.txt");

				}
				catch (Exception e) {
					logger13.severe("Could not read main_menu_help.txt: " + e.getMessage());
				}
				String helpDivider = "########################## HELP ########################";
				if (isUnix) {
					helpDivider = toInverse(helpDivider.replaceAll("#", " "));

				}
				System.out.println(helpDivider + "\n" + helpText);
				input = cUtils.getInput("Please hit return to continue ", true);
			}
			else if (input.startsWith("find")) {
				String filterType = input.replaceAll("find ", "");
				String command_args = "search=commands menus=all " + filterType;
				DaSystemCommands da_system_command = new DaSystemCommands();
				Hashtable aCmd_ht = new Hashtable();
				aCmd_ht.put("command_menu", "find_command");
				aCmd_ht.put("command_type", "System");
				aCmd_ht.put("command_args", command_args);

				String cmd_output = da_system_command.runSystemCommand(aCmd_ht);
				System.out.println("Find: " + command_args);
				System.out.println("Results: " + cmd_output);
				input = cUtils.getInput("Please hit return to continue ", true);
			}

			else {
				int menucount = 0;
				int selection = 0;

				try {
					// Input that is not a number becomes 0, which selects nothing. A number larger
					// than the count leaves activeTarget at its previous value, which is empty
					// before the first valid choice.
					selection = Integer.parseInt(input);

				}
				catch (NumberFormatException e1) {
					selection = 0;
					logger13.warning("Invalid input, should be number received: " + input);
				}

				if (selection > 0) {
					Iterator it = activeMenuList.keySet().iterator();
					while (it.hasNext()) {
						menucount++;
						Object key = it.next();
						activeMenuList.get(key);
						if (selection == menucount) {
							activeTarget = (String) key;
						}
					}
					// The chosen map key is used as the menu file path and opened at its "main"
					// menu; when startMenu returns, this loop redraws the target screen.
					startMenu(activeTarget, "main");
				}
			}

			// The help and find branches reassign input from their continue prompts, so answering
			// q or e there also leaves this loop.
			if (isExitInput(input)) {
				break;
			}
		}

	}

	/**
	 * Matches q, quit, e and exit in any letter case; the input must not be null.
	 */
	boolean isExitInput(String input) {
		if (input.toLowerCase().equals("q") || input.toLowerCase().equals("quit")) {
			return true;
		}
		if (input.toLowerCase().equals("e") || input.toLowerCase().equals("exit")) {
			return true;
		}
		return false;
	}

	/**
	 * Opens one menu file and runs its selection loop until an exit word is typed. UI_TYPE is set
	 * to command_menus first, so later calls such as viewOutput treat the session as interactive.
	 * The outer while runs at most one pass and works as a block that break can leave.
	 */
	protected void startMenu(String xml, String cli_menu_start_key) {
		boolean LAST_SHOWED_HELP = false;
		// set when a menu command ran, asks for return before the next selection
		boolean ranCommand = false;
		String input = "";
		String lastMenu = "";
		String menu_default = "";
		propertiesManager.setUI_TYPE("command_menus");

		logger13.finer("startMenu(xml=" + xml + ")");

		ExecutionEngine executionEngine = new ExecutionEngine();

		DaAdminUtils daAdminUtils = new DaAdminUtils();
		CliUtils cUtils = new CliUtils();
		// When CliUtils accepts xml as a menu source, the path it reports as the current menu
		// replaces xml; otherwise xml is used as given.
		if (cUtils.isValidMenuSource(xml)) {
			xml = cUtils.getCurrentMenu();
		}
		boolean menuFileExists = false;
		// Only emptiness is tested here; a file that cannot be read or parsed is reported by
		// setupMenuFile inside the loop.
		if (StringUtils.notEmpty(xml)) {
			menuFileExists = true;
		}
		setCurrent_menu_file(xml);

		while (menuFileExists) {

			menuObj = new DaCliMenuObj();
			// was it able to parse the xml file?
			if (!menuObj.setupMenuFile(xml)) {
				System.out.println("\n  ERROR: " + menuObj.getXmlFileErrors() + "\n");
				logger13.warning("Xml issue with file: " + xml + " Details: " + menuObj.getXmlFileErrors());
				input = cUtils.getInput("Please hit return to continue ", true);
				break;
			}

			// start with main
			if (cli_menu_start_key == null || "".equals(cli_menu_start_key)) {
				cli_menu_start_key = "main";
			}

			Hashtable menuHashTable = menuObj.getMenu(cli_menu_start_key);
			// A menu_text entry confirms that the start key names a menu in this file; otherwise
			// the else branch warns and leaves.
			if (menuHashTable.get("menu_text") != null) {
				if (menuHashTable.get("menu_default") != null) {
					// The default extracted here is offered at the Make Selection prompt until
					// another menu is loaded.
					menu_default = getMenuDefaultValue((String) menuHashTable.get("menu_default"), "");
				}
				lastMenu = cli_menu_start_key;

				showMenu(menuHashTable, cli_menu_start_key);
				daAdminUtils.setMenuHeaderInPropMan(menuObj, true);

				// Each pass reads one input, classifies it into flags, and then acts on the first
				// flag that is set, in this order: showMenu, LAST_SHOWED_HELP, findCommands,
				// runCommand, else redraw.
				menuboundary: while (true) {

					boolean showMenu = false;
					boolean runCommand = false;
					boolean findCommands = false;

					try {
						Debug("LAST SHOWED HELP: " + LAST_SHOWED_HELP + " menu_default=" + menu_default);

						// After help or after a menu command, the next pass only waits for Enter
						// and turns the input into "\n", so the Enter branch below redraws
						// lastMenu.
						if (!LAST_SHOWED_HELP && !ranCommand) {
							if (!"".equals(menu_default)) {
								// menu_default is passed to getInput as the default answer for
								// this prompt.
								input = cUtils.getInput("Make Selection ", menu_default);
							}
							else {
								input = cUtils.getInput("Make Selection ", true);
							}
						}
						else {
							cUtils.getInput("Please hit return to continue ", true);
							input = "\n";
							showMenu = true;
							LAST_SHOWED_HELP = false;
							ranCommand = false;
						}

						// A null reply reloads the start menu's table and default and redraws it.
						if (input == null) {
							menuHashTable = menuObj.getMenu(cli_menu_start_key);
							menu_default = getMenuDefaultValue((String) menuHashTable.get("menu_default"), "");

							showMenu = true;

						}

						else if (isExitInput(input)) {
							break menuboundary;
						}
						else if ("\n".equals(input)) {
							Debug("ENTER... does nothing yet..... gets last_menu:  " + lastMenu);
							menuHashTable = menuObj.getMenu(lastMenu);
							menu_default = getMenuDefaultValue((String) menuHashTable.get("menu_default"), "");
							showMenu = true;
						}
						else if ("history".equals(input.toLowerCase())) {
							// None of the recording branches set a flag, so after
							// handleRecordingCommand returns, the final else redraws lastMenu.
							handleRecordingCommand(input);
						}
						else if ("play_recording".equals(input.toLowerCase())) {
							handleRecordingCommand(input);
						}
						else if ("save_history".equals(input.toLowerCase())) {
							handleRecordingCommand(input);
						}
						else if ("record".equals(input.toLowerCase())) {
							handleRecordingCommand(input);
						}

						else if ("pause".equals(input.toLowerCase())) {
							handleRecordingCommand(input);
						}
						else if ("stop".equals(input.toLowerCase())) {
							handleRecordingCommand(input);
						}

						else if (input.toLowerCase().startsWith("show_record")) {
							handleRecordingCommand(input);
						}

						else if (input.toLowerCase().startsWith("save_record")) {
							handleRecordingCommand(input);
						}

						else if (input.toLowerCase().startsWith("play_record")) {
							handleRecordingCommand(input);
						}

						else if ("H".equals(input.toUpperCase())) {
							// Help is printed from menu_help further down, and the next pass waits
							// for Enter before redrawing.
							LAST_SHOWED_HELP = true;
						}

						else if ("P".equals(input.toUpperCase())) {
							System.out.println("\nPackage current sessions files: ");
							System.out.println(createDaZipByKey("session"));
							System.out.println("\n");
							input = cUtils.getInput("Please hit return to continue ", true);

						}
						else if ("U".equals(input.toUpperCase())) {
							boolean ranOk = false;
							System.out.println("Running package session and upload: ");
							ranOk = cUtils.runCommandMenu("sys_PKG_UPL_SESS", "core_other.xml");
							if (ranOk == false) {
								ErrorObj tErrorObj = new ErrorObj();
								StringBuilder formattederrors = tErrorObj.formatErrorList(errorList);
								System.out.println(formattederrors.toString());
								Debug("runCommand failed, getting formatted errors from errorList: " + formattederrors.toString());

							}
							else {
								System.out.println("OK: Completed upload: ");
								Debug("OK: runCommand  ran command fine returning: " + ranOk);
							}
							System.out.println("\n");
							input = cUtils.getInput("Please hit return to continue ", true);

						}
						else if (input.toLowerCase().startsWith("find")) {
							findCommands = true;
						}

						else if (menuHashTable.get(input.toLowerCase()) != null) {
							String approvalelty = (String) menuHashTable.get(input.toLowerCase());
							if (approvalelty.startsWith("command")) {

								runCommand = true;
								ranCommand = true;
								input = approvalelty.replaceAll("command:", "");

							}
							else if (approvalelty.startsWith("menu")) {
								showMenu = true;

								input = approvalelty.replaceAll("menu:", "");
								lastMenu = input;
								menuHashTable = menuObj.getMenu(input);
								menu_default = getMenuDefaultValue((String) menuHashTable.get("menu_default"), "");
							}

						}
						else {
							// A command name typed directly, rather than chosen by key, also runs
							// the command but does not set ranCommand, so no Enter pause follows
							// it.
							if (menuObj.getCommand(input) != null) {
								runCommand = true;
							}
							else {
								// Unrecognised input on a valid menu just redraws the current
								// table.
								if (menuHashTable.get("menu_text") != null) {
									showMenu = true;
								}
							}

						}

						if (showMenu) {
							Debug("#### BEFORE SHOW MENU ####" + lastMenu);
							showMenu(menuHashTable, lastMenu);
							Debug("#### AFTER SHOW MENU ####" + lastMenu);
						}
						else if (LAST_SHOWED_HELP) {
							// Help comes from the current table's menu_help entry and is printed
							// under an inverse-video header on Unix.
							String menuText = (String) menuHashTable.get("menu_help");
							String helpDivider = "########################## HELP ########################";
							if (isUnix) {
								helpDivider = toInverse(helpDivider.replaceAll("#", " "));
							}
							System.out.println(helpDivider + "\n" + menuText);
						}

						else if (findCommands) {

							String filterType = input.replaceAll("find ", "");
							// Unlike startMenuOfMenus, which searches all menus, this search is
							// limited to the current menu file xml.
							String command_args = "search=commands menus=" + xml + " " + filterType;
							DaSystemCommands da_system_command = new DaSystemCommands();
							Hashtable aCmd_ht = new Hashtable();
							aCmd_ht.put("command_menu", "find_command");
							aCmd_ht.put("command_type", "System");
							aCmd_ht.put("command_args", command_args);

							String cmd_output = da_system_command.runSystemCommand(aCmd_ht);
							System.out.println("Find: " + command_args);
							System.out.println("Results: " + cmd_output);

						}
						else if (runCommand) {
							Debug("... TOP OF #### RUN COMMAND #### else with input: " + input);

							Debug("DaCli.startMenu A) -- + UI_TYPE " + propertiesManager.getUI_TYPE());
							// From here menuHashTable holds the command's own table. menu_default
							// is cleared until a menu table is loaded again.
							menuHashTable = menuObj.getCommand(input);
							menu_default = "";

							// A table without command_menu is not run; the previous menu is
							// redrawn instead.
							if (menuHashTable.get("command_menu") != null) {
								Debug("### Checking requirements COMMAND: " + (String) menuHashTable.get("command_menu"));

								// First pass over the command's required properties, made before
								// any tokenized values exist; the second call below repeats it
								// with the tokenized menu object.
								cUtils.getRequiredProperties((String) menuHashTable.get("command_menu"), null);
								Debug("DaCli.startMenu B) -- + UI_TYPE " + propertiesManager.getUI_TYPE());

								// platform_cmd is filled in before tokenizing so that
								// tokenizeCommand works on the platform-specific command line.
								menuHashTable.put("platform_cmd", executionEngine.getPlatFormCommand(menuHashTable));

								// tokenize the command table
								Hashtable tmpHash = cUtils.tokenizeCommand(menuHashTable, menuObj);
								String prompt_matching_rc = (String) tmpHash.get("prompt_matching_ok");
								// When tokenizeCommand reports prompt_matching_ok as "false", the
								// command is not run; the failure is printed and recorded as
								// DA_CLI-00008.
								if (prompt_matching_rc != null && prompt_matching_rc.equals("false")) {
									Debug("### DaCli().run_command after tmpHash cliUtils.tokenizeCommand prompt_matching_ok: " + tmpHash.get("prompt_matching_ok"));
									System.out.println("DA_CLI_00008: Prompt input failed validation");
									cUtils.addErrorObj("DA_CLI-00008", null, null, null, null, false, true);

								}
								else {
									Debug("### DaCli().run_command after tmpHash cliUtils.tokenizeCommand command_arg: " + tmpHash.get("platform_cmd"));

									DaCliMenuObj postTokenizedTmpMenuObj = executionEngine.getPostTokenizedTmpMenuObj(tmpHash);

									// user priority over built in
									cUtils.getRequiredProperties((String) menuHashTable.get("command_menu"), postTokenizedTmpMenuObj);
									Debug("DaCli.startMenu C) -- + UI_TYPE " + propertiesManager.getUI_TYPE());

									// Runs the tokenized command against the current menu file and
									// menu object, then passes its output and the command table to
									// processCmdOutput for display and saving.
									cUtils.processCmdOutput(executionEngine.runCommand(tmpHash, getCurrent_menu_file(), menuObj), getCurrent_menu_file(),
									                        menuHashTable);
									// recordPlayer collects commands only between record and pause
									// or stop. daRecordPlayer collects every command, which is
									// what history, save_history and play_recording use.
									if (recordPlayer.isRecordOn()) {
										recordPlayer.addToRecording(menuHashTable);
									}

									daRecordPlayer.addToRecording(menuHashTable);

									Debug(".... AFTER calling runCommand with last_menu=" + lastMenu + " menu_default=" + menu_default);

								}

							}
							else {
								if ("".equals(lastMenu)) {
									showMenu(menuHashTable, cli_menu_start_key);

								}
								else {
									menuHashTable = menuObj.getMenu(lastMenu);
									showMenu(menuHashTable, lastMenu);
								}
							}

						}
						else {
							showMenu(menuHashTable, lastMenu);
						}

					}
					catch (NullPointerException e) {
						logger13.warning("Issue in menu cli getting input: " + input + ": " + e.getCause());
						System.out.println("Command returned no output, please recheck inputs and try again for command: " + input);
					}
					catch (Exception e) {
						logger13.severe("Unknown Issue in menu cli getting input: " + input + ": " + e.getMessage());
						System.out.println("Menu Info, using input: " + input + ", returned no output, or menu xml file or command issue.");

					}

					// Checked after the action, so q or e typed at a continue prompt inside this
					// pass (such as after P or U) also ends the menu.
					if (isExitInput(input)) {
						break menuboundary;
					}

				}

			}
			else {
				// The start key is not a menu in this file, so the method warns and returns.
				logger13.warning("Warning, not menu_name=" + cli_menu_start_key + " in file: " + xml);
				System.out.println("Warning, not menu_name=" + cli_menu_start_key + " in file: " + xml);
				break;
			}

			// Guarantees a single pass of the outer while.
			break;
		}

		// Reached only when xml was empty, since every non-empty path sets menuFileExists.
		if (!menuFileExists) {

			logger13.warning("Could not read file: " + xml);
			System.out.println("\n  ERROR: Could not read menu xml file: " + xml + "\n");
			input = cUtils.getInput("Please hit return to continue ", true);

		}

	}

	/**
	 * Serves the recording keywords typed at a menu prompt. history, play_recording and
	 * save_history act on the always-on daRecordPlayer; the others act on recordPlayer. Returns
	 * the reply to the final continue prompt, which startMenu does not use.
	 */
	private String handleRecordingCommand(String input) {
		String retvalString = "";
		CliUtils cUtils = new CliUtils();
		if ("history".equals(input.toLowerCase())) {
			daRecordPlayer.showRecording();
			retvalString = cUtils.getInput("Please hit return to continue ", true);
		}
		else if ("play_recording".equals(input.toLowerCase())) {
			// Replay runs with UI_TYPE batch and is then set back to command_menus, not to
			// whatever value was in effect before.
			propertiesManager.setUI_TYPE("batch");
			daRecordPlayer.playRecording();
			propertiesManager.setUI_TYPE("command_menus");
			retvalString = cUtils.getInput("Please hit return to continue ", true);
		}
		else if ("save_history".equals(input.toLowerCase())) {
			// Saves the session history under the fixed name recorded.xml in the output directory.
			daRecordPlayer.saveRecording(this.propertiesManager.getOutputDirectory() + File.separator + "recorded.xml");
			retvalString = cUtils.getInput("Please hit return to continue ", true);
		}
		else if ("record".equals(input.toLowerCase())) {
			recordPlayer.setRecordOn(true);
			retvalString = cUtils.getInput("Please hit return to continue, pause or stop when done", true);
		}
		else if ("pause".equals(input.toLowerCase()) | "stop".equals(input.toLowerCase())) {
			recordPlayer.setRecordOn(false);
			retvalString = cUtils.getInput("Please hit return to continue, \nuse pause, stop, save_recording when done", true);
		}
		else if (input.toLowerCase().startsWith("show_record")) {
			recordPlayer.showRecording();
			retvalString = cUtils.getInput("Please hit return to continue ", true);
		}

		else if (input.toLowerCase().startsWith("save_record")) {
			String recording_file = cUtils.getInput("Please name recorded file: ", true);
			if (recording_file == null || "".equals(recording_file) || "\n".equals(recording_file)) {
				// An empty reply falls back to a name built from the session key date, such as
				// recorded_<date>.xml.
				recording_file = "recorded_" + propertiesManager.getSESSION_KEY_DATE() + ".xml";
			}
			recordPlayer.saveRecording(this.propertiesManager.getOutputDirectory() + File.separator + recording_file);
			System.out.println("\nSaved recording in: " + this.propertiesManager.getOutputDirectory() + File.separator + recording_file);
			retvalString = cUtils.getInput("Please hit return to continue.", true);
		}

		else if (input.toLowerCase().startsWith("play_record")) {

			String recording_file = cUtils.getInput("Please name recorded file: ", true);
			if (recording_file == null || "".equals(recording_file) || "\n".equals(recording_file)) {
				// An empty reply replays recorded.xml from the output directory; the "Running"
				// message prints only after the replay has finished.
				recording_file = "recorded.xml";
			}

			propertiesManager.setUI_TYPE("batch");
			recordPlayer.playRecordedFile(this.propertiesManager.getOutputDirectory() + File.separator + recording_file, "");
			propertiesManager.setUI_TYPE("command_menus");
			System.out.println("\nRunning recorded file: : " + this.propertiesManager.getOutputDirectory() + File.separator + recording_file);

			retvalString = cUtils.getInput("Please hit return to continue.", true);

		}

		return retvalString;
	}

	/**
	 * Used by main for -play. A null or empty name is first asked for, and then defaults to
	 * recorded.xml. The name is always resolved inside the output directory, and the file is
	 * replayed only if it is readable.
	 */
	private void playRecording(String recording_file) {
		String input = "";
		CliUtils cUtils = new CliUtils();

		if (recording_file == null || "".equals(recording_file)) {
			recording_file = cUtils.getInput("Please name recorded file: ", true);
		}

		if (recording_file == null || "".equals(recording_file) || "\n".equals(recording_file)) {
			recording_file = "recorded.xml";
		}

		String full_recording_file = propertiesManager.getOutputDirectory() + File.separator + recording_file;
		File f = new File(full_recording_file);
		if (f.canRead()) {
			// A new local player is used, so the session history held in the field of the same
			// name is not touched by this replay.
			DaRecordPlayer daRecordPlayer = new DaRecordPlayer();
			daRecordPlayer.playRecordedFile(full_recording_file, "");
			// UI_TYPE is set only after the replay finishes; the replay itself runs under whatever
			// UI_TYPE was already set.
			propertiesManager.setUI_TYPE("command_menus");
			System.out.println("\nRunning recorded file: : " + this.propertiesManager.getOutputDirectory() + File.separator + recording_file);

			input = cUtils.getInput("Please hit return to continue.", true);

		}
		else {
			System.out.println("ERROR: Could not read recorded file:" + full_recording_file);

		}
	}

	/**
	 * Parses "set key=value" or "set key value" into settings after dropping the first four
	 * characters. Input must be at least four characters long: a bare "set" throws
	 * StringIndexOutOfBoundsException, which initialize's catch reports.
	 */
	private void storeSetting(String input) {
		String key = "";
		String value = "";
		String command_args = "";
		int cli_opt_type = 0;

		// strip off set, get, etc
		command_args = input.substring(4);
		cli_opt_type = command_args.indexOf("=");
		// The separator must be at index 2 or later of the remainder. "set ORACLE_HOME=/u1" stores
		// ORACLE_HOME -> /u1, while "set A = b" stores key "A " and value " b" untrimmed, so "get
		// A" does not find it.
		if (cli_opt_type > 1) {
			key = command_args.substring(0, cli_opt_type);
			value = command_args.substring(cli_opt_type + 1);

		}
		else {
			cli_opt_type = command_args.indexOf(" ");
			if (cli_opt_type > 1) {
				key = command_args.substring(0, cli_opt_type);
				value = command_args.substring(cli_opt_type + 1);

			}
		}

		if (key != null && value != null) {
			System.out.println("Storing Setting: " + key.trim() + "=" + value.trim());
			settings.put(key, value);
		}
		else {
			System.out.println("Warning: To store a key, user name=value pair, not: " + key + "=" + value);
		}

	}

	/**
	 * Runs the dacli> prompt until an exit word is typed, dispatching each line by its prefix,
	 * with UI_TYPE set to command_cli. The DaOutput object created here carries the spool file
	 * across commands.
	 */
	private void initialize() {

		String input = "";
		String current_path = "";

		int tmpcount = 0;

		propertiesManager.setUI_TYPE("command_cli");

		storeSetting("SESSION_KEY_DATE=" + propertiesManager.getSESSION_KEY_DATE());

		ExecutionEngine executionEngine = new ExecutionEngine();
		DaOutput spool = new DaOutput();

		while (true) {
			try {

				CliUtils cUtils = new CliUtils();
				input = cUtils.getInput(DA_CLI_PROMPT, false);
				// An empty line prints a hint and is then checked against the exit words like any
				// other input.
				if (input == null || "".equals(input)) {
					input = "";
					System.out.println("INFO: Type help or E to Exit");

				}
				else {

					System.out.println("Running: " + input);

					// Only the exact lower-case word "help" matches.
					if (input.equals("help")) {
						clihelp(input);
					}
					else if (input.toLowerCase().startsWith("spool on")) {
						String file_name = "";
						File spoolFile = null;
						setSpool_on(true);
						// Text after "spool on " is the file name with every space removed, so
						// "spool on /tmp/a b.txt" spools to /tmp/ab.txt. Plain "spool on" uses
						// outputDir/spool_dacli_<session key date>.txt.
						if (input.length() > 8) {
							file_name = input.substring(9).replaceAll(" ", "");
							spoolFile = new File(file_name);
						}
						else {
							file_name = this.propertiesManager.getOutputDirectory() + File.separator + "spool_dacli_" + propertiesManager.getSESSION_KEY_DATE() + ".txt";
							spoolFile = new File(file_name);
							System.out.println(" Spooling on ");
						}
						// The file is created before the writability check, so canWrite tests a
						// file that now exists.
						OsUtils.touchFile(file_name, "");

						if (spoolFile.canWrite()) {

							System.out.println(" Spooling on to file: " + spoolFile.getAbsolutePath());
							spool.setSpoolFilePath(spoolFile.getAbsolutePath());
						}
						else {
							System.out.println(" Error: Could not write to path: " + spoolFile.getAbsolutePath());
						}

					}
					else if (input.toLowerCase().startsWith("spool off")) {
						setSpool_on(false);
						// Clearing the DaOutput path stops the spooling set up by spool on.
						spool.setSpoolFilePath("");
						System.out.println(" Spooling off ");
					}
					else if (input.toLowerCase().startsWith("set")) {
						storeSetting(input);
					}
					else if (input.toLowerCase().startsWith("get")) {
						String keys = "";
						String value = "";
						// The key is everything after the first four characters, untrimmed; an
						// unknown key prints the value null.
						keys = input.substring(4);
						value = (String) settings.get(keys);
						System.out.println("Found Setting: " + keys + "=" + value);
					}
					else if (input.toLowerCase().startsWith("show set")) {
						CollectionUtils.dumpHashTable(settings);
					}
					else if (input.toLowerCase().startsWith("save set")) {
						// The settings file is written to config/session.properties relative to
						// the working directory.
						CollectionUtils.saveHashTable(settings, "config" + File.separator + "session.properties");

					}
					else if (input.toLowerCase().startsWith("load set")) {

						// The form "load settings=path" loads from path; without '=',
						// config/session.properties is used. User properties are then reloaded and
						// listed so that the menus see them.
						String[] arr_input = OsUtils.SplitData(input, "[=]");
						System.out.println("arr_input size: " + arr_input.length);
						if (arr_input.length > 1) {
							settings = CollectionUtils.loadHashTable(settings, arr_input[1]);
						}
						else {
							settings = CollectionUtils.loadHashTable(settings, "config" + File.separator + "session.properties");
						}
						// reload User Properties
						System.out.println("Loading User Properties file also to use with menus.");
						propertiesManager.getUserProperties(true).list(System.out);

					}
					else if (input.toLowerCase().startsWith("host")) {
						System.out.println("Executing Host command: ");
						tmpcount++;
						setCli_unique_counter(tmpcount);
						Hashtable aCmd_ht = new Hashtable();

						// "host ls -l" runs "ls -l": platform_cmd is the text after the five
						// characters "host ", and at least one character must follow.
						if (input.length() > 5) {
							aCmd_ht.put("command_menu", "dacli");
							aCmd_ht.put("command_type", "OS");
							aCmd_ht.put("command_title", input.replaceAll("host ", ""));
							aCmd_ht.put("platform_cmd", input.substring(5));
							// A one-command DaCliMenuObj replaces menuObj so SaveCliOutput and
							// later system commands have a menu object that describes this
							// command.
							menuObj = new DaCliMenuObj();
							ArrayList tmpCommands = new ArrayList();
							tmpCommands.add(aCmd_ht);
							menuObj.setCommands(tmpCommands);

							if (menuObj != null) {
								if (aCmd_ht.get("command_menu") != null) {
									Debug("####### command_menu VALUE: " + (String) aCmd_ht.get("command_menu"));
									cUtils.getRequiredProperties((String) aCmd_ht.get("command_menu"), null);
								}
							}

							String cmd_output = new OsApplicationImpl().runOsCommand(aCmd_ht);

							if (cmd_output != null) {
								System.out.println(cmd_output);
							}
							else {
								// A null result is replaced by a message that is saved through the
								// spool but not printed.
								cmd_output = "No output returned running command: " + input.substring(5);
							}

							spool.SaveCliOutput(aCmd_ht, cmd_output, getCurrent_menu_file(), menuObj);
						}
						else {
							System.out.println("ERROR: host requires a command to run.");
						}

					}
					else if (input.toLowerCase().startsWith("load menu")) {
						String[] arr_input = OsUtils.SplitData(input, "[=]");
						System.out.println("arr_input size: " + arr_input.length);
						if (arr_input.length > 1) {
							settings = CollectionUtils.loadHashTable(settings, arr_input[1]);
						}
						else {
							settings = CollectionUtils.loadHashTable(settings, "dacli.properties");
						}
						menuObj = new DaCliMenuObj();
						if (!menuObj.setupMenuFile(current_path)) {
							System.out.println("ERROR: " + menuObj.getXmlFileErrors());
							logger13.warning("file: " + current_path + " Details: " + menuObj.getXmlFileErrors());
						}
						else {
							setCurrent_menu_file(current_path);
						}

					}

					else if (input.toLowerCase().startsWith("start menu")) {
						// "start menu " is 11 characters and the check requires more than 12, so
						// at least two characters of path. "start menu x.xml" tries x.xml, then
						// menus/x.xml, then treats a path starting with "http" as a URL.
						if (input.length() > 12) {
							current_path = input.substring(11);
							System.out.println("FILE: " + current_path + "XX");
							File af = new File(current_path);
							// start menu cwd || menus dir
							File cf = new File("menus" + FS + current_path);
							if (af.canRead()) {
								System.out.println("Starting Menu file: " + current_path + " and menu: main");

								startMenu(current_path, "main");

							}
							else if (cf.canRead()) {
								System.out.println("Starting Menu file: menus" + FS + current_path + " and menu: main");
								startMenu("menus" + FS + current_path, "main");

							}
							else {
								if (current_path.startsWith("http")) {
									System.out.println("### USING URL for da menu file:");
									startMenu(current_path, "main");
								}
								else {
									System.out.println("Error: Could not read menu file: " + af.getAbsolutePath());
								}

							}
						}
						else {
							System.out.println("Syntax Error: start menu ./xyz/path/file.xml ");

						}

					}

					else if (input.toLowerCase().startsWith("rda") || input.toLowerCase().startsWith("adr") || input.toLowerCase().startsWith("ocm") || input.toLowerCase().startsWith("sqlplus")
					         || input.toLowerCase().startsWith("sql") || input.toLowerCase().startsWith("aru") || input.toLowerCase().startsWith("wls") || input.toLowerCase().startsWith("java")
					         || input.toLowerCase().startsWith("os") || input.toLowerCase().startsWith("file")) {

						// Each tool command counts toward the unique counter in the same way as
						// host.
						tmpcount++;
						setCli_unique_counter(tmpcount);

						// the command runs under the pseudo menu "dacli"
						String command_name_type_args = "";
						Hashtable aCmd_ht = new Hashtable();
						// Each inner test needs the keyword plus a space. "sqlplus" is tested
						// before "sql", so "sqlplus x" is typed Sqlplus. A bare keyword such as
						// "rda" passes the outer test but sets no command_type and an empty
						// platform_cmd.
						if (input.toLowerCase().startsWith("rda ")) {
							aCmd_ht.put("command_type", "Rda");
							command_name_type_args = input.substring(4).trim();
						}
						else if (input.toLowerCase().startsWith("adr ")) {
							aCmd_ht.put("command_type", "Adr");
							command_name_type_args = input.substring(4).trim();
						}
						else if (input.toLowerCase().startsWith("ocm ")) {
							aCmd_ht.put("command_type", "Ocm");
							command_name_type_args = input.substring(4).trim();
						}
						else if (input.toLowerCase().startsWith("file ")) {
							aCmd_ht.put("command_type", "File");
							command_name_type_args = input.substring(5).trim();
						}
						else if (input.toLowerCase().startsWith("sqlplus ")) {
							aCmd_ht.put("command_type", "Sqlplus");
							// substring(7) leaves the space after "sqlplus", which trim then
							// removes; the shorter keywords below rely on trim in the same way.
							command_name_type_args = input.substring(7).trim();
						}
						else if (input.toLowerCase().startsWith("sql ")) {
							aCmd_ht.put("command_type", "Sql");
							command_name_type_args = input.substring(3).trim();
						}
						else if (input.toLowerCase().startsWith("aru ")) {
							aCmd_ht.put("command_type", "Aru");
							command_name_type_args = input.substring(3).trim();
						}
						else if (input.toLowerCase().startsWith("wls ")) {
							aCmd_ht.put("command_type", "Wls");
							command_name_type_args = input.substring(3).trim();
						}
						else if (input.toLowerCase().startsWith("java ")) {
							aCmd_ht.put("command_type", "Java");
							command_name_type_args = input.substring(4).trim();
						}
						else if (input.toLowerCase().startsWith("os ")) {
							aCmd_ht.put("command_type", "OS");
							command_name_type_args = input.substring(2).trim();
						}

						aCmd_ht.put("platform_cmd", command_name_type_args);
						aCmd_ht.put("command_title", command_name_type_args);
						aCmd_ht.put("command_menu", "dacli");

						Hashtable tmpHash = null;

						// Same two-pass required-property lookup as in startMenu: first without
						// tokenized values, then with them so that the user's values take
						// priority.
						cUtils.getRequiredProperties((String) aCmd_ht.get("command_menu"), null);

						// returned filled in with prompt and optional values
						tmpHash = cUtils.tokenizeCommand(aCmd_ht);
						Debug("DaCli() ApplicationImpls after tmpHash  cliUtils.tokenizeCommand command_arg: " + tmpHash.get("platform_cmd"));

						DaCliMenuObj postTokenizedTmpMenuObj = executionEngine.getPostTokenizedTmpMenuObj(tmpHash);

						// user priority over built in
						cUtils.getRequiredProperties((String) aCmd_ht.get("command_menu"), postTokenizedTmpMenuObj);

						// Unlike startMenu, the tokenized temporary menu object, not menuObj, is
						// passed to the engine here.
						cUtils.processCmdOutput(executionEngine.runCommand(tmpHash, getCurrent_menu_file(), postTokenizedTmpMenuObj), getCurrent_menu_file(), aCmd_ht);

					}

					else if (input.toLowerCase().startsWith("system ")) {
						Hashtable aCmd_ht = new Hashtable();
						if (input.length() > 5) {
							aCmd_ht.put("command_menu", "dacli");
							// "system find x" passes "find x" as command_args; the title keeps the
							// leading space from substring(6). The result is printed directly
							// rather than through processCmdOutput.
							aCmd_ht.put("command_args", input.substring(7));
							aCmd_ht.put("command_type", "System");
							aCmd_ht.put("command_title", input.substring(6));

							Debug("System Command: " + input.substring(6));
							System.out.println(executionEngine.runCommand(aCmd_ht, getCurrent_menu_file(), menuObj));
						}

					}

				}

			}
			catch (NullPointerException e) {
				logger13.warning("Issue in menu cli with menu syntax getting input: " + input + ": " + e.getMessage());
				System.out.println("Error, command not found for: " + input + ", confirm proper command or menu syntax or type: help" + e.toString());

			}
			catch (Exception e) {
				logger13.warning("Unknown problem, in menu cli getting input: " + input + ": " + e.getMessage());
				System.out.println("Error, using input: " + input + ", check input for proper command or menu or type: help");
			}

			if (isExitInput(input)) {
				break;
			}
		}
	}

	/**
	 * Highlights one- or two-character keys written as "(k)". " (1) Disk (12) Logs" splits on '('
	 * into " ", "1) Disk " and "12) Logs", giving a highlighted 1 and 12 with both brackets
	 * dropped. A part whose ')' is at any other position is appended as is, without its '('
	 * restored.
	 */
	public String unixMenu(String menuText) {
		String[] items;
		String displayable = "";
		String new_displayable = "";
		StringBuilder unixDeco = new StringBuilder();
		if (!isUnix) {
			return menuText;
		}
		items = menuText.split("[(]");

		for (int i = 0; i < items.length; i++) {

			new_displayable = items[i];
			if (new_displayable.indexOf(")") == 1) {
				displayable = new_displayable.substring(0, 1);
				unixDeco.append(toMenuKey(displayable) + new_displayable.substring(2));
			}
			else if (new_displayable.indexOf(")") == 2) {
				displayable = new_displayable.substring(0, 2);
				unixDeco.append(toMenuKey(displayable) + new_displayable.substring(3));
			}
			else {
				unixDeco.append(new_displayable);
			}
		}
		return unixDeco.toString();
	}

	/**
	 * Searches the commands of one menu file or of all active menus, using the arguments to choose
	 * the mode. It lists the matches with numbers, lets the user pick one when there are several,
	 * and runs it through CliUtils.runCommandMenu.
	 */
	public void runCommandMenu(String[] args) {
		Debug("--Begin runCommandMenu --");

		String xmlMenuFileArg = "";
		String knownProblemSubType = "all";

		boolean useUserMenuFile = false;
		boolean userXmlFileArg = false;
		boolean allCommands = false;
		boolean knownProblems = false;
		boolean diagnosticChecksArg = false;
		boolean userSearchCommandArg = false;
		boolean fileFound = false;
		boolean ranOk = false;

		String matchingInput = "";

		// parse args
		for (String tmpArg : args) {
			Debug("... args:[" + tmpArg + "]");
			// Arguments starting with -run are flags only and are not used as search text.
			if (tmpArg.startsWith("-run")) {
				Debug("... matched -run args:[" + tmpArg + "]");
				userSearchCommandArg = true;
			}
			else if (tmpArg.endsWith(".xml")) {
				Debug("... matched .xml args:[" + tmpArg + "]");
				userXmlFileArg = true;
				xmlMenuFileArg = tmpArg.trim();

			}
			else if (tmpArg.indexOf("known") > -1 || tmpArg.indexOf("doc") > -1 || tmpArg.indexOf("note") > -1 || tmpArg.indexOf("bug") > -1) {

				Debug("### PARSE: matched known|doc|note|bug args:[" + tmpArg + "]");

				// knownProblem search sub type arg
				if ("known".equals(tmpArg)) {
					knownProblems = true;
					Debug(" ... Matched only \"known\": " + tmpArg);
				}
				else if (tmpArg.indexOf("_") > -1 || tmpArg.indexOf("=") > -1) {
					knownProblems = true;
					knownProblemSubType = tmpArg.substring(6).trim();
					Debug(" ... Matched contained _ or =  args:[" + tmpArg + "] parsed knownProblemSubTypes: " + knownProblemSubType);
				}
				else if ("bug".equals(tmpArg) || "note".equals(tmpArg) || "doc".equals(tmpArg)) {
					knownProblems = true;
					knownProblemSubType = tmpArg;
					Debug(" ... Matched bug|note|doc  args:[" + tmpArg + "] parsed knownProblemSubTypes: " + knownProblemSubType);
				}

				Debug("##### SETUP FOR known problems: known, doc, note, bug" + "knownProblemSubType: " + knownProblemSubType);

			}
			else if (tmpArg.indexOf("check") > -1 || tmpArg.indexOf("analyze") > -1) {
				diagnosticChecksArg = true;
				Debug("##### SETUP FOR checks, analyze categories");
			}
			else {
				// Any other argument becomes the search text; when several are given, the last one
				// wins.
				allCommands = true;
				matchingInput = tmpArg;
				Debug("##### SETUP FOR general original search for all command: " + matchingInput);
			}
		}

		// Known-problem and check modes replace the general search, although the search text still
		// filters known-problem hits.
		if (knownProblems || diagnosticChecksArg) {
			Debug(" ... knownProblems || diagnosticChecks -- therefore flip allCommands to false");
			allCommands = false;
		}

		fileFound = false;

		// The file is tried as given and then under menus/; if neither can be read, an error is
		// printed and nothing is searched.
		if (userXmlFileArg) {
			File f_target = new File(xmlMenuFileArg);
			if (!f_target.canRead()) {
				f_target = new File("menus" + FS + xmlMenuFileArg);
				if (f_target.canRead()) {
					fileFound = true;
					xmlMenuFileArg = "menus" + FS + xmlMenuFileArg;
					Debug("Using user provided after menus added file: " + xmlMenuFileArg);
				}

			}
			else {
				fileFound = true;
				Debug("Using user provided file: " + xmlMenuFileArg);
			}
			if (!fileFound) {
				Debug("ERROR: Could not read file, exiting, file provided: " + xmlMenuFileArg);
				System.out.println("Error: Could not read file: " + xmlMenuFileArg);
				return;
			}

			useUserMenuFile = true;
		}
		String outString = "Search matching: \"" + matchingInput + "\"";
		System.out.print(outString);
		if (knownProblems && "all".equals(knownProblemSubType)) {
			outString = ", limit to Known (notes,bugs,docs) ";
			System.out.print(outString);
		}
		else if (knownProblems && !"all".equals(knownProblemSubType)) {
			outString = ", limit to Known Type: " + knownProblemSubType;
			System.out.print(outString);

		}

		if (diagnosticChecksArg) {
			outString = ", limit to DA available Diagnostic Checks / scripts";
			System.out.print(outString);
		}

		if (allCommands && userXmlFileArg && fileFound) {
			System.out.println("\n" + " - search with menu file provided: " + xmlMenuFileArg);
		}
		else if (allCommands && !userXmlFileArg) {
			System.out.println("\n" + " - search all discovered menu.xml files.");
		}
		else {
			System.out.println("");

		}

		// A user-supplied file becomes a one-element target list; otherwise every active menu key
		// is searched.
		ArrayList<String> activeTargets = null;
		Map usersMenuList = null;
		if (useUserMenuFile) {
			Map tmpList = new LinkedHashMap();
			Debug("Adding to menusListMap: " + xmlMenuFileArg + ", " + "User provided Menu xml");
			tmpList.put(xmlMenuFileArg, "User provided Menu Xml file to search");
			usersMenuList = tmpList;
			// so user can optionally provide a menu file
			activeTargets = new ArrayList(usersMenuList.keySet());
			Debug("Active target simulated setupMenuFile: " + activeTargets.get(0));

		}
		else {
			activeTargets = new ArrayList(this.propertiesManager.getActiveMenuList().keySet());
		}

		ArrayList matchingCommandList = new ArrayList();
		ArrayList matchingMenuList = new ArrayList();

		int menucount = 0;
		Hashtable ht = null;

		propertiesManager.setUI_TYPE("command_menus");
		// Matching uses String.matches on upper-cased text, so the pattern built here must match
		// the whole field, not just part of it.
		String regEx_search_string = StringUtils.makeRegexSearch(matchingInput);
		logger13.info("### ActiveTargets Size:" + activeTargets.size());

		for (int i = 0; i < activeTargets.size(); i++) {
			DaCliMenuObj menuObj = new DaCliMenuObj();
			Debug("### activeTargets loop: setupMenuFile: " + activeTargets.get(i));
			// A file that yields no command list is skipped by the null test below.
			boolean setupMenuFile = menuObj.setupMenuFile(activeTargets.get(i));
			ht = new Hashtable();

			if (menuObj != null && menuObj.getCommands() != null) {
				for (int j = 0; j < menuObj.getCommands().size(); j++) {
					ht = (Hashtable) menuObj.getCommands().get(j);

					String command_title = (String) ht.get("command_title");
					if (command_title == null) {
						command_title = "";
					}
					String command_menu = (String) ht.get("command_menu");
					if (command_menu == null) {
						command_menu = "";
					}

					String command_descr = (String) ht.get("command_descr");
					if (command_descr == null) {
						command_descr = "";
					}

					String command_category = (String) ht.get("command_category");
					if (command_category == null) {
						command_category = "";
					}

					Debug("... Checking Commmand: " + command_menu + " command_category: " + command_category);

					String analyzer_category_id = "";

					boolean matchKnownSearch = false;

					if (knownProblems) {

						// parseAndAddTypetoMap returns the table to use from here on, from which
						// the known_problem_note, bug and doc values are read.
						ht = menuObj.parseAndAddTypetoMap(ht, "known_problem");
						Debug("... menuObj.parseAndAddTypetoMap: after known_problems size: " + ht.size());
						String known_problem_note = (String) ht.get("known_problem_note");
						String known_problem_bug = (String) ht.get("known_problem_bug");
						String known_problem_doc = (String) ht.get("known_problem_doc");
						Debug(" ... known_problem_note=" + known_problem_note + "\n ... known_problem_bug=" + known_problem_bug + "\n ... known_problem_doc=" + known_problem_doc);

						if (StringUtils.notEmpty(known_problem_note) || StringUtils.notEmpty(known_problem_bug) || StringUtils.notEmpty(known_problem_doc)) {

							// check if the search matches menu, title, desc
							if (StringUtils.isEmpty(regEx_search_string)) {
								// With no search text, every command that has a known-problem
								// value qualifies.
								Debug("... filterType is EMPTY, set matchKnownSearch=true");
								matchKnownSearch = true;
							}
							else if (StringUtils.notEmpty(regEx_search_string) && (command_menu.toUpperCase().matches(regEx_search_string.toUpperCase()) || command_title.toUpperCase().matches(regEx_search_string.toUpperCase())
							         || command_descr.toUpperCase().matches(regEx_search_string.toUpperCase()))) {
								Debug("... filterType matched: " + regEx_search_string + " for command ,title, desc");
								matchKnownSearch = true;
							}

							Debug("IF matchKnownSearch: " + matchKnownSearch + ",  Do one of knownProblemSubTypes: " + knownProblemSubType);

							// Each kind is tested separately, so a command with both a note and a
							// bug is listed twice, as two numbered entries. Sub type "all" lists
							// all three kinds; otherwise the sub type's prefix chooses one.
							if (matchKnownSearch && StringUtils.notEmpty(known_problem_note) && ("all".equals(knownProblemSubType) || knownProblemSubType.startsWith("note"))) {
								Debug("OK: Found note: " + known_problem_note);
								menucount++;
								matchingMenuList.add(activeTargets.get(i));
								matchingCommandList.add(ht);
								System.out.println("(" + menucount + ") " + ht.get("command_menu") + " - " + ht.get("command_title") + " ("
								                           + activeTargets.get(i) + ") (Known)");
								System.out.println("    see NOTE: " + known_problem_note);
							}

							if (matchKnownSearch && StringUtils.notEmpty(known_problem_bug) && ("all".equals(knownProblemSubType) || knownProblemSubType.startsWith("bug"))) {

								Debug("OK: Found bug: " + known_problem_bug);
								menucount++;
								matchingMenuList.add(activeTargets.get(i));
								matchingCommandList.add(ht);
								System.out.println("(" + menucount + ") " + ht.get("command_menu") + " - " + ht.get("command_title") + " ("
								                           + activeTargets.get(i) + ") (Known)");
								System.out.println("    see BUG: " + known_problem_bug);
							}

							if (matchKnownSearch && StringUtils.notEmpty(known_problem_doc) && ("all".equals(knownProblemSubType) || knownProblemSubType.startsWith("doc"))) {
								Debug("OK: Found doc: " + known_problem_doc);
								menucount++;
								matchingMenuList.add(activeTargets.get(i));
								matchingCommandList.add(ht);
								System.out.println("(" + menucount + ") " + ht.get("command_menu") + " - " + ht.get("command_title") + " ("
								                           + activeTargets.get(i) + ") (Known)");
								String known_problem_doc_text = (String) ht.get("known_problem_doc_text");
								String known_problem_doc_link = (String) ht.get("known_problem_doc_link");
								System.out.println("    see DOC: " + known_problem_doc_text);
								System.out.println("    see DOC LINK: " + known_problem_doc_link);
							}

						}

					}

					if (diagnosticChecksArg) {
						Debug("... menuObj.parseAndAddTypetoMap: size: " + ht.size());
						ht = menuObj.parseAndAddTypetoMap(ht, "analyzer_category_id");
						Debug("... menuObj.parseAndAddTypetoMap: after analyzer ... size: " + ht.size());

						analyzer_category_id = (String) ht.get("analyzer_category_id");

						// Check mode ignores the search text and lists every command that has an
						// analyzer_category_id.
						if (StringUtils.notEmpty(analyzer_category_id)) {
							menucount++;
							matchingMenuList.add(activeTargets.get(i));
							matchingCommandList.add(ht);
							System.out.println("(" + menucount + ") " + ht.get("command_menu") + " - " + ht.get("command_title") + " ("
							                           + activeTargets.get(i) + ")");
							System.out.println("    see Diagnostic COMMAND: " + analyzer_category_id);
						}
					}

					if (allCommands) {

						// searches for any word in a command, not special values
						if (command_menu.toUpperCase().matches(regEx_search_string.toUpperCase()) || command_title.toUpperCase().matches(regEx_search_string.toUpperCase())
						    || command_descr.toUpperCase().matches(regEx_search_string.toUpperCase())) {

							// A command can appear more than once overall, once for each mode and
							// kind it matches.
							menucount++;
							System.out.println("(" + menucount + ") " + ht.get("command_menu") + " - " + ht.get("command_title") + " ("
							                           + activeTargets.get(i) + ")");

							matchingMenuList.add(activeTargets.get(i));
							matchingCommandList.add(ht);

						}
					}

				}
			}
		}

		Hashtable choice_ht = new Hashtable();
		String selected_command_menu = "";
		String selected_menu_file = "";

		// No match ends the search. One match runs at once. Several matches ask for a number.
		int command_matches_size = matchingCommandList.size();
		if (command_matches_size < 1) {
			System.out.println("No matching command was found!");
			return;
		}
		else if (command_matches_size > 1) {

			int choice = 0;
			// Reads the choice straight from System.in with its own reader rather than through
			// CliUtils.getInput.
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			System.out.print("\nWhich collection would you like to perform: ");
			try {
				choice = Integer.parseInt(stdin.readLine());
			}
			catch (NumberFormatException e) {
				choice = 0;
			}
			catch (IOException e) {
				System.out.println("An unexpected input provided. \n " + "Please make a valid selection.");
			}

			// Anything outside 1 to the match count, including a read failure, which leaves choice
			// at 0, exits the JVM with status 0.
			if (choice < 1 || choice > command_matches_size) {
				System.out.println("Number entered is invalid. Try again.");
				System.exit(0);
			}

			// Both lists are appended together for every match, so index choice - 1 names the same
			// command in each; choice 3 uses element 2.
			choice_ht = (Hashtable) matchingCommandList.get(choice - 1);
			selected_menu_file = (String) matchingMenuList.get(choice - 1);
			selected_command_menu = (String) choice_ht.get("command_menu");

		}
		else { // size 1

			choice_ht = (Hashtable) matchingCommandList.get(0);
			selected_menu_file = (String) matchingMenuList.get(0);
			selected_command_menu = (String) choice_ht.get("command_menu");

		}
		// Runs the chosen command by its command_menu name within its menu file; failures print
		// the errors formatted from errorList.
		ranOk = new CliUtils().runCommandMenu(selected_command_menu, selected_menu_file);
		if (ranOk == false) {
			StringBuilder formattederrors = new ErrorObj().formatErrorList(errorList);
			System.out.println(formattederrors.toString());
			Debug("runCommand failed, getting formatted errors from errorList: " + formattederrors.toString());

		}
		else {
			Debug("OK: runCommand  ran command fine returning: " + ranOk);
		}

	}

	/**
	 * Packages collected files by sending "package_collected_files <key>" as command_args to
	 * DaSystemCommands and returns its status text. An empty key means "session".
	 */
	public String createDaZipByKey(String keyFilter) {
		Debug("--BEGIN createDaZipByKey keyFilter=" + keyFilter);

		if (StringUtils.isEmpty(keyFilter)) {
			keyFilter = "session";
		}
		String command_args = "";
		DaSystemCommands da_system_command = new DaSystemCommands();
		Hashtable aCmd_ht = new Hashtable();
		command_args = "package_collected_files " + keyFilter;
		aCmd_ht.put("command_args", command_args);

		String packageStatus = da_system_command.runSystemCommand(aCmd_ht);
		Debug("packageOutput=" + packageStatus);
		return packageStatus;
	}

	/**
	 * Parses the arguments into flags, then runs the first selected mode in this order: play,
	 * version, menu, start_menus, collect. With no selected mode it prints usage and a warning,
	 * and it always ends with System.exit(0).
	 */
	public static void main(String[] args) {
		DaCli cli = new DaCli();
		String xml = "";
		int menu_flag = 0;
		String play_xml = "";
		int play_flag = 0;

		int version = 0;

		int startMenuOfMenus = 0;

		int collect = 0;

		String extra_args = "";

		String sr_number = "";
		String supplied_category_key = "";

		// verbose is still false here, so an empty argument list shows the CLI help and runs the
		// interactive prompt; after the prompt exits, the run continues past the loop like any
		// other.
		if (verbose) {
			setVerbose(true);

		}
		else if (args.length == 0) {
			cli.clihelp("");
			cli.initialize();

		}

		for (int j = 0; j < args.length; j++) {

			if (isVerbose())
				System.out.println("### main() setting args[" + j + "]: " + args[j]);

			// The help options also skip the argument that follows them. "-help" starts with "-h",
			// so the branch above handles it first.
			if (args[j].startsWith("-?")) {
				j++;
				help();

			}
			else if (args[j].startsWith("-h")) {
				j++;
				help();

			}
			else if (args[j].startsWith("-help")) {
				j++;
				help();

			}
			else if (args[j].startsWith("-menu")) {
				j++;
				// The file argument is optional; without it xml stays empty but menu mode is still
				// selected.
				if (j <= (args.length - 1)) {
					if (args[j] != null) {
						xml = args[j];
					}
				}
				menu_flag = 1;
			}

			else if (args[j].startsWith("-start_menus")) {
				j++;
				if (j <= (args.length - 1)) {
					if (args[j] != null) {
						xml = args[j];
					}
				}
				else {
					// Without a following argument, xml becomes "dynamic" for startMenuOfMenus.
					xml = "dynamic";// allow for internal detection of target menus
				}

				startMenuOfMenus = 1;
			}

			else if (args[j].startsWith("-play")) {
				j++;
				if (j <= (args.length - 1)) {
					if (args[j] != null) {
						play_xml = args[j];
						play_flag = 1;
					}
				}
			}
			else if (args[j].startsWith("-extra_args")) {
				j++;
				if (j <= (args.length - 1)) {
					if (args[j] != null) {
						extra_args = args[j];
					}
				}

			}
			else if (args[j].startsWith("-version")) {
				version = 1;

			}
			else if (args[j].startsWith("sr=")) {
				// "sr=12345" keeps "12345" as the service request number.
				sr_number = args[j].substring(3, args[j].length());
			}
			else if (args[j].startsWith("-collect") || args[j].startsWith("collect")) {
				collect = 1;
				// is this an optional category parameter or a menu xml file
				j++;
				// The optional next argument is a menu file when it ends in .xml and a category
				// key otherwise.
				if (j <= (args.length - 1)) {
					if (args[j] != null) {
						extra_args = args[j];
						cli.Debug("argKey:"+extra_args);
						if (extra_args.endsWith(".xml")){
							xml = extra_args;
						} else {
							supplied_category_key = extra_args;
						}
					}
				}

			}
			else if (args[j].startsWith("-v")) {
				// Tested last, so -version and other earlier options that start with -v are not
				// taken as verbose.
				setVerbose(true);
			}
		}

		// A -play with a file name wins over every other mode.
		if (play_flag == 1) {
			cli.playRecording(play_xml);

		}
		else if (version == 1) {
			DaAdminUtils daAdminUtils = new DaAdminUtils();
			System.out.println(daAdminUtils.getDaVersion(false));
		}
		else if (menu_flag == 1) {
			if (isVerbose())
				System.out.println("main() da.startMenu(" + xml + ")");
			// menu file may be read from a URL
			String offlineMode = cli.propertiesManager.getProperty("OFFLINE_MODE_DIR");
			File af = new File(xml);
			if (StringUtils.notEmpty(offlineMode)) {
				cli.Debug("### USING URL to start da menu:");
				xml = offlineMode + xml;
				cli.startMenu(xml, "main");
			}
			else if (xml.startsWith("http")) {
				cli.Debug("### USING URL to start da menu:");
				cli.startMenu(xml, "main");
			}
			else if (af.canRead()) {

				cli.startMenu(xml, "main");

			}
			else {
				File ddir = new File(".");
				System.out.println("ERROR: Could not read menu file: " + xml + " from: " + ddir.getAbsolutePath());
			}
		}
		else if (startMenuOfMenus == 1) {
			cli.startMenuOfMenus(xml);
		}
		else if (collect == 1) {
			// get local categories available
			DaCategoriesMenu categoriesMenu = new DaCategoriesMenu();

			// A menu file given after collect opens that file's category menu.
			if (StringUtils.notEmpty(xml)) {
				// provides specific menu,category
				categoriesMenu.startCategoryMenu(xml);
			}
			else if (StringUtils.notEmpty(supplied_category_key)) {
				// xml is always empty here, because the branch above takes any non-empty xml, so
				// only the category key selects what to run.
				Boolean ranOk = false;
				RunCommand runCommand = new RunCommand();
				ranOk = runCommand.runMatchingCommand(xml, supplied_category_key, true);
				cli.Debug("ranOk="+ranOk);
				if (ranOk==false){
					System.err.println("ERROR: Running command in menu.");
					System.err.println(runCommand.getErrorReason());
				}
				// Upload runs only after a successful run with a service request number given on
				// the command line.
				if (ranOk && StringUtils.notEmpty(sr_number) ) {
					StringBuilder sb = new StringBuilder();

					// upload to the sr
					DaSystemCli da_system_cli = new DaSystemCli();
					sb = da_system_cli.mosUpload(false, false, sr_number, "default", 0);
					// Text without ERROR or WARNING is printed as is. Otherwise, if the last
					// packaged file recorded in DA_PACKAGED_FILE is readable, a retry command is
					// appended before printing.
					if (sb.indexOf("ERROR") <= -1 && sb.indexOf("WARNING") <= -1){
					   System.out.println(sb);
					} else {
						// packaged during upload_file command, get the last packaged file and add to retry command
						String daPackagedFilePath = cli.propertiesManager.getProperty("DA_PACKAGED_FILE");
						cli.Debug("daPackagedFilePath ="+daPackagedFilePath);
						if (StringUtils.notEmpty(daPackagedFilePath) && (new File(daPackagedFilePath).canRead())){
					        String user_sr_key = "<SR Number>";
					        
							// When the upload reports an invalid SR number, the retry line keeps
							// the "sr=<SR Number>" placeholder instead of the number that was
							// given.
							if (sb.indexOf("Sr Number not valid")>-1){
								user_sr_key = "sr=<SR Number>";
							} else {
								user_sr_key = "sr="+sr_number;
							}
							// With number 123 and file /x/p.zip the line reads DA_SH followed by "
							// upload sr=123 file=/x/p.zip".
							String rtCommand = Constants.DA_SH + " upload " + user_sr_key + " file=" + daPackagedFilePath;
							cli.Debug("retryCmd="+rtCommand);
							sb.append("\nExecute the following command to complete the upload:\n" + rtCommand );
						}
						System.out.println(sb);
						
					}
				}
			}
			else {
				// collect with neither a menu file nor a category key starts the category menu of
				// menus.
				categoriesMenu.startCategoryMenuofMenus();
			}
		}

		else {
			// Any run that selects no mode ends here, including -? and -help, which already
			// printed usage inside the loop.
			help();
			System.out.println("WARNING: Invalid Command Argument: (see help)\n");
		}
		// Exit status is 0 on every path, including after errors.
		System.exit(0);

	}

}
