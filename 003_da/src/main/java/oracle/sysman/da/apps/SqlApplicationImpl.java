/*
 * Runs SQL against an Oracle database from a parsed command line and returns the rows as text,
 * iterator rows, XML, an HTML table or CSV, or returns database metadata or command help.
 * runApplication splits the action into a command line and a script and builds the setup map with
 * defaults. setRequestDetails then fills in the connection values, picks the command from the map
 * keys and opens a connection, using either a thin JDBC URL or an OCI sysdba logon. executeRequest
 * dispatches on the stored command to the formatter methods. The setup map, the connection and
 * errorText are shared state: each formatter closes the connection in its finally block, so
 * textSQL reconnects by itself and a report reconnects before each later statement. Failures are
 * collected as ErrorObj entries in errorDetailsList and returned as formatted text instead of
 * being thrown.
 */
package oracle.sysman.da.apps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleDriver;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.HtmlEscape;
import oracle.sysman.da.utils.StringUtils;

/**
 * Members used here but not declared in this class, such as propertiesManager, isWindows, Debug
 * and HELP_FORMAT_DEFAULT, are inherited.
 */
public class SqlApplicationImpl extends Constants implements DiagassistApps {

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	private Logger logger9 = Logger.getLogger(this.getClass().getName());

	/**
	 * Prepended by xmlSQL only when its addHeader argument is true; a report writes its own
	 * literal header once, before the first statement.
	 */
	private final String xmlHeader = "<?xml version = '1.0' encoding = 'UTF-8'?>\n";
	/**
	 * Root and row element names for vertical XML output, for example ROWS wrapping one ROW
	 * element per result row.
	 */
	private String xmlRootElement = "ROWS";
	private String xmlRowTag = "ROW";
	/**
	 * Reset in setRequestDetails just before connecting. Each elapsed time logged later is
	 * measured from that reset, so in a report every logged time counts from the connect and not
	 * from the start of that statement.
	 */
	private long startTime = System.currentTimeMillis(); // lets the application
	// alert how long it took to
	private long endTime = 0; // process request
	/**
	 * Captured once when the object is built and used as a prefix on log lines, not refreshed per
	 * request.
	 */
	private String createdDate = (new java.util.Date()).toString();

	private final String version = "1.0"; // this version

	private String className;
	/**
	 * Becomes the class name plus the version, and is logged at finer level when a request
	 * connects.
	 */
	private String identity = "";
	/**
	 * Opened by initialize or connectInternal and closed by every formatter and by getSetupStatus,
	 * so each query needs a fresh connect first.
	 */
	private Connection connection;

	/**
	 * Accumulates SQLState, message and vendor code from failed connects and queries;
	 * connectInternal replaces it when the sid is missing. setRequestDetails reports failure if it
	 * is non-empty after connecting.
	 */
	private String errorText = "";
	/**
	 * executeRequest and executeCommand read the format from the setup map, not from this field.
	 */
	private String outputFormat = "xml"; // text, iterator, xml, html, csv
	/**
	 * Replaced by output_delimiter when that key is non-empty; csvSQL falls back to a comma when
	 * handed null or an empty string.
	 */
	private String csvDelimiter = ",";
	/**
	 * Holds the argument name-value pairs plus the keys this class adds, such as db_sql and
	 * command_procedure.
	 */
	private HashMap setup = null;

	// control if sql 'CMD=command arg1 arg2' will be shown for debugging
	private boolean showSqlUsed=false;

	private ArrayList errorDetailsList = new ArrayList();
	/**
	 * Set to the first text argument of the latest addError call.
	 */
	private String failureReason = "";


	/**
	 * Each constant carries the help text shown by getExtendedHelp, and the constant names
	 * together form the pattern that setRequestDetails uses to recognise the command key.
	 */
	enum Command  {

		invalid_objects (
			"Shows Databases Invalid Objects",

			"Connects to the database using provided jdbc matchine, port \n" +
			"  and sid to run an Query from DBA_OBJECTS where the  \n" +
			"  object_name_like and object_type_like clause can be specified.",

			"\n" +
			"  invalid_objects db_user=[sql login] db_pass=[sql password] db_sid=[ORACLE_SID]\\ \n" +
			"    db_machine=[jdbc connect machine - defaults to current node]\n" +
			"    object_type_like=[like clause for object_type, defaults to %]\n" +
			"    object_name_like=[like clause for object_name, defaults to %]\n" +
			"    show_fields=[true/{false}]\n" +
			"    output_format=[{text}|csv|xml|html",

			"\n" +
			"  invalid_objects db_user=system db_pass=XXXXXX manager db_sid=ORCL \\\n" +
			"    db_machine=node1.domain.com show_sql=false" ),

			process (
					"Run Multiple DDL Commands",

					"Run multiple DDL commands with each separted on a line with \n" +
					"  only ; followed by the next sql dll.",

					"\n  process {options pending} next lines: nDDL SQLs follow with [RETURN ;] ",

					"create xyz\n" +
					";\n" +
					"  drop xyz\n" +
					";"
					),

					sql_report (
							"Runs multiple SQLs to build a Report",
							"Generates a report",

							"\n" +
							"  sql_report db_user=[sql login] db_pass=[sql password] db_sid=[ORACLE_SID] \\ \n" +
							"    db_machine=[jdbc connect machine - defaults to current node]\n" +
							"    show_sql=[true/{false}]\n" +
							"    output_format=[{text}|csv|xml|html",

							"\n" +
							"  sql_report=xml db_user=system db_pass=XXXXXX manager db_sid=ORCL \\\n" +
							"    db_machine=node1.domain.com show_sql=false\n" +
							"\n" +
							"   select object_name, object_type, status, last_ddl_time\n" +
							"   from user_objects\n" +
							"   where object_name like 'D%';\n" +
							"\n" +
							"   select object_name, object_type \n" +
							"   from user_objects \n" +
							"   where object_name like 'A%'; \n "

							),

							check_sql_status (
									"Shows SQL JDBC Metadata Product, Vendor, Version",

									"Checks connection to the database using provided jdbc matchine, port \n" +
									"  and sid and returns the Product Name and Version details.",

									"\n" +
									"  show_sql_status db_user=[sql login] db_pass=[sql password] db_sid=[ORACLE_SID]\\ \n" +
									"    db_machine=[jdbc connect machine - defaults to current node]\n" +
									"    output_format=[{text}|csv|xml|html",

									"\n" +
									"  show_sql_status db_user=system db_pass=XXXXXX manager db_sid=ORCL \\\n" +
									"    db_machine=node1.domain.com "
									),

									sql (
											"Select rows from Database using SQL",

											"Connects to the database using provided jdbc matchine, port \n" +
											"  and sid to run provided SQL statement and return output \n" +
											"  in the specified format or tab delimited if not specified.",

											"\n" +
											"  sql db_user=[sql login] db_pass=[sql password] db_sid=[ORACLE_SID]\\ \n" +
											"    db_machine=[jdbc connect machine - defaults to current node]\n" +
											"    show_sql=[true/{false}]\n" +
											"    output_format=[{text}|csv|xml|html",

											"\n" +
											"  sql report=xml db_user=system db_pass=XXXXXX manager db_sid=ORCL \\\n" +
											"    db_machine=node1.domain.com show_sql=false"
											),
											help (
													"Shows General Help with Examples",

													"Shows command help Usage and Examples",
													"help",
													"\n  help"
													),
													version (
															"Shows the Version",
															"",
															"",
															"version"
															)
															;

		/**
		 * values() already returns a new array in declaration order; the clone copies it again.
		 */
		public static Command[] all() { return values().clone(); }
		/**
		 * Enum.valueOf throws IllegalArgumentException for a name with no constant and
		 * NullPointerException for null.
		 */
		public static Command fromName(String name) { return Enum.valueOf(Command.class, name); }

		// get all names as "|" delimited set to one string.
		private static String joinNames() {
			// The result is a regex alternation of all seven names in declaration order, starting
			// invalid_objects|process|sql_report and ending with |version.
			String sNames="";
			for ( Command cmd : Command.all() ) {
				sNames=sNames + cmd+"|";
			}
			// Drops the trailing bar that the loop appends after the last name.
			return sNames.substring(0, sNames.length()-1);
		}
		public final String title;
		public final String description;
		public final String usage;
		public final String example;

		Command (String title, String description, String usage, String example ) {
			this.title = title;
			this.description = description;
			this.usage = usage;
			this.example = example;
		}
	}

