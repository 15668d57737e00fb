/*
 * Drives a console menu over problem categories read from menu XML files and runs the commands
 * mapped to a chosen category. init() reads one menu file into menuContents and parses it with a
 * DaCliMenuObj into allCategories, keyed by dotted category id, and getMapCategory filters that
 * map by regex and depth into Category objects that the menu loops number and print.
 * startCategoryMenuofMenus lists the active menus holding more than one category section and hands
 * the picked file to startCategoryMenu, which walks down the dotted id tree until it reaches a
 * leaf. At a leaf, matchCommands and matchCategoryId are loaded, and only then can
 * showMenuChoices, showMenuDescriptions or runCategoryCommands do any work; without them each
 * prints or logs a notice and returns. Running a command overrides the show_command_args property
 * for that call and saves any non-empty output to disk.
 */
package oracle.sysman.da.cli.utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.sysman.da.apps.OsApplicationImpl;
import oracle.sysman.da.cli.DaCli;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.common.DaOutput;
import oracle.sysman.da.common.DaSystemCommands;
import oracle.sysman.da.model.Category;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;

/*
 * This class gets a command menu maps reference.
 * The map contains category id to child objects and details.
 */

public class DaCategoriesMenu extends Constants 
{

	/**
	 * Used for batch-mode notices and for errors caught in the menu loops; the Debug(...) calls
	 * write elsewhere.
	 */
	private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Started by each constructor and by init(), restarted by getMapCategory; its elapsed time
     * only goes into debug messages, so the "time to build menu" figures measure from the last
     * restart.
     */
    private Stopwatch stopwatch = new Stopwatch(); 
    /**
     * Chooses the execution path in runCategoryCommands: true runs each command through
     * runBatchCommand, false through the interactive runCommandMenu.
     */
    boolean batchMode = false;
    private static ErrorObj errorObj = new ErrorObj();
    /**
     * Static, so every instance shares one list; runCategoryCommands replaces it with the CliUtils
     * error list after a failed command, and the upload branch of startCategoryMenu formats
     * whatever it holds at that time.
     */
    private static ArrayList errList = new ArrayList();
	/**
	 * Category id to a Map of that category's attributes (id, title, description and others), as
	 * returned by DaCliMenuObj.getCategories. getMapCategory splits the keys on dots to get their
	 * depth. It stays null until init() parses something, and a null parse result leaves it null.
	 */
	private Map allCategories = null;
	private String menuXmlFile = "";
	/**
	 * Raw text of the menu file; getMatchingCommands returns an empty list while this is empty,
	 * and the menu loops pass it straight to menuObj.getCategoryCommands.
	 */
	private String menuContents = "";
	/**
	 * Id whose commands currently sit in matchCommands; every show/run method refuses to work
	 * while it is empty, so set it together with matchCommands.
	 */
	private String matchCategoryId = "";
	private DaCliMenuObj menuObj=null;
	/**
	 * One Hashtable per command, read through keys such as command_menu, command_title,
	 * command_category, category_id, command_type, command_descr and analyzer_category_id. It is
	 * null until a caller assigns it.
	 */
	private List <Hashtable<String, String>>  matchCommands = null;
    /**
     * String.format("%60s", " ") right-aligns one space in a 60-wide field, giving 60 spaces;
     * header() puts it under the title line.
     */
    private static String divider = String.format("%60s"," ");	
	/**
	 * Depth of ids with no dot (one part after splitting); the menu only offers (B)ack below this
	 * level.
	 */
	private final int topLevel = 1;
    /**
     * Shared by header() and startCategoryMenu for screen clearing and terminal coloring;
     * startCategoryMenuofMenus declares its own local DaCli.
     */
    private DaCli cli = null;

    // TODO: Provide command/category from menus.xml file and number of commands for each.
    String mainHelpText =  "\n"+
		"The Diagnostic Assistant Problem Collector - Beta\n"+ 
    	"\n"+ 
    	"Purpose: An easy to use Diagnostic collector based on problem \n" + 
    	"         categories created by Support.\n" + 
    	"\n" + 
    	"Main Menu Choices: Based on discovered targets or installed products.\n "+   
    	"A. Picking one of these relates to one of the menu xml files in the "+  
    	"   DA_HOME/menus directory that has the category id mapping link to "+  
    	"   related commands to run for that problem or category.\n "+  
    	"B. The \"default\" category is there when you cant isolate the issue.\n"+
    	"\n"+  
    	"Once a category is narrowed down, then select the \"D\"ocument option to see " +
    	"what will be collected, or just type \"C\" to run the collection.";

	
    /**
	 * constructor call with no menu_xml_file given, used to call init(file)
	 * 
	 */
    public DaCategoriesMenu() 
    {
    	// The constructors only record the file and match id; nothing is read until init() is
    	// called.
    	propertiesManager = PropertiesManager.getInstance();
		Debug("--BEGIN DaCategoriesMenu");
    	stopwatch.start();
    	cli = new DaCli();    	
    }
    
     /**
     * constructor call with menu_xml_file given
     * 
     */
    public DaCategoriesMenu(String menu_xml_file) 
    {
    	propertiesManager = PropertiesManager.getInstance();
    	this.menuXmlFile = menu_xml_file;
		Debug("--BEGIN DaCategoriesMenu");
    	stopwatch.start();
    	cli = new DaCli(); 
    }

    /**
     * constructor call with menu_xml_file and category match
     * 
     */
    public DaCategoriesMenu(String menu_xml_file, String matchCategory) 
    {
    	propertiesManager = PropertiesManager.getInstance();
    	this.menuXmlFile = menu_xml_file;
    	this.matchCategoryId = matchCategory;
		Debug("--BEGIN DaCategoriesMenu");
    	stopwatch.start();
    	cli = new DaCli(); 
    }
    
    
    /**
     * Reads the menu xml file and loads all of its categories.
     * Returns the number of categories found.
     */
    
    public int init()
    {
    	// Can run more than once on one instance; each call re-reads menuXmlFile and replaces the
    	// parsed category map.
    	int iFound = 0;
        stopwatch.start();
    	// A new parser object on every call; getMatchingCommands and the leaf handling in
    	// startCategoryMenu use this instance.
    	menuObj = new DaCliMenuObj();
    	Debug("--Begin init() ( file: "+menuXmlFile +" match: "+matchCategoryId+")");
		try 
		{
			// If the read throws, 0 is returned before the assignment, so menuContents and
			// allCategories keep whatever a previous successful init() left.
			this.menuContents =  OsUtils.readTxtFile(menuXmlFile);
		} catch (Exception e) 
		{
			return 0;  // no categories when the file can't be read
		}
		
		setMenuContents(menuContents);
		// Parsing may return null; that case is reported as 0 categories below rather than being
		// an error.
		allCategories = menuObj.getCategories(menuContents);
    	if (allCategories != null)
    	{
    		Debug("SIZE CATEGORIES: "+allCategories.size());
    		iFound = allCategories.size();
    	}
    	else
    	{
    		Debug("ERROR CATEGORIES null for file: menu_xml_file="+menuXmlFile);
    		iFound = 0;	
    	}
    
    	Debug("FOUND: "+iFound);
        Debug("init() time: " + stopwatch.getElapsedMsecString() + " ms ");
        return iFound;
    }
    /*
     *  for a given category id, get the command list for that branch
     *  from the loaded menu contents.
     */
    
