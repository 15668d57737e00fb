/*
 * Turns a command-line style request into calls to a remote XML patch service for patch metadata,
 * readmes, patch downloads and connectivity checks. runApplication parses the command line into
 * the setup map, and validateRequirements checks that mos_user and mos_pass are present.
 * executeRequest copies the credentials and proxy settings into JVM system properties, normalizes
 * setup through setRequestDetails, then dispatches on the action to runAruWebService or
 * getSetupStatus. Failures are appended to errorDetailsList as ErrorObj entries and rendered by
 * formatErrorList. totalTimeMs keeps the duration of the most recent service call.
 */
package oracle.sysman.da.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import oracle.sysman.da.apps.aru.AruExecutor;
import oracle.sysman.da.apps.aru.AruUtils;
import oracle.sysman.da.apps.aru.AruWebService;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;
import oracle.sysman.da.utils.XmlViewer;

import org.w3c.dom.Document;

/**
 * propertiesManager, which the constructor assigns, and the FS separator used for the default
 * download path are not declared in this class, so they come from the supertype.
 */
public class AruApplicationImpl extends Constants implements DiagassistApps {

	/**
	 * The logger is named after the runtime class, so a subclass would log under its own name.
	 */
	private Logger logger3 = Logger.getLogger(this.getClass().getName());
	private String wlsHome = "";
	/**
	 * Static, so every instance shares it; main sets it when it sees a -v argument before any
	 * action flag.
	 */
	private static boolean verbose = false;
	/**
	 * Keys read by the shown code: action, mos_user, mos_pass, bug, platform, release_id, based_on
	 * and download_directory. setRequestDetails rewrites action and the other fields in place.
	 */
	private HashMap setup; // contain normalized arguments setups
	/**
	 * Entries are only appended by the methods here and never removed, so errors from earlier
	 * calls stay in the list and appear in every later formatErrorList output.
	 */
	private ArrayList errorDetailsList = new ArrayList();

	/**
	 * Base of every service URL below; each request appends a query path or a seed-data table name
	 * to it.
	 */
	private final String xmlApiUrl = "https://updates.oracle.com/ARULink/XMLAPI";
	private final String seedPlatformsUrl = xmlApiUrl + "/download_seed_data?table=aru_platforms";
	private final String seedReleasesUrl = xmlApiUrl + "/download_seed_data?table=aru_releases";
	private final String queryPatchesPath = "/query_patches?bug=";
	/**
	 * Asks for an unsupported table on purpose; connect_check treats the service's fixed refusal
	 * text as proof that login and network both work.
	 */
	private final String wrongTableSuffix = "/download_seed_data?table=WRONG_TABLE";
	/**
	 * Overwritten by each web-call branch, so it only ever holds the time of the latest call.
	 */
	private long totalTimeMs = 0;

	public AruApplicationImpl() {
		// The shared PropertiesManager supplies translated error texts, proxy settings and the
		// output directory to every method below.
		this.propertiesManager = PropertiesManager.getInstance();
	}

	/**
	 * <code>setSetup.</code>
	 * 
	 * @param hm
	 *            a <code>HashMap</code> value
	 */
	public void setSetup(HashMap hm) {
		this.setup = hm;
	}

	/**
	 * <code>getSetup.</code>
	 * 
	 * @return a <code>Hashmap</code> value
	 */
	public HashMap getSetup() {
		return this.setup;
	}