	/**
	 * identity becomes, for example, "oracle.sysman.da.apps.SqlApplicationImpl 1.0", and the
	 * shared PropertiesManager instance supplies the translated errors, host name and ORACLE_SID.
	 */
	public SqlApplicationImpl() {

		className = this.getClass().getName();
		identity = className + " " + version;
		propertiesManager = PropertiesManager.getInstance();

	}

	public void setFailureReason(String failureReason) {

		this.failureReason = failureReason;

	}

	public String getFailureReason() {

		return failureReason;
	}

	public void setErrorDetailsList(ArrayList errorDetailsList) {

		this.errorDetailsList = errorDetailsList;
	}

	/**
	 * Return the error list
	 * 
	 * @return errDetails the errorDetailsList
	 */
	@Override
	public ArrayList getErrorDetailsList() {
		// Lazily replaces a null list, so callers always get a list they can add to.
		if (errorDetailsList == null) {
			errorDetailsList = new ArrayList();
		}
		return errorDetailsList;
	}

	/**
	 * Wraps one text in a one-element array so the varargs overload can use it both as a message
	 * argument and as a fallback.
	 */
	private void addError(String parmErrorCode, String parmText) {
		addError(parmErrorCode, new Object[]{parmText});
	}

	/**
	 * Looks up the translated message for the code, passing the texts as message arguments. If
	 * that lookup is empty, it uses the first text instead. The first text also becomes
	 * failureReason, so at least one text argument is needed because parmText[0] is read.
	 */
	private void addError(String parmErrorCode, Object ... parmText) {

		Debug("--BEGIN addError code=" + parmErrorCode + " msg=" + parmText.toString());
		
		String errorMsg = "";
		int index = 0;

		ErrorObj err = new ErrorObj();


		if(parmText.length < 0){
			parmText = new Object[]{""};
		}
		
		// index is a local starting at 0 on each call, so every error recorded here gets id 0.
		err.setId(index++);
		err.setErrorCode(parmErrorCode);
		errorMsg=propertiesManager.getTranslatedError(err.getErrorCode(), parmText);

		Debug("errorMsg=" + errorMsg);
		
		// Example: if DA_SQL-00003 has no translation, the stored message is the literal "SQL jdbc
		// requires jdbc port to make the connection."
		if ( StringUtils.notEmpty(errorMsg) ) {
			err.setErrorMessage(errorMsg);
		} else {
			err.setErrorMessage(parmText[0].toString());
		}

		// The entry is appended to the existing list; setErrorDetailsList then stores that same
		// list back.
		errorDetailsList.add(err);
		logger9.log(Level.SEVERE,errorMsg);

		setFailureReason(parmText[0].toString());
		setErrorDetailsList(errorDetailsList);

		Debug("--END addError " + getErrorDetailsList().size());

	}



	public void setShowSqlUsed(boolean showSqlUsed) {

		this.showSqlUsed = showSqlUsed;
	}

	public boolean isShowSqlUsed() {

		return showSqlUsed;
	}


	
	/**
	 * Used to save request details in a more organized manner. Called from the
	 * app that is putting the request together for the output.
	 * 
	 * @param map
	 * @return boolean indicating success or failure.
	 */
	@Override	
	public boolean setRequestDetails(HashMap map) {

		setSetup(map);
		// should probably check for username, password, jdbc or other connection here
		// so we can handle at one central point
		String action = (String) setup.get("action");
		Debug("--Begin setRequestDetails action: " + action);
		String db_matchine="";
		String db_port="";
		String db_sid="";
		String db_user="";
		String db_pass="";
		String output_format="";
		// username and password may come in a jdbc connect line think
		// jdbc with full line like: jdbc=password:system:localhost:1521:ORCL
		String jdbc = (String)setup.get("jdbc");

		if (StringUtils.notEmpty(jdbc) && jdbc != null) {
			Debug("Working with jdbc: " + jdbc);
			String[] jdbcSplit = jdbc.split(":");
			db_pass=jdbcSplit[0];
			db_user=jdbcSplit[1];
			db_matchine=jdbcSplit[2];
			db_port=jdbcSplit[3];
			db_sid=jdbcSplit[4];
			// just put the values into setup map as separate name-value pairs
			setup.put("db_user", db_user);
			setup.put("db_pass", db_pass);
			setup.put("db_machine", db_matchine);
			setup.put("db_port", db_port);
			setup.put("db_sid", db_sid);

			Debug("OK, using JDBC: ****:" + db_user + ":" + db_matchine + ":" + db_port + ":" + db_sid);

		} else {
			// In this form any of the five values may be null; the defaults below and the null
			// check further down deal with that.
			db_user= (String)setup.get("db_user");
			db_pass= (String)setup.get("db_pass");
			db_matchine= (String)setup.get("db_machine");
			db_port= (String)setup.get("db_port");
			db_sid= (String)setup.get("db_sid");
		}

		// default to the standard listener port if empty
		if (StringUtils.isEmptyOrNull((String)setup.get("db_port"))) {

			// Both setup and the local are updated, so the connection and the later null check see
			// 1521.
			setup.put("db_port","1521");
			db_port="1521";

		}

		// assume local, so fill in localhost if empty
		if (StringUtils.isEmptyOrNull((String)setup.get("db_machine"))) {

			// On Windows only the local becomes localhost; elsewhere the host name is stored in
			// setup too.
			if (isWindows)
				db_matchine="localhost";
			else {
				setup.put("db_machine", propertiesManager.getHostName());
				db_matchine=propertiesManager.getHostName();
			}
		}

		// assume local sid, so fill in environment value if empty
		if (StringUtils.isEmptyOrNull(db_sid) && StringUtils.notEmpty(propertiesManager.getORACLE_SID())) {

			setup.put("db_sid", propertiesManager.getORACLE_SID());
			db_sid=propertiesManager.getORACLE_SID();

		}

		String title = "";

		// Lines after the first command line, when present and not the literal text null, replace
		// the script that runApplication stored as db_sql.
		String sql=(String)setup.get("other_lines");
		if ( StringUtils.notEmpty(sql)  && ! sql.equals("null") ) {
			setup.put("db_sql", sql);
		}

		// Builds a DBA_OBJECTS query. Example: object_name_like=DA% with no type filter and no
		// show_fields gives SELECT OWNER, OBJECT_NAME, OBJECT_TYPE, CREATED, LAST_DDL_TIME, STATUS
		// FROM DBA_OBJECTS WHERE OBJECT_NAME LIKE 'DA%' AND OBJECT_TYPE LIKE '%'.
		if ( setup.get("invalid_objects") != null ) {

			String defaultShowFields="OWNER, OBJECT_NAME, OBJECT_TYPE, CREATED, LAST_DDL_TIME, STATUS";

			// work on the filtering for finding invalid_objects
			String cmdType = "invalid_objects";
			String show_fields = (String)setup.get("show_fields");
			if (StringUtils.isEmpty(show_fields) ||  show_fields.startsWith("%%") )
				show_fields=defaultShowFields;

			String object_name_like=(String)setup.get("object_name_like");
			if ( StringUtils.isEmpty(object_name_like) ||  show_fields.startsWith("%%") )
				object_name_like = "%";

			String object_type_like=(String)setup.get("object_type_like");
			if ( StringUtils.isEmpty(object_type_like) ||  show_fields.startsWith("%%") )
				object_type_like = "%";

			// quotes are doubled so the values stay inside the string literals
			String mySql_select = "SELECT " + show_fields + " FROM DBA_OBJECTS\n ";
			// Example: a name filter O'X% becomes the literal 'O''X%'.
			String mySql_where = "WHERE OBJECT_NAME LIKE '" + object_name_like.replace("'", "''") + "'";
			String mySql_and = mySql_where + "\n   AND OBJECT_TYPE LIKE '" + object_type_like.replace("'", "''") + "'";

			String db_sql = mySql_select + mySql_and;
			setup.put("db_sql", db_sql);

		} else if ( setup.get("sql_report") != null ) {

			String cmdType = "sql_report";


		} else if ( setup.get("check_sql_status") != null ) {

			String cmdType = "check_sql_status";

		} else {

			// For the plain sql command the local takes db_sql, so the script, or other_lines when
			// present, must be non-empty to pass the required-value check.
			String cmdType = "sql"; 
			sql= (String)setup.get("db_sql");

		}


		// When output_format already has a value the local keeps its initial empty string. That
		// string is non-null, so it passes the required-value check below.
		if (StringUtils.isEmptyOrNull((String)setup.get("output_format"))) {

			setup.put("output_format","text");
			output_format="text";

		}

		// Used only for log lines; initialize builds its own URL from setup.
		String connectString = db_matchine + ":" + db_port + ":" + db_sid;
		String output_delimiter=(String) setup.get("output_delimiter");
		String cmd_type= "";
		boolean match= false;
		String matchString="";
		String all=Command.joinNames();


		// Iterates over the keys of the same map as setup, skipping the three line-holder keys.
		// The first key in HashMap iteration order that is a command name wins.
		for ( Object cmd: map.keySet() )
		{


			String checkCmd=cmd.toString();
			Debug("... Checking: " + checkCmd);

			if ( !checkCmd.equals("action") && !checkCmd.equals("first_line") && !checkCmd.equals("other_lines")) {

				// matches needs the whole key to equal one alternative, so sql matches but
				// sql_report_x does not, and a value such as sql=xml has no effect on the match.
				if ( checkCmd.matches(all) ) {
					Debug("  ... ### MATCHED: " + all);
					// executeRequest reads command_procedure to choose its branch.
					setup.put("command_procedure", checkCmd);
					cmd_type=checkCmd;
					match=true;
					break;
				}

			}


		}

		// cmd_type is still empty here, so the error text holds only the list of valid names.
		if ( ! match ) {
			Debug(" ... ERROR: Create return error DA_SQL-00010 bad command: " + cmd_type);
			addError("DA_SQL-00010", cmd_type + " - see parmsText: " + all);
			return false;
		}


		if ( StringUtils.notEmpty(output_delimiter) ) {

			setCsvDelimiter(output_delimiter);
		}

		if ( StringUtils.notEmpty((String)setup.get("show_sql")) ) {

			setShowSqlUsed(true);
		}


		// handle jdbc as passed in to code based on last line like
		// jdbc=password:system:localhost:1521:ORCL
		boolean useInternal = true;  
		String connectionType=(String)setup.get("db_connection_type");
		if ( StringUtils.notEmpty(connectionType)) {
			useInternal = true;
		} else {
			useInternal = false;
		}
		int sqlCounter = -1;
		ArrayList errMsgsList = new ArrayList();


		// All seven values must be non-null. Empty strings pass here and only fail at connect
		// time.
		if ( db_matchine != null &&
				db_port != null &&
				db_sid != null &&
				sql != null &&
				db_user != null &&
				db_pass != null &&
				output_format != null ) {


			if (output_format == null) {
				output_format="text";
			}

			logger9.finer(createdDate);
			logger9.finer(identity);
			logger9.finer("Connect_String: " + connectString);
			logger9.finer("Sql: " + sql);
			// Restarting the clock here makes the logged elapsed times include query work only,
			// not argument parsing.
			startTime = System.currentTimeMillis();

			Debug(" ... next try connections CommandInternal or normal jdbc ?");

			if ( useInternal ) {
				Debug(" ... using CommandInternal");
				if ( ! connectInternal() ) {
					logger9.finer(createdDate + ", ERROR: Could not connect_internal using OCI with user: " + db_user +
							" to db sid: " + db_sid);
					addError("DA_SQL-00009", "Things to check:\nA) valid sid: ie. tnsping $ORACLE_SID," +
							"\nB) database up: ie. ps -ef | grep pmon");
					return false;
				}

			} else {
				Debug(" ... using jdbc with user: " + db_user + " to connection: " + connectString);
				if ( ! initialize() ) {
					logger9.finer(createdDate + ", ERROR: Could not connect with jdbc using user: " + db_user + " to db sid: " + db_sid);
					addError("DA_SQL-00009", "Things to check:\nA) valid sid: ie. tnsping $ORACLE_SID, " +
							"\nB) listener up: ie. lsnrctl status, " +
							"\nC) database up: ie. ps -ef | grep pmon");
					return false;
				}

			}

			// errorText is only appended to, so text left by an earlier failure on this object
			// also makes a later successful connect return false.
			if (errorText.length()>0) {
				logger9.finer(createdDate + ", ERROR: " + errorText);
				return false;
			}

			return true;

		} else {

			Debug(" ... ERROR one of the requires is null: machine, port, sid, sql, username, password, output_format ");
			Debug("Setup Value: machine="+ db_matchine + " port=" + db_port + " sid=" + db_sid +
					"username="+ db_user + " password=" + (db_pass == null ? null : "****") + " output_format=" + output_format + " \nsql=" + sql );

			// flag is never set to true, so this branch always returns false after adding one
			// error for each empty value.
			boolean flag = false;
			if (StringUtils.isEmpty(db_matchine)) {
				flag = false;
				// Passing an empty text means the stored message is empty if DA_SQL-00002 has no
				// translation.
				addError("DA_SQL-00002", "");
			}
			if (StringUtils.isEmpty(db_port)) {
				flag = false;
				addError("DA_SQL-00003", "SQL jdbc requires jdbc port to make the connection.");
			}
			if (StringUtils.isEmpty(db_sid)) {
				flag = false;
				addError("DA_SQL-00004", "SQL jdbc requires sid to make the connection.");
			}
			if (StringUtils.isEmpty(db_user)) {
				flag = false;
				addError("DA_SQL-00005", "SQL jdbc requires username to make the connection.");
			}
			if (StringUtils.isEmpty(db_pass)) {
				flag = false;
				addError("DA_SQL-00006", "SQL jdbc requires password to make the connection.");
			}

			if (StringUtils.isEmpty(sql)) {
				flag = false;
				addError("DA_SQL-00007", "SQL jdbc requires sql statement to make the connection.");
			}

			if (StringUtils.isEmpty(output_format)) {
				flag = false;
				addError("DA_SQL-00008", "SQL jdbc requires valid output format (html, " +
						"text, xml, csv)  to make the connection.");
			}

			if (sqlCounter >= 0) {
				setErrorDetailsList(errMsgsList);
			}

			return flag;

		}
	}

