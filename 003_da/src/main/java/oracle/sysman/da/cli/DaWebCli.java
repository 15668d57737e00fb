package oracle.sysman.da.cli;

import com.sun.grizzly.SSLConfig;
import com.sun.grizzly.TCPSelectorHandler;
import com.sun.grizzly.http.SelectorThread;
import com.sun.grizzly.http.SelectorThreadHandler;
import com.sun.grizzly.http.embed.GrizzlyWebServer;
import com.sun.grizzly.http.servlet.ServletAdapter;
import com.sun.grizzly.ssl.SSLSelectorThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.rda.web.RdaRemoteContextListener;
import oracle.sysman.da.rda.web.RdaRemoteCustomSingleton;
import oracle.sysman.da.rda.web.RdaRemoteServlet;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;
import oracle.sysman.da.web.controller.DaMenu;
import oracle.sysman.da.web.controller.FileViewer;
import oracle.sysman.da.web.controller.LoginServlet;
import oracle.sysman.da.web.controller.MenuBuilder;
import oracle.sysman.da.web.controller.MosServlet;
import oracle.sysman.da.web.controller.PrefServlet;
import oracle.sysman.da.web.controller.RdaWrapper;
import oracle.sysman.da.web.controller.StaticFilesServlet;
import oracle.sysman.da.web.filter.SessionTimeoutFilter;
import oracle.sysman.da.web.utils.ShutdownTask;

public class DaWebCli extends Constants {

	private static boolean debugEnabled = false;
	private static String startTime = "";
	private static String autoShutdownTime = "";
	private static boolean inLocalOnly = false;
	private static boolean inSSLmode = false;
	private static int webPort = 8888; // Default port
	private static String urlScheme = "http://"; // Default http URL Scheme: http:// may be https:// based on local run SSL config
	private static String webPath = "./public_html"; // Default does not change
	private static Set<String> allowedAddresses = null;

	private static String loginID = "admin";
	private static String loginPWD = "";
	private static Boolean savePassword = false;
	private static Boolean autoPassword = false;
	private static Boolean verifyStartup = false;

	private static String responseMode = "n"; // "-f" sets this to "y"
	private static Boolean rdaAvailable = false; // DA RDA User available?
	// Grizzly Servlet Container
	/**
	 * The {@link GrizzlyWebServer} that will handle the requests.
	 * 
	 * Exposed so that the web server may be shut down from other classes.
	 */
	public static GrizzlyWebServer gws = null;

	// Timers for Auto Shutdown DaWeb after a set interval to shutdown webserver
	private static int timeoutMinutes = 120;
	private static long autoShutdownMillis = 60000; // one minute in milliseconds, multiplied by the timeout below

	// Logger
	private static Logger logger15 = Logger.getLogger("DaWebCli");

	public DaWebCli() {
		propertiesManager = PropertiesManager.getInstance();
	}