    public List getMatchingCommands(String categoryId)
    {
    	// Returns a new empty list without parsing when the id or the loaded menu text is empty,
    	// e.g. before init(). The result is not stored; callers assign it to matchCommands
    	// themselves.
    	Debug("--Begin getMatchingCommands - "+categoryId);
    	List list = new ArrayList();
        if (StringUtils.notEmpty(categoryId) && StringUtils.notEmpty(getMenuContents()))
        {
               list = menuObj.getCategoryCommands(menuContents, categoryId);
        }
    	return list;
    }
    
    
    protected void setMenu_xml_file (String menu_xml_file)
    {
    	this.menuXmlFile = menu_xml_file;
    }

    protected String getMenu_xml_file ()
    {
    	return this.menuXmlFile;
    }
    
    /**
     * Setting this alone does not load commands; matchCommands must be assigned too before the
     * show/run methods act.
     */
    protected void setMatchCategoryId (String matchCategoryId)
    {
    	this.matchCategoryId = matchCategoryId;
    }

    protected String getMatchCategoryId ()
    {
    	return this.matchCategoryId;
    }

    protected void setAllCategories (Map categories)
    {
    	this.allCategories = categories;
    }

    protected Map getAllCategories ()
    {
    	return this.allCategories;
    }

    private void setMenuContents (String menuContents)
    {
    	this.menuContents = menuContents;
    }

    private String getMenuContents ()
    {
    	return this.menuContents;
    }
    
    /**
     * Read by runCategoryCommands; runCategoryCommand sets it from its isBatch argument before
     * running.
     */
    public void setBatchMode(boolean isBatch)
    {
    	this.batchMode = isBatch;
    }
    
    public boolean isBatchMode()
    {
    	return batchMode;
    }
    
    // Shows every loaded category with its id, title, incident type and description.
    public void showAllCategories()
    {	
    	// Each value in allCategories is cast to Map; a missing attribute prints as "null" through
    	// string concatenation.
    	int count = 0;
		if (this.allCategories != null)
		{ 
			// Iteration order is whatever order the Map returned by the parser keeps.
			Iterator iter = allCategories.keySet().iterator(); 
			String key = "";
			Map current = null;
			while (iter.hasNext())
			{
				count++;
				key = (String)iter.next();
				current = (Map)allCategories.get(key);
				System.out.println("id: "+current.get("id")+", title="+current.get("title")+
						", adr_incident_type="+current.get("adr_incident_type")+"\n    "+"description="+current.get("description"));
			}
	    	
		}
        return;
    }


    public void showCategories(Map mapCategories)
    {	
    	Map showCats = null;
    	int count = 0;
    	// A null argument falls back to allCategories; if both are null only the heading line
    	// prints.
    	if (mapCategories == null && allCategories != null)
    	   showCats = allCategories;
    	else
    	{	if (mapCategories != null )
    	       showCats = mapCategories;
    	}
		System.out.println("... Show categories in Map size: "); 
		if (showCats != null)
		{
			Iterator iter = showCats.keySet().iterator(); 
			String key = "";
			Map current = null;
			while (iter.hasNext())
			{
				count++;
				key = (String)iter.next();
				current = (Map)showCats.get(key);
				// Unlike showAllCategories this prints the "type" attribute rather than
				// adr_incident_type.
				System.out.println("id: "+current.get("id")+", title="+current.get("title")+
						", type="+current.get("type")+"\n    "+"description="+current.get("description"));
			}
	    	
		}
        return;
    }


    /**
     * Expects Category values, the form produced by getMapCategory, and prints each through
     * Category.toString().
     */
    public void showMapCategories(Map mapCategories)
    {	
    	Map showCats = null;
    	int count = 0;
    	Category current = new Category();
    	if (mapCategories == null && allCategories != null)
    	   showCats = allCategories;
    	else
    	{	if (mapCategories != null )
    	       showCats = mapCategories;
    	}
		if (showCats != null)
		{
			Iterator iter = showCats.keySet().iterator(); 
			String key = "";
			while (iter.hasNext())
			{
				count++;
				key = (String)iter.next();
				current = (Category)showCats.get(key);
				System.out.println(current.toString());
			}
	    	
		}
        return;
    }
    
    /*
     * get categories whose id matches the pattern, at the given level
     * (level 0 means any level).
     */
    
    public Map getMapCategory(int maxLevel, String matchCategory)
    {
    	// Builds Category objects for every id whose key matches the regex and whose depth fits;
    	// the menu loops use the result both to print and to number choices.
    	stopwatch.restart();
    	Category currentCat = new Category();
    	// LinkedHashMap keeps the iteration order of allCategories, which fixes the (1), (2), ...
    	// numbering in the menus and the positions categoryIdAt walks.
    	Map matchingCategories = new LinkedHashMap(); 
    	String currentCatId = "";
    	String currentCatTitle = "";
    	String currentCatDescr = "";
		int    currentCatLevel = 0;
		int count = 0;
    	Debug("\ngetMapCategory List with level="+maxLevel+" match category="+matchCategory);
		if (this.allCategories != null)
		{ 
			String currentLev = "";
			String[] catLevels;
			for (Iterator<String> it = allCategories.keySet().iterator(); it.hasNext(); )
			{
				count++;
				currentLev = it.next();
				// Depth is the number of dot-separated parts: "configure.settings" splits into 2,
				// so it is kept when maxLevel is 2 or 0.
				catLevels = currentLev.split("[\\.]");
				Map current = (Map)allCategories.get(currentLev);
				
				// String.matches needs the whole key to match, so "configure..*" keeps
				// "configure.settings" while "configure" alone matches only the exact id.
				if (currentLev.matches(matchCategory) && ((maxLevel == catLevels.length ) || (maxLevel==0)))
				{
					//TODO: simplify to get these values once.
					currentCatId = (String)current.get("id");
					currentCatTitle = (String)current.get("title");
					currentCatDescr = (String)current.get("description");
					currentCatLevel = catLevels.length;
					// Entries lacking an id, title or description are left out silently, so they
					// never appear as menu choices.
					if (StringUtils.notEmpty(currentCatId) && StringUtils.notEmpty(currentCatTitle) && StringUtils.notEmpty(currentCatDescr) )
					{ 
						currentCat = new Category (currentCatId, 
								currentCatTitle,
								currentCatDescr,
								currentCatLevel);
						// Keyed by the id attribute, not by the allCategories key; an id seen
						// twice keeps its first position and the later Category value.
						matchingCategories.put(currentCatId, currentCat);
						Debug("level: "+currentCatLevel+", id: "+currentCatId+", title="+currentCatTitle+
							"\n          description="+currentCatDescr);
					}
					
				}
			}
		}// end if have some category list
		
    	Debug("getMapCategory() Time load all categories: [" + stopwatch.getElapsedMsecString() + "] ms");
 
        return matchingCategories;
    }
    
    
    /**  
     * Helper method: pass a pattern and get the matching subset Map of categories at any level.
     */
    