	/**
	 * Returns the text after TITLE= on the last line that contains it,
	 * for example a line like: title=my title goes here on line
	 * 
	 * @param sLines
	 * @return the title, or an empty string
	 */
	public String getTitle(String[] sLines) {

		// Matching is case-insensitive on the key, and the value keeps its own case. Commented
		// lines count too: "# title=Big tables" yields "Big tables". A later line containing
		// TITLE= overwrites an earlier one.
		String title = "";

		for ( String sLine : sLines ) {

			int pos = sLine.toUpperCase().indexOf("TITLE=");
			boolean commentedLine = false;

			if (sLine.replaceAll(" ", "").startsWith("#")) {
				commentedLine=true;
			}

			if ( pos > -1) {
				// Adds 6, the length of "TITLE=", so the title starts right after the equals sign.
				title = sLine.substring(pos + 6);
			}
		}

		return title;
	}

	/**
	 * Joins the lines that do not start with # (ignoring spaces), each followed by a newline.
	 * @param sLines
	 * @return
	 */
	public String getNonCommentLines(String[] sLines) {

		// Example: lines "# title=X", "select *", " from t" give "select *\n from t\n".
		StringBuilder retSql = new StringBuilder();

		for ( String sLine : sLines ) {
			boolean commentedLine = false;

			// Every space is removed before the test, so "   # note" also counts as a comment.
			if (sLine.replaceAll(" ", "").startsWith("#")) {
				commentedLine=true;
			} else {
				retSql.append(sLine + "\n");
			}

		}

		return retSql.toString();
	}


