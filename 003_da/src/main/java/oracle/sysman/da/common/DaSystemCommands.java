/*
 * Runs the internal system menu commands for the DA consoles and returns the text they display.
 * runSystemCommand parses command_args once into the argsMap field and then picks one private
 * handler by exact name or prefix. Several handlers (serversLov, buildUpdatesLov, createDraftSr,
 * mosUpload, resetUserPropertiesToDefaults) read their options from argsMap, so they depend on
 * that parse having run earlier in the same call. All handlers read or change state through the
 * inherited properties manager: properties, session wallet entries, the current ADR base and the
 * UI type. runDaBatch sets the UI type to batch and puts the old value back afterwards.
 */
package oracle.sysman.da.common;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sysman.da.apps.AdrApplicationImpl;
import oracle.sysman.da.cli.SftpCli;
import oracle.sysman.da.cli.utils.CliUtils;
import oracle.sysman.da.cli.utils.SecurePrompter;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.Server;
import oracle.sysman.da.model.WlsComponentsObj;
import oracle.sysman.da.model.updates.Datools;
import oracle.sysman.da.model.updates.UpdateFactory;
import oracle.sysman.da.mos.DaUpdates;
import oracle.sysman.da.security.DaWallet;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.ZipUtils;

/**
 *
 * Methods executing internal system menu commands.
 * Returns the output that is displayed by the DA UI consoles
 * 
 */

public class DaSystemCommands extends Constants
{
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private final Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Reads console input for the interactive property prompts in setProperty and setUserProperty.
	 * The constructor creates it.
	 */
	private CliUtils cliUtils = null;
	/**
	 * Holds the key/value options parsed from the current command_args. runSystemCommand replaces
	 * it on every call, so a handler that reads it sees only the options of the command being run.
	 */
	Map<String, String> argsMap = new HashMap<String, String>();

	public DaSystemCommands()
	{
		super();
		// Points the inherited propertiesManager field at the shared singleton, so every handler
		// reads and writes the same property store.
		propertiesManager = PropertiesManager.getInstance();
		cliUtils = new CliUtils();
	}

	/**
	 * Reads command_menu, command_args and command_output_match from the command table and sends
	 * the request to one handler. Only runDaBatch uses command_menu and command_output_match. The
	 * returned text is never empty: an unknown command gives an ERROR line, and an empty handler
	 * result gives a WARNING line.
	 */
	public String runSystemCommand(Hashtable command)
	{
		logger.finer("--Begin runSystemCommand --");

		logger.finer("DaSystemCommands.runSystemCommand-- + UI_TYPE " + propertiesManager.getUI_TYPE());

		StringBuilder output = new StringBuilder();
		String command_menu = (String) command.get("command_menu");
		String command_args = (String) command.get("command_args");
		// The check only logs. It fires when more than one %% marker is left in the arguments,
		// which usually means placeholders such as %%property_value%% were not filled in before
		// the command reached this point.
		if (StringUtils.countSubstring("%%", command_args) > 1)
		{
			logger.finer("..command_args contains=" + command_args);
		}

		// Must run before the dispatch below, because handlers such as serversLov (list_name),
		// createDraftSr (description) and mosUpload (srNumber, uploadFile and others) take their
		// values from argsMap instead of parsing command_args themselves.
		argsMap = StringUtils.makeArgsHashmap(command_args);
		logger.finer("..COMMAND makeArgsHashmap:" + argsMap);
		String command_output_match = (String) command.get("command_output_match");
		logger.finer(" command_menu:" + command_menu + "XXX");
		logger.finer(" command_args:" + command_args + "XXX");

		// Some names are matched exactly (equals) and others by prefix (startsWith). An exact name
		// with extra words, such as "show_properties x", falls through to the error branch. The
		// prefixes "create_draft_sr ", "upload " and "run_da_batch " include a trailing space, so
		// the bare word alone is not routed to its handler.
		if ("show_properties".equals(command_args))
		{
			output.append(this.showOracleSid());
		}
		else if (command_args.startsWith("da_updates_lov") || command_args.startsWith("LOV_list_all_updates") || command_args.startsWith("LOV_check_available_updates"))
		{
			output.append(this.buildUpdatesLov(command_args));
		}
		else if (command_args.startsWith("exadata_lovs"))
		{
			output.append(this.exadataLov(command_args));
		}
		else if (command_args.startsWith("wls_lovs"))
		{
			output.append(this.wlsLov2(command_args));
		}
		else if (command_args.startsWith("jde_lovs"))
		{
			output.append(this.jdeLov2(command_args));
		}
		else if ("adr_home_lovs".equals(command_args))
		{
			output.append(this.initialize());
		}
		else if (command_args.startsWith("adr_lovs"))
		{
			output.append(this.adrLovs2(command_args));
		}
		else if (command_args.startsWith("compute_nodes_lov"))
		{
			output.append(this.computeNodesLov(command_args));
		}
		else if ("show_da_properties".equals(command_args))
		{
			output.append(this.showDaProperties(command_args));
		}
		else if (command_args.startsWith("servers_lov"))
		{
			output.append(this.serversLov(command_args));
		}
		else if ("show_user_properties_lov".equals(command_args))
		{
			output.append(this.showUserPropertiesLov(command_args));
		}
		else if ("show_user_properties".equals(command_args))
		{
			output.append(this.showUserProperties(command_args));
		}
		else if ("show_session_properties".equals(command_args))
		{
			output.append(this.showSessionProperties(command_args));
		}
		else if ("show_session_key".equals(command_args))
		{
			output.append(this.showSessionKey(command_args));
		}
		else if ("setup_wallet".equals(command_args))
		{
			// setup_wallet and show_requirements are routed but only echo a "Future
			// Implementation" line back.
			output.append(this.notImplemented(command_args));
		}
		else if ("show_requirements".equals(command_args))
		{
			output.append(this.notImplemented(command_args));
		}
		else if (command_args.startsWith("show_collected_files"))
		{
			output.append(this.showCollectedFiles(command_args));
		}
		else if (command_args.startsWith("package_collected_files"))
		{
			output.append(this.packageCollectedFiles(command_args));
		}
		else if (command_args.startsWith("show_da_version"))
		{
			output.append(this.showDaVersion(command_args));
		}
		else if (command_args.startsWith("show_component_versions"))
		{
			output.append(this.showComponentVersions(command_args));
		}
		else if (command_args.startsWith("set_property"))
		{
			output.append(this.setProperty(command_args));
		}
		else if (command_args.startsWith("reset_user_property"))
		{
			output.append(this.resetUserProperty(command_args));
		}
		else if (command_args.startsWith("reset_property"))
		{
			output.append(this.resetProperty(command_args));
		}
		else if (command_args.startsWith("set_user_property"))
		{
			output.append(this.setUserProperty(command_args));
		}
		else if (command_args.startsWith("reset_da_property"))
		{
			output.append(this.resetDaProperty(command_args));
		}
		else if (command_args.startsWith("reset_user_properties_to_defaults"))
		{
			output.append(this.resetUserPropertiesToDefaults(command_args));
		}
		else if (command_args.startsWith("set_wallet_property"))
		{
			output.append(this.setWalletProperty(command_args));
		}
		else if (command_args.startsWith("remove_wallet_property"))
		{
			output.append(this.removeWalletProperty(command_args));
		}
		else if (command_args.startsWith("create_draft_sr "))
		{
			output.append(this.createDraftSr(command_args));
		}
		else if (command_args.startsWith("mos_download"))
		{
			output.append(this.mosDownload(command_args));
		}
		else if (command_args.startsWith("upload "))
		{
			output.append(this.mosUpload(command_args));
		}
		else if (command_args.startsWith("disk_usage"))
		{
			output.append(this.diskUsage(command_args));
		}
		else if (command_args.startsWith("da_updates="))
		{
			output.append(this.runDaUpdates(command_args));
		}
		else if (command_args.startsWith("search="))
		{
			// Unlike the other branches, this one calls the search handler without "this.", but it
			// still calls the same instance method.
			output.append(findMatchingCommands2(command_args));
		}
		else if (command_args.startsWith("oracle_sftp=") || command_args.startsWith("oracle_internal_sftp="))
		{
			output.append(this.oracleSftp(command_args));
		}
		else if (command_args.startsWith("run_da_batch "))
		{
			output.append(this.runDaBatch(command_args, command_menu, command_output_match));
		}
		else
		{
			// Unknown commands produce a visible error string instead of an exception, so the
			// console always gets something to display.
			output.append("\nERROR: Da System Command: " + command_args + " not defined in Da Execution Engine.");
		}

		// output is created at the top and never reassigned, so only the length test matters. For
		// example, exadataLov with a subcommand it does not recognise returns an empty builder,
		// and the user sees "WARNING: Command returned no output".
		if (output == null || output.length() < 1)
		{
			logger.severe("ERROR: Always need to return output, running  System command: " + command_args);
			output.append("WARNING: Command returned no output");
		}

		return output.toString();
	}