    public Map getCategories(String matchCategoryPattern)
    {
       // Level 0 disables the depth test, so every id matching the pattern is returned.
       return getMapCategory(0,matchCategoryPattern);
    }
    
    
    /*
     *  just show, any checks on level or category done before.
     */
    public void showCategoryCommands(String matchCategoryId)
    {
    	// Output comes from the fields matchCommands and matchCategoryId, which must be set
    	// beforehand.
    	String command = null;
    	String prevCategory = "";
    	if (matchCommands != null && StringUtils.notEmpty(this.matchCategoryId))
    	{	
    		System.out.println("List of commands for category: "+this.matchCategoryId+" list size: "+matchCommands.size());
    		Hashtable <String, String> commandHash = null;
    		String commandMenu = ""; // menu value for command
    		String commandTitle = ""; // title value for command
    		String commandCategory = ""; // category for command
    		String commandCategoryId = "";  // category id for command match
    		System.out.println("Matched Category: "+matchCategoryId);
    		for (int i = 0 ; i < matchCommands.size(); i++) 
            {
            	commandHash = matchCommands.get(i);  
            	commandMenu = commandHash.get("command_menu");
            	commandTitle = commandHash.get("command_title");
            	commandCategory = commandHash.get("command_category");
            	commandCategoryId = commandHash.get("category_id");
            	
				Debug("Checking: " + commandMenu);           
	         	// Just show the hashtable values, no action
				if (StringUtils.isEmpty(commandCategory))
					System.out.println("  command: "+commandMenu+" - "+commandTitle);
				else
				{
					System.out.println("  command: "+commandMenu+" - "+commandTitle+
							"\n  - command_category: "+commandCategory);
                }
				// A category line is printed only when category_id differs from the previous row,
				// so consecutive commands of one category share one heading.
				if (!prevCategory.equals(commandCategoryId))
					System.out.println("           category: "+commandCategoryId);
				
				prevCategory = commandCategoryId;
            }
    	}
    	else
    		System.out.println("showCategoryCommands: null matchCommands or matchCategorId ");
    	return;
    	
    }
    
    
    /*
     *  show title and menu key of the commands in the matched category.
     */
    public void showMenuChoices()
    {
    	String command = null;
    	int countChoises = 0;
    	// Lists each command as its title followed by its menu key in parentheses, adding a
    	// command_category line when one is set.
    	if (matchCommands != null && StringUtils.notEmpty(this.matchCategoryId))
    	{	
    		  System.out.println("\nCommands found in \""+this.matchCategoryId+"\" category: "); 
    		  Hashtable <String, String> commandHash = null;
    		  String commandMenu = ""; // menu value for command
    		  String commandTitle = ""; // title value for command
    		  String commandCategory = ""; // category for command
    		  String commandCategoryId = "";  // category id for command match
    		  for (int i = 0 ; i < matchCommands.size(); i++) 
    		  {
            	commandHash = matchCommands.get(i);  
            	commandMenu = commandHash.get("command_menu");
            	commandTitle = commandHash.get("command_title");
            	commandCategory = commandHash.get("command_category");
            	commandCategoryId = commandHash.get("category_id");
            	Debug("Checking: " + commandMenu);           
	         	// TODO: use these keys as params or lookup labels to make more readable?
				if (StringUtils.isEmpty(commandCategory))
				{
					countChoises++;
				    System.out.println("  "+commandTitle+" ("+commandMenu+") ");
				}
				else
				{
					countChoises++;
					System.out.println("  "+commandTitle+" ("+commandMenu+") \n"+
							"  - command_category: "+commandCategory);
                }
            }
    	}
    	else
    		System.out.println("showCategoryCommands: null matchCommands or matchCategorId ");
    	return;
    	
    }
    
    
    /*
     *  show more descriptions of commands in menu file.
     */
    public StringBuilder showMenuDescriptions()
    {
    	// Returns the text instead of printing it; callers print it. With matchCommands or
    	// matchCategoryId unset the builder comes back empty and only a debug line is written.
    	StringBuilder descr = new StringBuilder();
    	String command = null;
    	int countChoises = 0;
    	String menuFile = this.getMenu_xml_file();
    	if (matchCommands != null && StringUtils.notEmpty(this.matchCategoryId))
    	{	
    		  descr.append("\nFound "+matchCommands.size()+" commands in category: "+this.matchCategoryId+"\n\n"); 
    		  Hashtable <String, String> commandHash = null;
    		  String commandMenu = ""; // menu value for command
    		  String commandType = ""; // type of analysis or command
    		  String commandTitle = ""; // title value for command
    		  String commandDescr = ""; // description of command.
    		  String commandCategory = ""; // category for command
    		  String commandAnalyzerId = "";  // matching analyzer id category if added.
    		  for (int i = 0 ; i < matchCommands.size(); i++) 
    		  {
    			// The menu file path is written once, just before the first command's entry.
    			if (i==0)
    			{
    			    descr.append("\n  DA Menu File\n    "+menuFile+"\n");
    			}
            	commandHash = matchCommands.get(i);  
            	commandMenu = commandHash.get("command_menu");
            	commandType = commandHash.get("command_type");
            	commandTitle = commandHash.get("command_title");
           	    commandDescr = commandHash.get("command_descr");
            	commandCategory = commandHash.get("command_category");
            	commandAnalyzerId = commandHash.get("analyzer_category_id");
	         	// TODO: use these keys as params or lookup labels to make more readable?
				if (StringUtils.notEmpty(commandAnalyzerId))
				{
				    countChoises++;   
				    descr.append("\n"+countChoises+"] Title: "+commandTitle+"\n");
				    descr.append("\n  Command: "+commandMenu+"   Tool_Type: "+
				    	   commandType+"   Category: "+commandAnalyzerId+"(Analyzer)\n");
				}
				else
				{
					countChoises++;
				    descr.append("\n"+countChoises+"] Title: "+commandTitle+"\n");
				    descr.append("\n  Command: "+
						        commandMenu+"    Tool_Type: "+commandType+"\n");
                }
				if (StringUtils.notEmpty(commandCategory))        
					descr.append(" Category: "+commandCategory);
				descr.append(""+commandDescr+"\n");
            }
    	}
    	else
    		Debug("showCategoryCommands: null matchCommands or matchCategorId ");
    	return descr;
    	
    }
    
    
    /*
     *  Run the command menus list in category 
     */
    public Boolean runCategoryCommands()
    {
    	// Returns the outcome of the last command only; earlier failures are printed as they occur
    	// but not returned. An empty command list prints the heading and returns false.
    	boolean isOK = false;
        CliUtils cliUtil = new CliUtils();
    	if (matchCommands != null && StringUtils.notEmpty(this.matchCategoryId))
    	{	
    		  System.out.println("\nRunning "+matchCommands.size()+
    				  " commands for category: "+this.matchCategoryId+"\n"); 
    		  Hashtable <String, String> commandHash = null;
    		  String commandMenu = ""; // menu value for command
    		  String commandTitle = ""; // title value for command
    		  String commandCategoryId = "";  // category id for command match
    		  String saveShowCommandOffline = "";
    		  for (int i = 0 ; i < matchCommands.size(); i++) 
    		  {
            	commandHash = matchCommands.get(i);  
            	commandMenu = commandHash.get("command_menu");
            	commandTitle = commandHash.get("command_title");
            	commandCategoryId = commandHash.get("category_id");
            	Debug("Checking: " + commandMenu);           
	         	// TODO: use these keys as params or lookup labels to make more readable?
				if (StringUtils.isEmpty(commandCategoryId))
					System.out.print(" Running command: "+commandMenu+"\n" +
							         "             Title: "+commandTitle.trim());
				else
				{
					System.out.print("  Running command: "+commandMenu+"\n" +
							  "            Title: "+commandTitle.trim()+"\n" +
                              "         Category: "+commandCategoryId.trim()+"\n");
                }

				// save the current setting and restore it after the command ran
				saveShowCommandOffline = propertiesManager.getProperty("show_command_args");
				propertiesManager.addDaProperty("show_command_args", "skip_output");
			    if (isBatchMode())
	    		{
					// Batch mode switches the UI type to em_swb and puts INPUT_FILTER=PATH in the
					// session wallet before running.
					propertiesManager.setUI_TYPE("em_swb");
			    	this.propertiesManager.addToSessionWallet("INPUT_FILTER", "PATH");
			    	isOK = false;
			    	try
			    	{
			    		logger.info("BATCH MODE ? "+isBatchMode()+" Call cliUtils.runBatchCommand() ");
			    		// Any exception here is swallowed and leaves isOK false; on success the
			    		// output is handed back to cliUtil so that getExecuteOutput below can read
			    		// it on either path.
			    		StringBuilder sb = cliUtil.runBatchCommand(getMenu_xml_file(), commandMenu,"batch");
			    		cliUtil.setExecuteOutput(sb.toString());
			    		isOK = true;
			    	} catch (Exception e) 
			    	{
					}
	    		}
	    		else
	    		{
	    			logger.info("BATCH MODE ? "+isBatchMode()+" Call cliUtils.runCommandMenu() ");
	    			// Interactive mode turns off the scrollable UI and uses the command_menus UI
	    			// type; runCommandMenu reports success as its return value.
	    			propertiesManager.addWalletProperty("DA.scrollable_ui", "false");
	    			propertiesManager.setUI_TYPE("command_menus");
	    		    isOK = cliUtil.runCommandMenu(commandMenu, getMenu_xml_file());
	    		}
			    propertiesManager.addDaProperty("show_command_args", saveShowCommandOffline);

				if (isOK)
				{	
					String cmdOutput = cliUtil.getExecuteOutput();
					// Only non-empty output is saved; DaOutput stores it silently together with
					// the command's hash and menu file, and the saved path is printed.
					if (StringUtils.notEmpty(cmdOutput))
					{
						    DaOutput daOutput = new DaOutput();
				            daOutput.setSilentSave(true);
				            daOutput.SaveOutput(commandHash, cmdOutput, getMenu_xml_file());
				            System.out.println("  ... saved to: "+daOutput.getFullSavedPath()+"\n");
					}
					else
						System.out.println("No output from command.");
				}
				else
				{
					// Replaces the shared static error list with this run's errors and prints them
					// formatted.
					this.errList = cliUtil.getErrList();
                    ErrorObj errorObj = new ErrorObj();
                    StringBuilder errBuff = new StringBuilder();
                    errBuff = errorObj.formatErrorList(this.errList);
					System.out.println(""+errBuff);
			    }
            }
    	}
    	else
    		System.out.println("showCategoryCommands: null matchCommands or matchCategorId ");
    	
    	return isOK;
    	
    }
    
    
    /* 
     * Count the categories of a menu file, 0 unless more than one is found.
     */
    public int validateCategories(String menuFile)
    {
    	// Uses a separate instance, so this object's file, categories and commands stay untouched.
    	int countCat = 0;
    	DaCategoriesMenu daCats = new DaCategoriesMenu(menuFile);
    	daCats.setMenu_xml_file(menuFile);
    	daCats.init();
    	
		Map allCategories =daCats.getAllCategories();
		// Only more than one category counts: a file with 1 category returns 0, one with 3 returns
		// 3, and an unreadable file returns 0.
		if (allCategories != null && allCategories.size() > 1)
		{
			Debug("\n### Validate Categories for file:  "+menuFile+" FOUND: "+allCategories.size());
	    	countCat = allCategories.size();
		}
		
		return countCat;
    } 
    
    
    /**
     * Exercises loading, listing and filtering on one file, using the fixed ids
     * "configure.settings" and "other" for the command listings.
     */
    public void demo(String menuFile, String matchCategory)
    {
    	
    	setMenu_xml_file(menuFile);
    	init();
    	System.out.println("demo after init() call and setMenu_xml_file: "+menuFile);
    	System.out.println("\n### Show All Categories (showAllCategories) for file:  "+menuFile);
    	showAllCategories();
    	
    	System.out.println("");
    	String matchCat = "configure.settings";
    	setMatchCategoryId(matchCat);
    	matchCommands = getMatchingCommands(matchCat);
    	showCategoryCommands(matchCategory);
    	
    	Map foundCategories = new Hashtable();
    	
    	// Level 1 with ".*" keeps every single-part id.
    	foundCategories = getMapCategory(1,".*");
		System.out.println("\n### getMapCategories(1, .* ) ALL LEVEL ONE matchCategory "+
    			matchCategory+", count: "+foundCategories.size());

		// Depth 4 with prefix pattern: for matchCategory "db" it keeps ids such as "db.a.b.c" that
		// have exactly four parts.
		foundCategories = getMapCategory(4, matchCategory+".*");
		System.out.println("\n### getMapCategories(4, matchCategory + .*) where: matchCategory "+
    			matchCategory+", count: "+foundCategories.size());
		
		System.out.println("... showMapCategories(foundCategories)");
		showMapCategories(foundCategories);

	    String showSubcatid1 = "other";
		System.out.println("\n### showCategoryCommands: "+showSubcatid1);
	    matchCommands = getMatchingCommands(showSubcatid1);
	    showCategoryCommands(showSubcatid1);
	    
  
    	return;
    }

    
    public Boolean runCategoryCommand(String runMenuFile, String runCategoryID, boolean isBatch)
    {
    	// Same as the four-argument form with the command listing turned off.
    	return  this.runCategoryCommand(runMenuFile, runCategoryID, isBatch, false);
    }
    
    
    