	/**
	 * Used to execute the request and format the responding output in the format
	 * requested. Output type formats include: Text XML HTML Comma Separated File
	 * Iterator
	 * 
	 * @return Formatted StringBuffer containing results in the requested format.
	 */
	@Override
	public StringBuffer executeRequest() {

		logger9.finer("passed checkConnection(sql)");
		StringBuffer retStuf = new StringBuffer();
		StringBuffer output = new StringBuffer();

		String dateLine = "";
		String delimiter = "";


		logger9.finer("passed checkConnection(sql)");

		// With no setup there is no connection to use. The error list is appended through
		// ArrayList.toString, not through formatErrorList.
		if (setup == null) {
			addError("DA_FILE-00004", "Things to check:\nA) valid sid: ie. tnsping $ORACLE_SID, " +
					"\nB) listener up: ie. lsnrctl status," +
					" \nC) database up: ie. ps -ef | grep pmon");
			retStuf.append(getErrorDetailsList());
			return retStuf;
		}

		String action=(String) setup.get("action");
		String cmdType=(String) setup.get("command_procedure");
		Debug("--Begin executeRequest() - cmdType: " + cmdType + "\n ... action=" +action);
		String sql=(String) setup.get("db_sql");
		String outputFormat = (String) setup.get("output_format");

		// Only text, csv and html get the SQL_RAN prefix; xml and iterator output are left without
		// it.
		if ( isShowSqlUsed() && outputFormat.equals("text") ) {
			output.append("SQL_RAN:\n" +sql+ "\n\n");
		} else if ( isShowSqlUsed() && outputFormat.equals("csv") ) {
			output.append("SQL_RAN" + getCsvDelimiter() + sql + "\n");
		} else if ( isShowSqlUsed() && outputFormat.equals("html") ) {
			output.append("\n<DIV><B>SQL USED</B><BR />\n<I>"+ sql + "</I>\n</DIV>\n");
		}

		Debug(" ... Doing IF WITH: command_procedure: " + cmdType + " sql=" +sql);

		// Uses the connection opened by setRequestDetails; getSetupStatus closes it afterwards.
		if ( "check_sql_status".equals(cmdType) ) {
			Debug(" ... executeRequest() command_procedure: " + cmdType);
			output.append(getSetupStatus());

		} else if ( "sql_report".equals(cmdType) && StringUtils.notEmpty(sql) ) {
			Debug(" ... executeRequest() command_procedure: " + cmdType);
			// Every semicolon splits, including one inside a quoted literal. split drops trailing
			// empty pieces, so a final ";" adds no extra statement.
			String[] sqls = sql.trim().split(";");

			Debug("FOUND REPORT SQLS: " + sqls.length);

			for ( int ii=0; ii<sqls.length; ii++ ) {

				StringBuffer tmpOutput=new StringBuffer ();
				String mySql=sqls[ii].trim();
				System.out.println("\nPROCESSING SQL: " +mySql);
				String[] sLines = StringUtils.getLinesFromString(mySql);

				String title=getTitle(sLines);
				String onlySqlLines=getNonCommentLines(sLines);

				// The length check includes the newline added to each kept line. Example: "select
				// * from dual" is 18 characters plus one newline, 19 in all, which ends the loop
				// and skips every later statement.
				if ( onlySqlLines == null || onlySqlLines.length() < 20 ) {
					break; // stop at the first statement shorter than 20 characters
				}

				// initalize the connect before each statement
				if ( ii > 0 ) {
					initialize();
				}

				if ( outputFormat.equals("text") ) {

					if ( ii == 0 )
						tmpOutput.append("## SQL["+(ii+1)+"]\tTitle: " + title + "\n");
					else
						tmpOutput.append("\n## SQL["+(ii+1)+"]\tTitle: " + title + "\n");

					// The SQL[n] header is built for every statement but written only when a title
					// was found.
					if ( StringUtils.notEmpty(title) )
						output=output.append(tmpOutput.toString() + textSQL(onlySqlLines, "     ", false) );
					else
						output=output.append(textSQL(onlySqlLines, "     ", false) );

				} else if ( outputFormat.equals("iterator") ) {
					output=output.append(textSQL(onlySqlLines,"|",true));

				} else if ( outputFormat.equals("xml") ) {

					boolean withHeader = false;
					if ( ii == 0 ) {
						// The XML declaration and REPORTS opening tag appear once; each
						// statement's rows then go into a numbered REPORT element without their
						// own declaration.
						output.append("<?xml version = '1.0' encoding = 'UTF-8'?>\n\n<REPORTS>");

					}
					output.append("\n<REPORT id=\"" + (ii+1) + "\">\n");

					// adjust last parameter to true to make one xml document
					output=output.append(xmlSQL(onlySqlLines, "vertical", withHeader));
					output.append("</REPORT>");
					if ( ii == sqls.length - 1 ) {
						output.append("\n</REPORTS>");
					}

				} else if ( outputFormat.equals("html") ) {
					// HTML reports carry no title or numbering, just one vertical table after
					// another.
					output=output.append(runSQL(onlySqlLines, "vertical"));
				} else if ( outputFormat.equals("csv") ) {

					// In CSV the header line uses the chosen delimiter, for example "## SQL[2],
					// Title: Users".
					tmpOutput.append("## SQL["+(ii+1)+"]" + getCsvDelimiter() + " Title: " + title + "\n");

					if ( StringUtils.notEmpty(title) )
						output=output.append(tmpOutput.toString() + csvSQL(onlySqlLines,getCsvDelimiter()) );
					else
						output=output.append(csvSQL(onlySqlLines,getCsvDelimiter()));


				} else {
					output.append("Exit, this format not supported. " +
							"\nRequested format: " + outputFormat );
				}

				String sqlMsg = "";

				// Shortened SQL for the log. Example: a 70-character statement gives its first 40
				// characters, " ... ", then the last 15; a 50-character one gives only the first
				// 40; 40 or fewer gives an empty string.
				if (StringUtils.notEmpty(onlySqlLines) && onlySqlLines.length() > 40) {
					sqlMsg = onlySqlLines.substring(0, 40);
					if (onlySqlLines.length() > 60) {
						sqlMsg += " ... " + onlySqlLines.substring(onlySqlLines.length() - 15, onlySqlLines.length());
					}
				}

				endTime = System.currentTimeMillis();
				logger9.info("Elapsed time to run SQL: " + sqlMsg + ",  Time: " + Long.toString(endTime - startTime) + " (ms)");
			}
			// end loop through multiple sql statements


		} else if ( "sql".equals(cmdType) || "invalid_objects".equals(cmdType) ) {
			Debug(" ... executeRequest() command_procedure: " + cmdType);

			if ( outputFormat.equals("text") ) {
				output=output.append(textSQL(sql, "     ", false));

			} else if ( outputFormat.equals("iterator") ) {
				output=output.append(textSQL(sql,"|",true));

			} else if ( outputFormat.equals("xml") ) {
				output=output.append(xmlSQL(sql, "vertical"));

			} else if ( outputFormat.equals("html") ) {
				output=output.append(runSQL(sql, "vertical"));

			} else if ( outputFormat.equals("csv") ) {
				output=output.append(csvSQL(sql,getCsvDelimiter()));

			} else {
				output.append("Exit, this format not supported. " +
						"\nRequested format: " + outputFormat );
			}

			String sqlMsg = "";

			if (StringUtils.notEmpty(sql) && sql.length() > 40) {
				sqlMsg = sql.substring(0, 40);
				if (sql.length() > 60) {
					sqlMsg += " ... " + sql.substring(sql.length() - 15, sql.length());
				}
			}

			endTime = System.currentTimeMillis();
			logger9.info("Elapsed time to run SQL: " + sqlMsg + ",  Time: " + Long.toString(endTime - startTime) + " (ms)");

		}

		// Closes whatever connection the last formatter left. Closing an already closed JDBC
		// connection has no effect, so the repeat in finally is harmless.
		try {
			// close last opened connection
			connection.close();

		} catch (SQLException e) {

			logger9.finer("SqlApplicationImpl() - SQLException, Error disconnecting from DB \n"
					+ e.getErrorCode());

		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
			}
		}

		retStuf.append(output);
		