	public static void main(String[] originalArgs) throws Exception {

		// only log severe messages
		Logger.getLogger("").setLevel(Level.SEVERE);

		// The constructor fills propertiesManager, which the lines below read, so the instance
		// must exist first.
		DaWebCli self = new DaWebCli();
		self.Debug("--Begin DaWebCli --");

		// local test settings, never executed
		if (0 != 0) {
			System.out.println("PORT 8888 OK: " + self.isPortAvailable(8888, "localhost"));

			System.setProperty("ORACLE_HOME", "C:\\Users\\devuser\\My_Code\\DA2\\dacore");
			System.setProperty("DA_HOME", "C:\\Users\\devuser\\My_Code\\DA2\\dacore");
			System.setProperty("DA_OUTPUT", "C:\\Users\\devuser\\My_Code\\DA2\\dacore\\output");
			System.setProperty("ORACLE_SID", "stdi3");
			System.setProperty("Discovery", "JDEV");

			System.setProperty("USERID", DaWebCli.getLoginID());
			System.setProperty("USERPASS", DaWebCli.getLoginPWD());
			originalArgs = new String[] { "pass=auto", "-v" };
		}
		Timer timer = new Timer(); // Java timer to auto shutdown the Grizzly Webserver

		// An empty DA_OUTPUT falls back to ./output, relative to the working directory. The log
		// paths below and the file viewer root both derive from it.
		String outputDir = (StringUtils.isEmpty(DA_OUTPUT)) ? "./output" : DA_OUTPUT;
		self.Debug("DaWebCli.DA_OUTPUT set to:" + outputDir + " (" + DA_OUTPUT + ")");
		String webuiLog = outputDir + FS + "log" + FS + "webui.log"; // consistent name for webui logs every spawn
		String webuiStartLog = outputDir + FS + "log" + FS + "webui_startup.err"; // consistent name
		String rdaHome = propertiesManager.getProperty("RDA_HOME");

		// Load Properties
		// Runtime Options override properties values
		self.loadProperties(logger15);

		// options passed in override the values from the properties
		self.parseOptions(originalArgs); // do the runtime options passed in

		// Verify startup: print link and exit
		if (verifyStartup) {
			DaWebCli.showStartupStatus(webuiLog, webuiStartLog);
			System.exit(0);
		} // end startup check

		// Set the Auto Shutdown timer based on NOW + timeout from above
		Calendar calendar = Calendar.getInstance();
		// This runs after both the properties file and the options are applied, so a timeout from
		// either shows in the countdown. With 120 minutes, a start at 10:00 shows a shutdown time
		// of 12:00.
		startTime = calendar.getTime().toString();
		calendar.add(Calendar.MINUTE, timeoutMinutes); // add Fixed Mins for Auto Shutdown
		autoShutdownTime = calendar.getTime().toString(); // get it in readable form NOW+TIMEOUT

		// test for convertability of hostName to ipAddress
		String hostName = "";
		String ipAddress = "";
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			hostName = inetAddress.getCanonicalHostName();
			ipAddress = inetAddress.getHostAddress();

			// check the DNS name of this host
			UrlUtils urlUtils = new UrlUtils();
			// If the host name does not resolve in DNS, the IP address is used in the printed URL
			// so other clients can reach it.
			if (!urlUtils.checkDNS(hostName)) {
				// print warning to user, this is just a warning
				System.err.println(DaWebCli.propertiesManager.getTranslatedError("DA_WEB-00003", hostName));

				// reassign hostname to ipAddress, as the URL must work from any client in same LAN
				hostName = ipAddress;
			} // checkDNS
		} catch (UnknownHostException uhe) { // ignore
		}

		if (DaWebCli.debugEnabled) {
		}
		if (DaWebCli.isInSSLmode()) {
			// Any port equal to 8888 becomes 8443, including one given explicitly as 8888; other
			// ports stay as set.
			if (DaWebCli.webPort == 8888) // only replace the default port
				DaWebCli.webPort = 8443;
			DaWebCli.urlScheme = "https://";
		}

		// Test that selected port is free; otherwise increment port until good port found
		try {
			// A port counts as taken when a connection to it on hostName succeeds. Ports are tried
			// upward from webPort; past 65500 the process exits with status 0.
			while (!self.isPortAvailable(webPort, hostName)) {
				if (webPort > 65500) {
					System.out.println("WARNING: No Network Port open, checked up to port: " + webPort);
					System.exit(0);
				} // end exit on not ability to find any port to bind to
				webPort++;
				self.Debug("INFO: Using different Network Port " + webPort);
			} // end while loop of port check
		} catch (Exception portCheckException) {
			System.out.println("ERROR: Failed to find a port with checkIfPortOpen");
			System.exit(0);
		}// end port Check

		// Enforce a password; if none is given then auto-assign one
		StringBuilder passwdToUse = new StringBuilder();
		String passInPropertiesFile = DaWebCli.propertiesManager.getProperty("DA.web.password");

		self.Debug("Login Password Args Passwd set:" + StringUtils.notEmpty(DaWebCli.getLoginPWD()) + " vs. WalletPass set:"
				+ StringUtils.notEmpty(passInPropertiesFile));
		// A password is generated only when neither pass= nor a stored DA.web.password exists. It
		// is printed because the user has no other way to learn it.
		if ((StringUtils.notEmpty(DaWebCli.getLoginPWD()) == false) && (StringUtils.notEmpty(passInPropertiesFile) == false)) {
			// if in CLI and neither DA Wallet or Args exist then setup one
			passwdToUse.append(DaWebCli.propertiesManager.getTranslatedError("DA_WEB-00001"));
			SecureRandom rand = new SecureRandom();
			// 35 random bits printed in base 32 (five bits per digit) give at most seven
			// characters; leading zero digits are dropped, so the password can be shorter.
			String daWebPass = new BigInteger(35, rand).toString(32);
			DaWebCli.setLoginPWD(daWebPass);
			passwdToUse.append("\nSetting DaWeb login password for user \"" + DaWebCli.loginID + "\" to: " + daWebPass);
			System.out.println(passwdToUse.toString());
		} else {
			// autoPassword is set only by pass=auto.
			if (DaWebCli.autoPassword) // in Auto mode
				passwdToUse.append("WARNING: Using \"auto\" password for WebUI Login.\n");
			else
				passwdToUse.append("Using Provided/Stored password for WebUI Login.\n");
		} // passwd or auto mode select