	/**
	 * <code>setRequestDetails.</code>
	 * 
	 * @param hm
	 *            a <code>Hashmap</code> value
	 * @return a <code>boolean</code> value
	 */
	@Override
	public boolean setRequestDetails(HashMap hm) {
		// Only an action branch below can set this to true, so an unknown or incomplete action
		// always ends in a DA_ARU-00004 entry.
		boolean requestOk = false;

		// With a null argument the previously stored setup is kept and validated again, which is
		// how executeRequest calls it.
		if (hm != null) {
			this.setSetup(hm);
		}

		// Each field starts as an empty string, so an absent key reads as "" rather than null in
		// the checks below.
		String mos_username = "", mos_password = "", action = "", bug = "", platform = "", request = "", release_id = "", based_on = "", download_directory = "";

		errorDetailsList = this.getErrorDetailsList();
		// Collects the received values for the DA_ARU-00004 message, for example "mos_user=u,
		// mos_pass=8(size), bug=123, platform=null, ...". The password is recorded only by its
		// length.
		StringBuffer hmtmp = new StringBuffer();
		if (setup != null) {

			if (setup.get("action") != null) {
				action = (String) setup.get("action");
			}

			if (setup.get("mos_user") != null) {
				mos_username = (String) setup.get("mos_user");
				// Credentials are published under two property names each, so code that reads
				// either naming finds them.
				System.setProperty("metalink_username", mos_username);
				System.setProperty("mos_username", mos_username);
				hmtmp.append("mos_user=" + mos_username);
			} else {
				hmtmp.append("mos_user=null");
			}

			if (setup.get("mos_pass") != null) {
				mos_password = (String) setup.get("mos_pass");
				System.setProperty("metalink_password", mos_password);
				System.setProperty("mos_password", mos_password);
				hmtmp.append(", mos_pass=" + mos_password.length() + "(size)");
			} else {
				hmtmp.append("mos_pass=null");
			}

			if (setup.get("bug") != null) {
				bug = (String) setup.get("bug");
				hmtmp.append(", bug=" + bug);
			} else {
				hmtmp.append(", bug=null");
			}

			if (setup.get("platform") != null) {
				platform = (String) setup.get("platform");
				hmtmp.append(", platform=" + platform);
			} else {
				hmtmp.append(", platform=null");
			}

			if (setup.get("release_id") != null) {
				release_id = (String) setup.get("release_id");
				hmtmp.append(", release_id=" + release_id);
			} else {
				hmtmp.append(", release_id=null");
			}

			if (setup.get("based_on") != null) {
				based_on = (String) setup.get("based_on");
				hmtmp.append(", based_on=" + based_on);
			} else {
				hmtmp.append(", based_on=null");
			}

		} else if (setup == null) {
			// With a null setup, action stays empty and no branch below matches, so both
			// DA_ARU-00006 and DA_ARU-00004 are recorded.
			ErrorObj eo = null;
			eo = new ErrorObj();
			eo.setId(1);
			eo.setErrorCode("DA_ARU-00006");
			eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(), "EMPTY or NULL"));
			errorDetailsList.add(eo);
			requestOk = false;
		}

		if (mos_username == null || mos_password == null) {
			if (StringUtils.isEmpty(mos_username)) {
				ErrorObj eo = null;
				eo = new ErrorObj();
				eo.setId(1);
				eo.setErrorCode("DA_ARU-00001");
				eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(), "EMPTY or NULL"));
				errorDetailsList.add(eo);
			} else if (StringUtils.isEmpty(mos_password)) {
				ErrorObj eo = null;
				eo = new ErrorObj();
				eo.setId(1);
				eo.setErrorCode("DA_ARU-00002");
				eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode()));
				errorDetailsList.add(eo);
			}

			requestOk = false;
		}

		// Only status and custom are matched without regard to case, and the action is stored in
		// lower case; "Status" becomes "status".
		if (action != null && (action.toLowerCase().startsWith("status") || action.toLowerCase().startsWith("custom"))) {
			String tmpaction = action.toLowerCase();
			setup.put("action", tmpaction);
			requestOk = true;
		} else if (action != null && action.startsWith("download_patch_release")) {
			setup.put("action", "download_patch_release");
			if (StringUtils.notEmpty(bug) && StringUtils.notEmpty(platform) && StringUtils.notEmpty(release_id)) {
				setup.put("bug", bug);
				setup.put("platform", platform);
				setup.put("release_id", release_id);
				requestOk = true;
			}
		} else if (action != null && action.startsWith("bug_details")) {
			// bug is required here; platform is optional and later narrows the query when present.
			setup.put("action", "bug_details");
			if (StringUtils.notEmpty(bug)) {
				setup.put("bug", bug);
				if (StringUtils.notEmpty(platform)) {
					setup.put("platform", platform);
				}
				requestOk = true;
			}
		} else if (action != null && action.startsWith("download_readme")) {
			setup.put("action", "download_readme");
			// note release_id not required
			if (StringUtils.notEmpty(bug) && StringUtils.notEmpty(platform)) {
				setup.put("bug", bug);
				setup.put("platform", platform);
				requestOk = true;
			}
		} else if (action != null && action.startsWith("download_ebs_patch")) {
			// bug and platform are required; release_id and based_on are not checked here.
			setup.put("action", "download_ebs_patch");

			if (StringUtils.notEmpty(bug) && StringUtils.notEmpty(platform)) {
				setup.put("bug", bug);
				setup.put("platform", platform);
				requestOk = true;
			}
		} else if (action != null && action.toLowerCase().startsWith("custom")) {
			String tmpaction = action.substring(6);
			setup.put("action", tmpaction);
			requestOk = true;
		} else if (action != null && action.toLowerCase().startsWith("validate_requirements")) {
			// Needs no fields beyond the credentials, which executeRequest and
			// validateRequirements check separately.
			setup.put("action", "validate_requirements");
			requestOk = true;
		}

		// The message carries the method name and the hmtmp summary, so the log shows which field
		// was missing.
		if (requestOk == false) {
			ErrorObj eo = null;
			eo = new ErrorObj();
			eo.setId(1);
			eo.setErrorCode("DA_ARU-00004");
			eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(), "setRequestDetails", "" + hmtmp.toString()));
			errorDetailsList.add(eo);
		}

		return requestOk;
	}

	/**
	 * <code>getSummary.</code>
	 * 
	 * @param topic
	 *            a <code>String</code> value
	 * @return a <code>String</code> value
	 */
	@Override
	public String getSummary(String topic) {
		// topic is not read. The result is only a header, plus a warning when the credentials are
		// missing.
		StringBuffer helptext = new StringBuffer();
		StringBuffer appVer = new StringBuffer();
		XmlViewer xv = new XmlViewer();
		helptext.append("\n\nAru Summary: \n");
		helptext.append("\nAru Summary: \n");

		if (!validateRequirements()) {
			helptext.append("\nError: Basic requirements such as wsl_home, not setup\n");
			helptext.append("\nThe following results will be limited based on missing setup values.\n");
		}
		return helptext.toString();
	}

	/**
	 * <code>getVersion.</code>
	 * 
	 * @return a <code>String</code> value
	 */
	@Override
	public String getVersion() {
		String aruVersion = "ARU Version 1.0";

		// validateRequirements adds nothing to the list, so the returned text shows only errors
		// recorded by earlier calls, or nothing at all.
		if (!validateRequirements()) {
			String errorList = this.formatErrorList().toString();
			return "ERROR: ARU validateRequirements failed in getVersion(): \n" + errorList;
		}

		return aruVersion;
	}

	/**
	 * main execution of API
	 * 
	 * @return the output of the requested action
	 */
	@Override
	public StringBuffer executeRequest() {

		// setup must already be set: a null setup throws NullPointerException at the first get
		// below.
		StringBuffer outputValues = new StringBuffer();
		String host = "";
		String port = "";
		boolean proxyOn = false, host2Set = false, host1Set = false;
		int entryNumber = 1;
		errorDetailsList = this.getErrorDetailsList();
		String requestAction = (String) setup.get("action");
		String mos_username = (String) setup.get("mos_user");
		String mos_password = (String) setup.get("mos_pass");
		// Both credentials must be present. Otherwise a plain error text is returned and the error
		// list is left untouched.
		if (mos_username != null & mos_password != null) {
			logger3.finer("executeRequest() user: " + mos_username + " with proxy: " + propertiesManager.getProperty("http.proxyHost"));

			System.setProperty("metalink_username", mos_username);
			System.setProperty("metalink_password", mos_password);
			System.setProperty("mos_username", mos_username);
			System.setProperty("mos_password", mos_password);

			// An https proxy host takes precedence over an http one. proxyOn marks an https host
			// and host1Set marks an http host; at most one of them is true.
			if (StringUtils.notEmpty(propertiesManager.getProperty("https.proxyHost"))) {
				host = propertiesManager.getProperty("https.proxyHost");
				proxyOn = true;
			} else if (StringUtils.notEmpty(propertiesManager.getProperty("http.proxyHost"))) {
				host = propertiesManager.getProperty("http.proxyHost");
				host1Set = true;
			}
			logger3.finer("executeRequest() https.proyxHost in properties: " + host + " https on: " + proxyOn);

			logger3.finer("executeRequest() http.proyxHost in properties: " + host + " http on: " + host1Set);

			// The https.proxyPort property wins even when the host came from http.proxyHost.
			// Without a port property, the default is 443 for an https host and 80 for an http
			// host. For example, only http.proxyHost set gives port "80"; with no host at all,
			// port stays "".
			if (StringUtils.notEmpty(propertiesManager.getProperty("https.proxyPort"))) {
				port = propertiesManager.getProperty("https.proxyPort");
			} else if (StringUtils.notEmpty(propertiesManager.getProperty("http.proxyPort"))) {
				port = propertiesManager.getProperty("http.proxyPort");
			} else if (proxyOn) {
				port = "443";
			} else if (host1Set) {
				port = "80";
			}

			logger3.finer("executeRequest() http.proyxPort in properties: " + port);

			// An https host sets only the https.* keys. An http host also sets proxy_host and
			// proxy_port for readers of that naming. Either case marks proxySet.
			if (proxyOn || host1Set) {
				if (proxyOn) {
					System.setProperty("https.proxyHost", host);
					System.setProperty("https.proxyPort", port);
				}

				else if (host1Set) {
					logger3.finer("executeRequest() OK ... System.setProperty(http.proyxPort): " + port);

					System.setProperty("http.proxyHost", host);
					System.setProperty("http.proxyPort", port);

					System.setProperty("proxy_host", host);
					System.setProperty("proxy_port", port);

				}
				System.getProperties().put("proxySet", "true");
				logger3.finer("System proxy set: " + System.getProperty("proxySet"));
				logger3.finer("System  host: " + System.getProperty("http.proxyHost"));
				logger3.finer("System  port: " + System.getProperty("http.proxyPort"));
				logger3.finer("System java.net.useSystemProxies: " + System.getProperty("java.net.useSystemProxies") + "\n");
			}
		} else {
			entryNumber = entryNumber + 1;
			outputValues.append("ERROR: No Mos Username or Password provided.\nSOLUTION: Provide -mos_user and -mos_pass values");
			return outputValues;
		}

		// Runs the shared normalization again on the same map, which rewrites action to its
		// canonical name before the prefix dispatch below. On failure a DA_ARU-00005 entry is
		// added and the whole accumulated list is returned as text.
		boolean requestOk = setRequestDetails(setup);
		if (requestOk == false) {
			ErrorObj eo = null;
			eo = new ErrorObj();
			eo.setId(entryNumber);
			eo.setErrorCode("DA_ARU-00005");
			eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(), "executeRequest with: " + requestAction
					+ " returned: " + requestOk));
			errorDetailsList.add(eo);
			setErrorDetailsList(this.errorDetailsList);
			outputValues.append("" + formatErrorList());
			return (outputValues);
		}

		// Dispatches on the normalized action, and validate_requirements maps to the connect_check
		// probe. An action that matches none of these, such as a custom one, returns an empty
		// buffer.
		if (requestAction.startsWith("download_patch_release")) {
			outputValues.append("\n" + runAruWebService("download_patch_release"));
			return (outputValues);
		} else if (requestAction.startsWith("download_ebs_patch")) {
			outputValues.append("\n" + runAruWebService("download_ebs_patch"));
			return (outputValues);
		} else if (requestAction.startsWith("bug_details")) {
			outputValues.append("\n" + runAruWebService("bug_details"));
			return (outputValues);
		} else if (requestAction.startsWith("download_readme")) {
			outputValues.append("\n" + runAruWebService("download_readme"));
			return (outputValues);
		} else if (requestAction.startsWith("status")) {
			outputValues.append(this.getSetupStatus());
			return (outputValues);
		} else if (requestAction.startsWith("validate_requirements")) {
			outputValues.append("\n" + runAruWebService("connect_check"));

			return (outputValues);
		}
		return outputValues;
	}

	// runAruWebService is a helper to the executeRequest()
	/**
	 * <code>runAruWebService.</code>
	 * 
	 * @param requestId
	 *            a <code>String</code> value
	 * @return a <code>StringBuffer</code> value
	 */
	public StringBuffer runAruWebService(String requestId) {
		// Every field defaults to "", so a missing bug or platform reaches the URL builders and
		// parsers as an empty string.
		String requestAction = "", mos_username = "", mos_password = "", bug = "", platform = "", release_id = "", based_on = "", download_directory = "";
		// Set to 1 when action, mos_user or mos_pass is missing, which stops the method before any
		// network call.
		int countPrams = 0;
		StringBuffer outputValues = new StringBuffer();

		errorDetailsList = this.getErrorDetailsList();
		boolean methodOk = false;
		String xmlStatus = "";
		if (setup != null) {

			if (setup.get("action") != null) {
				requestAction = (String) setup.get("action");
			} else {
				countPrams = 1;
			}

			if (setup.get("mos_user") != null) {
				mos_username = (String) setup.get("mos_user");
			} else {
				countPrams = 1;
			}

			if (setup.get("mos_pass") != null) {
				mos_password = (String) setup.get("mos_pass");
			} else {
				countPrams = 1;
			}

			if (setup.get("bug") != null) {
				bug = (String) setup.get("bug");
			}

			if (setup.get("platform") != null) {
				platform = (String) setup.get("platform");
			}

			if (setup.get("release_id") != null) {
				release_id = (String) setup.get("release_id");
			}

			if (setup.get("based_on") != null) {
				based_on = (String) setup.get("based_on");
			}

			if (setup.get("download_directory") != null) {
				download_directory = (String) setup.get("download_directory");
			} else {
				// The default download path is the configured output directory, then FS,
				// "downloads" and FS. With an output directory "out" on a '/' system this gives
				// "out/downloads/".
				download_directory = this.propertiesManager.getOutputDirectory() + FS + "downloads" + FS;
			}

		}

		if (countPrams == 1) {
			return outputValues.append("ERROR: Critical error, mos_user, mos_pass, and action (status, download_patch_release, etc.)  required");
		}

		// Fetches the release seed data only to print its size. Nothing from this branch is
		// appended to the returned buffer.
		if ("version".equals(requestId)) {
			String xmlReleaseUrl = seedReleasesUrl;
			String requestType = "return_output";
			AruWebService aruWebService = new AruWebService(mos_username, mos_password, seedReleasesUrl, "", requestType, "",
					"", "");
			xmlStatus = "";

			try {
				xmlStatus = aruWebService.execWebService();
			} catch (java.net.MalformedURLException malex) {
				xmlStatus = "ERROR: URL problem trying to check verion.";
			} catch (java.io.IOException ioex) {
				xmlStatus = "ERROR: IO problem trying to check version ";
			} catch (Exception ex) {
				xmlStatus = "ERROR: Unknown problem trying to check aru version, check connection. ";
			}

			System.out.println("Aru version check: " + xmlStatus.length() + " Bytes");
			methodOk = true;
		} else if ("download_patch_release".equals(requestAction)) {
			AruExecutor aruExecutor = new AruExecutor();

			System.out.println("Using download directory: " + download_directory);

			aruExecutor.setDownload_directory(download_directory);

			xmlStatus = "";

			try {
				aruExecutor.setDownload_directory(download_directory);
				// A non-numeric platform throws NumberFormatException here. The generic catch
				// turns it into the "Unknown problem" text.
				xmlStatus = aruExecutor.downloadPatchRelease(bug, Integer.parseInt(platform), release_id);
			} catch (java.net.MalformedURLException malex) {
				xmlStatus = "ERROR: URL problem trying todownload_patch_release.";
			} catch (java.io.IOException ioex) {
				xmlStatus = "ERROR: IO problem trying to download_patch_release";
			} catch (Exception ex) {
				xmlStatus = "ERROR: Unknown problem trying download_patch_release, check connection. ";
			}
			// The executor's time is recorded even when the download failed.
			this.setTotal_time_ms(aruExecutor.getTotalTime());
			outputValues.append(xmlStatus);
		} else if ("download_ebs_patch".equals(requestId)) {
			// The executor carries credentials, bug, platform and the optional based_on, and later
			// supplies the proxy settings for the query below.
			AruExecutor aruExecutor = new AruExecutor();
			aruExecutor.setMos_username(mos_username);
			aruExecutor.setMos_password(mos_password);
			aruExecutor.setBug_number(bug);

			System.out.println("Using download directory: " + download_directory);
			aruExecutor.setDownload_directory(download_directory);

			if (StringUtils.notEmpty(based_on)) {
				aruExecutor.setBasedon(based_on);
			}

			// An empty or non-numeric platform falls back to 2000; platform "" therefore queries
			// as 2000.
			try {
				aruExecutor.setPlatform(Integer.parseInt(platform));
			} catch (Exception e) {
				aruExecutor.setPlatform(2000);
			}

			boolean errorFound = false;
			xmlStatus = "";
			// First asks the service which patches exist for the bug. The reply decides below
			// whether a download is attempted.
			AruWebService aruWebService1 = new AruWebService(mos_username, mos_password, xmlApiUrl + "/query_patches?bug=" + bug, bug,
					"return_output", download_directory, aruExecutor.getProxy_host(), aruExecutor.getProxy_port());
			try {
				xmlStatus = aruWebService1.execWebService();
				aruExecutor.Debug(xmlStatus);
			} catch (java.net.MalformedURLException malex) {

				xmlStatus = aruExecutor.processExceptionNulls(malex.getMessage());
				xmlStatus = "ERROR: download_file MalformedURLException, in query_patches. " + xmlStatus;

				errorFound = true;
			} catch (java.io.IOException ioex) {
				// An IOException message is returned with no "ERROR:" prefix, unlike the other two
				// catches.
				xmlStatus = aruExecutor.makeNullEmpty(ioex.getMessage());
				errorFound = true;
			} catch (Exception ex) {

				xmlStatus = aruExecutor.processExceptionNulls(ex.getMessage());
				xmlStatus = "ERROR: download_file Exception, in query_patches. " + xmlStatus;

				errorFound = true;
			}

			// Stops on a caught exception or on a service reply that itself starts with "ERROR:",
			// printing and returning that text.
			if (errorFound) {
				System.out.println("" + xmlStatus);
				return outputValues.append(xmlStatus);
			} else if (xmlStatus.startsWith("ERROR:")) {
				System.out.println("" + xmlStatus);
				return outputValues.append(xmlStatus);
			}

			// A reply over 160 characters with at least one record counts as usable metadata. With
			// based_on set, downloadPatch picks the file. Without it, downloadPatchRelease is
			// called with release "1400". The download result is only printed, not added to the
			// returned buffer.
			if (xmlStatus.length() > 160 && aruWebService1.getTotal_returned() >= 1) {
				String downloadCommand = "";

				try {
					if (AruUtils.notEmpty(aruExecutor.getBasedon())) {
						System.out.println("R12 - USING BASED ON: " + aruExecutor.getBasedon());
						downloadCommand = aruWebService1.downloadPatch(aruWebService1, aruExecutor.getPlatform(), based_on, aruExecutor
								.getDownload_directory());

					} else {
						System.out.println("USING NON_BASED ON AND THEREFORE EBS 11i or platform=1400");
						aruExecutor.setDownload_directory(download_directory);
						downloadCommand = aruExecutor.downloadPatchRelease(aruExecutor.getBug_number(), aruExecutor.getPlatform(),
								"1400");
					}

					aruExecutor.Debug("About to lookup bug: " + aruExecutor.getBug_number() + " platform: " + aruExecutor.getPlatform());

				} catch (java.net.MalformedURLException malex) {
					String mex = "";
					mex = aruExecutor.processExceptionNulls(malex.getMessage());
					downloadCommand = "ERROR: download_file MalformedURLException. " + mex;
					errorFound = true;
				} catch (java.io.IOException ioex) {
					String mex = "";
					mex = aruExecutor.processExceptionNulls(ioex.getMessage());
					downloadCommand = "ERROR: download_file for valid bug(" + aruExecutor.getBug_number() + "), platform("
							+ aruExecutor.getPlatform() + ") " + mex;
					errorFound = true;
				} catch (NullPointerException npe) {
					String mex = "";

					mex = npe.getMessage();
					downloadCommand = "ERROR: download_file downloadPatch issue for valid bug(" + aruExecutor.getBug_number()
							+ "), platform(" + aruExecutor.getPlatform() + ") using aru data: \n" + xmlStatus;
					errorFound = true;
				} catch (Exception ex) {
					String mex = "";

					mex = aruExecutor.processExceptionNulls(ex.getMessage());

					// Messages containing "Index:" get a hint about the platform and the raw
					// service reply, so the user can see which platforms the bug offers.
					if (mex.indexOf("Index:") >= 0) {
						downloadCommand = "ERROR: download_file error is usually due to invalid platform for this bug("
								+ aruExecutor.getBug_number() + "), platform(" + aruExecutor.getPlatform() + ") " + mex
								+ "\n\nREVIEW ARU: " + xmlStatus;
					} else if (ex != null) {
						downloadCommand = "ERROR: download_file Exception during downloadPatch( bug(" + aruExecutor.getBug_number()
								+ "), platform(" + aruExecutor.getPlatform() + "): " + ex;
					} else {
						downloadCommand = "ERROR: download_file Exception during downloadPatch(), unknown details. ";
					}
					errorFound = true;
				}

				System.out.println(downloadCommand);

			} else if (xmlStatus.length() > 10 && aruWebService1.getTotal_returned() < 1) {
				System.out.println("ERROR: No matching patches to download found. Aru returned " + aruWebService1.getTotal_returned()
						+ " records for bug(" + aruExecutor.getBug_number() + "), platform(" + aruExecutor.getPlatform()
						+ ")\nARU returned: " + xmlStatus);
			} else {
				// Any other reply is at most 160 characters with records, or at most 10
				// characters; both are reported as missing metadata.
				System.out
						.println("ERROR: Could not get patch +aruExecutor.bug_number+ metadata required for download. Check My Oracle Support Patches section to confirm patch: "
								+ aruExecutor.getBug_number() + " patches availability or contact Support.");
			}
		}

		else if ("connect_check".equals(requestId)) {
			// Checks internet connectivity before continuing every time
			// the incorrect url will test for connectivity

			String xmlWrongTable = xmlApiUrl + wrongTableSuffix;
			// The success test compares only lengths. This text has 56 characters, so a trimmed
			// reply of exactly 56 characters passes.
			String testConnectionString = "This table is currently not supported for XML Generation";

			AruWebService aruWebService = new AruWebService(mos_username, mos_password, xmlWrongTable, "", "return_output",
					"", "", "");

			xmlStatus = "";

			try {
				xmlStatus = aruWebService.execWebService();
			} catch (java.net.MalformedURLException malex) {

				xmlStatus = "ERROR: URL problem trying connection test to ARU with url: " + xmlWrongTable;

			} catch (java.io.IOException ioex) {
				xmlStatus = "ERROR: IO problem trying to connection test to ARU with url: " + xmlWrongTable;

			} catch (Exception ex) {

				xmlStatus = "ERROR: Unknown problem trying connection test to ARU with url: " + xmlWrongTable
						+ ", check connection login details. ";

			}

			// Non Expert method to check valid connection

			this.setTotal_time_ms(aruWebService.getTotalTime());
			// The timing is read after the call whether or not it threw, so the OK message shows
			// the probe's round-trip time.
			long tmpTime = aruWebService.getTotalTime();

			// Any other reply length, including an error text built in the catches above, is
			// reported together with its size.
			if ((testConnectionString.length() == xmlStatus.trim().length())) {

				outputValues.append("OK: Aru web service validation connection took: " + tmpTime + " (ms) ");

			} else if (xmlStatus != null) {
				outputValues.append("ERROR: Expected length response: " + testConnectionString.length() + " for url: " + xmlWrongTable
						+ "\nBut got response: " + xmlStatus + " which is: " + xmlStatus.trim().length() + " in size!");

			} else {
				outputValues.append("ERROR: Expected length response: " + testConnectionString.length() + " for url: " + xmlWrongTable
						+ " but response was null.");

			}
		} else if ("aru_releases".equals(requestId)) {
			// Returns the raw release seed data unparsed. getSetupStatus judges the service health
			// from its size.
			String xmlReleaseUrl = seedReleasesUrl;
			String requestType = "return_output";

			AruWebService aruWebService = new AruWebService(mos_username, mos_password, xmlReleaseUrl, "", requestType, "",
					"", "");
			xmlStatus = "";

			try {
				xmlStatus = aruWebService.execWebService();
			} catch (java.net.MalformedURLException malex) {

				xmlStatus = "ERROR: URL problem trying to get ARU release data from url: " + xmlReleaseUrl;

			} catch (java.io.IOException ioex) {
				xmlStatus = "ERROR: IO problem trying to get ARU release data from url: " + xmlReleaseUrl;

			} catch (Exception ex) {

				xmlStatus = "ERROR: Unknown problem trying to get ARU release data from url: " + xmlReleaseUrl
						+ ", check connection login details. ";
			}

			this.setTotal_time_ms(aruWebService.getTotalTime());
			outputValues.append(xmlStatus);

		} else if ("bug_details".equals(requestId)) {

			System.out.println("Lookup Patch Details for User: " + mos_username + " and bug: " + bug);

			// Platform is optional. Bug 123 with platform 46 gives the query
			// "query_patches?bug=123&platform=46"; with no platform only the bug is sent.
			String platformParam = "";

			if (platform != null && platform.length() > 0) {
				platformParam = "&platform=" + platform;
			}
			AruWebService aruWebService = new AruWebService(mos_username, mos_password, xmlApiUrl + queryPatchesPath + bug + platformParam, "",
					"return_output", "", "", "");
			xmlStatus = "";

			try {
				xmlStatus = aruWebService.execWebService();
			} catch (java.net.MalformedURLException malex) {

				xmlStatus = "ERROR: URL problem trying to get ARU bug details from url: " + xmlApiUrl + queryPatchesPath;

			} catch (java.io.IOException ioex) {
				xmlStatus = "ERROR: IO problem trying to get ARU bug details from url: " + xmlApiUrl + queryPatchesPath;

			} catch (Exception ex) {

				xmlStatus = "ERROR: Unknown problem trying to get ARU bug details from url: " + xmlApiUrl + queryPatchesPath
						+ ", check connection login details. ";

			}

			this.setTotal_time_ms(aruWebService.getTotalTime());
			System.out.println("Getting release data from aru: " + xmlStatus.length() + " Bytes");

			// A reply of 160 characters or fewer is taken to mean no patch matched. Longer replies
			// are parsed as XML and rendered as text.
			if (xmlStatus.length() > 160) {
				outputValues.append(this.retStringFromXml(xmlStatus));
			} else {
				outputValues.append("ERROR: no match found for bug: " + bug);
			}

		} else if ("download_readme".equals(requestId)) {

			System.out.println("Downloading Patch Readme for User: " + mos_username + " and bug: " + bug + " platform: " + platform);

			// The query URL omits the platform. getReadme receives it parsed as an int, so a
			// non-numeric platform ends in the generic "Unknown problem" text.
			AruWebService aruWebService = new AruWebService(mos_username, mos_password, xmlApiUrl + queryPatchesPath + bug, "",
					"return_output", "", "", "");

			String xmlPatchDetailUrl = "";
			xmlStatus = "";

			try {
				xmlStatus = aruWebService.getReadme(aruWebService, Integer.parseInt(platform));
			} catch (java.net.MalformedURLException malex) {

				xmlStatus = "ERROR: URL problem trying to get ARU readme for bug: " + bug;

			} catch (java.io.IOException ioex) {
				xmlStatus = "ERROR: IO problem trying to get ARU readme for bug: " + bug;

			} catch (Exception ex) {

				xmlStatus = "ERROR: Unknown problem trying to get ARU readme for bug: " + bug + ", Check connection details provided.";

			}

			this.setTotal_time_ms(aruWebService.getTotalTime());

			outputValues.append(xmlStatus);
		}
		return outputValues;

	}

	/**
	 * <code>validateRequirements.</code>
	 * 
	 * @return a <code>boolean</code> value
	 */
	@Override
	public boolean validateRequirements() {
		// Only the two credentials are checked: both must be non-empty. A null setup yields false.
		// No error entry is added here; callers record their own.
		boolean requirementsValidated = false;
		int numberParams = 0;
		ErrorObj eo = null;

		String mos_user = (setup == null) ? null : (String) setup.get("mos_user");
		String mos_pass = (setup == null) ? null : (String) setup.get("mos_pass");

		if (!(StringUtils.isEmpty(mos_user)) && !(StringUtils.isEmpty(mos_pass))) {
			requirementsValidated = true;
		} else {
			requirementsValidated = false;
			eo = new ErrorObj();
		}

		return requirementsValidated;
	}

	/**
	 * Each entry becomes "code:  message" followed by a newline. An empty list gives an empty
	 * buffer.
	 */
	public StringBuffer formatErrorList() {
		int i = 0;
		StringBuffer b = new StringBuffer();
		errorDetailsList = this.getErrorDetailsList();
		ErrorObj eo = null;
		for (i = 0; i < errorDetailsList.size(); i++) {
			eo = (ErrorObj) errorDetailsList.get(i);
			b.append(eo.getErrorCode() + ":  " + eo.getErrorMessage() + "\n");
		}
		return b;
	}

	@Override
	public String runApplication(String action) {
		StringBuffer results = new StringBuffer();

		Debug("runApplication." + "action=" + action);
		String commandOptions = "";
		String fullLine = "", commandscript = "";

		// fullLine holds the arguments that are later parsed into the setup map.
		fullLine = StringUtils.getCommandLine(action);
		commandscript = StringUtils.getCommandScript(action);
		// An empty line produces a DA_ARU-00004 entry and the formatted list, without touching
		// setup.
		if (StringUtils.isEmpty(fullLine)) {

			ErrorObj eo = null;
			eo = new ErrorObj();
			eo.setId(1);
			eo.setErrorCode("DA_ARU-00004");
			eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(), "runApplication",
					"line one is empty from command.xml, needs bug={number} plaform=46|453|etc."));
			errorDetailsList.add(eo);
			setErrorDetailsList(this.errorDetailsList);
			return (this.formatErrorList().toString());
		} else {
			// Replaces any earlier setup, so values from a previous run do not carry over into
			// this request.
			setup = StringUtils.makeArgsHashmap(fullLine);
		}

		boolean validateRequirements = validateRequirements();

		if (!validateRequirements) {

			ErrorObj eo = null;

			String verbose = null;

			eo = new ErrorObj();
			eo.setId(1);

			// A credential counts as missing if its name is absent from the line or its parsed
			// value is empty. Each missing one adds its own entry, so both can be reported at
			// once.
			if (fullLine.indexOf("mos_user") < 0 || StringUtils.isEmpty((String) setup.get("mos_user"))) {

				eo.setErrorCode("DA_ARU-00001");
				eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(),
						"runApplication validateRequirements (mos_user)"));
				errorDetailsList.add(eo);
			}

			if (fullLine.indexOf("mos_pass") < 0 || StringUtils.isEmpty((String) setup.get("mos_pass"))) {

				eo = new ErrorObj();
				eo.setErrorCode("DA_ARU-00002");
				eo.setErrorMessage(propertiesManager.getTranslatedError(eo.getErrorCode(),
						"runApplication validateRequirements (mos_pass)"));
				errorDetailsList.add(eo);
			}

			setErrorDetailsList(this.errorDetailsList);

			return (this.formatErrorList().toString());

		}

		// executeRequest validates the credentials again and sets system properties before
		// dispatching.
		results = this.executeRequest();
		return results.toString();
	}

	@Override
	public String getHelp() {
		// Static usage text. The %%NAME%% tokens are placeholders shown to the user and are not
		// substituted here.
		StringBuffer help = new StringBuffer();
		help.append("\nARU Application Interface - AruApplicationImpl\n\n");
		help.append("     help - shows this help.\n");
		help.append("     status mos_user=%%MOS_USER%% mos_pass=%%MOS_PASS%%\n");
		help.append("     download_patch_release mos_user=%%MOS_USER%% mos_pass=%%MOS_PASS%% \\\n");
		help.append("       [ release_id=%%RELEASE_ID%% ]\n");
		help.append("     download_ebs_patch mos_user=%%MOS_USER%% mos_pass=%%MOS_PASS%% \\\n");
		help.append("       [ release_id=%%RELEASE_ID%% ] | based_on=A|B|C\n");
		help.append("     bug_details mos_user=%%MOS_USER%% mos_pass=%%MOS_PASS%% \\\n");
		help.append("       bug=%%BUG_NUMBER%% [release_id=%%RELEASE_ID%% ]\n");
		help.append("     download_readme mos_user=%%MOS_USER%% mos_pass=%%MOS_PASS%% \\\n");
		help.append("       bug=%%BUG_NUMBER%% [platform_id=%%PLATFORM_ID%% ]\n");
		help.append("\n Other Non-required Options: \n");
		help.append("     set verbose to true - to shows more details\n");
		return help.toString();
	}

	/**
	 * <code>getExtendedHelp.</code>
	 * 
	 * @param topic
	 *            a <code>String</code> value
	 * @return a <code>String</code> value
	 */
	@Override
	public String getExtendedHelp(String topic) {
		StringBuffer helptext = new StringBuffer();
		return "No extended help available";
	}

	/**
	 * <code>getDocumentation.</code>
	 * 
	 * @param format
	 *            a <code>String</code> value
	 * @return a <code>String</code> value
	 */
	@Override
	public String getDocumentation(String format) {
		StringBuffer helptext = new StringBuffer();
		return "No documentation available";
	}

	/**
	 * Health check: it runs the releases download and judges the service only by the size of the
	 * reply.
	 */
	public String getSetupStatus() {

		StringBuffer outputValues = new StringBuffer();
		String done = "", line = "", failmessage = "", okMessage = "OK: Connected to ARU with x releases.. available to download from.";
		String requestId = "";

		if (!this.validateRequirements()) {
			return "ERROR: Could not run because wls_home (" + wlsHome + " failed validateRequirements:\n" + formatErrorList();
		}

		// validate for real by running a command
		requestId = "aru_releases";

		// Reuses the aru_releases branch, which also records the call time that the OK message
		// reports.
		outputValues = runAruWebService(requestId);
		String outputValuesa = "";

		outputValuesa = outputValues.toString();
		System.out.println("Aru setup status check, validates MOS credentials and Aru Web service:");

		if (outputValuesa != null && outputValuesa.startsWith("ERROR")) {
			return outputValues.toString();
		} else if (outputValuesa != null && outputValuesa.length() > 1220000) {
			return okMessage = "OK: Aru Web Service is up and returned " + outputValuesa.length() + " Bytes for " + requestId + ", "
					+ getTotal_time_ms() + " (ms)";
		} else {
			return "ERROR: problem with ARU web service.";
		}

	}

	/**
	 * <code>setErrorDetailsList.</code>
	 * 
	 * @param edl
	 *            a <code>ArrayList</code> value
	 */
	public void setErrorDetailsList(ArrayList edl) {
		this.errorDetailsList = edl;
	}

	/**
	 * <code>getErrorDetailsList.</code>
	 * 
	 * @return an <code>ArrayList</code> value
	 */
	@Override
	public ArrayList getErrorDetailsList() {
		// Lazily recreates the list, so callers always get a non-null list even after
		// setErrorDetailsList(null).
		if (this.errorDetailsList == null) {
			this.errorDetailsList = new ArrayList();
		}
		return this.errorDetailsList;
	}

	/**
	 * <code>setVerbose.</code>
	 * 
	 * @param newVal
	 *            a <code>boolean</code> value
	 */
	public void setVerbose(boolean newVal) {
		boolean tmpv = AruApplicationImpl.verbose;
	}

	/**
	 * <code>isVerbose.</code>
	 * 
	 * @return a <code>boolean</code> value
	 */
	public boolean isVerbose() {
		// Reads the static flag shared by all instances.
		return verbose;
	}

	/**
	 * <code>setTotal_time_ms.</code>
	 * 
	 * @param long1
	 *            a <code>long</code> value
	 */
	public void setTotal_time_ms(long long1) {
		// Plain overwrite; the branches of runAruWebService call it after each service request.
		totalTimeMs = long1;
	}

	/**
	 * <code>getTotal_time_ms.</code>
	 * 
	 * @return a <code>long</code> value
	 */
	public long getTotal_time_ms() {
		return totalTimeMs;
	}

	/**
	 * <code>getDomDocumentFromStringXml_old.</code>
	 * 
	 * @param string
	 *            a <code>String</code> value
	 * @return always <code>null</code>
	 * @exception Exception
	 *                if an error occurs
	 */
	@Deprecated
	public Document getDomDocumentFromStringXml_old(String string) throws Exception {
		return null;
	}

	/**
	 * <code>retStringFromXml.</code>
	 * 
	 * @param mosResultString
	 *            a <code>String</code> value
	 */
	public String retStringFromXml(String mosResultString) {

		// Renders the parsed XML in the "text" view. If parsing fails, the error is printed and a
		// null document is passed on to getTextViewDoc.
		XmlViewer xmlViewer = new XmlViewer();
		String xmlType = "text";
		Document doc = null;

		try {
			doc = XmlUtils.getDocumentFromString(mosResultString, false);
		} catch (Exception ex) {
			System.out.println("ERROR: Could not read or parse as xml." + ex.getMessage());
		}

		return xmlViewer.getTextViewDoc(doc, xmlType);
	}

	/**
	 * <code>main.</code>
	 * 
	 * @param args
	 *            a <code>String[]</code> value
	 */
	public static void main(String args[]) {

		// Command-line driver. It folds an action flag and every later argument into one line and
		// hands that line to runApplication.
		AruApplicationImpl diAssistRefactored = new AruApplicationImpl();

		// With selectTest at 1, the incoming args are replaced by the array chosen at the end of
		// this block. The else branch, which prints help for empty args, runs only for other
		// values.
		int selectTest = 1;
		String customAction = "n", myCustomAction = "y";
		int argv = 0;
		boolean statusForce = false, validateForce = false, customForce = false;
		String myAction = "";

		if (selectTest == 1) {

			String myMosUserError = "mos_user=demo.user@mail.example mos_pass=changeme";
			String myMosUser = "mos_user=test.user@mail.example mos_pass=changeme";
			String actionName = "-help";
			String action = actionName + "";
			String[] args2 = { action };
			final String[] argsList = { "-download_patch_release bug=6880880 platform=46 release_id=80111000" };
			String mybug = "3610099";

			String[] argsBugDetail = { "-bug_details bug=" + mybug + " " + myMosUser };
			String[] argsValidateReqs = { "-validate_requirements " + myMosUser };
			String[] argsStatus = { "-status " + myMosUser };

			String[] ebsArgs1 = { "-download_patch_release bug=6880880 platform=46 release_id=80111000" };
			String[] ebsArgs2 = { "-bug_details bug=" + mybug + " platform=912 " + myMosUser };
			String[] ebsArgs3 = { "-download_readme bug=" + mybug + " platform=912 " + myMosUser };

			// loads download directory
			String[] argsRunWebServiceDownloadPatch1 = { "-download_ebs_patch bug=" + mybug + " platform=453 " + myMosUser
					+ " download_directory=C:\\tmp\\" };

			// loads download directory
			String[] argsRunWebServiceDownloadPatch2 = { "-download_ebs_patch bug=9062910 platform=2000 based_on=A " + myMosUser
					+ " download_directory=C:\\tmp\\" };
			// loads download directory
			String[] argsRunWebServiceDownloadPatch3 = { "-download_ebs_patch based_on=A " + myMosUser
					+ " download_directory=C:\\tmp\\" };
			// The sample arrays cover each action, including ones with missing fields such as this
			// bare flag, which exercise the error paths.
			String[] argsRunWebServiceDownloadPatch4 = { "-download_ebs_patch " };
			// loads download directory
			String[] argsRunWebServiceDownloadPatch5 = { "-download_ebs_patch bug=3610099 platform=453 " + myMosUser
					+ " download_directory=C:\\tmp\\" };
			// loads download directory
			String[] argsRunWebServiceDownloadPatch6 = { "-download_ebs_patch bug="
					+ "13027498" + " platform=2000 " + myMosUser + " download_directory=C:\\tmp\\" };
			String[] argsRunWebServiceDownloadPatch7 = { "-download_patch_release bug=6880880 platform=46 release_id=80111000 "
					+ myMosUser + " download_directory=C:\\tmp\\" };

			// Choosing a different array here selects which scenario the run exercises.
			args = argsRunWebServiceDownloadPatch6;

		} else {

			if (args.length == 0) {
				System.out.println("DA API Help: " + diAssistRefactored.getHelp());
				System.exit(0);
			}
		}
		argv = 0;

		String oneArgument = "";
		while (argv < args.length) {

			if (verbose) {
				System.out.println("Setting args[" + argv + "]: " + args[argv]);
			}

			// Any argument starting with -?, -h or -help prints help and exits before any action
			// is run.
			if ((args[argv].startsWith("-?")) || (args[argv].startsWith("-h")) || (args[argv].startsWith("-help"))) {
				argv = argv + 1;
				System.out.println(diAssistRefactored.getHelp());

				System.exit(0);
			}

			// Several prefixes include a trailing space, so their flag must share one element with
			// its arguments. "-bug_details bug=1" matches, while a bare "-bug_details" element
			// does not. -validate_requirements is caught here before the -v check below.
			if ((args[argv].startsWith("-status")) || (args[argv].startsWith("-validate_requirements"))
					|| (args[argv].startsWith("-download_patch_release ")) || (args[argv].startsWith("-download_ebs_patch "))
					|| (args[argv].startsWith("-download_readme ")) || (args[argv].startsWith("-bug_details "))) {
				if (args[argv].startsWith("-status")) {
					statusForce = true;
				} else if (args[argv].startsWith("-validate_requirements")) {
					validateForce = true;
				} else {
					customForce = true;
				}
				// the rest of the arguments belong to this action
				myAction = "" + args[argv].substring(1);
				argv = argv + 1;
				while (argv < args.length) {
					oneArgument = args[argv];
					myAction = myAction + " " + oneArgument;

					argv = argv + 1;
				}
			} else if ((args[argv].startsWith("-custom"))) {
				customForce = true;
				// Unlike the branch above, the dash is kept, giving a line such as "custom -custom
				// ...".
				myAction = "custom " + args[argv];
				argv = argv + 1;
				while (argv < args.length) {
					oneArgument = args[argv];
					myAction = myAction + " " + oneArgument;

					argv = argv + 1;
				}

			}

			else if ((args[argv].startsWith("-v"))) {
				String verbose1 = "y";
				// Only a -v seen before the action flag takes effect, because the action branches
				// consume all the remaining arguments.
				verbose = true;
			}

			argv = argv + 1;
		}

		argv = 0;

		// Runs only when an action or custom flag was seen; otherwise a warning and the help text
		// are printed.
		if (customForce || statusForce || validateForce) {
			if (verbose) {
				System.out.println("main() ... file.runApplication: " + myAction + "");
			}
			System.out.println("" + diAssistRefactored.runApplication(myAction));
		}

		else {
			System.out.println("WARNING: Invalid Command Argument: (see help)\n");
			System.out.println(diAssistRefactored.getHelp());
		}

	}

}