    /**
     * Sets batch mode, file and category, calls init(), loads that category's commands and runs
     * them. If the file cannot be read on a fresh instance, menuContents stays empty, the command
     * list is empty and the result is false.
     */
    public Boolean runCategoryCommand(String runMenuFile, String runCategoryID, boolean isBatch, boolean showCommands)
    {
    	Boolean isOK = false;
    	this.setBatchMode(isBatch);
    	setMenu_xml_file(runMenuFile);
    	init();
    	Debug("After init() call and setMenu_xml_file: "+runMenuFile);
    	setMatchCategoryId(runCategoryID);
    	matchCommands = getMatchingCommands(runCategoryID);
    	
    	if (showCommands)
    	{
    		showCategoryCommands(runCategoryID);
    	}
    	
    	isOK = runCategoryCommands();
    	return isOK;
    }
    
    
    /**
     * Header is menu title, then date, then divider
     * @return
     */
    public StringBuilder header()
    {
		// Title line centered in 60 columns, followed by the date and the divider.
		StringBuilder sb = new StringBuilder();
			
    	String title =  "Diagnostic Assistant Category Collector";
    	String subtitle = "";

    	Date date = new Date();
    	SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss"); 
    	String strDate = formatter.format(date); 
    	// Padding is computed from the plain title: (60 - 39) / 2 = 10 for this 39-character
    	// title, applied on both sides.
    	String titleCenter = StringUtils.padWith("", (60 - title.length())/2);

    	// On Unix the title is colored after the padding is computed, so escape characters do not
    	// shift the centering.
    	if (isUnix) title=cli.toYellowBlue(" "+title+" ");
    	
    	sb.append(titleCenter + title + titleCenter + strDate+"\n");
    	sb.append(divider+"\n");    


    	return sb;
    }
    
    
    /**
     * Start a menu of menulists with categories
     * 1] Get the list of active menus that have more than one category
     * 2] Run a loop to show menu choices for category menu list and start that choice.
     */
    public void startCategoryMenuofMenus()
    {
    	Debug("--Begin startCategoryMenuofMenus"); 
        // Local DaCli, separate from the cli field used by header().
        DaCli cli = new DaCli();
        CliUtils cliUtil = new CliUtils();

    	StringBuilder menu = new StringBuilder();
    	
    	// Keys are menu file paths and values are display names, as the loop below reads them.
    	Map activeMenus = propertiesManager.getActiveMenuList();
    	
    	Map catMenusList = new LinkedHashMap(); 

    	boolean validMenuChoice = true;
    	int catCount=0;
    	int countMenu = 0;  // number of menus that are category menu (have category id start)
    	ArrayList countCatList = new ArrayList();
    	String menuFile = "";
        String menuName = "";
    	for(Iterator iter = activeMenus.entrySet().iterator(); iter.hasNext(); )
		{
            java.util.Map.Entry menuEntry = (java.util.Map.Entry)iter.next();
            menuFile = (String) menuEntry.getKey();
            Debug(" ... Checking Active Menus Menu: "+menuFile);
            
            try 
            {
            	// Counts "<category ... </category>" sections in the file; an IOException counts
            	// as 0, which drops the menu from the list.
            	catCount = FileUtils.countSections(new File(menuFile), "<category", "</category>", 50, 500);
            	Debug(" ... First Level Category Count: "+catCount+" menu: "+menuFile);
            } catch (IOException e) 
            {
            	catCount = 0;
            	Debug(" ... IO issue getting cat.count checking Active Menus Menu: "+menuFile);
            } 
            
            // Only files with more than one category are offered; countCatList stores each count
            // in the same order as catMenusList's insertion order.
            if (catCount > 1)
            {
            	countMenu++;
            	menuName = (String) menuEntry.getValue();
            	Debug("...OK: adding to catMenuList "+menuName+ " desc: "+menuName);
                countCatList.add(catCount);
            	catMenusList.put(menuFile,menuName);
            }
		}
 		Debug(" catMenusList SIZE: "+catMenusList.size());
 		Debug(" catCounts. SIZE: "+countCatList.size());
 		
        String input = "";
        while (validMenuChoice)
        {	
        	menu = new StringBuilder();
        	menu = header();
    		String choice = "";
    		int pos = 0;
    		int countRealMenus = 0;
        	for(Iterator iter = catMenusList.values().iterator(); iter.hasNext(); )
        	{
        		String value = (String) iter.next();
        		// pos indexes countCatList in step with the values; every stored count is above 1,
        		// so pos advances on each item and the printed numbers match the file order used
        		// later.
        		catCount = (int)countCatList.get(pos);
        		if (catCount > 1)
        		{
        		   pos++;
                   countRealMenus++;
                	menu.append("    (" + countRealMenus + ") " + value+" ["+catCount+"]\n");
        		}	
        	}
    		// On Unix the choice line goes through unixMenu, otherwise it is appended as plain
    		// text.
    		choice = "\n   (H)elp    (Q)uit\n";
        	if (isUnix)
        		menu.append(""+cli.unixMenu(choice)+"\n");
        	else
        		menu.append(choice+"\n");
    		
        	menu.append("\n"+cliUtil.showDiskUsage());
        	cli.clearScreen();
        	System.out.println(cli.unixMenu(menu.toString()));
        	
            Debug("startCategoryMenuofMenus() Time to build menu: [" + stopwatch.getElapsedMsecString() + "] ms");
        	input = "";
        	String initChoice = "";
			input = cliUtil.getInput("Make Selection ", initChoice);
			try {
				// Exit input leaves the method at once.
				if (cliUtil.isExitInput(input))
					return;

				if (input.toUpperCase().startsWith("H"))
				{
					String helpMsg = "";
					try {
						// Help is read from menus/main_collector_help.txt relative to the working
						// directory; a read failure is logged and an empty help text is shown
						// under the heading.
						String helpFile = "menus" + File.separator + "main_collector_help.txt";
						helpMsg = OsUtils.readTxtFile(helpFile);
					} catch (Exception e) {
						logger.severe(e.getMessage());
					}
					String header = "########################## HELP ########################";
					if (isUnix)
						header = cli.toInverse(header.replaceAll("#"," "));
					System.out.println(header + "\n" + helpMsg);
					input = cliUtil
							.getInput("Please hit return to continue ",
									true);
				}
				else if (input.matches("\\d+")) // number
				{
					// A number too large for int throws NumberFormatException, which the generic
					// handler below reports before the menu is redrawn.
					int checkInt = Integer.parseInt(input);
					Debug(" ... VALID INTEGER: "+checkInt);
					// Choice n opens the n-th file in catMenusList order; "2" opens the second
					// listed file, while "0" passes this check but matches no entry, so nothing
					// opens.
					if (checkInt <= countRealMenus)
					{
						Debug(" ... VALID MENU CHOICE INTEGER: "+checkInt+ " loading menu");
						int foundNum = 0;
	                	for(Iterator iter = catMenusList.keySet().iterator(); iter.hasNext(); )
	                	{
	                        String menuFile2 = (String) iter.next();
	                        if (checkInt==++foundNum)
	                        {
	                          System.out.println(" ... Loading categories from file: "+menuFile2);
	                          // Runs on this instance, so the nested menu replaces this object's
	                          // file, categories and commands; when it returns, this loop redraws
	                          // the list.
	                          this.startCategoryMenu(menuFile2);
	                          break;
	                        }
	                	}  // end for listing submenus for main menu.
					} // end if valid category menu choice
				} 
			} catch (NullPointerException npe) {
				logger.severe("NullPointerException: Issue in category menu syntax getting input: "+ input);
				System.out.println("Error, category not found for: " + input+ ", confirm proper command or menu syntax or type: help"+npe.toString());
			} catch (Exception e) {
				logger.severe("Exception: Unknown problem, in category menu getting input: "+ input);
				System.out.println("Error, using input: " + input
						+ ", check input for proper category menu or type: help"
						+ "\ne=" + e);
			}
			// Exit input also ends the loop here, after any exception has been reported.
			if (cliUtil.isExitInput(input))
				break;
        } // end start category menu loop
    }
    
    
    /**
     * Start the menu loop at the top level categories of the passed menu file.
     * 1] Get top level category leaves
     * 2] Refresh select group of sub-category leaves from loop selection results for base category.
     * 3] Loop input choice loop cases:
     *    A] integer - check for valid, load the sub-categories or run the leaf category's commands.
     *    B] else string, process  
     */
    public void startCategoryMenu(String menuFile)
    {
    	// The file is looked up as given, then under the menus directory, then under menus with
    	// ".xml" added; the first readable one wins and is stored as an absolute path.
    	// "core_other" tries "core_other", then "menus/core_other", then "menus/core_other.xml".
    	File openFile = new File(menuFile);
		File openFileMenus = new File("menus" + Constants.FS + menuFile);
		File openFileXml = new File("menus" + Constants.FS + menuFile + ".xml");
		if (openFile.canRead())
		{
		    menuFile = openFile.getAbsolutePath();
		}
		else if (openFileMenus.canRead())
		{
		    menuFile = openFileMenus.getAbsolutePath();
		}
		else if (openFileXml.canRead())
		{
			menuFile = openFileXml.getAbsolutePath();
		}
		else
		{
			System.out.println("Error: Could not read file: "+menuFile);
			return;
		}
		
		Debug("OK: Can read file: "+menuFile);
		setMenu_xml_file(menuFile);
		int catCount = 0;
       	// init() parses this file into allCategories; zero categories ends the menu before the
       	// loop starts.
       	catCount = init();  // set the init for this level here
       	if (catCount == 0)
       	{
       		Debug("OK: Can read file: "+menuFile);
       		System.out.println("Error: Could parse any categories from file: "+menuFile);
 			return;
       	}
       	else
       		Debug("OK: Found: "+catCount+ " categories in file: "+menuFile);
       	
        CliUtils cliUtil = new CliUtils();
        
        // Replaced by the "host" branch and passed to setMenuHeaderInPropMan by the "r" branch.
        DaCliMenuObj daCliMenuObj = new DaCliMenuObj();

        boolean validMenuChoice = true;
        
        String input = "";
        String lastInput = "";
        int countCats = 0;
        int catLevel = 1;
        String previousCatId = "";
        String currentCategoryId = "";
    	String subMenuChoice = "all";
        
    	propertiesManager.setUI_TYPE("command_menus");
    	// Top-level categories, built once and reused whenever the menu resets to the top.
    	Map catsAtLevel = this.getMapCategory(catLevel,".*");
    	Map currentCategory = null;

        int num=0;
        Map showMap = null;

        while (validMenuChoice)
		{	
		try
		{
		  StringBuilder menu = new StringBuilder();    
		  menu = header(); 
		  boolean doCommand = false;
		  // On the first pass, and whenever no list is set, the top-level list is shown.
		  if (currentCategory == null)
		  {
			currentCategory = catsAtLevel;
			currentCategoryId = ".*";
		  }
		  if ((currentCategory != null) && (currentCategory.size() > 0))
		  {	
			String sval = "";
			int cnum = 0;
			for(Iterator iter = currentCategory.keySet().iterator(); iter.hasNext(); )
			{
				sval = (String)iter.next();
				Category catVal = (Category)currentCategory.get(sval);
				cnum++;
				// The rendering overwrites currentCategoryId with each listed id, so afterwards it
				// holds the id of the last entry shown; "b" derives the parent level from that
				// value.
				currentCategoryId = catVal.getId();
				menu.append("    (" + cnum + ") " + catVal.getTitle()+" ["+catVal.getId()+"]\n");
		      }
		  }
		  else 
		  {  // reset to top currentCategory at catLevel 1
			 currentCategory = catsAtLevel;
			 catLevel = topLevel;
			 currentCategoryId = ".*";
		  }
		  if (catLevel == topLevel)
		  {
			  menu.append("\n (H)elp (E)xit\n");
		  }
		  else if (catLevel > topLevel)
		  {
			  menu.append("\n (B)ack (H)elp (E)xit\n");
		  }
        
		cli.clearScreen();
        String diskUsage = cliUtil.showDiskUsage();
        menu.append("\n"+diskUsage);
    	System.out.println(cli.unixMenu(menu.toString()));
    	  
    	input = ""; 

        Debug("startCategoryMenu() Time to build menu: [" + stopwatch.getElapsedMsecString() + "] ms");
    	input = cliUtil.getInput("Make Selection ", input);
        String wordInput = input;
        // Split on whitespace so "r 2" or "s 2" gives the position in words[1].
        String [] words = wordInput.split("\\s");
		   if ((input != null) && (!"".equals(input)))
		   {
			   Debug("User input choice: "+input);
			   if (input.matches("\\d+")) // a number picks one of the listed categories
	           {
					num = Integer.parseInt(input);
					// Choice numbers start at 1; "0" passes this check but matches no entry, so
					// nothing changes.
					if (num <= currentCategory.size())
					{
						int cnum = 0;
						// Kept so that after a leaf's commands are handled the same list is shown
						// again.
						showMap = currentCategory;
						for(Iterator iter = currentCategory.keySet().iterator(); iter.hasNext(); )
						{
							String sval = (String)iter.next();
							Category catVal = (Category)currentCategory.get(sval);
							cnum++;
							Debug("\n ... Sub-category pick ("+num+") from: "+cnum+")"+catVal.getId());
								
							if (num==cnum)
							{
								Debug(" ... Get next category if not terminal node ... "+num);
								catLevel++; // bump level of next requested.
								currentCategoryId = catVal.getId();
								Debug(" ... About to change category level: "+catLevel+" matching id="+currentCategoryId);

								Debug("### CHECKING For terminal tree leaf with: "+currentCategoryId+" level: "+catLevel );
					            // no sub categories means a leaf whose commands get run
								currentCategory = getMapCategory(catLevel, currentCategoryId+"..*");
								if (currentCategory.size() > 0)
								{
					    			Debug(" ... Normal child leaf matching, loading next: "+currentCategory.size()+" category choices.");
					    			break;  // get next sub categories for this level.
								}
					            else if (currentCategory.size() == 0)
					            {
					            	// No children: step back and look for the picked id itself at
					            	// its own depth. Exactly one match marks a leaf whose commands
					            	// are offered; picking "network.dns" at level 2 finds only
					            	// itself.
					            	catLevel--;
									currentCategory = getMapCategory(catLevel, currentCategoryId+".*");
									Debug("### CHECKING After getMapCategory( a] current_level > 0 && currentCategory.size()=1 : "+currentCategory.size());
									if ((catLevel > 0) && currentCategory.size()==1 )
									{
										Debug("### CHECKING for Execute start run with: "+currentCategoryId+" only one category.");
										doCommand = true;
										break; // leaf here.. run commands for matching category.
									}
									else
									{
										Debug("INFO: current_level NOT > 0 or not terminal currentCategory.size() = 1");
										// Not a leaf: the level is put back one deeper and the
										// list just fetched at the original level is kept for
										// display.
										catLevel++; // to same level we started at
										previousCatId = currentCategoryId;
									}
					            }	
							}
						} // end search for match category to get new level for currentCatory.
						boolean check = doCommand;
						Debug(" #### Next: Check if execute: "+check+", else load next categories.");
						if (doCommand)
						{
							Debug("### CHECKING OK: Execute choice: "+currentCategoryId+" level: "+ catLevel);
							Debug("A) Check for commands here "+currentCategoryId +" level: "+catLevel);
							// Commands are parsed straight from the loaded menu text for the leaf
							// id, skipping the empty-input checks of getMatchingCommands.
							this.matchCommands = menuObj.getCategoryCommands(menuContents, currentCategoryId);
							Debug("B) getMatchingCommands for category: "+currentCategoryId
							    +", then showCategoryCommands()");
							this.setMatchCategoryId(currentCategoryId);
							this.showMenuChoices();
	
							Debug("C) Prompt y/n to run, document the category: "+currentCategoryId
									+", then showCategoryCommands()");
							System.out.println(cli.unixMenu("\n   (D)ocumentation (C)ollect (B)ack\n"));
							// The prompt is pre-filled with "c", and an empty answer also means
							// collect.
							String subInput = "c";
							subInput = cliUtil.getInput("Make Selection ", subInput);
							subMenuChoice = "c";
							if (StringUtils.notEmpty(subInput))
								subMenuChoice = subInput.toLowerCase();
							
							Debug("sub-menu choice go: "+subMenuChoice);
							// Return to the list the leaf was picked from; catLevel already
							// matches it because of the step back above.
							currentCategory = showMap;
							
							// "d" and "s" both print the command descriptions without running
							// anything.
							if ("d".equals(subMenuChoice) || "s".equals(subMenuChoice))
							{
								System.out.println("Description of each command with option: " + subMenuChoice);
								StringBuilder showWhat = showMenuDescriptions();
							    System.out.println(""+showWhat.toString());
							}
							else if ("c".equals(subMenuChoice))
							{
								System.out.println("Full Collection for category: "+currentCategoryId+" option: "+subMenuChoice);
							    // Runs every command of the leaf using the current batchMode
							    // setting, then offers packaging or upload with "b" as the
							    // default.
							    runCategoryCommands();
							    System.out.println(cli.unixMenu("\n   (P)ackage (U)pload (B)ack to menu\n"));
							    String packageInput = "b";
							    packageInput = cliUtil.getInput("Make Selection ", packageInput);
							    subMenuChoice = "b";
								if (StringUtils.notEmpty(packageInput))
									subMenuChoice = packageInput.toLowerCase();
								if ("p".equals(subMenuChoice))
								{
									System.out.println("\nPackage current sessions files: ");
									// Packages the current session's collected files; the returned
									// text is printed as-is.
									String zipFile = createDaZipByKey("session");
									System.out.println(zipFile);
								}
								else if ("u".equals(subMenuChoice))
								{
									System.out.println("Running package session and upload: ");
									// Runs the sys_PKG_UPL_SESS command from core_other.xml; on
									// failure it prints the shared static errList rather than
									// errors returned by this call.
									boolean isOK = cliUtil.runCommandMenu("sys_PKG_UPL_SESS","core_other.xml");
							    	if (!isOK)
							    	{
							            ErrorObj errorObj = new ErrorObj();
							            StringBuilder errBuff = new StringBuilder();
							            errBuff = errorObj.formatErrorList(errList);
										System.out.println(errBuff.toString());
										Debug("runCommand failed, getting formatted errors from errorList: "+errBuff.toString());
							    	}
							    	else
							    	{
							    		System.out.println("OK: Completed upload: ");
							    		Debug("OK: runCommand  ran command fine returning: "+isOK);
							    	}
								}
							}
							else if (subMenuChoice.startsWith("r"))
							{
								System.out.println("TODO: Run one command from collection category: "+currentCategoryId+" option: "+subMenuChoice);
							}
							// The pause is skipped when the last answer starts with "b", so going
							// back redraws the menu at once.
							if (!subMenuChoice.startsWith("b"))
								input = cliUtil
									.getInput("Please hit return to continue ",
											true);
						
						}
					}// end if valid category menu choice
	           } 
			   else if (input.toLowerCase().equals("e"))
					break;
			   else if (input.toLowerCase().startsWith("r"))
			   {
				   // "r n" only lists the n-th category's commands through showCategoryCommands
				   // and runs nothing; it needs more than one listed category, otherwise only the
				   // pause follows.
				   if (currentCategory.size() > 1 && words.length == 1)
				   {
					  System.out.println("To run, use syntax: r number - where number is < "+currentCategory.size()); 
				   }
				   else if (currentCategory.size() > 1 && words.length > 1)
				   {
					   // A non-numeric position throws NumberFormatException, reported by the
					   // generic handler; an out-of-range position yields an empty id.
					   String pickedCategoryId = categoryIdAt(currentCategory, words[1]);
					   this.matchCommands = menuObj.getCategoryCommands(menuContents, pickedCategoryId);
					   System.out.println("RUN] For category: "+pickedCategoryId+", then showCategoryCommands()");
					   this.setMatchCategoryId(pickedCategoryId);
					   showCategoryCommands(pickedCategoryId);
				   }
				   input = cliUtil
							.getInput("Please hit return to continue ",
									true);
			   }
			   else if (input.toLowerCase().startsWith("s"))
			   {
				   // "s n" prints the command descriptions of the n-th listed category, with the
				   // same position rules as "r n".
				   if (currentCategory.size() > 1 && words.length == 1)
				   {
					  System.out.println("To show, use syntax: s number - where number is < "+currentCategory.size()); 
				   }
				   else if (currentCategory.size() > 1 && words.length > 1)
				   {
					   String pickedCategoryId = categoryIdAt(currentCategory, words[1]);
					   this.matchCommands = menuObj.getCategoryCommands(menuContents, pickedCategoryId);
					   System.out.println("RUN] For category: "+pickedCategoryId+", then showCategoryCommands()");
					   this.setMatchCategoryId(pickedCategoryId);
					   System.out.println(""+showMenuDescriptions().toString());
				   }
				   input = cliUtil
							.getInput("Please hit return to continue ",
									true);
			   }
			   else if (input.toLowerCase().equals("b"))
			   {
					if (catLevel > topLevel)
					{
						catLevel--;
						// Two parent steps because currentCategoryId holds a child id from the
						// list just shown. At level 3 showing "a.b.c" and "a.b.d" it holds
						// "a.b.d", so it becomes "a" and the level-2 pattern "a..*" lists "a.b".
						// From level 2 showing "network.tcp" it becomes "", and "..*" lists every
						// top id.
						currentCategoryId = parentCategoryId(parentCategoryId(currentCategoryId));
						previousCatId = currentCategoryId;
						System.out.println("OK: BACK one category: level: "+catLevel+" matching id="+currentCategoryId);
						currentCategory = getMapCategory(catLevel, currentCategoryId+"..*");
					}
					else if (catLevel == topLevel)
					{
						// Already at the top: reset to the top-level list instead of going lower.
						currentCategory = catsAtLevel;
						catLevel = topLevel;
						currentCategoryId = ".*";
						System.out.println("OK: BACK to TOP category level: "+catLevel+" matching id="+currentCategoryId);
					}
			   }
			   else if (input.toLowerCase().equals("h"))
			   {
				  System.out.println(mainHelpText);
				  input = cliUtil
						.getInput("Please hit return to continue ",
								true);
			   }
			   else if (input.equals("s"))
			   {
					System.out.println("SWOW Commands that would collect for currentCategoryId: "+currentCategoryId);
					List list = this.getMatchingCommands(currentCategoryId);
					this.showCategoryCommands(currentCategoryId);
			   }
			   else if (input.equals("r"))
			   {
					DaAdminUtils daAdminUtils = new DaAdminUtils();
					daAdminUtils.setMenuHeaderInPropMan(daCliMenuObj, true);
					System.out.println("RUN Commands that collect for currentCategoryId: "+currentCategoryId);
					List list = this.getMatchingCommands(currentCategoryId);
					this.runCategoryCommands();
					System.out.println("TO DO run loop of commands for this listing... ");
			   }
			       
			   else if (input.toLowerCase().startsWith("set"))
			   {
					// set is accepted but does nothing here
			    }
			    else if (input.toLowerCase().startsWith("get"))
			    {
				   // The text after the first four characters is taken; bare "get" is too short
				   // and throws, which the generic handler reports.
				   String getValue = "";
			       String getForInput = input.substring(4);
				}
			   
		      else if (input.toLowerCase().startsWith("dump"))
			  {
			       // lastInput holds the previous loop pass's input, since it is updated only at
			       // the end of each pass.
			       System.out.println("Current Input: "+input);
			       System.out.println("LastInput Input: "+lastInput);
			       System.out.println("Current Menu File: "+getMenu_xml_file());
			  }
		      else if (input.toLowerCase().startsWith("host"))
		      {
		    	  String result = "";
	    		  System.out.println("Executing Host command: ");
	    		  countCats++;
	    		  String cmdTitle = "";
	    		  Hashtable commandHash = new Hashtable();
	    		  // Needs text after "host ": "host df -h" builds an OS command titled and argued
	    		  // "df -h", while "host" or "host " alone prints an error.
	    		  if (input.length() > 5)
	    		  {
	    		      commandHash.put("command_menu", "dacli");
	    			  commandHash.put("command_type", "OS");
	    			  cmdTitle = input.replaceAll("host ", "");
	    			  commandHash.put("command_title", cmdTitle);
	    			  commandHash.put("command_args", input.substring(5));
	    			  daCliMenuObj = new DaCliMenuObj();
	    			  ArrayList myList = new ArrayList();
	    			  myList.add(commandHash);
	    			  daCliMenuObj.setCommands(myList);
	    			  if (daCliMenuObj != null && commandHash.get("command_menu") != null)
	    			  {
	    				 Debug("####### command_menu VALUE: "+commandHash.get("command_menu"));
			             // Collects whatever properties the dacli command requires before the OS
			             // command runs.
			             cliUtil.getRequiredProperties((String)commandHash.get("command_menu"), null);
	    			  }
	    			  OsApplicationImpl osApp = new OsApplicationImpl();
	    			  // A non-null result is printed; a null result prints nothing.
	    			  result = osApp.runOsCommand(commandHash);
	    			  
	                  if (result != null)
	                  {
	                	  System.out.println(""+result);
	                  }
	                  else
	                  {
	                	  String errMsg = "No output returned running command: "+input.substring(5);
	                  }
	    		  }
	    		  else
	    			  System.out.println("ERROR: host requires a command to run.");
			  }
		      else 
			  {
					  // Unknown input is cleared before the exit check and a hint is printed.
					  input = "";
					  System.out.println("INFO: Type help or E to Exit");
			  }
		   }
		

		} 
		catch (NullPointerException npe)
		{
			// Exceptions are reported and the loop continues, so one bad input does not leave the
			// menu.
			logger.severe("NullPointerException : Issue in menu category menu syntax getting input: "
							+ input);
			System.out.println("Error, command not found for: " + input
							+ ", confirm proper category or menu syntax or type: help"+npe.toString());
		}
		catch (Exception e)
		{
			logger.severe("Exception: Unknown problem, in category menu getting input: "
							+ input);
			System.out.println("Error, using input: " + input
							+ ", check input for proper category or menu or type: help"
							+ "\ne=" + e);
		}
		// Remembered for "dump"; exit input ends the loop here as well as through "e".
		lastInput = input;
		if (cliUtil.isExitInput(input))
			break;

		} /* end while loop */

        
   }
  