		// Activate RDA Support
		if (StringUtils.notEmpty(rdaHome) && new File(rdaHome).canRead()) {
			self.Debug("RDA_HOME:" + rdaHome);
			if (!DaWebCli.getRdaAvailable()) {
				DaWebCli.rdaAvailable = false;
			} else {
				DaWebCli.rdaAvailable = true;
			} // end inner if
		} // end outer if

		// Configure the Grizzly Web Container
		try {
			// Local-only wins over an allow list. allowedAddresses is non-null whenever
			// web.allowed_ips is present, even if every entry was rejected; the set is then empty
			// and every connection is closed.
			if (DaWebCli.isInLocalOnly()) {
				gws = new GrizzlyWebServer("localhost", DaWebCli.webPort, DaWebCli.webPath,DaWebCli.inSSLmode);
				hostName = "localhost";
			} else if (allowedAddresses != null) {
				gws = new GrizzlyWebServer(DaWebCli.webPath);
				SelectorThread sc = new AllowListSelectorThread(DaWebCli.allowedAddresses);
				sc.setPort(DaWebCli.webPort);
				// With an allow list the server binds only the address found for the local host.
				sc.setAddress(InetAddress.getByName(ipAddress));
				gws.setSelectorThread(sc);
			} else {
				gws = new GrizzlyWebServer(DaWebCli.webPort, DaWebCli.webPath, DaWebCli.inSSLmode);
			}

			if (DaWebCli.isInSSLmode()) {
				// configure SSL and also enable plain HTTP
				DaWebCli.configureSsl(gws);
				gws.enableProtocol(GrizzlyWebServer.PROTOCOL.HTTP);
			} // enableSSl

			// -1 turns the idle keep-alive timeout off; a connection still closes after 30
			// requests.
			gws.getSelectorThread().setKeepAliveTimeoutInSeconds(-1); // no keep-alive timeout
			gws.getSelectorThread().setMaxKeepAliveRequests(30);
			// 15 core threads, up to 150 threads
			gws.setCoreThreads(15);
			gws.setMaxThreads(150);
			ServletAdapter root = new ServletAdapter(DaWebCli.webPath, "DaHome");
			root.setContextPath("/"); // == rootContext from URL not filesystem
			root.addRootFolder(DaWebCli.webPath);
			root.setHandleStaticResources(true);
			root.setResourcesContextPath("/");
			root.setServletInstance(new StaticFilesServlet());// this services any JS, CSS resources found under root folder/pathinfo
			root.setProperty("display-name", "DA Root");
			// Every adapter copies the password when it is built, so loginPWD must be final before
			// this block. A later change would not reach the servlets.
			root.addInitParameter("loginPWD", DaWebCli.getLoginPWD());
			root.addInitParameter("timeoutPage", "/login");
			gws.addGrizzlyAdapter(root, new String[] { "/" });

			// File viewer for the output folder
			ServletAdapter fileViewerAdapter = new ServletAdapter();
			fileViewerAdapter.setContextPath("/viewer"); // contextPath based off URL mapped to servlet
			// filter to handle redirect on session timeout
			fileViewerAdapter.addFilter(new SessionTimeoutFilter(), "SessionTimeoutFilter", null);
			fileViewerAdapter.setServletInstance(new FileViewer());
			fileViewerAdapter.setHandleStaticResources(true);
			fileViewerAdapter.addRootFolder(outputDir);
			fileViewerAdapter.setProperty("display-name", "File Viewer");
			fileViewerAdapter.addInitParameter("loginPWD", DaWebCli.getLoginPWD());
			gws.addGrizzlyAdapter(fileViewerAdapter, new String[] { "/viewer" });

			ServletAdapter daMenuAdapter = new ServletAdapter();
			daMenuAdapter.setContextPath("/menu"); // contextPath based off URL mapped to servlet
			// filter to handle redirect on session timeout
			daMenuAdapter.addFilter(new SessionTimeoutFilter(), "SessionTimeoutFilter", null);
			daMenuAdapter.setServletInstance(new DaMenu());
			daMenuAdapter.addInitParameter("loginPWD", DaWebCli.getLoginPWD());
			gws.addGrizzlyAdapter(daMenuAdapter, new String[] { "/menu" });

			ServletAdapter menuBuilderAdapter = new ServletAdapter();
			menuBuilderAdapter.setContextPath("/builder"); // contextPath based off URL mapped to servlet
			// filter to handle redirect on session timeout
			menuBuilderAdapter.addFilter(new SessionTimeoutFilter(), "SessionTimeoutFilter", null);
			menuBuilderAdapter.setServletInstance(new MenuBuilder());
			menuBuilderAdapter.addInitParameter("loginPWD", DaWebCli.getLoginPWD());
			gws.addGrizzlyAdapter(menuBuilderAdapter, new String[] { "/builder" });

			// MOS servlet
			ServletAdapter mosAdapter = new ServletAdapter();
			mosAdapter.setContextPath("/mos"); // contextPath based off URL mapped to servlet
			// filter to handle redirect on session timeout
			mosAdapter.addFilter(new SessionTimeoutFilter(), "SessionTimeoutFilter", null);
			mosAdapter.setServletInstance(new MosServlet());
			mosAdapter.addInitParameter("loginPWD", DaWebCli.getLoginPWD());
			gws.addGrizzlyAdapter(mosAdapter, new String[] { "/mos" });

			// Servlet Version of the login page
			ServletAdapter loginServletAdapter = new ServletAdapter();
			loginServletAdapter.setContextPath("/login"); // contextPath based off URL mapped to servlet
			loginServletAdapter.setServletInstance(new LoginServlet());
			loginServletAdapter.addContextParameter("loginID", DaWebCli.getLoginID());
			// countdown is the readable shutdown time computed before the port check.
			loginServletAdapter.addContextParameter("countdown", autoShutdownTime);
			loginServletAdapter.addContextParameter("loginPWD", DaWebCli.getLoginPWD());
			loginServletAdapter.addInitParameter("timeoutPage", "/login");
			// Unlike the other servlet adapters, /login gets no SessionTimeoutFilter.
			gws.addGrizzlyAdapter(loginServletAdapter, new String[] { "/login" });

			// Preferences Menu for user
			ServletAdapter userAdapter = new ServletAdapter();
			userAdapter.setContextPath("/user");
			userAdapter.addFilter(new SessionTimeoutFilter(), "SessionTimeoutFilter", null);
			PrefServlet prefServlet = new PrefServlet();
			userAdapter.addInitParameter("loginPWD", DaWebCli.getLoginPWD());
			userAdapter.setServletInstance(prefServlet);
			gws.addGrizzlyAdapter(userAdapter, new String[] { "/user" });

			if (DaWebCli.getRdaAvailable()) {
				// RDA Servlet Version
				ServletAdapter wrappedOldRdaServletAdapter = new ServletAdapter();
				wrappedOldRdaServletAdapter.setContextPath("/rdaviewer"); // contextPath based off URL mapped to servlet
				wrappedOldRdaServletAdapter.addContextParameter("loginID", DaWebCli.getLoginID());
				wrappedOldRdaServletAdapter.addServletListener("oracle.sysman.da.rda.web.RdaRemoteContextListener");
				wrappedOldRdaServletAdapter.setServletInstance(new RdaRemoteServlet());

				gws.addGrizzlyAdapter(wrappedOldRdaServletAdapter, new String[] { "/rdaviewer" });

				// Startup a wrapper for RDA Engine menus
				ServletAdapter rdaWrapperServletAdapter = new ServletAdapter();
				rdaWrapperServletAdapter.setContextPath("/rda"); // contextPath based off URL mapped to servlet
				rdaWrapperServletAdapter.addContextParameter("loginID", DaWebCli.getLoginID());
				rdaWrapperServletAdapter.addContextParameter("loginPWD", DaWebCli.getLoginPWD());
				// filter to handle redirect on session timeout
				rdaWrapperServletAdapter.addFilter(new SessionTimeoutFilter(), "SessionTimeoutFilter", null);
				rdaWrapperServletAdapter.setServletInstance(new RdaWrapper());
				gws.addGrizzlyAdapter(rdaWrapperServletAdapter, new String[] { "/rda" });

				logger15.finer("rdaviewer Adapter Root:" + wrappedOldRdaServletAdapter.getRootFolders());
				logger15.finer("rdawrapper Adapter Root:" + rdaWrapperServletAdapter.getRootFolders());
			}

			logger15.finer("Adapter 1 Root:" + root.getRootFolders());
			logger15.finer("ViewFile Adapter Root:" + fileViewerAdapter.getRootFolders());
			logger15.finer("daMenuServlet Adapter Root:" + daMenuAdapter.getRootFolders());

			// The server must be running before the engine below starts under it.
			gws.start(); // Start Web Servlet Container

			if (DaWebCli.getRdaAvailable()) {
				// Start RDA Engine UNDER Servlet Container
				// wait a little for the web server to start before starting the RDA engine
				Thread.sleep(3000);
				// This runs only after start and the three-second pause. The engine is launched as
				// perl with sdci.pl from RDA_HOME, working in that directory.
				RdaRemoteContextListener rdaListener = RdaRemoteCustomSingleton.getInstance();
				ArrayList<String> rdaStartupCmd = new ArrayList<String>();
				String rdaStartupDir;
				rdaStartupCmd.add("perl");
				rdaStartupCmd.add(rdaHome + FS + "sdci.pl");
				rdaStartupDir = rdaHome;
				self.Debug("RDA_HOME:" + rdaHome);
				rdaListener.init(rdaStartupCmd, rdaStartupDir);
		      } //end RDA definitions
			
			// Set timer for Auto Shutdown
			if (DaWebCli.getTimeout() > 0) {
				// schedule the shutdown of the web server after the timeout
				autoShutdownMillis = autoShutdownMillis * DaWebCli.getTimeout();
				// autoShutdownMillis starts at one minute and is multiplied once here, so the
				// default 120 minutes gives 7,200,000 ms. A timeout of zero or less schedules
				// nothing. The multiply changes the field itself, so running this block twice
				// would compound the delay.
				timer.schedule(new ShutdownTask(DaWebCli.gws), autoShutdownMillis); // task to run, delay to run it
			} // end Timer COnfig

			//  Print the URLs to use browse
			String pid = OsUtils.getPid(); // pid of the current process
			// The -v run scans webui.log for "http:" or "https:" and for "AutoShutdown", and needs
			// both. The URL line and the AutoShutdown line printed here are what it finds, so
			// those words must stay in them.
			String[] msg = new String[] { "DA_WEB_URL: " + DaWebCli.urlScheme + hostName + ":" + DaWebCli.webPort + "/index.html",
					"AutoShutdown at: " + autoShutdownTime + " as os pid: " + pid, "DA_WEB_PID: " + pid, "DA_WEB_PORT: " + DaWebCli.webPort };

			for (String item : msg)
				System.out.println(item);

			// Spawn the browser (in auto password mode or if browser_viewer_spawned=true in Properties)
			String opendaweb = DaWebCli.propertiesManager.getProperty("browser_viewer_spawned");

			// startsWith accepts any value beginning with "true", such as "trueX"; the check is
			// case-sensitive.
			if (DaWebCli.autoPassword || ((StringUtils.notEmpty(opendaweb) && opendaweb.startsWith("true")))) {
				DaAdminUtils.openURL(DaWebCli.urlScheme + hostName + ":" + DaWebCli.webPort + "/index.html");
			} // end Spawn Optional

		} catch (Exception ex) { // failure setting up the webserver terminates the process
			System.err.println(DaWebCli.propertiesManager.getTranslatedError("DA_WEB-00002"));
			logger15.severe("Problem loading Webserver" + ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
			ex.printStackTrace();
			System.exit(1);
		}
	}// end main