	/**
	 * Builds a list of values for update selection. da_updates_lov lists update XML files found in
	 * the DA home config folder. The two LOV_ forms load tool properties and then either list
	 * every tool in the chosen XML or list only the tools that checkUpdates reports as available.
	 */
	private StringBuilder buildUpdatesLov(String command_args)
	{
		logger.finer("--Begin daUpdatesLov command_args=" + command_args);
		StringBuilder output = new StringBuilder("");
		String list_name = "";
		String updates_xml_file = "";
		if (command_args.startsWith("da_updates_lov"))
		{
			File folder = new File(DA_HOME + FS + "config");
			File[] listOfFiles = folder.listFiles();
			for (int i = 0; i < listOfFiles.length; i++)
			{
				// A file must start with da_updates and end with xml. The label strips
				// "da_updates_" and ".xml". For example, da_updates_wls.xml becomes "wls=<absolute
				// path>".
				if (listOfFiles[i].getName().startsWith("da_updates") && listOfFiles[i].getName().endsWith("xml"))
				{
					String updatesList = listOfFiles[i].getName().replaceAll("da_updates_", "").replaceAll("\\.xml", "");
					output.append(updatesList + "=" + listOfFiles[i].getAbsolutePath() + "\n");
				}
			}
		}
		else if (command_args.startsWith("LOV_check_available_updates") || command_args.startsWith("LOV_list_all_updates"))
		{
			DaUpdates daUpd = new DaUpdates();
			String tool = argsMap.get("tool");
			updates_xml_file = argsMap.get("updates_xml_file");
			Debug("LOV_XXXX daUpdatesLov updates_xml_file=" + updates_xml_file);

			try
			{
				// Swaps the given path for the copy in the output config folder. That copy is
				// created from the DA home config when needed, and the default updates file is
				// used when neither copy exists. A failure is only logged, and the unresolved name
				// is kept.
				updates_xml_file = resolveUpdatesXmlFile(updates_xml_file);
			}
			catch (Exception e)
			{
				logger.severe("Error setting up Updates file: " + updates_xml_file + " " + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
			}

			// Tool properties are loaded before the XML is read. The boolean result is only
			// logged, so listing goes ahead even when loading fails.
			boolean loadedDaProp = daUpd.loadToolProperties();
			Debug("loaded tools.properties: " + loadedDaProp);
			File xmlFile = null; // default
			try
			{
				xmlFile = new File(updates_xml_file);
				Debug("..." + updates_xml_file + " canRead: " + xmlFile.canRead());
			}
			catch (Exception e)
			{
				Debug("ISSUE reading da_updates_XXX.xml file=" + updates_xml_file + " e" + e);
			}
			if (command_args.startsWith("LOV_list_all_updates"))
			{
				Debug("... if LOV_list_all_updates using file=" + updates_xml_file);
				// xmlFile stays null only if the File constructor above threw. The null check
				// keeps the readability test from running on a file that was never created.
				if (xmlFile != null && xmlFile.canRead())
				{
					Debug("... Can Read file, running getDaToolsListLov LOV_list_all_updates using file=" + updates_xml_file);
					output.append(daUpd.getDaToolsListLov(xmlFile));
				}
				else
				{
					Debug("ERROR: Could not read LOV_list_all_updates using file=" + updates_xml_file);
					output.append("\nERROR: Could not read updates file=" + updates_xml_file);
				}

			}
			else
			// LOV_check_available_updates
			{
				try
				{
					// Each available tool becomes one "id=name, version: v" line, and a blank line
					// is printed before the first one. updsAvail counts the entries, so "All of
					// the above" is added only when there are at least two to choose from.
					List<Datools.Tool> updates = daUpd.checkUpdates(xmlFile);
					if (updates != null)
					{
						Debug("UpdateList count = " + updates.size());
					}
					else
					{
						Debug("UpdateList is null");
					}

					String targetsProducts, toolId, toolName, updateType, updatePath, daVersion;
					targetsProducts = toolId = toolName = updateType = updatePath = daVersion = "";
					int updsAvail = 0;
					for (int i = 0; i < updates.size(); i++)
					{
						updsAvail++;
						Datools.Tool tool1 = updates.get(i);
						toolId = tool1.getToolId().toUpperCase();
						toolName = tool1.getToolName();
						updateType = tool1.getUpdateType();
						updatePath = tool1.getUpdatePath();
						daVersion = tool1.getToolVersion();
						if (i == 0)
						{
							output.append("\n");
						}
						output.append(tool1.getToolId() + "=" + toolName + ", version: " + daVersion + "\n");
					} // end for each update
					
					if ( updsAvail > 1  )
					{
						    output.append("All of the above\n");
					} 
					// The read error is appended after any listed tools, so a list built from an
					// unreadable file still ends with the error line.
					if (!xmlFile.canRead())
					{
						
						output.append("ERROR: Could not read updates metadata file: " + updates_xml_file + "\n");
					}
				}
				catch (Exception ex)
				{
					// An exception is logged with its stack frames, and whatever output was built
					// before it is still returned.
					logger.log(Level.SEVERE, "Failure with LOV_list_all_updates", ex.getStackTrace());
				}
			}
		}
		return output;
	}

	/**
	 * Lists Exadata cell or compute nodes as label=value lines. The three subcommand prefixes do
	 * not overlap, so at most one block runs. Each block adds "Select all of the above" only when
	 * it listed more than one node.
	 */
	private StringBuilder exadataLov(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		if (command_args.startsWith("exadata_lovs IPcell"))
		{

			int cellNodeListSize = 0;
			int listCount = 0;
			// CELL_NODES_IP is read as a comma-separated list, and each entry is used as both
			// label and value. For example, "a,b" gives "a=a", "b=b" and then the select-all line.
			String cellNodesIP = propertiesManager.getOsEnvVarValue("CELL_NODES_IP");
			List<String> cell_nodes_list = new ArrayList<String>(Arrays.asList(cellNodesIP.split(",")));
			if (cell_nodes_list != null)
			{
				cellNodeListSize = cell_nodes_list.size();
			}
			String nodeValue = "";
			for (int i = 0; i < cellNodeListSize; i++)
			{
				if (i == 0)
				{
					// This prints a blank line on the process console before the first node. It
					// does not add anything to the returned output.
					System.out.println();
				}
				nodeValue = cell_nodes_list.get(i);
				output.append(nodeValue + "=" + nodeValue + "\n");
				listCount++;
			}
			if (listCount > 1)
			{
				output.append("Select all of the above\n");
			}
		}
		if (command_args.startsWith("exadata_lovs cell"))
		{

			int cellNodeListSize = 0;
			int listCount = 0;
			// Each CELL_NODES entry is resolved with InetAddress. The label is the resolved host
			// name and the value is the original entry. For an address literal, getHostName does a
			// reverse lookup and falls back to the address text. An entry that cannot be resolved
			// keeps the label empty, giving "=entry".
			String cellNodes = propertiesManager.getOsEnvVarValue("CELL_NODES");
			List<String> cell_nodes_list = new ArrayList<String>(Arrays.asList(cellNodes.split(",")));
			if (cell_nodes_list != null)
			{
				cellNodeListSize = cell_nodes_list.size();
			}
			String nodeValue = "";
			for (int i = 0; i < cellNodeListSize; i++)
			{
				if (i == 0)
				{
					System.out.println();
				}
				nodeValue = cell_nodes_list.get(i);
				InetAddress inetAddress = null;
				String hostname = "";
				try
				{
					inetAddress = InetAddress.getByName(nodeValue);
					hostname = inetAddress.getHostName();
				}
				catch (UnknownHostException e)
				{
					// hostname stays empty when it cannot be resolved
				}
				output.append(hostname + "=" + nodeValue + "\n");
				listCount++;
			}
			if (listCount > 1)
			{
				output.append("Select all of the above\n");
			}
		}
		if (command_args.startsWith("exadata_lovs compute"))
		{

			int computeNodeListSize = 0;

			int listCount = 0;
			List<String> node_list = null;
			// Compute nodes come from the properties manager instead of an environment variable. A
			// null list leaves the size at 0, so nothing is appended.
			node_list = propertiesManager.getExadataHosts("COMPUTE_NODE", null);
			if (node_list != null)
			{
				computeNodeListSize = node_list.size();
			}
			String nodeValue = "";
			for (int i = 0; i < computeNodeListSize; i++)
			{
				if (i == 0)
				{
					System.out.println();
				}
				nodeValue = node_list.get(i);
				InetAddress inetAddress = null;
				String hostname = "";
				try
				{
					inetAddress = InetAddress.getByName(nodeValue);
					hostname = inetAddress.getHostName();
				}
				catch (UnknownHostException e)
				{
					// hostname stays empty when it cannot be resolved
				}
				output.append(hostname + "=" + nodeValue + "\n");
				listCount++;
			}
			if (listCount > 1)
			{
				output.append("Select all of the above\n");
			}
		}
		return output;
	}

	/**
	 * Builds WebLogic lists of values for instances, domains, or servers within domains. Each
	 * subcommand can carry a trailing select_all_option marker, which adds "Select all of the
	 * above" when there is more than one entry.
	 */
	private StringBuilder wlsLov2(String command_args)
	{
		logger.finer("--Begin wlsLov() ");
		StringBuilder output = new StringBuilder("");
		if (command_args.startsWith("wls_lovs instances="))
		{
			Debug(".. wls_lovs instances= ");
			boolean showSelectAllOption = false;
			// The marker must come after position 0, and everything from the marker onward is cut
			// off before the filter is extracted. For example, "wls_lovs instances=A1
			// select_all_option" leaves the filter "A1".
			if (((command_args.indexOf("select_all_option")) > 0))
			{
				showSelectAllOption = true;
				command_args = command_args.substring(0, command_args.indexOf("select_all_option"));
				Debug("updated command_args: " + command_args + " selectAll=" + showSelectAllOption);
			}
			String instanceFilter = command_args.replaceAll("wls_lovs instances=", "").trim();
			Debug("after instanceFilter=" + instanceFilter + "<<");
			int instanceCount = 0;
			List<String> instanceList = new ArrayList<String>();
			WlsComponentsObj wlsOBJ = new WlsComponentsObj();
			instanceList = wlsOBJ.getWlsInstanceNameList(instanceFilter);
			for (int i = 0; i < instanceList.size(); i++)
			{
				output.append(instanceList.get(i) + "\n");
				instanceCount++;
			}
			if (showSelectAllOption && instanceCount > 1)
			{
				output.append("Select all of the above\n");
			}
		}

		if (command_args.startsWith("wls_lovs domains"))
		{
			Debug(".. wls_lovs domains");
			boolean showSelectAllOption = false;
			// A configured DOMAIN_HOME skips discovery and returns one entry: either "<last path
			// part>=<path>", or "PATH_NOT_VALID=<path>" if the directory cannot be read. For
			// example, /u01/dom/base gives "base=/u01/dom/base".
			String domainHome = propertiesManager.getProperty("DOMAIN_HOME");
			if (StringUtils.notEmpty(domainHome))
			{
				File tempHome = new File(domainHome);
				if (tempHome.canRead())
					output.append(tempHome.getName() + "=" + domainHome + "\n");
				else
					output.append("PATH_NOT_VALID=" + domainHome + "\n");
			}
			else
			{
				if (((command_args.indexOf("select_all_option")) > 0))
				{
					showSelectAllOption = true;
					command_args = command_args.substring(0, command_args.indexOf("select_all_option"));
					Debug("updated command_args: " + command_args + " selectAll=" + showSelectAllOption);
				}
				WlsComponentsObj wlsOBJ = new WlsComponentsObj();
				// Without DOMAIN_HOME, domain directories are discovered under the middleware
				// home. Each one is labelled by its last path component.
				List<String> domList = wlsOBJ.getDomainDirList(propertiesManager.getMwHome());
				Debug("domList is: " + Arrays.toString(domList.toArray()));
				int domainListSize = 0;
				int listCount = 0;
				if (domList != null)
				{
					domainListSize = domList.size();
				}
				String domainValue = "";
				for (int i = 0; i < domainListSize; i++)
				{
					if (i == 0)
					{
						System.out.println();
					}
					domainValue = domList.get(i);
					String domainValueDomain = new File(domainValue).getName();
					output.append(domainValueDomain + "=" + domainValue + "\n");
					listCount++;
				}
				if (showSelectAllOption && listCount > 1)
				{
					output.append("Select all of the above\n");
				}
			}
		}
		if (command_args.startsWith("wls_lovs servers domain="))
		{
			Debug(".. wls_lovs servers domain=");
			boolean showSelectAllOption = false;
			// When SERVER_NAMES is set, each comma-separated server becomes one line. The label is
			// the whole SERVER_NAMES string and the value is domainName@server. For example,
			// "s1,s2" with DOMAIN_HOME /d/base gives "s1,s2=base@s1" and "s1,s2=base@s2".
			String serverNames = propertiesManager.getProperty("SERVER_NAMES");
			String domainHome = propertiesManager.getProperty("DOMAIN_HOME");
			if (StringUtils.notEmpty(serverNames))
			{
				File tempDomain2 = new File(domainHome);

				for (String value : StringUtils.parseCsvString(serverNames))
				{
					output.append(serverNames + "=" + tempDomain2.getName() + "@" + value + "\n");
				}
			}
			else
			{
				WlsComponentsObj wlsOBJ = new WlsComponentsObj();
				List<String> domList = wlsOBJ.getDomainDirList(propertiesManager.getMwHome());
				Debug(".. after PM.getDOmainDirList() domList:" + domList.toString());

				if (((command_args.indexOf("select_all_option")) > 0))
				{
					showSelectAllOption = true;
					command_args = command_args.substring(0, command_args.indexOf("select_all_option"));
					Debug("updated command_args: " + command_args + " selectAll=" + showSelectAllOption);
				}
				// The text after the prefix is a list of domains. Property placeholders are filled
				// in first, then each domain is queried separately, and every server becomes
				// "server=domain@server". serverCount adds up across all domains for the
				// select-all decision.
				String serverFilter = command_args.replaceAll("wls_lovs servers domain=", "").trim();
				serverFilter = propertiesManager.updateWithPropertiesManagerValues(serverFilter);
				Debug("after domainFilter=" + serverFilter + "<<");
				int serverCount = 0;
				List<String> serverList = new ArrayList<String>();
				List<String> serverFilterList = StringUtils.makeStringToList(serverFilter);
				for (int i = 0; i < serverFilterList.size(); i++)
				{
					serverList = wlsOBJ.getWlsServerNameList(propertiesManager.getMwHome(), serverFilterList.get(i));
					for (int j = 0; j < serverList.size(); j++)
					{
						output.append(serverList.get(j) + "=" + serverFilterList.get(i) + "@" + serverList.get(j) + "\n");
						serverCount++;
					}
				}
				Debug("after ServerFilter=" + serverList.toString() + "<<");
				if (showSelectAllOption && serverCount > 1)
				{
					output.append("Select all of the above\n");
				}
			}
		}

		return output;
	}

	/**
	 * Lists ADR bases, or ADR homes under either the configured base or every discovered base. The
	 * output has one path per line with no label.
	 */
	private StringBuilder adrLovs2(String command_args)
	{
		logger.finer("--Begin adrLovs() ");
		AdrApplicationImpl adrOBJ = new AdrApplicationImpl();
		StringBuilder output = new StringBuilder("");

		if (command_args.startsWith("adr_lovs bases"))
		{
			Debug(".. adr_lovs bases");
			// ADR Bases
			List<String> adrBaseList = adrOBJ.getAdrBases();
			int adrBaseListSize = 0;
			int listCount = 0;
			if (adrBaseList != null)
			{
				adrBaseListSize = adrBaseList.size();
				String adrBaseValue = "";
				for (int i = 0; i < adrBaseListSize; i++)
				{
					if (i == 0)
					{
						System.out.println();
					}
					adrBaseValue = adrBaseList.get(i);
					if (isWindows)
					{
						// On Windows the regex matches a pair of literal backslashes and replaces
						// it with one, so a path shown as C:\\app becomes C:\app.
						adrBaseValue = adrBaseValue.replaceAll("\\\\\\\\", "\\\\");
					}
					output.append(adrBaseValue + "\n");
					listCount++;
				}
			}
			else
			{
				// When no bases are found, this message is the whole output, and it has no
				// trailing newline.
				output.append("Unable to find ADR_BASE");
			}
		}

		if (command_args.startsWith("adr_lovs homes base="))
		{
			Debug(".. adr_lovs homes base=");
			// ADR HOMES
			String adrBase = propertiesManager.getAdrBase();
			if (StringUtils.notEmpty(adrBase))
			{
				Debug("adrBase=" + adrBase);
				List<String> adrHomeList = adrOBJ.getAdrHomes();
				Debug("In DaSystemCommands, adr_lovs case, adrHomeList is" + adrHomeList);
				int adrHomeListSize = 0;
				if (adrHomeList != null)
				{
					adrHomeListSize = adrHomeList.size();
				}
				String adrHomeValue = "";

				for (int i = 0; i < adrHomeListSize; i++)
				{
					if (i == 0)
					{
						System.out.println();
					}
					adrHomeValue = adrHomeList.get(i);
					if (isWindows)
					{
						adrHomeValue = adrHomeValue.replaceAll("\\\\\\\\", "\\\\");
					}
					output.append(adrHomeValue + "\n");
				}
			}
			else
			{
				List<String> adrBaseList = adrOBJ.getAdrBases();
				Debug("adrBaseList=" + adrBaseList);
				int adrBaseListSize = 0;
				if (adrBaseList != null)
				{
					adrBaseListSize = adrBaseList.size();
					String adrBaseValue = "";
					for (int i = 0; i < adrBaseListSize; i++)
					{
						adrBaseValue = adrBaseList.get(i);
						if (isWindows)
						{
							adrBaseValue = adrBaseValue.replaceAll("\\\\\\\\", "\\\\");
						}
						// The current base is set before every getAdrHomes call, so each lookup
						// runs for that base. The last base in the list stays set in the
						// properties manager after the loop.
						propertiesManager.setAdrBase(adrBaseValue);
						List<String> adrHomeList = adrOBJ.getAdrHomes();
						Debug("In DaSystemCommands, adr_lovs case, adrHomeList is" + adrHomeList);
						int adrHomeListSize = 0;
						int listCount = 0;
						if (adrHomeList != null)
						{
							adrHomeListSize = adrHomeList.size();
						}
						String adrHomeValue = "";

						for (int j = 0; j < adrHomeListSize; j++)
						{
							if (j == 0)
							{
								System.out.println();
							}
							adrHomeValue = adrHomeList.get(j);
							if (isWindows)
							{
								adrHomeValue = adrHomeValue.replaceAll("\\\\\\\\", "\\\\");
							}
							output.append(adrHomeValue + "\n");
							listCount++;
						}
					}

				}
			}
		}
		return output;
	}

	/**
	 * Serves adr_home_lovs. It lists ADR homes with the same Windows backslash clean-up as
	 * adrLovs2, but it never sets or checks an ADR base first.
	 */
	private StringBuilder initialize()
	{
		AdrApplicationImpl adrOBJ = new AdrApplicationImpl();
		StringBuilder output = new StringBuilder("");

		// ADR HOMES
		List<String> adrHomeList = adrOBJ.getAdrHomes();
		Debug("In DaSystemCommands, adr_lovs case, adrHomeList is" + adrHomeList);
		int adrHomeListSize = 0;
		int listCount = 0;
		if (adrHomeList != null)
		{
			adrHomeListSize = adrHomeList.size();
		}
		String adrHomeValue = "";

		for (int i = 0; i < adrHomeListSize; i++)
		{
			if (i == 0)
			{
				System.out.println();
			}
			adrHomeValue = adrHomeList.get(i);
			if (isWindows)
			{
				adrHomeValue = adrHomeValue.replaceAll("\\\\\\\\", "\\\\");
			}

			output.append(adrHomeValue + "\n");
			listCount++;
		}
		return output;
	}

	/**
	 * Lists servers stored in the wallet under the list_name option taken from argsMap. Each one
	 * appears as user@host, with a select-all line when there are two or more. An empty or missing
	 * list returns empty output.
	 */
	private StringBuilder serversLov(String command_args)
	{
		Debug("--Begin serversLov args: " + command_args);
		StringBuilder output = new StringBuilder("");

		String listName = argsMap.get("list_name");
		Server serverObj = new Server();

		List<Server> list = serverObj.getServerListFromWallet(listName);
		int serverCount = 0;
		if (list != null && list.size() > 0)
		{
			Debug("Server list (kims_server_list) from wallet Size: " + list.size());
			Debug("Server list Dump:\n" + list.toString().replaceAll(",", "\n ,"));

			for (Server server : list)
			{
				// list.get(serverCount) fetches the same element as the loop variable, because
				// serverCount goes up once per iteration.
				output.append(list.get(serverCount).getUser() + "@" + list.get(serverCount).getHost() + "\n");
				serverCount++;
			}
			if (serverCount > 1)
			{
				output.append("Select all of the above\n");
			}
		}
		return output;
	}

	/**
	 * Picks the compute node property by a case-insensitive substring test on the arguments. The
	 * first matching platform name wins. Unknown platforms only get the "No compute nodes
	 * discovered" line.
	 */
	private StringBuilder computeNodesLov(String command_args)
	{
		Debug("--BEGIN computeNodesLov");
		StringBuilder output = new StringBuilder("");
		String computeNodesListString = "";

		if (command_args.toLowerCase().contains("oracle_dbmachine"))
			computeNodesListString = propertiesManager.getProperty("DATABASE_ORACLE_DBMACHINE_COMPUTE_NODES");
		else if (command_args.toLowerCase().contains("oracle_zdlra"))
			computeNodesListString = propertiesManager.getProperty("DATABASE_ORACLE_ZDLRA_COMPUTE_NODES");
		else if (command_args.toLowerCase().contains("oracle_si_supercluster"))
			computeNodesListString = propertiesManager.getProperty("DATABASE_ORACLE_SI_SUPERCLUSTER_COMPUTE_NODES");
		else
			output.append("No compute nodes discovered\n");

		int listCount = 0;
		if (StringUtils.notEmpty(computeNodesListString))
		{
			// The property is split on commas, one node per line. For example, "n1,n2" gives "n1",
			// "n2" and the select-all line.
			for (String computeNode : computeNodesListString.split(","))
			{
				Debug("--Adding node " + computeNode);
				output.append(computeNode + "\n");
				listCount++;
			}
		}

		if (listCount > 1)
			output.append("Select all of the above\n");

		return output;
	}

	/**
	 * Only the file name of the request is kept. For example, x/da_updates_wls.xml looks for
	 * da_updates_wls.xml first in DA_OUTPUT/config, then in DA_HOME/config. An empty request or a
	 * name found in neither place resolves to DA_UPDATES_XML.
	 */
	private String resolveUpdatesXmlFile(String updates_xml_file) throws Exception
	{
		if (StringUtils.notEmpty(updates_xml_file))
		{
			String updXmlName = new File(updates_xml_file).getName();
			File outFile = new File(DA_OUTPUT + FS + "config" + FS + updXmlName);
			File homeFile = new File(DA_HOME + FS + "config" + FS + updXmlName);
			if (outFile.canRead())
			{
				return outFile.getAbsolutePath();
			}
			else if (homeFile.canRead())
			{
				try
				{
					// The home copy is copied into the output config folder, and the output path
					// is returned even when the copy fails. In that case the failure is only
					// logged, and callers then find that path unreadable.
					FileUtils.copyFile(homeFile, outFile);
				}
				catch (IOException e)
				{
					logger.severe("Error copying to uxml_output_dir" + e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());

				}
				Debug("... Moving default updates_xml_file=" + homeFile + "to " + updates_xml_file);
				return outFile.getAbsolutePath();
			}
			else
			{
				Debug("... Using Default DA Updates file in updates_xml_file=" + updates_xml_file);
				return DA_UPDATES_XML;

			}
		}
		Debug("... Bad value for updates_xml_file, using default updates_xml_file=" + updates_xml_file);
		return DA_UPDATES_XML;
	}

	/**
	 * Lists DA properties as "n) KEY: key=value" lines, numbered from 0. They are sorted as whole
	 * strings, and since every line starts with the same "KEY: " prefix, the order follows the
	 * keys.
	 */
	private StringBuilder showDaProperties(String command_args)
	{
		StringBuilder output = new StringBuilder("");

		Properties daProps = propertiesManager.getDaProperties(true);

		StringBuffer sbProp = new StringBuffer();

		int daPropCount = 0;
		int daPropTotal = daProps.size();

		Enumeration daPropsEnum = daProps.keys();

		ArrayList propsList = new ArrayList();
		while (daPropsEnum.hasMoreElements())
		{

			String key = (String) daPropsEnum.nextElement();

			propsList.add("KEY: " + key + "=" + daProps.get(key));
		}
		Collections.sort(propsList);
		for (int i = 0; i < propsList.size(); i++)
		{
			sbProp.append("\n" + i + ") " + propsList.get(i));
		}

		output.append(sbProp);
		return output;
	}

	/**
	 * Same format as showDaProperties, but for user properties.
	 */
	private StringBuilder showUserProperties(String command_args)
	{
		StringBuilder output = new StringBuilder("");

		Properties userProps = propertiesManager.getUserProperties(true);

		StringBuffer sbProp = new StringBuffer();

		int userPropCount = 0;
		int userPropTotal = userProps.size();

		Enumeration userPropsEnum = userProps.keys();

		ArrayList propsList = new ArrayList();
		while (userPropsEnum.hasMoreElements())
		{
			String key = (String) userPropsEnum.nextElement();
			propsList.add("KEY: " + key + "=" + userProps.get(key));
		}
		Collections.sort(propsList);
		for (int i = 0; i < propsList.size(); i++)
		{
			sbProp.append("\n" + i + ") " + propsList.get(i));
		}

		output.append(sbProp);
		return output;
	}

	/**
	 * Returns only the sorted user property keys, one per line, for use as a list of values. Keys
	 * starting with TARGET or wallet are left out.
	 */
	private StringBuilder showUserPropertiesLov(String command_args)
	{
		StringBuilder output = new StringBuilder("");

		Properties userProps = propertiesManager.getUserProperties(true);

		StringBuilder sbProp = new StringBuilder();

		int userPropCount = 0;
		int userPropTotal = userProps.size();

		Enumeration userPropsEnum = userProps.keys();

		ArrayList propsList = new ArrayList();
		while (userPropsEnum.hasMoreElements())
		{
			String key = (String) userPropsEnum.nextElement();
			if (!key.startsWith("TARGET") && !key.startsWith("wallet"))
			{
				propsList.add(key);
			}
		}
		Collections.sort(propsList);
		for (int i = 0; i < propsList.size(); i++)
		{
			sbProp.append("\n" + propsList.get(i));
		}

		output.append(sbProp);
		return output;
	}

	/**
	 * The returned text is the Properties toString form ({key=value, ...}) after a newline. The
	 * count goes to the process console, not to the output.
	 */
	private StringBuilder showSessionProperties(String command_args)
	{
		StringBuilder output = new StringBuilder("");

		Properties sessProps = propertiesManager.getSessionProperties();

		System.out.println("user properties count: " + sessProps.size());
		String out1 = sessProps.toString();
		output.append("\n" + out1);

		return output;
	}

	/**
	 * Shows the session key string from the properties manager, with a fixed explanation that
	 * files in the output directory are named with it.
	 */
	private StringBuilder showSessionKey(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		System.out.println(propertiesManager.getSESSION_KEY_DATE());
		String outDate = propertiesManager.getSESSION_KEY_DATE();

		output.append("\nThe session_key: " + outDate + " is used in the da/output/ directory to name files.\nIt is the date \"MMddHHmm\" to the hour and can be used to filter collections.");

		return output;
	}

	private StringBuilder notImplemented(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		output.append("\n Future Implementation: " + command_args);
		return output;
	}

	/**
	 * Lists files in the output directory whose names contain the session time filter. Each line
	 * is the name padded to 30 characters, the size padded to 10, and the last-modified date. An
	 * unreadable directory gives a warning instead.
	 */
	private StringBuilder showCollectedFiles(String command_args)
	{
		Debug("--showCollectedFiles - " + command_args);
		StringBuilder output = new StringBuilder("");

		File targetDirectory = new File(propertiesManager.getOutputDirectory());
		output.append("\n\nDA Collection Directory: " + targetDirectory.getAbsolutePath());
		output.append("\n******************************************************************************");
		DaAdminUtils adminUtils = new DaAdminUtils();

		String timeKey = "";
		String timefilter = adminUtils.makeSessionTimeFilter(command_args);
		Debug(" ... timekey from makeSessionTimeFilter: " + timefilter);

		timeKey = timefilter;
		String[] args = OsUtils.SplitData(command_args, " ");
		Debug(" ... args size=" + args.length);
		int past = 0; // by default, not looking into past
		// The time window is widened only for a "last" form of exactly 4 or 6 space-separated
		// words, and the third word is taken as the count. For example, "show_collected_files last
		// 3 hours" splits into four words, so past becomes 3 and updateTimeKeyPastX adjusts the
		// filter.
		if (command_args.indexOf("last ") > -1 && (args.length == 4 || args.length == 6))
		{
			try
			{
				past = Integer.parseInt(args[2].trim());
				timefilter = adminUtils.updateTimeKeyPastX(timefilter, past);
				Debug(" .. limit search to past: " + past + " " + args[3] + " new timekey=" + timefilter);
			}
			catch (NullPointerException n)
			{
				System.out.println("Requires an Integer, format: show_collected_files past X hours");
			}
		}

		String mosFilter = ".*menu.*" + timefilter + ".*\\.[a-z]*|.*dacli.*" + timefilter + ".*\\.[a-z]*|ORA.*" + timefilter + ".*.zip";
		// This is the pattern actually used. It matches any name containing the filter and ending
		// in a lowercase extension, or any name starting with ORA that contains the filter and
		// ends in zip. The dot before zip is not escaped, so it matches any character.
		String otherFilter = ".*" + timefilter + ".*\\.[a-z]*|ORA.*" + timefilter + ".*.zip";
		String matchString = otherFilter;
		Debug(" ... match string used: " + matchString);

		if (targetDirectory.isDirectory() && targetDirectory.canRead())
		{
			ArrayList<String> files = (ArrayList<String>) ZipUtils.getFileList(propertiesManager.getOutputDirectory(), matchString, true);

			int fileCnt = 0;
			if (files != null)
			{
				fileCnt = files.size();
			}

			Debug(" ... files matched with getFileList(): " + fileCnt);
			for (int i = 0; i < files.size(); i++)
			{
				File fileZip = new File(files.get(i));

				Date fileDate = new Date(fileZip.lastModified());
				output.append("\n" + StringUtils.padWith(fileZip.getName(), 30) + StringUtils.padWith(fileZip.length() + "", 10) + fileDate);
			}
		}
		else
		{
			output.append("\nWarning: May not have created files for time selected, \ncheck to validate directory " + targetDirectory.getAbsolutePath() + " is readable.");
		}
		return output;
	}

	/**
	 * Zips the collected files that match the time filter into output/sr_uploads. The zip path is
	 * recorded in the session wallet, so later steps can find the package.
	 */
	private StringBuilder packageCollectedFiles(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		String zipFile = "";
		String zipFileName = propertiesManager.getOutputDirectory() + File.separator + "sr_uploads" + File.separator + "da_" + propertiesManager.getSESSION_KEY_DATE() + ".zip";

		String packagePrefix = propertiesManager.getProperty("PACKAGE_PREFIX");
		if (StringUtils.notEmpty(packagePrefix))
		{
			Debug("packageCollectedFiles Adding packagePrefix: " + packagePrefix);
			// A PACKAGE_PREFIX is inserted between "da_" and the session key. For example, prefix
			// prod gives da_prod_<key>.zip instead of da_<key>.zip.
			zipFileName = propertiesManager.getOutputDirectory() + File.separator + "sr_uploads" + File.separator + "da_" + packagePrefix + "_" + propertiesManager.getSESSION_KEY_DATE() + ".zip";
		}

		DaAdminUtils adminUtils = new DaAdminUtils();
		String timeKey = "";
		String timefilter = adminUtils.makeSessionTimeFilter(command_args);
		logger.info("### USING TIMEKEY: " + timefilter + " to get createDaZipByKey into zip. ");
		timeKey = timefilter;
		String[] args = OsUtils.SplitData(command_args, " ");

		int numFiles = 0;
		int past = 0; // by default, not looking into past

		if (command_args.indexOf("last ") > -1 && (args.length == 4 || args.length == 6))
		{
			try
			{
				past = Integer.parseInt(args[2].trim());
				timefilter = adminUtils.updateTimeKeyPastX(timefilter, past);
				Debug(" .. limit search to past: " + past + " " + args[3] + " new timekey=" + timefilter);
			}
			catch (NullPointerException n)
			{
				System.out.println("Requires an Integer, format: show_collected_files past X hours");
			}
		}
		// The zip is built from timefilter before the interval name is worked out, so the interval
		// below only affects the message text.
		numFiles = adminUtils.createDaZipByKey(timefilter, zipFileName);
		String interval = "session";
		// The words are tested in a fixed order, and only when they appear after position 0.
		// Because session is tested first, an argument containing both session and day is labelled
		// session. If none of the words matches, the label is hour.
		if ((command_args.indexOf("session")) > 0)
		{
			interval = "session";
		}
		else if ((command_args.indexOf("day")) > 0)
		{
			interval = "day";
		}
		else if ((command_args.indexOf("month")) > 0)
		{
			interval = "month";
		}
		else if ((command_args.indexOf("year")) > 0)
		{
			interval = "year";
		}
		else if ((command_args.indexOf("all")) > 0)
		{
			interval = "all";
		}
		else
		{
			interval = "hour";
		}

		zipFile = "\nDa packaged " + numFiles + " files for upload in: \n   " + zipFileName;
		if (numFiles > 0)
		{
			// In batch mode only the file count and path are returned. Interactive consoles also
			// get the interval and the filter used.
			if ("batch".equals(propertiesManager.getUI_TYPE()))
			{
				output.append(zipFile);
			}
			else
			{
				output.append("   Files packaged for " + interval + ": " + timefilter + "\n" + zipFile);
			}
			// The path is stored only when at least one file was packaged, so an empty run does
			// not replace the previously recorded package.
			propertiesManager.addToSessionWallet("DA_PACKAGED_FILE", zipFileName);

		}
		else
		{
			output.append("\n   Da found 0 files to packaged for " + interval + ": " + timefilter + ", no upload performed.");
		}
		return output;
	}

	private StringBuilder showDaVersion(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();
		output.append(adminUtils.getDaVersion(false));
		return output;
	}

	/**
	 * Collects version strings by running a version command for each tool through
	 * ExecutionEngine.runApp against admin.xml. The same table is reused, and command_type is
	 * overwritten before each run.
	 */
	private StringBuilder showComponentVersions(String command_args)
	{
		Debug("--BEGIN showComponentVersions");

		StringBuilder output = new StringBuilder("");
		ExecutionEngine daEE = new ExecutionEngine();
		DaAdminUtils adminUtils = new DaAdminUtils();

		output.append("DA Version:      " + adminUtils.getDaVersion(true));

		Hashtable tmpCmd = new Hashtable();
		tmpCmd.put("command_type", "Rda");
		tmpCmd.put("command_args", "version");
		String outputResult = daEE.runApp(tmpCmd, "admin.xml");
		output.append("\nRDA Version:     " + outputResult);

		tmpCmd.put("command_type", "Ocm");
		tmpCmd.put("command_args", "version");
		outputResult = daEE.runApp(tmpCmd, "admin.xml");
		output.append("\nOCM Version:     " + outputResult);

		tmpCmd.put("command_type", "Adr");
		tmpCmd.put("command_args", "version");
		outputResult = daEE.runApp(tmpCmd, "admin.xml");
		output.append("\nADR Version:     " + outputResult);

		// The SQLPLUS line is added only when getProductFamily returns 3.
		if (propertiesManager.getProductFamily() == 3)
		{
			tmpCmd.put("command_type", "Sqlplus");
			tmpCmd.put("command_args", "version");
			outputResult = daEE.runApp(tmpCmd, "admin.xml");
			output.append("\nSQLPLUS Version: " + outputResult);
		}

		return output;
	}

	/**
	 * Sets one property whose type is looked up in REQUIRED_PROPERTIES. User and da types are
	 * prompted for on the console, with the current value as the default. Wallet types read a
	 * password without echo. The matching property set is reloaded afterwards.
	 */
	private StringBuilder setProperty(String command_args)
	{
		String propAssigned = "";
		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();

		String[] args = OsUtils.SplitData(command_args, "[ ]");
		Object inFileReader = null;
		Object inFile = null;
		String writeLine = null;
		String propType = "unknown";
		String inLine = null;
		String sslPassword = null;
		if (args != null)
		{
			String propertyName = args[1].trim();
			try
			{
				inFile = new RandomAccessFile(REQUIRED_PROPERTIES, "r");
				// Each line is split on |. Field 4 is compared with the property name, and field 8
				// gives its type. The loop stops once propType is no longer unknown, so the first
				// matching line decides the type.
				while ((inLine = ((RandomAccessFile) inFile).readLine()) != null && propType.equals("unknown"))
				{
					String details[];
					details = OsUtils.SplitData(inLine, "[|]");
					if (propertyName.equals(details[4]))
					{
						propType = details[8];
					}
				}
				((RandomAccessFile) inFile).close();
			}
			catch (Exception ex)
			{
				logger.severe("Error reading values from " + REQUIRED_PROPERTIES + "." + ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
			}
			if ("user".equals(propType) || "da".equals(propType))
			{
				String oldValue = propertiesManager.getProperty(propertyName);
				System.out.println("user type - prompting for input=" + propertyName);
				if (oldValue == null)
				{
					oldValue = "";
				}
				String newValue = cliUtils.getInput("Provide value for: " + propertyName + ", else enter for current setting", oldValue);
				// Both user and da types are stored with addUserProperty, so a da property set
				// here goes into the user properties.
				propertiesManager.addUserProperty(propertyName, newValue);

				propAssigned = "\nUpdated user properties value: " + propertyName + " to " + newValue;
				output.append(propAssigned);
			}
			else if ("wallet".equals(propType))
			{
				// The prompt label removes "DA." from the name. The pattern's dot is a regex
				// wildcard, so any "DA" followed by one character is removed. The full property
				// name is still used as the wallet key.
				adminUtils.setWalletProperties(propertyName, new String(SecurePrompter.readConsole("\n  Please enter password for " + args[1].replaceAll("DA.", "") + ": ")));
			}
			else
			{
				logger.severe("Invalid property name -- not found in " + REQUIRED_PROPERTIES);
				output.append("Failed to determine property type for the given property: " + propertyName);
			}
			if ("user".equals(propType))
			{
				propertiesManager.getUserProperties(true);
			}
			else if ("da".equals(propType))
			{
				propertiesManager.getDaProperties(true);
			}
		}
		else
		{
			logger.warning("\nError: Wrong number of parameters passed to set_property. \nset_property requires the property name as a parameter.");
			output.append("\nError: Wrong number of parameters passed to set_property.\nset_property requires the property name as a parameter.");
		}
		return output;
	}

	/**
	 * Restores one user property from USER_PROPERTIES_DEFAULT_FILE. It needs exactly two words:
	 * the command and the property name.
	 */
	private StringBuilder resetUserProperty(String command_args)
	{
		String propAssigned = "";
		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();
		Object inFileReader = null;
		Object inFile = null;
		String propDefaultValue = "";
		String[] args = OsUtils.SplitData(command_args, "[ ]");
		String inLine = null;
		if (args != null && args.length == 2)
		{
			String property = args[1];
			try
			{
				inFile = new RandomAccessFile(USER_PROPERTIES_DEFAULT_FILE, "r");
				while ((inLine = ((RandomAccessFile) inFile).readLine()) != null)
				{
					// Both "name=" and "name =" are accepted. The loop does not stop at the first
					// match, so the last matching line in the defaults file decides the value,
					// which is the part after the first '='.
					if (inLine.startsWith(property + "=") || inLine.startsWith(property + " ="))
					{
						String parts[] = OsUtils.SplitData(inLine, "=");
						if (parts[1] != null)
						{
							propDefaultValue = parts[1];
						}
					}
				}
				((RandomAccessFile) inFile).close();
			}
			catch (Exception ex)
			{
				logger.severe("Error reading values from " + REQUIRED_PROPERTIES + "." + ex.toString());
			}

			// The property is written even when no default was found, in which case it is set to
			// an empty value.
			propertiesManager.addUserProperty(property, propDefaultValue);
			if (propDefaultValue != "")
			{
				propAssigned = "\nResetting user.properties value: " + property + " to default " + propDefaultValue;
				output.append(propAssigned);
			}
			else
			{
				propAssigned = "\nNo default value found for user.properties value: " + property;
				output.append(propAssigned);
				propAssigned = "\n Setting value to Null";
				output.append(propAssigned);
			}
		}
		return output;
	}

	/**
	 * Stores a wallet secret read from the console under the given name. "Completed:" is appended
	 * and the password is read before the argument count is checked. The secret is stored only
	 * when there are exactly two words.
	 */
	private StringBuilder setWalletProperty(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();
		String[] args = OsUtils.SplitData(command_args, "[ ]");
		output.append("Completed: " + command_args);
		String sslPassword = new String(SecurePrompter.readConsole("\n  Please enter password for " + args[1].replaceAll("DA.", "") + ": "));
		if (args == null || args.length != 2)
		{
			output.append("Error, need a value for property and its value");
		}
		else
		{
			adminUtils.setWalletProperties(args[1], sslPassword);
		}
		return output;
	}

	/**
	 * Removes a property using the same REQUIRED_PROPERTIES type lookup as setProperty. User and
	 * da values are deleted only when a value currently exists. Wallet entries are deleted through
	 * DaAdminUtils. The affected property set is reloaded afterwards.
	 */
	private StringBuilder resetProperty(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		String propAssigned = "";
		DaAdminUtils adminUtils = new DaAdminUtils();
		String[] args = OsUtils.SplitData(command_args, "[ ]");
		Object inFileReader = null;
		Object inFile = null;
		String writeLine = null;
		String propType = "unknown";
		String inLine = null;
		String sslPassword = null;
		if (args != null)
		{
			String propertyName = args[1].trim();
			try
			{
				inFile = new RandomAccessFile(REQUIRED_PROPERTIES, "r");
				while ((inLine = ((RandomAccessFile) inFile).readLine()) != null && propType.equals("unknown"))
				{
					String details[];
					details = OsUtils.SplitData(inLine, "[|]");
					if (propertyName.equals(details[4]))
					{
						propType = details[8];
					}
				}
				((RandomAccessFile) inFile).close();
			}
			catch (Exception ex)
			{
				logger.severe("Error reading values from " + REQUIRED_PROPERTIES + "." + ex.getMessage() + " with stack: " + ex.getStackTrace()[0].getMethodName());
			}
			if ("user".equals(propType))
			{
				if (propertiesManager.getProperty(propertyName) != null)
				{
					propertiesManager.deleteUserProperty(args[1]);
					output.append("Removed the value for user property " + args[1]);
				}
				else
				{
					output.append("\nSpecified user property has no stored value.");
				}
			}
			else if ("da".equals(propType))
			{
				if (propertiesManager.getProperty(propertyName) != null)
				{
					propertiesManager.deleteDaProperty(args[1]);
					output.append("Removed the value for da property " + args[1]);
				}
				else
				{
					output.append("\nSpecified da property has no stored value.");
				}
			}
			else if ("wallet".equals(propType))
			{
				adminUtils.deleteWalletProperty(propertyName);
			}
			else
			{
				logger.severe("Invalid property name -- not found in " + REQUIRED_PROPERTIES);
				output.append("Failed to determine property type for the given property: " + propertyName);
			}
			if ("user".equals(propType))
			{
				propertiesManager.getUserProperties(true);
			}
			else if ("da".equals(propType))
			{
				propertiesManager.getDaProperties(true);
			}
		}
		else
		{
			logger.warning("\nError: Wrong number of parameters passed to reset_property. \nreset_property requires the property name as a parameter.");
			output.append("\nError: Wrong number of parameters passed to reset_property.\nreset_property requires the property name as a parameter.");
		}
		return output;
	}

	/**
	 * Three words set or prompt for one property. Two words with prompt_all walk the user
	 * properties interactively. Any other word count returns an error line.
	 */
	private StringBuilder setUserProperty(String command_args)
	{
		String propAssigned = "";
		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();
		String[] args = OsUtils.SplitData(command_args, "[ ]");
		if (args != null && args.length == 3)
		{
			// With show_before_set anywhere after the start, the user is prompted with the current
			// value as the default, and args[2] is ignored.
			if (command_args.toLowerCase().indexOf("show_before_set") > 0)
			{
				String value = propertiesManager.getProperty(args[1]);
				String newValue = cliUtils.getInput("Provide value for: " + args[1] + ", else enter for current setting", value);
				propertiesManager.addUserProperty(args[1], newValue);

				propAssigned = "\nUpdated user.properties value: " + args[1] + " to " + newValue;
				output.append(propAssigned);
			}
			else
			{
				String newValue = args[2];
				// %%property_value%% arriving literally means the placeholder was never filled in,
				// so the property is stored as an empty string instead of the marker text.
				if (newValue.equals("%%property_value%%"))
				{
					newValue = "";
				}
				propAssigned = "\nUpdated user.properties value: " + args[1] + " to " + newValue;
				output.append(propAssigned);
				propertiesManager.addUserProperty(args[1], newValue);
			}

			// The user properties are reloaded after every three-word update, so later reads in
			// the session see the new value.
			propertiesManager.getUserProperties(true);
		}
		else if (args != null && args.length == 2)
		{
			if (command_args.toLowerCase().indexOf(" prompt_all") > 0)
			{

				int updatePropCount = 0;

				Properties userProps = propertiesManager.getUserProperties(true);

				StringBuffer sbProp = new StringBuffer();
				int userPropCount = 0;
				int userPropTotal = userProps.size();
				Enumeration userPropsEnum = userProps.keys();
				while (userPropsEnum.hasMoreElements())
				{
					String key = (String) userPropsEnum.nextElement();
					// Only DA.* keys, use_wallet and browser_viewer_spawned are prompted for. All
					// of them are counted, but only the last two are listed in the summary text.
					if (key.startsWith("DA."))
					{
						updatePropCount++;
						String newValue = cliUtils.getInput("Please provide value for: " + key + ", else enter for current setting ", (String) userProps.get(key));
						propertiesManager.addUserProperty(key, newValue);
					}
					else if ("use_wallet".equals(key))
					{
						updatePropCount++;
						String newValue = cliUtils.getInput("Please enter \"true or false\" for the use_wallet property. ", (String) userProps.get(key));
						propertiesManager.addUserProperty("use_wallet", newValue);

						sbProp.append("\nSet " + key + " to " + newValue);
					}
					else if ("browser_viewer_spawned".equals(key))
					{
						updatePropCount++;
						String newValue = cliUtils.getInput("Please enter \"true or false\" for the browser_viewer_spawned property. ", (String) userProps.get(key));
						propertiesManager.addUserProperty("browser_viewer_spawned", newValue);

						sbProp.append("\nSet " + key + " to " + newValue);
					}
				} // end while all props
				if (updatePropCount > 0)
				{
					output.append("\nSuccessfully updated: " + updatePropCount + " values in user.properties\n " + sbProp.toString());
				}
				else
				{
					output.append("\nError: Should have at least changed at least 1 property. ie. use_wallet=false in user.properties ");
				}
			}
		}
		else
		{
			logger.warning("Warn: Always need to return output, runningSystem command: " + command_args);
			output.append("\nError, need a value for property and its value");
		}

		return output;
	}

	/**
	 * Deletes one DA property by name. It needs exactly two words, and nothing happens unless a
	 * value is currently stored.
	 */
	private StringBuilder resetDaProperty(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		String[] args = OsUtils.SplitData(command_args, "[ ]");

		if (args == null || args.length != 2)
		{
			output.append("\nWARNING: No property key specified.");
			output.append("\nExiting without taking any action.");
		}
		else
		{
			if (propertiesManager.getProperty(args[1]) != null)
			{
				propertiesManager.deleteDaProperty(args[1]);
				output.append("Removed the value for property " + args[1]);
			}
			else
			{
				output.append("\nSpecified property has no stored value.");
			}
		}
		return output;
	}

	/**
	 * Runs only when the confirm option in argsMap is yes, ignoring case and surrounding spaces.
	 * It resets the wallet store and then copies the defaults file over the user properties file.
	 * Any exception in either step gives the single "Reset was not successful" warning.
	 */
	private StringBuilder resetUserPropertiesToDefaults(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		String confirm = argsMap.get("confirm");
		if (confirm.trim().equalsIgnoreCase("yes"))
		{
			try
			{
				DaWallet dlWlt = DaWallet.getInstance();
				if (dlWlt.resetWalletStore())
				{
					output.append("Wallet Reset Successful.");
				}
				OsUtils.copy(new File(USER_PROPERTIES_DEFAULT_FILE), new File(USER_PROPERTIES_FILE));
				output.append("\nSuccessfully reset all  values in: " + USER_PROPERTIES_FILE + " \n ");
			}
			catch (Exception ex)
			{
				output.append("\nWARNING: Reset was not successful.");
			}
		}
		return output;
	}

	/**
	 * Deletes a wallet entry by name. "Completed:" is appended before the word-count check, so an
	 * error line follows it when the name is missing.
	 */
	private StringBuilder removeWalletProperty(String command_args)
	{
		DaAdminUtils adminUtils = new DaAdminUtils();
		StringBuilder output = new StringBuilder("");
		String[] args = OsUtils.SplitData(command_args, "[ ]");
		output.append("Completed: " + command_args);
		if (args == null || args.length != 2)
		{
			output.append("Error, need a value for property name");
		}
		else
		{
			adminUtils.deleteWalletProperty(args[1]);
		}
		return output;
	}

	/**
	 * The draft SR title comes from the description option in argsMap. An empty title gives an
	 * error without calling DaAdminUtils.
	 */
	private StringBuilder createDraftSr(String command_args)
	{
		StringBuilder output = new StringBuilder("");
		String title = argsMap.get("description");
		Debug("#runSystemCommand createDraftSr title=" + title);
		if (StringUtils.notEmpty(title))
		{
			DaAdminUtils da_utils = new DaAdminUtils();
			output.append(da_utils.create_draft_sr(title));
		}
		else
		{
			output.append("ERROR: Missing Description.");
		}
		return output;
	}

	/**
	 * Downloads the files of a knowledge note into output/downloads, using note_id and options
	 * from the command arguments. An empty note id gives an error and is logged.
	 */
	private StringBuilder mosDownload(String command_args)
	{
		String mosUser = "";
		String mosPwd = "";
		StringBuilder output = new StringBuilder("");
		String downloadDir = propertiesManager.getOutputDirectory() + File.separator + "downloads";
		DaAdminUtils adminUtils = new DaAdminUtils();
		String noteId = adminUtils.getCommandArg(command_args, "note_id");
		String options = adminUtils.getCommandArg(command_args, "options");
		if (StringUtils.isEmpty(noteId))
		{
			output.append("Error: Enter a valid a value for MOS KM Note number");
			logger.severe("Error: Invalid value for MOS KM Note number System command: " + command_args);
		}
		else
		{
			output.append(adminUtils.downloadKmFiles(noteId, options, downloadDir));
		}
		return output;
	}

	/**
	 * Uploads collected files for an SR, or resumes an earlier upload when restart is set. Options
	 * come from argsMap, and the time window follows the same filter scheme as
	 * packageCollectedFiles. Any exception is only logged, which can leave the output empty.
	 */
	private StringBuilder mosUpload(String command_args)
	{
		Debug("--Begin mosUpload args=" + command_args);
		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();

		String srNumber = null;
		String uploadFile = null;
		String timeType = null;
		String timeKey = "";
		String timeTypeLow = "";
		String scope = "";
		StringBuilder runDAOutput = new StringBuilder();
		StringBuilder uploadOutput = new StringBuilder();
		Boolean isProActive = false;

		try
		{
			srNumber = argsMap.get("srNumber");
			uploadFile = argsMap.get("uploadFile");
			String restart = argsMap.get("restart");
			timeType = argsMap.get("timeType");
			String proActive = argsMap.get("proActive");
			
			Debug("..sr_number=" + srNumber);
			Debug("..upload_file=" + uploadFile);
			Debug("..timeType=" + timeType);
			Debug("..restart=" + restart);
			Debug("..proActive=" + proActive);
			
			// startsWith("true") already implies proActive is non-empty, so the flag is set
			// exactly when proActive starts with true.
			if ((StringUtils.isEmpty(srNumber) || StringUtils.notEmpty(proActive)) && proActive.startsWith("true"))
				isProActive = true;
			
			int past = 0;

			if (StringUtils.notEmpty(timeType))
			{
				timeType = timeType.trim();
				timeTypeLow = timeType.toLowerCase();
				timeKey = adminUtils.makeSessionTimeFilter(command_args);
				Debug(" ... timekey from makeSessionTimeFilter: " + timeKey);

				String[] args = null;
				try
				{
					// timeType is lowercased and split on whitespace. For example, "last 2 hours"
					// gives ["last","2","hours"], so past becomes 2 and the key is widened by
					// updateTimeKeyPastX.
					if (timeTypeLow.indexOf("last") > -1)
					{
						args = timeTypeLow.split("\\s+");
						if (args.length > 1)
							past = Integer.parseInt(args[1].trim());

						timeKey = adminUtils.updateTimeKeyPastX(timeKey, past);
						Debug(" .. limit search to past: " + past + " " + args[2] + " new timekey=" + timeKey);
					}
				}
				catch (NullPointerException n)
				{
					System.out.println("Requires an Integer, format: upload timeType=past X hours" + args[1].trim());
				}

				// The scope word must appear after position 0, so timeType "day" alone (index 0)
				// gives scope hour, while "last 1 day" gives day.
				if ((timeTypeLow.indexOf("session")) > 0)
				{
					scope = "session";
				}
				else if ((timeTypeLow.indexOf("day")) > 0)
				{
					scope = "day";
				}
				else if ((timeTypeLow.indexOf("month")) > 0)
				{
					scope = "month";
				}
				else if ((timeTypeLow.indexOf("year")) > 0)
				{
					scope = "year";
				}
				else if ((timeTypeLow.indexOf("all")) > 0)
				{
					scope = "all";
				}
				else
				{
					scope = "hour";
				}
			}
			else
			{
				scope = "hour";
			}
			logger.info("### USING TIMEKEY: " + timeKey + " to get createDaZipByKey into zip. ");

			// An empty upload file is passed on as the word default, so the upload helper always
			// receives a name.
			if (StringUtils.isEmpty(uploadFile))
				uploadFile = "default";

			// if restart
			if (StringUtils.notEmpty(restart))
			{
				uploadOutput = adminUtils.uploadRestart(isProActive, srNumber, uploadFile);
			}
			else
			{
				uploadOutput = adminUtils.upload(isProActive, srNumber, uploadFile, timeKey, scope);
			}

			String zipErrorCode = "FUP-FC-04";
			// When the upload output contains this code after its first character, the raw output
			// is replaced by a warning about a duplicate file name.
			if (uploadOutput.toString().indexOf(zipErrorCode) > 0)
			{
				output.append("\nWARNING: "+zipErrorCode+" error has occured because it appears you are uploading a\n duplicate file name to My Oracle Support. When you exit and restart DA, it will get a new time signature in minutes, thus avoiding this problem.");
		
			}
			else
			{
				output.append(uploadOutput);
			}
		}
		catch (Exception ex)
		{
			logger.severe("Error: Invalid value for MosUpload: " + command_args);
		}

		return output;
	}

	/**
	 * Reports the bytes used, the free space and the percent used for the output directory, read
	 * from the table returned by getDaOutputDiskUsage.
	 */
	private StringBuilder diskUsage(String command_args)
	{
		Hashtable daOutputDiskUsage = propertiesManager.getDaOutputDiskUsage(true);

		StringBuilder output = new StringBuilder("");

		output.append("Disk Usage: " + "\n [ DA Output Usage: " + daOutputDiskUsage.get("DA_OUTPUT_DIR_BYTES_USED") + ", Free: " + daOutputDiskUsage.get("DA_OUTPUT_FREE_SPACE")
				+ ", %Disk Used: " + daOutputDiskUsage.get("DA_PERCENT_USED_SPACE") + " ]");

		return output;
	}

	/**
	 * Searches menu XML files for commands, analyzer checks and known problems. Words in the
	 * arguments are sorted into menu file, known-problem, check and free-text categories. The type
	 * option and the flags from that sorting then decide which of three result sections run for
	 * each menu file.
	 */
	private StringBuilder findMatchingCommands2(String command_args)
	{
		Debug("--Begin findMatchingCommands( args: " + command_args);
		StringBuilder output = new StringBuilder("");

		Hashtable comHash = null;
		String menuName = "";
		String xmlFile = "";

		HashMap<String, String> argsHash = StringUtils.makeArgsHashmap(command_args);

		String menuFile = argsHash.get("menus");
		String analyzerEntry = argsHash.get("type");
		String match = argsHash.get("match");

		String searchFilter = "";
		String[] splitArgs = command_args.split("\\s");
		int menusValue = 0;
		int hasTypeValue = 0;
		int hasMatchValue = 0;
		String type = "all";
		int knownProblemCmdType = 0;
		String knownProblemSubTypes = "all";

		int diagnosticCheckCmdType = 0;
		for (String someText : splitArgs)
		{
			Debug("... args:[" + someText + "]");

			// A word ending in .xml is taken as the menu file, with any "menus=" prefix removed,
			// and the menusValue flag is set.
			if (someText.endsWith(".xml"))
			{
				menusValue = 1;
				menuFile = someText.trim().replaceAll("menus=", "");
				Debug("... matched .xml, setting as menus= args:[" + someText + "] or " + menuFile);
			}
			else if (someText.indexOf("known") > -1 || someText.indexOf("doc") > -1 || someText.indexOf("note") > -1 || someText.indexOf("bug") > -1)
			{
				Debug("### PARSE: matched known|doc|note|bug args:[" + someText + "]");
				if ("known".equals(someText))
				{
					knownProblemCmdType = 1;
					Debug(" ... Matched only \"known\": " + someText);

				}
				else if (someText.indexOf("_") > -1 || someText.indexOf("=") > -1)
				{
					knownProblemCmdType = 1;
					// The first six characters are dropped. For example, "known=bug" or
					// "known_bug" gives the subtype "bug".
					knownProblemSubTypes = someText.substring(6).trim();
					Debug(" ... Matched contained _ or =  args:[" + someText + "] parsed knownProblemSubTypes: " + knownProblemSubTypes);

				}
				else if ("bug".equals(someText) || "note".equals(someText) || "doc".equals(someText))
				{
					knownProblemCmdType = 1;
					knownProblemSubTypes = someText;
					Debug(" ... Matched bug|note|doc  args:[" + someText + "] parsed knownProblemSubTypes: " + knownProblemSubTypes);
				}
				Debug("##### SETUP FOR known problems: known, doc, note, bugknownProblemSubType: " + knownProblemSubTypes);
			}

			else if (someText.indexOf("check") > -1 || someText.indexOf("analyze") > -1)
			{
				diagnosticCheckCmdType = 1;
				Debug("##### SETUP FOR checks, analyze categories");
			}
			else
			{
				// Any word that is not sorted into another category replaces searchFilter, so the
				// last such word is used when no match= option is given.
				hasMatchValue = 1;
				searchFilter = someText;
				Debug("##### SETUP FOR general original search for all command: " + match);
			}
		}
		// The type option is turned into a search type. It becomes analyzer_category_id only when
		// a check or analyze word is also present. Otherwise a value starting with known or both
		// chooses known_problem or both, and anything else, including no value, falls back to all.
		if (StringUtils.notEmpty(analyzerEntry) && diagnosticCheckCmdType != 0)
		{
			type = "analyzer_category_id";
		}
		else if (StringUtils.notEmpty(analyzerEntry) && analyzerEntry.startsWith("known"))
		{
			type = "known_problem";
		}
		else if (StringUtils.notEmpty(analyzerEntry) && analyzerEntry.startsWith("both"))
		{
			type = "both";
		}
		else
		{
			type = "all";
		}
		Debug(" ... typeCommand: " + type);

		boolean allOriginalCmdType = true;
		if (knownProblemCmdType != 0 || diagnosticCheckCmdType != 0)
		{
			Debug(" ... knownProblems || diagnosticChecks -- therefore flip allCommands to false");
			allOriginalCmdType = false;
		}

		// An empty menu file, "%" or "all" all mean "search every active menu".
		if (StringUtils.isEmpty(menuFile) || "%".equals(menuFile) || "all".equals(menuFile.trim()))
		{
			menuFile = "all";
		}

		String searchCommandsFilter = "";
		// The match option takes priority over a free-text word. With neither, the filter is .*,
		// which matches everything.
		if (StringUtils.notEmpty(match))
		{
			searchCommandsFilter = match;
			Debug(" ... Provided matchString: " + searchCommandsFilter);
		}
		else if (StringUtils.notEmpty(searchFilter))
		{
			searchCommandsFilter = searchFilter;
		}
		else
		{
			Debug(" ... Default matchString: " + searchCommandsFilter);
			searchCommandsFilter = ".*";
		}

		System.out.println("USING MATCH: " + searchCommandsFilter);

		DaCliMenuObj menu = null;
		List<String> menuFileList = null;
		if (StringUtils.isEmpty(menuFile) || "all".equals(menuFile))
		{
			Debug(" ... if menus= is empty, use activeTargets files list from PM.");
			// The active menu list's keys are used as the menu file paths to load.
			menuFileList = new ArrayList<String>(propertiesManager.getActiveMenuList().keySet());
		}
		else if (menusValue != 0)
		{
			// GET ARRAY OF USER PASSED MENU FILES
			Debug(" ... else if menus= not empty, menus=" + menuFile);
			Map<String, String> menuFileMap = new LinkedHashMap<String, String>();
			File inputMenu = new File(menuFile);
			// A relative name that cannot be read as given is tried again under ./menus/. If
			// neither can be read, menuFileList stays null, and the result is the "No matching
			// menu.xml" warning.
			File localMenu = new File("." + FS + "menus" + FS + menuFile);

			if (inputMenu.canRead())
			{
				String absolutePath = inputMenu.getAbsolutePath();
				Debug(" ... Can read menus=" + absolutePath);
				menuFileMap.put(absolutePath, "User provided Menu Xml file to search");
				menuFileList = new ArrayList<String>(menuFileMap.keySet());
			}
			else if (localMenu.canRead())
			{
				String absolutePath = localMenu.getAbsolutePath();
				Debug(" ... Can read after adding ./menus/ in front menus=" + absolutePath);
				menuFileMap.put(absolutePath, "User provided Menu Xml file to search");
				menuFileList = new ArrayList<String>(menuFileMap.keySet());
			}
		}
		else
		{
			Debug(" ... ERROR: If no menu can be found .. and xmlFile = blank: " + xmlFile);
			System.out.println("Using default menu or active menus: " + xmlFile);
		}

		String commandMenu = "";
		String commandType = "";
		String commandTitle = "";
		String commandDescr = "";
		String commandCategory = "";
		String analyzerCategoryId = "";
		int cntOriginalCommands = 0;

		// ROOT LOOP - COUNTS DISPLAYED
		if (menuFileList != null)
		{
			for (int i = 0; i < menuFileList.size(); i++)
			{
				// The numbering restarts for each menu file but continues through the check and
				// known-problem sections of that same file.
				cntOriginalCommands = 0;
				Debug("### activeTargets loop: setupMenuFile: " + menuFileList.get(i));
				String currentMenuFile = menuFileList.get(i);

				// Load menu file
				menu = new DaCliMenuObj();
				Debug(" ... DaCliMenuObj setup with xmlFile: " + currentMenuFile);
				menu.setupMenuFile(currentMenuFile);
				String menuXML = menu.getXml();

				if ("all".equals(type))
				{
					String originalSearchCommandsFilter = searchCommandsFilter;

					if (originalSearchCommandsFilter.equals("all") || originalSearchCommandsFilter.equals("%"))
					{
						// "all" and "%" are turned into .* only for this command section. The
						// typed sections below still get the raw filter.
						originalSearchCommandsFilter = ".*";
					}

					output.append("\n\nSearching: type: " + type + ", search: " + searchCommandsFilter + " menus: " + menuFile + " file: " + currentMenuFile + "\n");
					Debug(" ... calling search: type: " + type + ", search: " + searchCommandsFilter + " menus: " + menuFile + ")");
					comHash = new Hashtable();
					for (int j = 0; j < menu.getCommands().size(); j++)
					{
						comHash = (Hashtable) menu.getCommands().get(j);

						commandMenu = (String) comHash.get("command_menu");
						commandMenu = commandMenu == null ? "" : commandMenu;

						commandType = (String) comHash.get("command_type");
						commandType = commandType == null ? "" : commandType;

						commandTitle = (String) comHash.get("command_title");
						commandTitle = commandTitle == null ? "" : commandTitle;

						commandDescr = (String) comHash.get("command_descr");
						commandDescr = commandDescr == null ? "" : commandDescr;

						commandCategory = (String) comHash.get("command_category");
						commandCategory = commandCategory == null ? "" : commandCategory;

						analyzerCategoryId = (String) comHash.get("analyzer_category_id");

						// Only search menu command b/c checks|known_problems handled further below
						// NOTE: for display purpose, using originalSearchCommandsFilter in here
						if (commandMenu.toUpperCase().matches(originalSearchCommandsFilter.toUpperCase()) || commandTitle.toUpperCase().matches(originalSearchCommandsFilter.toUpperCase())
								|| commandDescr.toUpperCase().matches(originalSearchCommandsFilter.toUpperCase())
								|| commandDescr.indexOf(originalSearchCommandsFilter) > -1)
						{
							cntOriginalCommands++;

							if (StringUtils.notEmpty(analyzerCategoryId))
							{
								output.append("\n" + cntOriginalCommands + "] Command: " + commandMenu + ", Tool_Type: " + commandType + ", Category: " + analyzerCategoryId
										+ "(Analyzer)" + "\n");

							}
							else
							{
								output.append("\n" + cntOriginalCommands + "] Command: " + commandMenu + ", Tool_Type: " + commandType + "\n");
							}

							// Only display the menu name in the case all
							if ("all".equals(menuFile))
							{
								// The menu file path is printed only when searching all menus,
								// because with a single named file the path is already known.
								output.append("\n  DA Menu File\n    " + currentMenuFile + "\n");
							}
							output.append("" + commandDescr + "\n");
						}
						else
						{
							Debug("... not in: command_title: " + commandTitle);
						}
					}
				}

				/** START DIAGNOSTIC_CHECKS TYPE **/
				if ("both".equals(type) || diagnosticCheckCmdType != 0)
				{
					Debug(" ... calling analyzer_category_id getTypeCommands(xml, " + type + ", " + searchCommandsFilter + ")");

					List<Hashtable> typeCommandsList = menu.getTypeCommands(menuXML, type, searchCommandsFilter);
					Debug("\nA]Get  list of command(map) getTypeCommands(" + type + "," + searchCommandsFilter + ")\n");
					output.append("\nFind the list of " + type + " Commands matching:" + searchCommandsFilter + "\n\n");

					if (typeCommandsList.size() < 1)
					{
						System.out.println("Exit: No match for:  " + searchCommandsFilter + " in analyzser_category_id type.");
					}
					else
					{
						for (int j = 0; j < typeCommandsList.size(); j++)
						{
							Hashtable typeCommandsMap = typeCommandsList.get(j);
							String command = (String) typeCommandsMap.get("command_menu");
							String command_type = (String) typeCommandsMap.get("command_type");
							String command_descr = (String) typeCommandsMap.get("command_descr");
							String commandArgs = (String) typeCommandsMap.get("command_args");

							analyzerCategoryId = (String) typeCommandsMap.get("analyzer_category_id");

							cntOriginalCommands++;
							output.append("\n" + cntOriginalCommands + "] Command: " + command + ", Tool_Type: " + command_type + ", Category: " + analyzerCategoryId + "(Analyzer)" + "\n");

							// Only display the menu name in the case all
							if ("all".equals(menuFile))
							{
								output.append("\n  DA Menu File\n    " + currentMenuFile + "\n");
							}
							output.append("" + command_descr);

						}
					}
				}
				/** END DIAGNOSTIC_CHECKS TYPE **/

				/** START KNOWN_PROBLEM TYPE **/
				if ("both".equals(type) || knownProblemCmdType != 0)
				{
					Hashtable typeCommandsMap = null;
					Debug(" ... calling known_problems with getTypeCommands(xml, " + type + ", " + searchCommandsFilter + ")");

					List<Hashtable> typeCommandsList = menu.getTypeCommands(menuXML, type, searchCommandsFilter);
					Debug("\nB] Get List of command(map) getTypeCommands(" + type + "," + searchCommandsFilter + ")\n");
					output.append("\nFind the list of " + type + " Commands matching: " + searchCommandsFilter + "\n\n");
					if (typeCommandsList.size() < 1)
					{
						output.append("\n ... Exit no match getTypeCommands(" + type + "," + searchCommandsFilter + ")\n\n");
					}
					else
					{
						for (int j = 0; j < typeCommandsList.size(); j++)
						{
							typeCommandsMap = typeCommandsList.get(j);
							String command = (String) typeCommandsMap.get("command_menu");
							String command_type = (String) typeCommandsMap.get("command_type");
							String command_descr = (String) typeCommandsMap.get("command_descr");

							String known_problem_note = (String) typeCommandsMap.get("known_problem_note");
							String known_problem_bug = (String) typeCommandsMap.get("known_problem_bug");
							String known_problem_doc = (String) typeCommandsMap.get("known_problem_doc");
							String known_problem_doc_text = (String) typeCommandsMap.get("known_problem_doc_text");
							String known_problem_doc_link = (String) typeCommandsMap.get("known_problem_doc_link");

							cntOriginalCommands++;

							if (DaCliMenuObj.notEmpty(known_problem_note))
							{
								output.append("\n" + cntOriginalCommands + "] Command: " + command + ", Tool_Type: " + command_type + ", Note: " + known_problem_note + "(Known Issue)" + "\n");
							}
							else if (DaCliMenuObj.notEmpty(known_problem_bug))
							{
								output.append("\n" + cntOriginalCommands + "] Command: " + command + ", Tool_Type: " + command_type + ", Bug: " + known_problem_bug + "(Known Patch)" + "\n");
							}
							else if (DaCliMenuObj.notEmpty(known_problem_doc))
							{
								output.append("\n" + cntOriginalCommands + "] Command: " + command + ", Tool_Type: " + command_type + ", Documentation: " + known_problem_doc_text + "\n");
								output.append("   See link: " + known_problem_doc_link + "\n");
							}

							if ("all".equals(menuFile))
							{
								output.append("\n  DA Menu File\n    " + currentMenuFile + "\n");
							}

							output.append("" + command_descr + "\n");
						} // end for
					}

				} // end if
			}

		}
		else
		{
			output.append("WARNING: No matching menu.xml file or active menus discovered. \n");
		}
		return output;
	}

	/*
	 * Format command:
	 * run_da_batch cmds=<menu>|<command>,<menu>|<command> output_files=single|one_each action_choices=exit_on_match:<regex>
	 */
	private StringBuilder runDaBatch(String command_args, String command_menu, String command_output_match)
	{
		// Runs several menu commands one after another without interaction. Each result is either
		// collected into the returned text (single) or saved per command (one_each). An optional
		// regex rule can stop the run after any command.
		Debug("--BEGIN runDaBatch command_args=" + command_args + " command_menu=" + command_menu + " command_output_match=" + command_output_match);

		StringBuilder output = new StringBuilder("");

		String cmds = "";

		boolean hasActionChoices = false;
		String actionType = "";
		String actionMatch = "";

		HashMap<String, String> argsHash = StringUtils.makeArgsHashmap(command_args);

		cmds = argsHash.get("cmds");
		System.out.println("Commands: " + cmds);
		String output_files = argsHash.get("output_files");
		String action_choices = argsHash.get("action_choices");
		if (StringUtils.notEmpty(action_choices))
		{
			// The action choice is split on ':' into an action type and a regex. For example,
			// "exit_on_match:.*ERROR.*" gives the type exit_on_match and the regex .*ERROR.*.
			String[] gotActionChoices = OsUtils.SplitData(action_choices, "[:]");
			Debug("ACTION CHOICES: " + action_choices + " size: " + gotActionChoices.length);
			if (gotActionChoices != null && gotActionChoices.length > 0)
			{
				hasActionChoices = true;
				actionType = gotActionChoices[0];
				actionMatch = gotActionChoices[1];
				Debug("... type: " + actionType + " match: " + actionMatch);
			}
		}

		String[] menuCommands = OsUtils.SplitData(cmds, "[,]");
		String command_title, command_descr;

		String menuFile, menuCommand, commandTitle, commandDescr, productFamily;

		menuFile = menuCommand = commandTitle = commandDescr = productFamily = "";

		String matchOutputType = "one_each";
		// Only an explicit one_each (in any case) keeps one output per command. Any other value,
		// or no value, gives single.
		if (StringUtils.notEmpty(output_files) && output_files.toLowerCase().equals("one_each"))
		{
			matchOutputType = "one_each";
		}
		else
		{
			matchOutputType = "single";
		}

		// CHANGE USER INTERFACE TO NON INTERACTIVE
		String currentUIType = propertiesManager.getUI_TYPE();
		// Batch UI mode is set for all the commands run below. The previous mode is restored on
		// the early error return and after the loop.
		propertiesManager.setUI_TYPE("batch");
		DaOutput daOutput = new DaOutput();
		for (int x = 0; x < menuCommands.length; x++)
		{
			// Parse || delimiter
			String[] cmdAtt = OsUtils.SplitData(menuCommands[x], "[|]");
			// Each entry is "menuFile|command". For example, "wls.xml|check_logs" loads wls.xml
			// and looks up check_logs in it.
			menuFile = cmdAtt[0];
			menuCommand = cmdAtt[1];
			System.out.print("  " + (x + 1) + "] Running Command: " + menuCommand + " from: " + menuFile);

			ExecutionEngine daEE = new ExecutionEngine();
			DaCliMenuObj menu = new DaCliMenuObj(menuFile);
			Hashtable command = menu.getCommand(menuCommand);
			// An unknown command ends the whole batch here. Later commands are not run, and only
			// the error text is returned.
			if (command.size() == 0)
			{
				output.append("ERROR : Could not read command: " + menuCommand + "|" + menuFile);
				propertiesManager.setUI_TYPE(currentUIType);
				return output;
			}
			Hashtable selected = daEE.batchCommandArgsTokenization(command);
			// A platform_cmd value, when present, replaces command_args before the command runs.
			if (selected.get("platform_cmd") != null)
				selected.put("command_args", selected.get("platform_cmd"));
			Debug(" AFTER ... COMMAND_ARGS: " + selected.get("command_args"));
			Debug("### DaCli().runCommandMenu Selected hash1:" + (String) selected.get("command_menu"));

			String result = daEE.runCommand(selected, menuFile, menu);
			String match = (String) selected.get("command_output_match");
			// The output match filter is applied only when the command defines a match string
			// longer than five characters.
			if (result != null && match != null && match.length() > 5)
			{
				result = daOutput.runMatchFilter(selected, result);
			}

			command_title = (String) selected.get("command_title");

			if (x == 0)
			{
				output.append("\nSummary of Commands Run from: " + command_menu + "\n\n");
			}

			// Command indexes in the summary count from 0. In one_each mode the output is saved by
			// DaOutput and only the title line goes into the summary.
			if (matchOutputType.equals("single"))
			{
				output.append(x + "] Ran Command: " + menuCommand + ", Title: " + command_title + "\n");
				output.append("  Output: \n" + result);
			}
			else if (matchOutputType.equals("one_each"))
			{
				// saveOutputToFile
				output.append("\n  " + x + "] Command: " + menuCommand + ", Title: " + command_title + "\n");
				daOutput.SaveOutput(selected, result, menuFile);
			}

			// Regex instead of string
			if (hasActionChoices && "exit_on_match".equals(actionType.toLowerCase()))
			{
				Debug("Checking for action_type: " + actionType + " match: " + actionMatch);
				// matches() must cover the whole result. DOTALL and MULTILINE are set so that a
				// pattern like .*ERROR.* can span multi-line output, and the check ignores case.
				if (Pattern.compile(actionMatch, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(result).matches())
				{
					output.append("\n  NOTE: Skipping rest of commands due to exit_on_match: " + actionMatch + "\n");
					break;
				}
			}
			else if (hasActionChoices && "exit_on_not_match".equals(actionType.toLowerCase()))
			{
				Debug("Checking for action_type: " + actionType + " match: " + actionMatch);
				if (!Pattern.compile(actionMatch, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(result).matches())
				{
					output.append("\n  NOTE: Skipping rest of commands due to exit_on_not_match: " + actionMatch + "\n");
					break;
				}
			}

		}
		// END FOR

		// Return back to previous type
		propertiesManager.setUI_TYPE(currentUIType);

		return output;
	}

	/**
	 * Shows ORACLE_SID from the oracle_sid system property if it is set. Otherwise it reads
	 * oracle_sid from the user properties file.
	 */
	private StringBuilder showOracleSid()
	{
		Properties prop = null;
		StringBuilder output = new StringBuilder("");
		String oracle_sid = "";

		if (System.getProperty("oracle_sid") != null)
		{
			oracle_sid = System.getProperty("oracle_sid");
			output.append("\n ORACLE_SID=" + oracle_sid);
		}
		else
		{
			output.append("\n ORACLE_SID is null, try loading user.properties");
			try
			{
				output.append("\n ... loading user.properties for ORACLE_SID");
				prop = OsUtils.LoadProperties(USER_PROPERTIES_FILE);
			}
			catch (IOException ie)
			{
				System.out.println("IOException loading properties: " + ie);
			}

			oracle_sid = prop.getProperty("oracle_sid");
			output.append("\n ORACLE_SID=" + oracle_sid);
		}
		return output;
	}

	/**
	 * Handles the update actions list_all, installed_list, LOV_list_all_updates, check, download,
	 * stage and run_all_steps against the resolved updates XML. The four working actions end with
	 * the report; the rest end with a fixed message.
	 */
	private StringBuilder runDaUpdates(String command_args)
	{
		Debug("--Begin runDaUpdates -- args: " + command_args);

		Debug("DaSystemCommands.runDaUpdates-- + UI_TYPE " + propertiesManager.getUI_TYPE());

		DaUpdates daPluginUpdates = null;
		String action = "";
		String tool_id = "";
		String short_report = "";
		String updates_xml_file = "";
		String updates_dir = "";
		String customUpdateDir = "";
		Boolean isCustomUpdateDir = false;

		StringBuilder output = new StringBuilder("");
		DaAdminUtils adminUtils = new DaAdminUtils();
		action = adminUtils.getCommandArg(command_args, "da_updates");
		tool_id = adminUtils.getCommandArg(command_args, "tool");
		short_report = adminUtils.getCommandArg(command_args, "short_report");
		updates_xml_file = adminUtils.getCommandArg(command_args, "updates_xml_file");
		updates_dir = adminUtils.getCommandArg(command_args, "updates_dir");

		Debug(".. updates_xml_file=" + updates_xml_file + " .. updates_dir=" + updates_dir);

		try
		{
			updates_xml_file = resolveUpdatesXmlFile(updates_xml_file);
		}
		catch (Exception e)
		{
			logger.severe("command_args=" + command_args + ": " + e.getMessage());
		}

		customUpdateDir = propertiesManager.getProperty("CUSTOM_UPDATE_DIR");

		// An updates directory, given as an argument or as CUSTOM_UPDATE_DIR, switches the manager
		// to offline and records the directory in the session wallet. The argument takes priority
		// over the property.
		if (StringUtils.notEmpty(updates_dir) || StringUtils.notEmpty(customUpdateDir))
		{
			isCustomUpdateDir = true;
			propertiesManager.setOnline(false);
			if (StringUtils.notEmpty(updates_dir))
			{
				propertiesManager.addToSessionWallet("CUSTOM_UPDATE_DIR", updates_dir);
			}
			else
			{
				propertiesManager.addToSessionWallet("CUSTOM_UPDATE_DIR", customUpdateDir);
			}
		}

		// An empty short_report becomes y, so the summary report is the default. Any value other
		// than y (ignoring case) selects the verbose report.
		if (StringUtils.isEmpty(short_report))
		{
			short_report = "y"; // default short
		}

		if (StringUtils.notEmpty(action))
		{
			action = action.trim();
		}

		Debug("...action=" + action);
		String mosUsr = propertiesManager.getProperty("DA.mos_userid");
		String mosPwd = propertiesManager.getProperty("DA.mos_password");

		// Missing credentials are accepted only for list_all or a custom updates directory. Every
		// other action returns the credential error at once.
		if (StringUtils.isEmpty(mosUsr) || StringUtils.isEmpty(mosPwd) || isCustomUpdateDir)
		{
			if (action.equals("list_all") || isCustomUpdateDir)
			{
				Debug("...created daPluginUpdates with list_all no mos user");
				daPluginUpdates = new DaUpdates();
			}
			else
			{
				Debug("\nERROR: DA updates required MOS username and password. Setup in Da Admin.\n");
				output.append("\nERROR: DA updates required MOS username and password. Setup in Da Admin.\n");
				return output;
			}
		}
		else
		{
			Debug("...created daPluginUpdates with user: " + mosUsr);
			daPluginUpdates = new DaUpdates(mosUsr, mosPwd);
		}

		Debug("Short report = " + short_report);
		try
		{
			if (StringUtils.notEmpty(short_report) && "y".equals(short_report.toLowerCase()))
			{
				daPluginUpdates.setReportVerbose(false);
				Debug("...A: y short_report");
			}
			else
			{
				daPluginUpdates.setReportVerbose(true);
				Debug("...B: log report ...");

			}
		}
		catch (Exception e)
		{
			// default short report
		}

		boolean loadedDaProp = false;
		File xmlFile = null; // default
		try
		{
			xmlFile = new File(updates_xml_file);
			Debug("...DA_UPDATES_XML=" + updates_xml_file + " canRead: " + xmlFile.canRead());
			if (!xmlFile.canRead())
			{
				output.append("ERROR: Could not read updates metadata file: " + updates_xml_file + "\n");
			}
			loadedDaProp = daPluginUpdates.loadToolProperties();
			Debug("loaded tools.properties: " + loadedDaProp);
		}
		catch (Exception ie)
		{
			logger.severe("Error reading values from " + xmlFile + "." + ie.getMessage() + " with stack: " + ie.getStackTrace()[0].getMethodName());
		}

		// The list_all, LOV_list_all_updates and check branches fall through to the final block.
		// list_all and LOV_list_all_updates therefore also get the "No tool updates required"
		// line, while check gets the report.
		if (action.equals("list_all"))
		{
			Debug("... if list_all ");
			output.append("List all DA Updates in Config file\n");
			if (xmlFile.canRead())
			{
				output.append("\nDA updates file: " + xmlFile.getAbsolutePath());
				output.append("\n" + daPluginUpdates.getDaToolsListText(xmlFile));
			}
			else
			{
				output.append("\nCould not read updates metadata file:" + updates_xml_file);

			}
		}
		else if (action.equals("installed_list"))
		{
			Debug("... if installed_list ");
			if (xmlFile.canRead())
			{
				output.append("Checking which tools are installed.\n");
				output.append(daPluginUpdates.getDiscoveredTools(xmlFile));
			}
			else
			{
				output.append("\nERROR: Could not read updates file=" + updates_xml_file);
			}
			// installed_list returns here, so neither the report nor the closing message is added.
			return output;
		}
		else if (action.equals("LOV_list_all_updates"))
		{
			Debug("... if LOV_list_all_updates ");
			if (xmlFile.canRead())
			{
				output.append(daPluginUpdates.getDaToolsListLov(xmlFile));
			}
			else
			{
				output.append("\nERROR: Could not read updates file=" + updates_xml_file);
			}
		}
		else if (action.equals("check"))
		{
			Debug("... if check ");
			List<Datools.Tool> updatesList = null;
			if (StringUtils.notEmpty(tool_id) && !tool_id.equalsIgnoreCase("all"))
			{
				System.out.println("Calling check with tool_id=" + tool_id);
				daPluginUpdates.checkUpdates(xmlFile, tool_id);
			}
			else
			{
				daPluginUpdates.checkUpdates(xmlFile);
			}
		}
		else if (action.equals("download"))
		{
			Debug("... if download");
			List<Datools.Tool> updatesList = null;
			if (StringUtils.notEmpty(tool_id) && !tool_id.equalsIgnoreCase("all"))
			{
				System.out.println("About to download tools: " + tool_id + "\n");
				updatesList = daPluginUpdates.getDaTools(xmlFile, tool_id, false);
			}
			else
			{
				System.out.println("About to find and download related tools for this DA\n");
				updatesList = daPluginUpdates.checkUpdates(xmlFile);
			}
			// download fetches either the named tool or every update found by checkUpdates. The
			// report at the end shows the result.
			List<Datools.Tool> downList = daPluginUpdates.downloadUpdates(updatesList);
		}

		else if (action.equals("stage"))
		{
			Debug("... if stage");
			List<Datools.Tool> updatesList = null;
			if (StringUtils.notEmpty(tool_id) && !tool_id.equalsIgnoreCase("all"))
			{
				System.out.println("About to download to stage tools: " + tool_id + "\n");
				updatesList = daPluginUpdates.getDaTools(xmlFile, tool_id, false);
			}
			else
			{
				System.out.println("About to find updates, download to stage tools for this DA\n");
				updatesList = daPluginUpdates.checkUpdates(xmlFile);
			}

			List<Datools.Tool> downList = daPluginUpdates.downloadUpdates(updatesList);
			// stage runs download first and then stages whatever download returned.
			List<Datools.Tool> stageList = daPluginUpdates.stageUpdates(downList);
		}
		else if (action.equals("run_all_steps"))
		{
			Debug("... if run_all_steps");
			List<Datools.Tool> updatesList = null;

			boolean doWork = true;
			// A tool id still starting with %% is an unfilled placeholder. Work is skipped, and
			// action becomes no_updates, so only the "No tool updates required" line is appended.
			if (StringUtils.notEmpty(tool_id) && tool_id.startsWith("%%"))
			{
				doWork = false;
				action = "no_updates";
			}
			else if (StringUtils.notEmpty(tool_id) && !tool_id.equalsIgnoreCase("all"))
			{
				updatesList = daPluginUpdates.checkUpdates(xmlFile, tool_id);
				System.out.println("Starting install/update for tool: " + tool_id + "\n");
			}
			else
			{
				// otherwise check updates for all relevant tools
				Debug("\n1) Check for available tools (targets/products, da_version, tool_version)");
				System.out.println("Starting install/update for all relevant tools\n");
				updatesList = daPluginUpdates.checkUpdates(xmlFile);
				// Finding no updates for all tools skips download and install. action stays
				// run_all_steps, so the report is still produced.
				if (updatesList.size() < 1)
				{
					doWork = false;
				}
			}
			if (doWork)
			{
				List<Datools.Tool> downList = daPluginUpdates.downloadUpdates(updatesList);
				List<Datools.Tool> stageList = daPluginUpdates.stageUpdates(downList);

				String DA_TOOL_ID = "DA";

				// build 2 new lists from stageList, da and all other tools
				List<Datools.Tool> otherTools = new UpdateFactory().createDatools().getTool();
				List<Datools.Tool> daDaTools = new UpdateFactory().createDatools().getTool();
				// Staged tools are split by id. Entries whose id is exactly DA go to daDaTools;
				// all others go to otherTools.
				for (int j = 0; j < stageList.size(); j++)
				{
					if (stageList.get(j).getToolId().equals(DA_TOOL_ID))
					{
						daDaTools.add(stageList.get(j));
					}
					else
					{
						otherTools.add(stageList.get(j));
					}
				}

				Debug("Install all updates except DA (count: " + otherTools.size() + ")");
				// The other tools are installed and their properties updated before DA, which is
				// installed last with the flag set to true.
				List<Datools.Tool> installList = daPluginUpdates.installUpdates(otherTools, false);

				Debug("Adjust the properties of all updates except DA");
				daPluginUpdates.updateProperties(installList);

				Debug("Install DA");
				if (daDaTools.size() > 0)
					daPluginUpdates.installUpdates(daDaTools, true);
			}
		}

		// Only these four actions build the report. A log file is created when
		// isReportCreateLogFile allows it, and the verbose flag chooses the full report or the
		// summary.
		if (action.equals("check") || action.equals("download") || action.equals("stage") || action.equals("run_all_steps"))
		{
			logger.finer("Before createReport action=" + action);

			if (daPluginUpdates.isReportCreateLogFile())
			{
				daPluginUpdates.createReport();
			}
			if (daPluginUpdates.isReportVerbose())
			{
				output.append(daPluginUpdates.getReport());
			}
			else
			{
				output.append(daPluginUpdates.getReportSummary());
			}

		}
		else
		{
			output.append("No tool updates required at this time based on: " + xmlFile.getName() + " \n");
		}

		return output;
	}

	/*
	 * Compatible with Oracle sftp
	 * Connect to the SSH Server
	 */
	public StringBuilder oracleSftp(String command_args)
	{

		StringBuilder output = new StringBuilder("");
		String[] allOutput =
			{ "" };
		String outputBuffer = "";
		String mkdirOutput = "";
		String SFTPHOST = "sftp.oracle.com";
		int SFTPPORT = 2021;
		String SFTPUSER = "";
		String SFTPPASS = "";

		String verboseString = "";

		String ora_sftp =					"";
		String ora_internal_sftp =			"";
		String srNumber =					"";
		String upload_file_from =			"";
		String upload_file_to =				"";
		String mkdir_path =					"";
		String download_file_from =			"";
		String download_file_to =			"";

		Boolean isVerbose = false;

		DaAdminUtils adminUtils = new DaAdminUtils();
		ora_sftp = adminUtils.getCommandArg(command_args, "oracle_sftp");
		ora_internal_sftp = adminUtils.getCommandArg(command_args, "oracle_internal_sftp");
		srNumber = adminUtils.getCommandArg(command_args, "srNumber");
		upload_file_from = adminUtils.getCommandArg(command_args, "upload_file_from");
		upload_file_to = adminUtils.getCommandArg(command_args, "upload_file_to");
		mkdir_path = adminUtils.getCommandArg(command_args, "mkdir_path");
		download_file_from = adminUtils.getCommandArg(command_args, "download_file_from");
		download_file_to = adminUtils.getCommandArg(command_args, "download_file_to");
		
		if (adminUtils.getCommandArg(command_args, "verbose") != null && adminUtils.getCommandArg(command_args, "verbose").equals("true"))
		{
			isVerbose = true;
		}

		if (StringUtils.notEmpty(ora_sftp))
		{
			SFTPUSER = propertiesManager.getProperty("DA.mos_userid");
			SFTPPASS = propertiesManager.getProperty("DA.mos_password");
		}
		else if (StringUtils.notEmpty(ora_internal_sftp))
		{
			SFTPUSER = propertiesManager.getProperty("DA.sftp_internal_userid");
			SFTPPASS = propertiesManager.getProperty("DA.sftp_internal_password");
			SFTPPORT = 2024;
		}

		System.out.println("User: " + SFTPUSER + "  connecting on port: " + SFTPPORT);
		SftpCli sftp = new SftpCli();

		if ("download".equals(ora_sftp) || "download".equals(ora_internal_sftp))
		{
			System.out.println("Downloading: " + download_file_from + " to " + download_file_to);

			verboseString = sftp.executeSft("download", SFTPUSER, SFTPPASS, SFTPHOST, SFTPPORT, download_file_from, download_file_to, isVerbose);
			allOutput = new String[]
				{ verboseString };
		}
		else if ("upload".equals(ora_sftp) || "upload".equals(ora_internal_sftp))
		{
			// A path that still contains % is an unresolved placeholder, so mkdir is skipped and
			// the target directory is assumed to exist. Empty mkdir output counts as success.
			if (StringUtils.notEmpty(mkdir_path) && mkdir_path.indexOf("%") < 0) // % not resolved
			{
				System.out.println("Running: mkdir " + mkdir_path);
				mkdirOutput = sftp.runCmd("mkdir", SFTPUSER, SFTPPASS, SFTPHOST, SFTPPORT, mkdir_path, isVerbose);
				if (StringUtils.isEmpty(mkdirOutput))
				{
					System.out.println("Created directory: " + mkdir_path + "\n");
				}
				else
				{
					System.out.println(" ... issue during created directory: " + mkdir_path + "\n");
				}
			}
			else
			{
				output.append("... assumes directory already exists in: " + upload_file_to + "\n");
			}
			System.out.println("Uploading: " + upload_file_from + " to " + upload_file_to);
			// Uploads always run with verbose off, whatever the verbose option says.
			outputBuffer = sftp.executeSft("upload", SFTPUSER, SFTPPASS, SFTPHOST, SFTPPORT, upload_file_from, upload_file_to, false);
			// For an upload, the mkdir output is the first element, so its messages go through the
			// same classification as the upload output.
			allOutput = new String[]
				{ mkdirOutput, outputBuffer };
		}
		else
		{
			allOutput = new String[]
				{ "ERROR: Wrong inputs provided - oracle_ftp=download|upload." };
		}

		for (int i = 0; i < allOutput.length; i++)
		{
			String cmdOut = allOutput[i];
			// Each match only counts after position 0 of the text. A JSchException in the mkdir
			// output sets off the network message for every element checked.
			if (cmdOut.indexOf("JSchException:") > 0 || mkdirOutput.indexOf("JSchException:") > 0)
			{
				output.append("\nERROR: A problem occured due to network access. a\n Could be a problem problem where sftp cannot connect to the internet on given port to sftp.oracle.com.  Review wiith your network team. ");
			}
			else if (cmdOut.indexOf("authenticity of host") > 0)
			{
				output.append("\nERROR: A problem occured trying to connect with user: " + SFTPUSER + "\n If this is a correct MOS use_id, please validate the password by connecting to MOS http://support.oracle.com.");
			}
			else if (mkdirOutput.indexOf("different directory") > 0 || mkdirOutput.indexOf("4: Failure") > 0)
			{
				// mkdirOutput is cleared once reported, so the next element is classified on its
				// own text and the mkdir message is not repeated.
				mkdirOutput = "";
				output.append("\nINFO: Could not mkdir directory connected with user: " + SFTPUSER + "\n" + "      This may be fine if you already created the directory.\n"
						+ "      If not, it could be a permissions issues and use another directory.\n");
			}
			else if (cmdOut.indexOf("different filename") > 0)
			{
				output.append("ERROR: Cannot upload over an existing file on sftp: " + upload_file_to + "\n\n");
			}
			else
			{
				output.append(cmdOut + "\n");
			}
		}
		return output;

	}

	/**
	 * Builds JD Edwards lists of values from directory names. pathcodes lists subdirectories of
	 * JDE_INSTALL_PATH that contain an entry named PACKAGE. server_dirs lists subdirectories of
	 * the given path that contain CompileLogs.
	 */
	private StringBuilder jdeLov2(String command_args)
	{
		Debug("--Begin jdeLov() ");
		StringBuilder output = new StringBuilder("");
		if (command_args.startsWith("jde_lovs pathcodes"))
		{
			File folder = new File(propertiesManager.getProperty("JDE_INSTALL_PATH"));
			Debug("JDE_INSTALL_PATH is: " + propertiesManager.getProperty("JDE_INSTALL_PATH"));
			File[] listOfFiles = folder.listFiles();
			String packageDirs[];
			for (int i = 0; i < listOfFiles.length; i++)
			{
				if (listOfFiles[i].isDirectory())
				{
					packageDirs = listOfFiles[i].list();
					for (int j = 0; j < packageDirs.length; j++)
					{
						if ("PACKAGE".equals(packageDirs[j]))
						{
							output.append(listOfFiles[i].getName() + "\n");
							Debug("Added to pathcode LOV: " + listOfFiles[i].getName());
						}
					}

				}
			}
		}
		else if (command_args.startsWith("jde_lovs server_dirs") && StringUtils.notEmpty(command_args))
		{
			 // Property placeholders in the arguments are filled in before the prefix is removed.
			 // What is left is used as the folder to scan.
			 command_args = propertiesManager.updateWithPropertiesManagerValues( command_args);
			 Debug("input command_args: " + command_args);
			 Debug("Tokenized command_args="+command_args);
			 
			File folder = new File(command_args.replace("jde_lovs server_dirs=",""));
			Debug("server_dirs folder is: " + folder.toString());
			File[] listOfFiles = folder.listFiles();
			String packageDirs[];
			for (int i = 0; i < listOfFiles.length; i++)
			{
				if (listOfFiles[i].isDirectory())
				{
					packageDirs = listOfFiles[i].list();
					for (int j = 0; j < packageDirs.length; j++)
					{
						if ("CompileLogs".equals(packageDirs[j]))
						{
							output.append(listOfFiles[i].getName() + "\n");
							Debug("Added to Server Dirs LOV: " + listOfFiles[i].getName());
						}
					}

				}
			}
		}

		return output;
	}
}