   /**
    * Make zip byKey, and show results
    */
   public String createDaZipByKey(String zipFileTag)
   {
	   String result="";
	   Hashtable commandHash = new Hashtable();
	   // An empty or null tag falls back to "session".
	   if (StringUtils.isEmpty(zipFileTag))
	   {
		   zipFileTag = "session";
	   }
	   String option = "package_collected_files";
	   DaSystemCommands daCommands = new DaSystemCommands();
	   // The system command receives "package_collected_files <tag>" as its arguments; its result
	   // string is returned unchanged for the caller to print.
	   commandHash.put("command_args", option+" "+zipFileTag);
	   result = daCommands.runSystemCommand(commandHash);
	   return result;
   } 
   
   
   /**
    * Id of the category at the given 1-based menu position, or empty.
    */
   private String categoryIdAt(Map categories, String pick)
   {
	   // Positions are 1-based in map iteration order, the same numbering the menu prints: "2"
	   // returns the second entry's id. Zero, negative or too-large positions return "", and
	   // non-numeric text throws NumberFormatException.
	   int wanted = Integer.parseInt(pick);
	   int cnum = 0;
	   for (Iterator iter = categories.keySet().iterator(); iter.hasNext(); )
	   {
		   Category catVal = (Category)categories.get(iter.next());
		   if (++cnum == wanted)
			   return catVal.getId();
	   }
	   return "";
   }

   /**
    * Id of the parent category (last dotted part removed), or empty at top.
    */
   private String parentCategoryId(String categoryId)
   {
	   // "a.b.c" gives "a.b" and "a" gives "". A dot at index 0, as in ".x", also gives "" because
	   // only a dot after the first character is used.
	   int dot = categoryId.lastIndexOf('.');
	   return (dot > 0) ? categoryId.substring(0, dot) : "";
   }

   public String help()
   {
	   String helpKey = "TODO";
	   return helpKey;
   } 



}// end main class