	// Print the Startup status, URL, errors [-v option]
	private static void showStartupStatus(String webuiLog, String webuiStartLog) {
		System.out.println("============================================================================");

		Set<String> findStrings = new HashSet<String>();
		findStrings.add(DaWebCli.isInSSLmode() ? "https:" : "http:");
		findStrings.add("AutoShutdown");

		// If webui.log cannot be read, the scan is skipped without an error and only the startup
		// error file is shown.
		if (new File(webuiLog).canRead()) {
			try {
				int interval = 2; // check every 2 seconds
				// 2 and 20 are passed to monitorFileUntilFind as interval and upper limit, so the
				// wait always ends.
				int maxTimeout = 20; // in case we never see anything or some other problem, ALWAYS must have a MAX Timeout
				boolean clearLog = false; // setup that we don't clear it (i.e. delete-it)
				Set<String> result;

				// Tell it what to scan for (i.e. webUrl and autoShutdown measurements)
				result = FileUtils.monitorFileUntilFind(new File(webuiLog), interval, maxTimeout, clearLog, findStrings);

				// Fewer than two matches means the URL line or the AutoShutdown line was not seen
				// before the scan stopped.
				if (result.size() < 2) {
					System.out.println("DaWeb has not started correctly. Check for errors in:" + webuiLog);
					System.exit(1);
				}
				System.out.println("Diagnostic Assistant may be accessed via the following URL:");
				for (String outputLine : result)
					System.out.println(outputLine);
			}
			catch (IOException ie) {
				// A read failure exits with status 1 and prints no message.
				System.exit(1);
			}
		}// end if check for file existence

		OsUtils.waitFor(3); // give time due to race condition for webui_startup.err to be written
		// webui_startup.err is printed as it is; read failures are swallowed.
		if (new File(webuiStartLog).canRead()) {
			try {
				System.out.println(FileUtils.readFile(webuiStartLog));
			} catch (Exception e){}
		} // end if "webui_startup.err" check for file existence

		System.out.println("============================================================================");

	} // end showStartupStatus