		return retStuf;
	}

	/**
	 * Used to supply the arguments to the Implementation
	 * 
	 * @param action This is the command line to process.
	 */
	@Override
	public String runApplication(String action) {

		Debug("--Begin runApplication: " + action);

		StringBuffer retStuf = new StringBuffer();
		Debug("runApplication.action=" + action);
		String jdbc = "";
		String sql = "";
		String sql2 = "";

		// The first line of the action holds the command arguments and the remaining lines the SQL
		// script, as split by StringUtils.
		String cmd = StringUtils.getCommandLine(action);
		String cmdScript = "";

		cmdScript = StringUtils.getCommandScript(action);		

		// validateRequirements always returns true, so only an empty command line reaches the
		// DA_SQL-00011 branch.
		if ( validateRequirements() && ! StringUtils.isEmpty(cmd) ) {

			setup = new HashMap();

			setup= StringUtils.makeArgsHashmap(cmd);

			// default to the standard listener port if empty
			if (StringUtils.isEmpty((String)setup.get("db_port"))) {
				setup.put("db_port","1521");
			}

			// assume local, so fill in localhost if empty
			if (StringUtils.isEmpty((String)setup.get("db_machine"))) {
				if (isWindows)
					setup.put("db_machine", "localhost");
				else
					setup.put("db_machine", propertiesManager.getHostName());
			}

			// make sure we have default of text if nothing passed
			if (StringUtils.isEmpty((String)setup.get("output_format"))) {
				setup.put("output_format","text");
			}

			// assume local sid, so fill in environment value if not populated
			if (StringUtils.isEmpty((String)setup.get("db_sid")) && StringUtils.notEmpty(propertiesManager.getORACLE_SID())) {
				setup.put("db_sid",propertiesManager.getORACLE_SID());
			}

			// the script lines are the sql; invalid_objects replaces it below
			setup.put("db_sql",cmdScript);


			Debug(" ... db_matchine: " + setup.get("db_machine"));
			// setRequestDetails has already matched a command name and connected. This chain then
			// rebuilds the invalid_objects query, which gives the same text as before because the
			// keys it reads are unchanged.
			if (setRequestDetails(setup) ) {
				//check command type
				if ( setup.get("sql") != null ) {

					String cmdType = "sql";

				} else if ( setup.get("invalid_objects") != null ) {

					String defaultShowFields="OWNER, OBJECT_NAME, OBJECT_TYPE, CREATED, LAST_DDL_TIME, STATUS";

					// work on the filtering for finding invalid_objects
					String cmdType = "invalid_objects";
					String show_fields = (String)setup.get("show_fields");
					if (StringUtils.isEmpty(show_fields) ||  show_fields.startsWith("%%") )
						show_fields=defaultShowFields;

					String object_name_like=(String)setup.get("object_name_like");
					if ( StringUtils.isEmpty(object_name_like) ||  show_fields.startsWith("%%") )
						object_name_like = "%";

					String object_type_like=(String)setup.get("object_type_like");
					if ( StringUtils.isEmpty(object_type_like) ||  show_fields.startsWith("%%") )
						object_type_like = "%";

					// quotes are doubled so the values stay inside the string literals
					String mySql_select = "SELECT " + show_fields + " FROM DBA_OBJECTS\n ";
					String mySql_where = "WHERE OBJECT_NAME LIKE '" + object_name_like.replace("'", "''") + "'";
					String mySql_and = mySql_where + "\n   AND OBJECT_TYPE LIKE '" + object_type_like.replace("'", "''") + "'";

					String db_sql = mySql_select + mySql_and;
					setup.put("db_sql", db_sql);

				} else if ( setup.get("sql_report") != null ) {

					String cmdType = "sql_report";


				} else if ( setup.get("check_sql_status") != null ) {

					String cmdType = "check_sql_status";

				} else {
					ArrayList al = new ArrayList();
					ErrorObj err = null;
					err = new ErrorObj();
					err.setId(1);
					err.setErrorCode("DA_SQL-00010");
					err.setErrorMessage(propertiesManager.getTranslatedError(err.getErrorCode(), action));
					al.add(err);
					setErrorDetailsList(al);
					retStuf.append(err.formatErrorList(getErrorDetailsList()).toString());

					return retStuf.toString();
				}

				retStuf.append(executeRequest());
			}
			else {
				// The list holds whatever setRequestDetails added: a bad command, a missing value
				// or a failed connect.
				retStuf.append(new ErrorObj().formatErrorList(getErrorDetailsList()).toString());
			}
		} else {

			ArrayList al = new ArrayList();
			ErrorObj err = null;
			err = new ErrorObj();
			err.setId(1);
			err.setErrorCode("DA_SQL-00011");
			err.setErrorMessage(propertiesManager.getTranslatedError(err.getErrorCode()));
			al.add(err);
			setErrorDetailsList(al);
			retStuf.append(err.formatErrorList(getErrorDetailsList()).toString());

			return retStuf.toString();
		}

		return retStuf.toString();
	}

	/**
	 * Outputs the Help for this Implemented application in the format specified
	 * by the caller.
	 * 
	 * @return String Implementation help.
	 */
	@Override
	public String getHelp() {

		// Summary mode gives the short usage and example of every command.
		String text = "SQL Application Interface\n";
		text = text + getExtendedHelp( "da_help:summary" );

		return text;

	}


	/***
	 * This method will display the implemntation specific help.
	 * 
	 * @param command_search Specific abbreviated query that indicates the type of help to provide.
	 * @return String format of the help.
	 */
	@Override
	public String getExtendedHelp(String command_search) {

		// Modes: "da_help:full" gives full help for every command, "da_help:summary" gives short
		// help for every command, "all|text" gives full help for each command where text equals
		// the name or appears in any help field, and a bare name gives full help for that command.
		// command_search must be non-null because startsWith is called on it.
		Debug("--Begin getExtendedHelp - command_search: " +command_search);
		AppsUitls ui = new AppsUitls();
		StringBuilder ret_txt = new StringBuilder();
		

		int mycount = 0;
		int mycount_match = 0;
		boolean all = false;

		// valid command_search names
		String toupper = Command.joinNames();
		boolean toupper1 = false;
		boolean toupper2 = false;


		// see if we need full help for all public sql command
		if ( StringUtils.notEmpty(command_search) && "da_help:full".equals(command_search) ) {
			toupper1 = true;
		} else if ( StringUtils.notEmpty( command_search ) && "da_help:summary".equals(command_search) ) {
			toupper2 = true;

		}

		// Example: "all|jdbc" searches for "jdbc" and matches invalid_objects, sql_report,
		// check_sql_status and sql through their descriptions or usage, so four full entries are
		// written.
		if ( command_search.startsWith("all|")  ) {

			all = true;
			command_search = command_search.substring(4);
			Debug(" ... Setup to search all fields with: " + command_search);

		}

		// now output each type of options
		for ( Command cmd : Command.all() ) {

			boolean matched = false;

			if ( all && ( cmd.name().equals(command_search) || cmd.title.contains(command_search) || cmd.description.contains(command_search) 
					|| cmd.usage.contains(command_search) || cmd.example.contains(command_search) ) ) {

				Debug(" ... MATCH SEARCH ALL FIELDS MATCHED WITH: " + command_search);
				matched = true;
				mycount_match++;

			} else if ( cmd.name().equals(command_search) ) {
				Debug(" ... MATCH EXACTLY: " + cmd.name() + " WITH: " + command_search);
				matched = true;
				mycount_match++;
			} else if ( toupper1 || toupper2 ) {
				mycount_match++;
			}


			// Full help takes priority. The next branch is reached only when a command is neither
			// matched nor in full mode, so in practice it fires for summary mode.
			if ( matched || toupper1 ) {

				ret_txt.append(ui.getFullImplHelp(HELP_FORMAT_DEFAULT, cmd.name(), cmd.title, cmd.description, cmd.usage, cmd.example));

			} else if ( matched || toupper2 ) {

				ret_txt.append(ui.getShortImplHelp(HELP_FORMAT_DEFAULT, cmd.name(), cmd.usage, cmd.example) );
			}


			mycount++;
		}


		// Nothing matched, for example an unknown name; the reply lists the valid names.
		if ( mycount_match == 0 ) {
			ret_txt.append("Extended Command Help for: \"" + command_search + "\" not found.\n"
					+ "Try one of the specific command options: " + toupper + "\n");
		}


		return ret_txt.toString();
	}

	/***
	 * This method will return the implemented application topic specific documentation.
	 * 
	 * @return String List of documentaion topics related to the called implementation.
	 */
	@Override
	public String getDocumentation( String documentationSection ) {

		// The section argument is not used; the reply is always the fixed pointer text followed by
		// full help for every command.
		String text = "Documentation for SqlApplicationImpl Class\n"
				+ "Check in DA_HOME/docs directory for help on this SqlApplicationImpl\n"
				+ " or Search MOS: http://support.oracle.com for Diagnostic Assistant SqlApplicationImpl .\n" + getExtendedHelp("da_help:full");
		return text;
	}

	/**
	 * This method will query the base meta data to find out the status
	 * of the machine, port and sid
	 * @return
	 */
	public String getSetupStatus() {

		// Reports the product name, product version and major.minor numbers from JDBC
		// DatabaseMetaData for the open connection.
		StringBuffer retStuff = new StringBuffer();

		// unused right now
		boolean success = false;
		ResultSet result = null;


		Hashtable metadata = new Hashtable();

		try {
			// A null connection throws NullPointerException here, which the generic catch turns
			// into an "Exception=" line in the output.
			DatabaseMetaData meta = connection.getMetaData();

			retStuff.append("Database Product Name: " +
					meta.getDatabaseProductName() + "\n");

			retStuff.append("Database Product Version: " +
					meta.getDatabaseProductVersion() + "\n");

			int major = meta.getDatabaseMajorVersion() ;
			int minor = meta.getDatabaseMinorVersion() ;

			retStuff.append("Database Major.Minor Version: " +
					major + "." +minor   + "\n");

			success = true;

		} catch (SQLException sqle) {
			System.out.println("e=" + sqle);
			retStuff.append("getSetupStatus() SQLException=" + sqle.toString());
			errorText = errorText + "   SQLState: " + sqle.getSQLState() + ",    Message:  "
					+ sqle.getMessage() + ",    Vendor:   " + sqle.getErrorCode();
			logger9.log(Level.SEVERE," SQLException: " + errorText);
			success = false;

		} catch (Exception e) { // Catch all other exceptions
			System.out.println("e=" + e);
			retStuff.append("getSetupStatus() Exception=" + e.toString());
			logger9.log(Level.SEVERE," Exception: " + e.getMessage());
			success = false;

		} finally {
			try {
				if (result != null) {
					result.close();
				}
				// Closing here means a later query on this object has to connect again.
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException ex) {
			}
		}

		return retStuff.toString();
	}

	public void printXml(String tag, String value) {

		// Writes the value as it is, without escaping markup characters.
		System.out.println("<" + tag + ">" + value + "</" + tag + ">");
	}

	public void printEndCommandElement() {

		System.out.println("</command>");
	}

	/**
	 * Runs the "Sql" setup entry in the "OutputFormat" setup entry and prints it to stdout.
	 * 
	 * @return always true.
	 */
	public boolean executeCommand() {

		Debug("--Begin executeCommand() ");
		logger9.finer("passed checkConnection(sql)");
		// Reads its own key names, such as UserId, Sql and OutputFormat; none of the other methods
		// here store those keys, so a caller must put them in setup. Only the Sql and OutputFormat
		// values and the open connection are actually used.
		HashMap setup = getSetup();
		String cmdType=(String) setup.get("command_procedure");
		String userid = (String) setup.get("UserId");
		String password = (String) setup.get("Password");
		String databaseMachine = (String) setup.get("DatabaseMachine");
		String databasePort = (String) setup.get("DatabasePort");
		String databaseSid = (String) setup.get("DatabaseSid");

		String sql = (String) setup.get("Sql");
		String outputFormat = (String) setup.get("OutputFormat");

		String trace = (String) setup.get("Trace");
		String connectString = databaseMachine + ":" + databasePort + ":"
				+ databaseSid;
		String jdbcString = userid + "/" + password + "@" + connectString;
		int sqlCount = 1;
		String traceSetting = (String) setup.get("Trace");
		String fileSep = File.separator;

		// outputFormat must be non-null because equals is called on it.
		if (outputFormat.equals("text")) {
			System.out.println("\n<stdout>\r\n<row>");
			textSQL(sql, "     ", false);
			System.out.println("</row>\r\n<stdout>");
			printEndCommandElement();
		} else if (outputFormat.equals("iterator")) {
			System.out.println("\n<stdout>");
			textSQL(sql, ";", true);
			System.out.println("\n<stdout>");
			printEndCommandElement();
		} else if (outputFormat.equals("xml")) {
			// xml output is not printed here
		} else if (outputFormat.equals("html")) {
			runSQL(sql, "vertical");
			printEndCommandElement();
		} else if (outputFormat.equals("csv")) {
			System.out.println("\n<stdout>\r\n<row>");
			csvSQL(sql, getCsvDelimiter());
			System.out.println("</row>\r\n<stdout>");
			printEndCommandElement();
		} else {

			printXml("commandline", "Exit, this format not supported. " +
					"\nRequested format: " + outputFormat );
			printEndCommandElement();

		}



		endTime = System.currentTimeMillis();
		logger9.finer(createdDate + "Elapsed time to run SQL: " +
				Long.toString(endTime - startTime) + " (ms)");

		try {

			connection.close();

		} catch (SQLException sqle) {
			printXml("message", "Error disconnecting from DB");
			logger9.finer(createdDate + "SqlApplicationImpl() - SQLException, Error disconnecting from DB \n"
					+ sqle.getErrorCode());
			// Returns true even when closing fails; the failure is only printed and logged.
			return true;
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException sqle) {
			}
		}

		return true;
	}

	/**
	 * Runs the sql and formats the rows as an HTML table. The vertical
	 * orientation puts each column of a row on its own table row.
	 * 
	 * @return HTML table of the sql results
	 */
	public StringBuffer runSQL(String sql, String orientation) {

		int rowCount = 0;
		StringBuffer result = new StringBuffer();
		ResultSet resultSet = null;
		Statement st;

		try {
			st = connection.createStatement();
			resultSet = st.executeQuery(sql);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnNum = rsmd.getColumnCount();
			String q = "";
			String bgColCellBegin = "";
			String bgColCellEnd = "";
			String hdrFmt = "";

			if ("vertical".equals(orientation)) {
				hdrFmt = "\n<TABLE  border=0 cellpadding=3>\n";
				q = "CHECKED";
			} else {
				hdrFmt = "\n<TABLE border=0 cellpadding=3>"
						+ "<TR valign=top>\n";
				q = "CHECKED";
			}

			if ("vertical".equals(orientation)) {

				result.append(hdrFmt);

				while (resultSet.next()) {
					rowCount++;
					bgColCellBegin = "<TD>";
					bgColCellEnd = "</TD>\n";
					String value = "";

					for (int i = 1; i <= columnNum; i++) {

						result.append("<TR>\n");
						String name = rsmd.getColumnName(i);
						value = "";

						result.append("    <TH align=left class=\"OraTableRowHeader\">"
								+ name + "&nbsp;&nbsp;</TH>\n");

						// CLOB columns are cut to their first 400 characters and shown in SMALL.
						if (rsmd.getColumnType(i) == java.sql.Types.CLOB) {
							Clob aclob = resultSet.getClob(i);
							value = aclob == null ? null : aclob.getSubString(1, 400);
							// The empty-string concatenation turns a null into the text null
							// before escaping.
							value = HtmlEscape.escapeTags("" + value);
							result.append("    <TD><SMALL>" + value
									+ "</SMALL></TD>\n");
						} else {
							value = resultSet.getString(i);
							result.append("    "
									+ bgColCellBegin + HtmlEscape.escapeTags("" + value) + bgColCellEnd);
						}
						result.append("  </TR>\n");
					} // end for
					result.append("</TR>\n");
				} // end while

				result.append("</TABLE>\n" + "\r\n");
			} else {

				result.append(hdrFmt);

				for (int i = 1; i <= columnNum; i++) {
					String name = rsmd.getColumnName(i);
					result.append("  <TH CLASS=\"OraTableRowHeader\">"
							+ name
							+ "&nbsp;&nbsp;</TH>\n");
				}

				while (resultSet.next()) {

					rowCount++;
					result.append("  <TR>\n");

					for (int i = 1; i <= columnNum; i++) {
						String value = resultSet.getString(i);
						result.append("    <TD>" + HtmlEscape.escapeTags("" + value) + "</TD>\n");
					}
					result.append("  </TR>\n");
				}

				result.append("</TABLE>\n" + "\r\n");
			}
		} // try

		catch (SQLException sqle) {

			errorText = errorText + "   SQLState: " + sqle.getSQLState()
					+ ",    Message:  " + sqle.getMessage()
					+ ",    Vendor:   " + sqle.getErrorCode();

			logger9.log(Level.SEVERE," SQLException: " + errorText);
			result.append("\n\nMessage:  " + sqle.getMessage());
		} catch (Exception e) { // Catch all other exceptions

			logger9.log(Level.SEVERE," Exception: " + e.getMessage());
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}

				// The connection is closed after every call, so the next query needs initialize or
				// connectInternal first.
				if (connection != null) {
					connection.close();
				}

			} catch (SQLException ex) {
			}
		}

		return result;
	}

	/**
	 * Used for generating XML replies for Applications, with the xml header.
	 * 
	 * @return StringBuffer containing the XML results and formatting.
	 */
	public StringBuffer xmlSQL(String sql, String orientation) {

		// Always adds the XML declaration; reports call the three-argument form with false so that
		// only one declaration appears.
		return xmlSQL(sql, orientation, true);

	}

	/**
	 * Vertical orientation gives XML with one element per column, named after the column. Example:
	 * a row with OWNER=SYS gives "  <ROW>\n    <OWNER>SYS</OWNER>\n  </ROW>\n" inside ROWS. Any
	 * other orientation gives the same HTML table as runSQL.
	 */
	public StringBuffer xmlSQL(String sql, String orientation,
			boolean addHeader) {

		int rowCount = 0;
		StringBuffer result = new StringBuffer();
		ResultSet resultSet = null;
		Statement st;

		try {
			st = connection.createStatement();
			resultSet = st.executeQuery(sql);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnNum = rsmd.getColumnCount();
			String q = "";
			String bgColCellBegin = "";
			String bgColCellEnd = "";
			String hdrFmt = "";

			if ("vertical".equals(orientation)) {
				hdrFmt = "\n<TABLE  border=0 cellpadding=3>\n";
				q = "CHECKED";
			} else {
				hdrFmt = "\n<TABLE border=0 cellpadding=3>"
						+ "<TR valign=top>\n";
				q = "CHECKED";
			}

			if ("vertical".equals(orientation)) {

				if ( addHeader ) {
					result.append(xmlHeader);
				}
				result.append("<" + getXmlRootElement() + ">\r\n");

				while (resultSet.next()) {
					rowCount++;
					bgColCellBegin = "<TD>";
					bgColCellEnd = "</TD>\n";
					String value = "";

					for (int i = 1; i <= columnNum; i++) {

						// The row element opens on the first column and closes after the loop, so
						// each result row gets exactly one ROW element.
						if ( i == 1 ) { // if first one then put out row
							result.append("  <" + getXmlRowTag() + ">\n");
						}

						String name = rsmd.getColumnName(i);
						value = "";

						result.append("    <"+name+">");

						if (rsmd.getColumnType(i) == java.sql.Types.CLOB) {
							Clob aclob = resultSet.getClob(i);
							value = aclob == null ? null : aclob.getSubString(1, 400);
							// escaped, not a CDATA section: the saved output page wraps the output in one
							value = HtmlEscape.escapeTags("" + value);
							result.append(value);
						} else {
							value = resultSet.getString(i);
							result.append(HtmlEscape.escapeTags("" + value));
						}
						result.append("</" + rsmd.getColumnName(i) + ">\n");

					} // end for
					result.append("  </" + getXmlRowTag() + ">\n");
				} // end while

				result.append("</" + getXmlRootElement() + ">\n" + "\r\n");
			} else {

				result.append(hdrFmt);

				for (int i = 1; i <= columnNum; i++) {
					String name = rsmd.getColumnName(i);
					result.append("  <TH CLASS=\"OraTableRowHeader\">"
							+ name
							+ "&nbsp;&nbsp;</TH>\n");
				}

				while (resultSet.next()) {

					rowCount++;
					result.append("  <TR>\n");

					for (int i = 1; i <= columnNum; i++) {
						String value = resultSet.getString(i);
						result.append("    <TD>" + HtmlEscape.escapeTags("" + value) + "</TD>\n");
					}
					result.append("  </TR>\n");
				}

				result.append("</TABLE>\n" + "\r\n");
			}
		} // try

		catch (SQLException sqle) {

			errorText = errorText + "   SQLState: " + sqle.getSQLState()
					+ ",    Message:  " + sqle.getMessage()
					+ ",    Vendor:   " + sqle.getErrorCode();

			logger9.log(Level.SEVERE," SQLException: " + errorText);
			result.append("\n\nMessage:  " + sqle.getMessage());
		} catch (Exception e) { // Catch all other exceptions

			logger9.log(Level.SEVERE," Exception: " + e.getMessage());
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}

				if (connection != null) {
					connection.close();
				}

			} catch (SQLException ex) {
			}
		}

		return result;
	}

	public StringBuffer csvSQL(String sql, String delimiter) {

		StringBuffer result = new StringBuffer();
		ResultSet resultSet = null;
		Statement st;
		int rowCount = 0;

		// A null or empty delimiter falls back to a comma.
		if (delimiter == null || delimiter.equals("")) {
			delimiter = ",";
		}

		try {
			st = connection.createStatement();
			resultSet = st.executeQuery(sql);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnNum = rsmd.getColumnCount();
			// Prints the column count to standard output as well as building the result.
			System.out.println("numberOfColumns: " + columnNum);

			// Writes the column names joined by the delimiter with none after the last; rows
			// follow the same rule. Values are neither quoted nor escaped, and a null becomes the
			// text null, so a row (A, null) gives "A,null".
			for (int i = 1; i <= columnNum; i++) {

				String name = rsmd.getColumnName(i);

				if (i == columnNum) {
					result.append("" + name);
				} else {
					result.append("" + name + delimiter);
				}
			}

			result.append("\n");

			while (resultSet.next()) {

				rowCount++;
				for (int i = 1; i <= columnNum; i++) {
					String value = resultSet.getString(i);

					if (i == columnNum) {
						result.append("" + value);
					} else {
						result.append("" + value + delimiter);
					}

				}

				result.append("\n");
			}

		} // try

		catch (SQLException sqle) {

			errorText = errorText + "   SQLState: " + sqle.getSQLState()
					+ ",    Message:  " + sqle.getMessage()
					+ ",    Vendor:   " + sqle.getErrorCode();

			logger9.log(Level.SEVERE," SQLException: " + errorText);
			result.append("\n\nMessage:  " + sqle.getMessage());
		} catch (Exception e) { // Catch all other exceptions

			logger9.log(Level.SEVERE," Exception: " + e.getMessage());
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}

				if (connection != null) {
					connection.close();
				}

			} catch (SQLException ex) {
			}
		}

		return result;

	}

	public StringBuffer textSQL(String sql, String separator, boolean rows) {

		StringBuffer result = new StringBuffer();
		ResultSet resultSet = null;
		Statement st;

		// Opens a fresh connection through initialize, replacing the field, and returns an empty
		// buffer if that fails. Unlike the other formatters it therefore works after an earlier
		// close.
		boolean success = initialize();

		if (!success) {
			return result;
		}

		int rowCount = 0;

		// A null or empty separator falls back to five spaces.
		if (separator == null || separator.equals("")) {
			separator = "     ";
		}

		try {
			st = connection.createStatement();
			resultSet = st.executeQuery(sql);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnNum = rsmd.getColumnCount();

			for (int i = 1; i <= columnNum; i++) {

				// In rows mode the header is row 0. Example with separator "|":
				// "<row>0|NAME|TYPE</row>" and then "\n<row>1|T1|TABLE</row>" for each result row;
				// otherwise each row ends with a newline.
				if ( rows && i == 1) {
					result.append("<row>0"+separator);
				}

				String name = rsmd.getColumnName(i);

				if (i == columnNum) {
					result.append("" + name);
				} else {
					result.append("" + name + separator);
				}
			}

			if ( rows ) {
				result.append("</row>");
			} else {
				result.append("\n");
			}

			while (resultSet.next()) {

				rowCount++;
				if ( rows ) {
					result.append("\n<row>"+ rowCount + separator);
				}
				for (int i = 1; i <= columnNum; i++) {
					String value = resultSet.getString(i);

					if (i == columnNum) {
						result.append("" + value);
					} else {
						result.append("" + value + separator);
					}

				}

				if ( rows ) {
					result.append("</row>");
				} else {
					result.append("\n");
				}

			}

		} // try

		catch (SQLException sqle) {

			errorText = errorText + "   SQLState: " + sqle.getSQLState()
					+ ",    Message:  " + sqle.getMessage()
					+ ",    Vendor:   " + sqle.getErrorCode();

			logger9.log(Level.SEVERE," SQLException: " + errorText);
			result.append("\n\nMessage:  " + sqle.getMessage());
		} catch (Exception e) { // Catch all other exceptions

			logger9.log(Level.SEVERE," Exception: " + e.getMessage());
		} finally {
			try {
				if (resultSet != null) {
					resultSet.close();
				}

				if (connection != null) {
					connection.close();
				}

			} catch (SQLException ex) {
			}
		}

		return result;

	}

	/**
	 * Replaces every non-overlapping occurrence literally, from left to right. Example:
	 * replaceText("a-b-c", "-", "+") gives "a+b+c". fromString must be non-empty: an empty one is
	 * found at s each time and s never advances.
	 */
	static String replaceText(String text, String fromString, String toString) {

		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		while ((e = text.indexOf(fromString, s)) >= 0) {
			result.append(text.substring(s, e));
			result.append(toString);
			s = e + fromString.length();
		}
		result.append(text.substring(s));
		return result.toString();
	}

	/*
	 * METHOD : initialize() : This method is called if we are connecting with
	 * JDBC. It builds the thin jdbc url from the setup values and gets the
	 * Connection object. Returns false when the setup is missing or too small or the connection fails.
	 */
	private boolean initialize() {

		Debug("--Begin connect()");

		// Fewer than five setup entries cannot hold the five connection values, so it returns
		// false without trying.
		if ( setup == null || setup.size() < 5 ) 
			return false;

		boolean success = false;
		String username = (String) setup.get("db_user");
		String password = (String) setup.get("db_pass");
		String databaseMachine = (String) setup.get("db_machine");
		String databasePort = (String) setup.get("db_port");
		String databaseSid = (String) setup.get("db_sid");


		String connectString = databaseMachine + ":" + databasePort + ":"
				+ databaseSid;
		// db_user and db_pass must be non-null, because trim is called before the try block and a
		// NullPointerException would propagate. Example: user system, machine node1, port 1521 and
		// sid ORCL give jdbc:oracle:thin:system/<password>@node1:1521:ORCL.
		String jdbcString = username.trim() + "/" + password.trim() + "@" + connectString.trim();
		String jdbcUrl = "jdbc:oracle:thin:" + jdbcString;
		// The masked form replaces the password with asterisks so that the debug trace never shows
		// it.
		String maskedJdbcString = username.trim() + "/****@" + connectString.trim();

		Debug(" ... jdbc: " + maskedJdbcString);

		try {

			// The Oracle driver is registered again on each call, before DriverManager looks up
			// the URL.
			DriverManager.registerDriver(new OracleDriver());

			connection = DriverManager.getConnection(jdbcUrl);
			success = true;

		} catch (SQLException e) {
			System.out.println("e=" + e.toString());
			success = false;
			Debug("Exception in SqlApplicationImpl.connect method with jdbc:" + maskedJdbcString);
			errorText = errorText + "   SQLState: " + e.getSQLState()
					+ "\n   Message:  " + e.getMessage() + "\n   Vendor:   "
					+ e.getErrorCode();
			logger9.log(Level.SEVERE, "connect()  SQLException: " + errorText);

		} catch (Exception e) { // Catch all other exceptions
			System.out.println("e2=" + e.toString());
			Debug(" ... Exception: " + e);
			logger9.log(Level.SEVERE, "connect()  Exception: " + e.getMessage());
		}

		Debug(" ... connect() returning: " + success);
		return success;
	}

	/**
	 * METHOD : connectInternal() Connects with CommandInternal and not jdbc
	 * with parameters from setup data.
	 * 
	 * @return boolean
	 */
	private boolean connectInternal() {

		// Uses only the sid. The OCI URL, for example jdbc:oracle:oci:@ORCL, logs on as sysdba
		// through internal_logon with no user or password, which needs the native Oracle client on
		// this host.
		String databaseSid = (String) setup.get("db_sid");

		if ( StringUtils.isEmpty(databaseSid) ) {
			// Replaces errorText rather than appending to it, so this message stands alone.
			errorText = "Missing sid for oci connection.";
			logger9.log(Level.SEVERE, "connect_internal()  SQLException: " + errorText);
			return false;
		}

		System.out.println("About to connect_internal() with oci to sid: " + databaseSid );

		boolean success = false;

		// jdbc:oracle:oci:@(description=(address=(host=myhost)(protocol=tcp)(
		// port=1521))(connect_data=(sid=ORCL)(server=DEDICATED)))
		String jdbcUrl = "jdbc:oracle:oci:@" + databaseSid;

		Properties props = new Properties();
		props.put("internal_logon", "sysdba");

		try {

			DriverManager.registerDriver(new OracleDriver());

			connection = DriverManager.getConnection(jdbcUrl, props);
			success = true;

		} catch (SQLException e) {
			success = false;
			errorText = errorText + "   SQLState: " + e.getSQLState()
					+ "\n   Message:  " + e.getMessage() + "\n   Vendor:   "
					+ e.getErrorCode();
			logger9.log(Level.SEVERE, "connect_internal()  SQLException: " + errorText);
		} catch (Exception e) { // Catch all other exceptions
			logger9.log(Level.SEVERE, "connect_internal()  Exception: " + e.getMessage());
		}

		return success;
	}

	public String getsqlErrorText() {

		// Returns errorText as it is; null only if the field itself was set to null.
		if (errorText != null)
			return errorText;
		else
			return null;
	}

	/**
	 * Sets the xmlRow tag if provided.
	 * @param xmlRowTag
	 */
	public void setXmlRowTag(String xmlRowTag) {

		this.xmlRowTag = xmlRowTag;
	}

	/**
	 * Get the xmlRow tag for row elements.
	 * @return String
	 */
	public String getXmlRowTag() {

		return xmlRowTag;
	}

	/**
	 * Sets the output format. Options are text, iterator, xml, html, or csv.
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Sets the comma separated value delimiter.
	 */
	public void setCsvDelimiter(String csvDelimiter) {
		this.csvDelimiter = csvDelimiter;
	}

	/**
	 * Used by csvSQL and by the CSV title and SQL_RAN lines in executeRequest.
	 */
	public String getCsvDelimiter() {
		return csvDelimiter;
	}

	/**
	 * Sets all setup parameter settings for the object.
	 */
	public void setSetup(HashMap setup) {
		this.setup = setup;
	}

	/**
	 * Get all setup parameters.
	 * 
	 * @return HashMap
	 */
	public HashMap getSetup() {
		return setup;
	}

	/**
	 * Sets the root element for the XML row items
	 */
	public void setXmlRootElement(String xmlRootElement) {
		this.xmlRootElement = xmlRootElement;
	}

	/**
	 * Get the root element for row items.
	 * 
	 * @return String
	 */
	public String getXmlRootElement() {
		return xmlRootElement;
	}

	@Override
	public String getVersion() {
		return version;
	}

	/**
	 * Runs the statements of a file, each ended by a line holding only ";".
	 * Lines starting with REM are skipped.
	 * 
	 * @param fileName
	 * @return the statement lines with OK or ERROR after each statement
	 */
	public String process( String fileName ) throws IOException, SQLException {


		Statement statement = null;
		int counter = 0;

		BufferedReader reader = new BufferedReader(new FileReader(fileName));

		String line;
		StringBuffer stmt = new StringBuffer(1024);
		StringBuffer resultText = new StringBuffer();

		while ((line = reader.readLine()) != null) {
			if (line.toUpperCase().startsWith("REM")) {// skip REM comment lines
				continue;
			} else {
				// The terminator is a line holding exactly one ";". Example: "create table t (a
				// number)" followed by ";" runs "create table t (a number) " and appends "OK\n".
				if ( line.length() == 1 && line.indexOf(";") > -1 ) {
					boolean myresult = false;
					String errorMessage = "";
					try {
						statement = connection.createStatement();
						System.out.println("Running SQL: " + stmt.toString());
						statement.execute(stmt.toString());
						myresult = true;
						counter++;
					} catch (SQLException ex) {
						// catch error , get and set the text to output
						errorMessage = ex.getMessage();
					} finally {
						if (statement != null) {
							try {
								statement.close();
							} catch (SQLException ignore) {
							}
						}
					}
					// Cleared after every terminator, whether the statement succeeded or failed,
					// so the next statement starts empty.
					stmt = new StringBuffer(1024);
					// The error text is appended without a trailing newline, so the next echoed
					// line follows it directly.
					if ( myresult )
						resultText.append( "OK\n");
					else
						resultText.append( "ERROR: "+  errorMessage );

				} else {
					stmt.append(line);
					stmt.append(" ");
					resultText.append(line + "\n");

				}
			}
		}

		reader.close();
		return resultText.toString();
	}


	/**
	 * Runs an insert, update or delete statement.
	 * 
	 * @param sql
	 * @return the number of rows changed, 0 on error
	 * @throws SQLException
	 */
	public int executeIUD(String sql) throws IOException, SQLException {

		int myRows = 0;
		Statement statement = null;

		try {

			statement = connection.createStatement();
			myRows = statement.executeUpdate(sql);

		} catch (SQLException ex) {

			ArrayList errMsgsList = new ArrayList();
			ErrorObj e = null;
			e = new ErrorObj();
			e.setId(1);
			e.setErrorMessage(ex.getMessage()+" SQL: "+sql);

			errMsgsList.add(e);
			setErrorDetailsList(errMsgsList);

		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ignore) {
				}
			}
		}

		return myRows;
	}

	/**
	 * Returns "true", or the formatted error list when the check fails; the no-argument check
	 * always passes.
	 */
	public String validateRequirements(String action) {

		Debug("--Begin validateRequirements(args): " + action);
		String ret_text = "";

		if (validateRequirements()) {
			ret_text = "true";
		}

		else {

			ErrorObj e2 = new ErrorObj();
			ret_text = e2.formatErrorList(getErrorDetailsList()).toString();
		}


		return ret_text;
	}

	/**
	 * There are no requirements to check, so this always succeeds.
	 */
	@Override
	public boolean validateRequirements() {

		Debug("--Begin validateRequirements()");

		return true;
	}


	@Override
	public String getSummary(String cmd) {
		// The command argument is ignored and the same fixed text is always returned.
		return "No summary available for Sql Impl.";
	}
}