	private void parseOptions(String[] args) {
		Debug("--Begin parseOptions --");
		Map<String, String> fullArgs = StringUtils.makeArgsHashmap(args);
		Debug("... PARAMS:" + fullArgs.toString());
		String action = fullArgs.get("action");
		Debug("... fullArgs or action=" + action);

		// Only the exact values ?, h and help print usage. The process then exits with status 0
		// before any other option is read.
		if (action.matches("^(\\?|h|help)$")) { // -Help or --Help ?for help & other variations
			Debug("... fullArgs:" + fullArgs); // check for debugging
			printUsage();
			System.exit(0);
		}// end HELP
		if (fullArgs.containsKey("port")) { // port to run the web server on
			// A non-numeric port throws NumberFormatException here. parseOptions runs outside any
			// catch in main, so startup aborts; timeout at 469 behaves the same.
			setWebPort(Integer.parseInt(fullArgs.get("port")));
		} // END PORT
		if (fullArgs.containsKey("port")) {
			setWebPort(Integer.parseInt(fullArgs.get("port")));
		} // END PORT
		if (fullArgs.containsKey("id")) { // store the user
			setLoginID(fullArgs.get("id"));
		} // END ID
		// Presence is tested on the action string, not on the parsed keys. An empty value is
		// ignored and the earlier password stays.
		if (action.contains("pass=")) { // store the passwd if needed
			String tmpPasswd = fullArgs.get("pass");
			Debug("OK: Got provided pass");
			if (StringUtils.notEmpty(tmpPasswd)) {
				// "auto" is a special keyword for auto password mode
				autoPassword = false;
				DaWebCli.setLoginPWD(tmpPasswd);
				// "auto" is kept as the literal password and also switches auto mode on.
				if (tmpPasswd.equals("auto"))
					autoPassword = true;
				// Save this password in the DaWallet if requested, otherwise only in the session wallet
				if (fullArgs.containsKey("save")) {
					// With save the password goes into the persistent wallet; without it, only
					// into the session wallet.
					savePassword = true;
					propertiesManager.addWalletProperty("DA.web.password", tmpPasswd);
				}
				else {
					propertiesManager.addToSessionWallet("DA.web.password", tmpPasswd);
				}
			} // end non-zero length pass
		} // PASSWORD?
		if (fullArgs.containsKey("timeout")) {
			setTimeout(Integer.parseInt(fullArgs.get("timeout")));
		}
		if (fullArgs.containsKey("f")) { // allow user to get long output
			responseMode = "y";
		}
		if (fullArgs.containsKey("v")) { // allow user just to verify the URL of webui
			verifyStartup = true;
		}
	}/// runtime override options

	private static void printUsage() {
		System.out.println("Usage: " + DaWebCli.class.getCanonicalName() + " [options] [-?|-h|-v]");
		System.out.println("");
		System.out.println("    id=Your Login Userid");
		System.out.println("    pass=Your Login Password");
		System.out.println("    port=http port. Runs Servlet on the specified port.");
		System.out.println("          Default: 8888");
		System.out.println("  Other Non-required Options: ");
		System.out.println("    -?, -help                       Show this help message.");
		System.out.println("    -save Store DaWeb Startup passwd in DaWallet");
		System.out.println("    timeout=mins Autoshutdown the webserver at fixed time.");
		System.out.println("                                   Default: 480 Mins");
		System.out.println("    -v Verify DaWeb Startup process");
		System.out.println("    -f Output response [ defaults to 1st line ] ");
		System.out.println("\nExamples:");
		System.out.println("  java DaWebCli port=8888 id=fname.lname@company.com \\");
		System.out.println("    pass=xxx -save \\");
		System.out.println("");
		System.out.println("  java DaWebCli -help");

	} // end printUsage

	// Handle properties
	/**************************************************
	 * Reads the DA properties file and applies the web.* settings found in it. Problems are reported to the given logger.
	 **************************************************/
	private void loadProperties(Logger logger) {

		Properties properties = new Properties(); // Holder file contents
		try {
			// If the properties file is missing or unreadable, the error is logged and every
			// default stays; options given at start still apply.
			properties.load(new FileInputStream(DA_PROPERTIES_FILE));

			if (properties.getProperty("web.timeout") != null) {
				int timeout = 0;
				try {
					timeout = Integer.parseInt(properties.getProperty("web.timeout"));
					setTimeout(timeout);
				} catch (Exception exception) {
					logger.severe("Invalid Properties value web.timeout found: " + timeout + exception.getMessage() + " with stack: "
							+ exception.getStackTrace()[0].getMethodName());
				}
			}

			// check for valid web port
			if (properties.getProperty("web.port") != null) {
				int port = 0;
				try {
					port = Integer.parseInt(properties.getProperty("web.port"));

					setWebPort(port);
				} catch (Exception exception) {
					logger.severe("Invalid Properties value web.port found: " + port + exception.getMessage() + " with stack: "
							+ exception.getStackTrace()[0].getMethodName());
				}
			}

			// check for valid web path
			if (properties.getProperty("web.root") != null) {
				String fullPath = "";
				fullPath = properties.getProperty("web.root");
				File ref = new File(fullPath);
				Debug("webPath:" + fullPath);
				// web.root is taken only when the path is readable; otherwise ./public_html stays.
				if (ref.canRead()) {
					setWebPath(fullPath);
				} else {
					Debug("webPath:" + fullPath);
					System.out.println("Invalid Properties value web.root found: " + fullPath);

				}
			}

			// set SSL config
			if (properties.getProperty("web.ssl") != null) {
				String prop = properties.getProperty("web.ssl").toLowerCase();
				// Only "true" or "false", in any case, is accepted; anything else is logged and
				// the current value kept.
				boolean isBoolean = prop.equals("true") || prop.equals("false");
				if (isBoolean)
					setInSSLmode(Boolean.valueOf(prop));
				else
					logger.severe("Invalid Properties value for web.ssl found: " + prop);
				Debug("### Properties web.ssl: " + prop);
			}

			// set Localhost only option
			if (properties.getProperty("web.localhost") != null) {
				String prop = properties.getProperty("web.localhost").toLowerCase();
				boolean isBoolean = prop.equals("true") || prop.equals("false");
				if (isBoolean)
					setInLocalOnly(Boolean.valueOf(prop));
				else
					logger.severe("Invalid Properties value for web.localhost found: " + prop);
				Debug("### Properties web.localhost: " + prop);
			}

			// set rdaviewer option
			if (properties.getProperty("web.rdaviewer") != null) {
				String prop = properties.getProperty("web.rdaviewer").toLowerCase();
				boolean isBoolean = prop.equals("true") || prop.equals("false");
				if (isBoolean)
					setRdaAvailable(Boolean.valueOf(prop));
				else
					logger.severe("Invalid Properties value for web.rdaviewer found: " + prop);
				Debug("### Properties web.rdaviewer: " + prop);
			}
			
			// set the allowed ipaddress list
			if (properties.getProperty("web.allowed_ips") != null) {
				boolean allValid = true;
				Set<String> validAddresses = new HashSet<String>();
				// Entries are comma-separated and trimmed. Invalid ones are dropped and the rest
				// are still applied.
				for (String allowedAddress : properties.getProperty("web.allowed_ips").split(",")) {
					allowedAddress = allowedAddress.trim();
					if (!isValidIpAddress(allowedAddress)) {
						allValid = false;
						Debug("Invalid Properties value for web.allowed_ips found: " + allowedAddress);
					} else {
						validAddresses.add(allowedAddress);
					}
				}
				if (!allValid) {
					logger.severe("Invalid Properties value for web.allowed_ips found, invalid entries ignored");
				}
				allowedAddresses = validAddresses;
				Debug("### Properties web.allowed_ips: " + allowedAddresses);
			}

		} catch (java.io.IOException ioe) {
			logger.severe("ERROR: Properties File read error:" + ioe.getMessage() + " with stack: " + ioe.getStackTrace()[0].getMethodName());
		}
	}

	private static boolean isValidIpAddress(String ip) {
		// This accepts dotted IPv4 only, each part 0 to 255. Leading zeros pass, so "010" is
		// accepted, while "256" fails.
		Pattern regex = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
		return regex.matcher(ip).matches();
	}
	
	// Getter/Setters for properties fields
	public static void setInLocalOnly(boolean inLO) {
		DaWebCli.inLocalOnly = inLO;
	}

	public static boolean isInLocalOnly() {
		return DaWebCli.inLocalOnly;
	}

	public static void setInSSLmode(boolean inSSLmode) {
		DaWebCli.inSSLmode = inSSLmode;
	}

	public static boolean isInSSLmode() {
		return DaWebCli.inSSLmode;
	}

	public static void setWebPort(int port) {
		DaWebCli.webPort = port;
	}

	public static int getWebPort() {
		return DaWebCli.webPort;
	}

	public static void setWebPath(String webPath) {
		DaWebCli.webPath = webPath;
	}

	public static String getWebPath() {
		return DaWebCli.webPath;
	}

	public static void setAllowedAddresses(Set<String> addresses) {
		DaWebCli.allowedAddresses = addresses;
	}

	public static Set<String> getAllowedAddresses() {
		return DaWebCli.allowedAddresses;
	}

	public static void setLoginID(String lid) {
		DaWebCli.loginID = lid;
	}

	public static String getLoginID() {
		return DaWebCli.loginID;
	}

	public static void setLoginPWD(String lpwd) {
		DaWebCli.loginPWD = lpwd;
	}

	public static String getLoginPWD() {
		return DaWebCli.loginPWD;
	}

	public static void setTimeout(int timeout) {
		DaWebCli.timeoutMinutes = timeout;
	}

	public static int getTimeout() {
		return DaWebCli.timeoutMinutes;
	}

	public static void setRdaAvailable(Boolean ra) {
		DaWebCli.rdaAvailable = ra;
	}

	public static Boolean getRdaAvailable() {
		return DaWebCli.rdaAvailable;
	}

	// Network Port Check
	// Returns true when nothing accepts connections on the port at the given address
	private boolean isPortAvailable(int portn, String IPAddress) {
		Debug("INFO: Testing Availability of Network port " + portn);

		Socket client = null;

		try {
			// A successful connect means something is listening. Any IOException, whether refused
			// or unreachable, counts as free. The socket is closed in finally either way.
			client = new Socket(IPAddress, portn);
			Debug("INFO: Network Port " + portn + " is not available");
			return false;
		} catch (IOException IO_X) {
			// could not connect so we can assume it is unused
			Debug("---Network Port " + portn + " is available");
			return true;
		} finally {
			if (client != null) {
				try {
					client.close();
				} catch (IOException IO_X2) {
				}
			}
		}
	}

	// SSL Config Support
	private static void configureSsl(GrizzlyWebServer gws) {
		SSLConfig sslConfig = new SSLConfig();
		// The keystore and truststore paths are relative to the working directory.
		sslConfig.setKeyStoreFile("./da-keystore.jks");
		sslConfig.setKeyStorePass("changeit");
		sslConfig.setTrustStoreFile("./da-keystore.jks");
		sslConfig.setTrustStorePass("changeit");
		sslConfig.validateConfiguration();
		// The cast below needs a selector thread that is an SSLSelectorThread, which the SSL
		// constructors give; any other kind throws here.
		gws.setSSLConfig(sslConfig);
		// force validation of client certs
		((SSLSelectorThread) gws.getSelectorThread()).setNeedClientAuth(true);
	}// end SSL Config


	// Selector thread that only accepts connections from the allowed addresses
	static final class AllowListSelectorThread extends SelectorThread {
		private final Set<String> allowedAddresses;
		public AllowListSelectorThread(Set<String> allowedAddresses) {
			this.allowedAddresses = allowedAddresses;
		}

		/**
		 * This swaps in the handler below, so every accepted connection passes the allow-list
		 * check.
		 */
		@Override
		protected TCPSelectorHandler createSelectorHandler() {
			return new AllowListSelectorHandler(this, allowedAddresses);
		}
	}

	/**
	 * This handler is created by AllowListSelectorThread and shares its address set.
	 */
	static final class AllowListSelectorHandler extends SelectorThreadHandler {
		private final Set<String> allowedAddresses;
		public AllowListSelectorHandler(SelectorThread selectorThread, Set<String> allowedAddresses) {
			super(selectorThread);
			this.allowedAddresses = allowedAddresses;
		}

		@Override
		public SelectableChannel acceptWithoutRegistration(SelectionKey key) throws IOException {
			SocketChannel socketChannel = ((ServerSocketChannel) key.channel()).accept();
			if (allowedAddresses.contains(socketChannel.socket().getInetAddress().getHostAddress())) {
				return socketChannel;
			}
			// A rejected connection is closed as soon as it is accepted, and null is returned so
			// it is never registered.
			closeChannel(socketChannel);
			return null;
		}
	}
}// end Class
