/*
 * Turns the text produced by a command run into saved and filtered results. SaveOutput and
 * SaveCliOutput wrap a command's details and output as XML, as an XHTML page made by an XSL
 * transform, or as plain text. They then either append that to a shared spool file or write a
 * per-command file under the spool directory, and pass the final path to
 * DaAdminUtils.logCollectedFiles. Before saving, processSaveFormat can reshape the output into XML
 * rows, CSV or an HTML table, as the command's save format describes. runMatchFilter picks a regex
 * or basic line filter from the command's match setting and returns a summary. The values set
 * through the setters decide where and how the next save writes.
 */
package oracle.sysman.da.common;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.CollectionUtils;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.Stopwatch;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;

/**
 * Keeps per-instance save settings: spool path, output type, silent flag and last saved path. Each
 * command hashtable passed in is read by the keys command_menu, command_type, command_title,
 * command_args and others, and is never modified.
 */
public class DaOutput extends Constants {
    private final Logger     logger21                = Logger.getLogger(this.getClass().getName());
    DaAdminUtils             adminUtils              = null;
    /**
     * When non-empty, both save methods append to this one file instead of writing a new file per
     * command; an empty string means per-command files.
     */
    String spoolFilePath = "";
    /**
     * Restarted at the top of each save method and stopped at its end, so the elapsed time logged
     * covers only the latest save.
     */
    private Stopwatch        stopwatch               = null;
    /**
     * Default type used by the three-argument SaveOutput; "xml" and "xhtml" are handled specially
     * and any other value gives the plain text layout.
     */
    private String           outputType              = "xhtml";
    /**
     * Set at the end of each save to the path written, or the path that was attempted if the write
     * threw.
     */
    private String           fullSavedPath           = "";
    /**
     * When true, the "Spooling output to" and "Saving output to" console messages are suppressed;
     * files are still written.
     */
    private boolean          silentSave              = false;

    /**
     * propertiesManager is inherited and is needed here because the save methods read the output
     * directory and session key date from it.
     */
    public DaOutput() {
        propertiesManager = PropertiesManager.getInstance();
        adminUtils = new DaAdminUtils();
    }

    public void setSpoolFilePath(String spoolPath) {
        spoolFilePath = spoolPath;
    }

    public String getSpoolFilePath() {
        return spoolFilePath;
    }
    

    public void setOutputType(String outType) {
        outputType = outType;
    }

    public String getOutputType() {
        return outputType;
    }
    
    public void setSilentSave(boolean isSilent) {
        silentSave = isSilent;
    }

    public boolean isSilentSave() {
        return silentSave;
    }

    /**
     * @param fullSavedFile the fullSavedFile to set
     */
    public void setFullSavedPath(String fullSavedFile) {
        fullSavedPath = fullSavedFile;
    }
    
    /**
     * @return the fullSavedPath
     */
    public String getFullSavedPath() {
        return fullSavedPath;
    }

    
    /**
     * Finds the files and directories a command reported as collected and passes each to
     * logCollectedFiles, returning how many were passed. Paths come from DA_FILE_COLLECTED= and
     * DA_DIR_COLLECTED= lines in the output and from the same two keys in the hashtable.
     * command_type must be present, because it is lowercased for every entry. Example: output
     * holding two file lines whose newest file resolves, plus a DA_DIR_COLLECTED hashtable entry,
     * returns 3. The lines appended to output inside this method are not returned, since only the
     * count leaves it.
     */
    public int processCollectedFilesOutput(Hashtable commandHshtbl, String output, String args, String elapsedTimeVal) {
        Debug("--Begin processCollectedFilesOutput");
        int count = 0;

        String fileType = "";
        DaAdminUtils dao = new DaAdminUtils();
        this.Debug("... output to get lines from: " + output);
        
            
        // The whole line scan is skipped when neither marker occurs anywhere, so the hashtable
        // checks below are all that runs.
        if (output.indexOf("DA_FILE_COLLECTED=") >= 0 || output.indexOf("DA_DIR_COLLECTED=") >= 0) {
            String[] outLines = OsUtils.linesToArray(output);
            for (int i = 0; i < outLines.length; i++) {
                String line3 = outLines[i].trim();
                // On Windows the quotes around paths are removed first, so a line like
                // DA_FILE_COLLECTED="C:\x" still starts with the marker after trimming.
                if (isWindows) {
                    line3 = line3.replaceAll("\"", "");
                }
                this.Debug("... checking line for DA_FILE_COLLECTED: " + line3);
                if (line3.startsWith("DA_FILE_COLLECTED=")) {
                    // 18 is the length of "DA_FILE_COLLECTED=", so this keeps only the path after
                    // the marker.
                    String found = line3.substring(18).trim();
                    String cmdTitle = OsUtils.getNewestFile(found);
                    this.Debug("### ADD File LOGGER: newestFile=" + cmdTitle);
                    this.Debug("### ADD File LOGGER: path=" + found);
                    // The readability check only adds a debug line; an unreadable path is still
                    // logged when getNewestFile returns a name.
                    if (new File(found).canRead()) {
                        this.Debug("### OK- can read path=" + found);
                    }
                    // An empty result from getNewestFile counts as failure: the line is reported
                    // as severe and not counted.
                    if (!"".equals(cmdTitle)) {
                        count++;
                        fileType = "file";
                        // The name returned by getNewestFile, not the raw path from the line, is
                        // what gets logged for a file.
                        dao.logCollectedFiles(((String) commandHshtbl.get("command_type")).toLowerCase(), fileType, cmdTitle, (String) commandHshtbl.get("command_menu"), (String) commandHshtbl.get("command_title"),
                                args, elapsedTimeVal);

                    } else {
                        this.logger21.severe("Error: Could not get DA_FILE_COLLECTETD= extracted  from line: " + line3);
                    }
                }

                if (line3.startsWith("DA_DIR_COLLECTED=")) {
                    // Unlike the file case, the directory path is used as given, with every
                    // occurrence of the marker removed and no newest-file lookup.
                    String cmdTitle = line3.replaceAll("DA_DIR_COLLECTED=", "");
                    this.Debug("### ADD TO LOGGER: path=" + cmdTitle);
                    if (!"".equals(cmdTitle)) {
                        count++;
                        fileType = "dir";
                        dao.logCollectedFiles(((String) commandHshtbl.get("command_type")).toLowerCase(), fileType, cmdTitle, (String) commandHshtbl.get("command_menu"), (String) commandHshtbl.get("command_title"),
                                args, elapsedTimeVal);
                    } else {
                        this.logger21.warning("Error: Could not get DA_DIR_COLLECTETD= extracted  from line: " + line3);
                    }
                }
            }
        }

        // A path stored in the hashtable under the same key as the marker is counted and logged as
        // well, even if the output already named it.
        String setterOutFile = (String) commandHshtbl.get("DA_FILE_COLLECTED");
        if (setterOutFile != null) {
            count++;
            output += "\nDA_FILE_COLLECTED=" + setterOutFile;
            fileType = "file";
            dao.logCollectedFiles(((String) commandHshtbl.get("command_type")).toLowerCase(), fileType, setterOutFile, (String) commandHshtbl.get("command_menu"), (String) commandHshtbl.get("command_title"),
                    args, elapsedTimeVal);
        }

        setterOutFile = (String) commandHshtbl.get("DA_DIR_COLLECTED");
        if (setterOutFile != null) {
            count++;
            output += "\nDA_DIR_COLLECTED=" + setterOutFile;
            fileType = "dir";
            dao.logCollectedFiles(((String) commandHshtbl.get("command_type")).toLowerCase(), fileType, setterOutFile, (String) commandHshtbl.get("command_menu"), (String) commandHshtbl.get("command_title"),
                    args, elapsedTimeVal);
        }
        // The count includes entries from both the output lines and the hashtable.
        return count;
    }

    /**
     * Reformats output as XML rows, CSV or an HTML table when the command has a
     * command_save_format, and otherwise returns output untouched. The format string is split by
     * StringUtils.makeArgsHashmap into fields, output_format, input_delimitor, skip_lines and
     * storage. Each output line is split into values, and value n is labelled with field n. Values
     * beyond the field count are dropped. output_format must be set whenever a save format is
     * present, since it is lowercased without a null check.
     */
    public String processSaveFormat(Hashtable commandHshtbl, String output) {
        String saveFormat = (String) commandHshtbl.get("command_save_format");
        String XML_BEGIN_TAGS = "<ROWSET>";
        String XML_END_TAGS = "</ROWSET>";
        String XML_ROW_BEGIN_TAGS = "<ROW num=\"NUM\">";
        String XML_ROW_END_TAGS = "</ROW>";

        String lastLineNum = "";
        String spaceDelim = "[\\s]+";
        String comma = "[,]";
        if (saveFormat != null) {
            System.out.println("SaveOutput(): command_save_format=" + saveFormat);
            HashMap map = StringUtils.makeArgsHashmap(saveFormat);
            CollectionUtils.dumpLinkedMap(map);
            System.out.println("fields=" + map.get("fields"));
            System.out.println("output_format=" + map.get("output_format"));
            System.out.println("input_delimitor=" + map.get("input_delimitor"));
            System.out.println("storage=" + map.get("storage"));
            String userDelim = "";
            String lineDelim = "[,]";
            String fields = (String) map.get("fields");
            String outputFormat = (String) map.get("output_format");
            // A missing skip_lines becomes "", which the branches below turn into an empty skip
            // list.
            String rowsToSkip = map.get("skip_lines") == null ? "" : (String) map.get("skip_lines");
            String storage = (String) map.get("storage");
            System.out.println("Skip lines: "+rowsToSkip);
            String[] skipThese = rowsToSkip.split(",");
            int[] skipLines = new int[skipThese.length];
            // skip_lines takes three forms: a comma list such as "1,3", a range such as "2-4", or
            // one number such as "5". Each number is a zero-based line index, so "0" skips the
            // first line, often a header.
            if (skipThese.length > 0 && rowsToSkip.indexOf(",") > 0 ){
                for (int s=0; s<skipThese.length; s++){
                    skipLines[s] = Integer.parseInt(skipThese[s]);
                }
            }
            else if (rowsToSkip.indexOf("-") > 0){
                // A range includes both ends: "2-4" gives start 2, max 4, an array of 4 - 2 + 1 =
                // 3, filled with 2, 3 and 4.
                String[]lineRange = rowsToSkip.split("-");
                int start = Integer.parseInt(lineRange[0]);
                int max = Integer.parseInt(lineRange[1]);   
                skipLines = new int[max - start + 1];
                System.out.println("START: "+start + " to "+max);
                int rangeCounter=0;
                for (int s=start; s <= max; s++){
                    System.out.println("Skip lines: "+s);
                    skipLines[rangeCounter] = s;
                    rangeCounter++;
                }
            }
            else
            {
                // For a single number, split produced one element, so skipLines already has room
                // for exactly that one index.
                if (StringUtils.notEmpty(rowsToSkip)){
                    skipLines[0] = Integer.parseInt(rowsToSkip);
                } else {
                    skipLines = new int[0];
                }
            }
           

            // A user delimiter becomes a regex character class, so ";" becomes "[;]" and each
            // character given counts as a separator. Without one, runs of whitespace separate
            // values.
            userDelim = (String) map.get("input_delimitor");
            if (StringUtils.notEmpty(userDelim)) {
                lineDelim = "[" + userDelim.trim()+"]";
            }
            else{
                lineDelim = spaceDelim;
            }

            // fields is always split on commas, whatever input delimiter the output uses.
            String[] outLines = StringUtils.getLinesFromString(output);
            String[] fieldLabels = OsUtils.SplitData(fields, comma);
            StringBuffer wr = new StringBuffer();
            // Format names are compared in lower case, so "XML", "Csv" and "html" all match. An
            // unknown name leaves wr empty, and the length check below then keeps the original
            // output.
            if (outputFormat.toLowerCase().equals("xml")) {
                String xmlRowLabel = XML_ROW_BEGIN_TAGS;

                wr.append("\n<?xml version=\"1.0\"?>");
                wr.append("\n" + XML_BEGIN_TAGS + "\n");
                // lineNum counts only kept lines, so the num attributes stay sequential: with
                // skip_lines "0" and three lines, the rows are numbered 1 and 2.
                int lineNum = 1;
                for (int i = 0; i < outLines.length; i++) {
                    String[] line = OsUtils.SplitData(outLines[i], lineDelim);
                    boolean skipIT = false;
                    // Each line's index is checked against every skip entry; duplicate entries
                    // have no extra effect.
                    for (int skipCount = 0; skipCount < skipLines.length; skipCount++){
                        if (i == skipLines[skipCount] ){
                            skipIT = true;
                        }                       
                    }
                    if (skipIT == false){
                        // The NUM placeholder in the row template is replaced by the running row
                        // number.
                        xmlRowLabel = XML_ROW_BEGIN_TAGS.replaceAll("NUM", lineNum+"");
                        lineNum++;
                        wr.append("  " + xmlRowLabel + "\n");
                        for (int cols = 0; cols < line.length; cols++) {
                            // Columns with no matching field label are left out, so a line "a b c"
                            // with fields "x,y" gives only <x>a</x> and <y>b</y>.
                            if (fieldLabels.length > cols && line.length > cols) {
                                wr.append("    <" + fieldLabels[cols] + ">" + line[cols] + "</" + fieldLabels[cols] + ">\n");
                            }
                        }
                        wr.append("  " + XML_ROW_END_TAGS + "\n");
                    }
                }

                wr.append(XML_END_TAGS);
                
            } else if (outputFormat.toLowerCase().equals("csv")) {
                // The header row is the fields string exactly as written in the save format, not
                // the split labels.
                wr.append(fields + "\n");
                for (int i = 0; i < outLines.length; i++) {
                    String[] line = OsUtils.SplitData(outLines[i], lineDelim);
                    String lineNum = (i + 1) + "";
                    boolean skipIT = false;
                    for (int skipCount = 0; skipCount < skipLines.length; skipCount++){
                        if (i == skipLines[skipCount] ){
                            skipIT = true;
                        }                       
                    }
                    if (skipIT == false){
                        // Each kept value is written followed by ", ", then the row ends with a
                        // newline: "a b c" with fields "x,y" gives "a, b, ".
                        for (int cols = 0; cols < line.length; cols++) {
                            if (fieldLabels.length > cols && line.length > cols) {
                                if (cols == fieldLabels.length) {
                                    wr.append(line[cols] + "\n");
                                } else {
                                    wr.append(line[cols] + ", ");
                                }
                            }
                        }
                        wr.append("\n");
                    }
                }
            } else if (outputFormat.toLowerCase().equals("html")) {
                wr.append("<TABLE>\n");
                // Add header 
                for (int cols = 0; cols < fieldLabels.length; cols++) {
                    // The header opens the row at the first label and closes it after the last
                    // one. With a single label both checks are for column 0, so only the first
                    // branch runs.
                    if (cols == 0){
                        wr.append("  <TR>\n    <TH>" + fieldLabels[cols] + "</TH>\n");
    
                    }
                    else if (cols == fieldLabels.length -1){
                        wr.append("    <TH>" + fieldLabels[cols] + "</TH>\n</TR>\n");                    
                    }
                    else{
                        wr.append("    <TH>" + fieldLabels[cols] + "</TH>\n");
                    }
                }
                // Add rows 
                
                for (int i = 0; i < outLines.length; i++) {
                    String[] line = OsUtils.SplitData(outLines[i], lineDelim);
                    // lastLineNum ends as the count of all output lines, skipped ones included,
                    // and only feeds the summary text appended below.
                    lastLineNum = (i + 1) + "";
                    boolean skipIT = false;
                    for (int skipCount = 0; skipCount < skipLines.length; skipCount++){
                        if (i == skipLines[skipCount] ){
                            skipIT = true;
                        }                       
                    }
                    // A data row gets its </TR> only when a value reaches column
                    // fieldLabels.length - 1.
                    if (skipIT == false){
                        for (int cols = 0; cols < line.length; cols++) {
                            if (fieldLabels.length > cols && line.length > cols) {
                                if (cols == 0){
                                    wr.append("  <TR>\n    <TD>" + line[cols] + "</TD>\n");
                                }
                                else if (cols == fieldLabels.length -1){
                                    wr.append("    <TD>" + line[cols] + "</TD>\n</TR>");
                                }
                                else {
                                    wr.append("    <TD>" + line[cols] + "</TD>\n");
                                }
                            }
                        }
                        wr.append("\n");
                    }
                }
                wr.append("</TABLE>\n");
                wr.append("\nSummary: TODO: Also da output shows this as tags, not real html  " + lastLineNum + " saved as html in file: xyz.html \n");
            }
            // The reformatted text replaces output only when storage is empty and more than 11
            // characters were produced. A non-empty storage value therefore keeps the raw output
            // for saving.
            if (StringUtils.isEmpty(storage) && wr.length() > 11) {

                output = wr.toString();
                System.out.println("FINAL OUTPUT TO SAVE IN FILE: \n" + output);
            }
        }
        
        return output;
    }
    
    /**
     * Uses whatever type setOutputType last stored, "xhtml" by default.
     */
    public void SaveOutput(Hashtable commandHshtbl, String output, String filename) {
        // Just send along the currently saved output type
        this.SaveOutput(commandHshtbl, output, filename, this.getOutputType());
        
    }

    /**
     * Saves one command's output in the requested type and records the saved path. The file path
     * is built from the menu file's base name, command_menu and the session key date. The content
     * goes either to that file, which is overwritten, or appended to the spool file when a spool
     * path is set. A write failure is only logged, and the path and elapsed time are recorded
     * either way.
     */
    public void SaveOutput(Hashtable commandHshtbl, String output, String filename, String out_type) {
        this.stopwatch = new Stopwatch().start();
        StringBuilder xmlBuilder = new StringBuilder();
        String command_menu = (String) commandHshtbl.get("command_menu");
        String command_type = (String) commandHshtbl.get("command_type");
        String command_title = (String) commandHshtbl.get("command_title");
        String command_args = (String) commandHshtbl.get("command_args");
        String command_output_match = (String) commandHshtbl.get("command_output_match");
        String command_save_format = (String) commandHshtbl.get("command_save_format");
        String outputType = "";
        // The command details recorded in every format come from
        // ExecutionEngine.getPlatFormCommand, not from the raw command_args value.
        String cmdDetails_commandArgs = new ExecutionEngine().getPlatFormCommand(commandHshtbl);

        this.Debug("command_save_format:" + command_save_format);
        // Save-format processing runs before any wrapping, so the CDATA output section holds the
        // reformatted rows when one applies.
        if (command_save_format != null) {
            output = processSaveFormat(commandHshtbl, output);
        }

        String outputDir = propertiesManager.getOutputDirectory() + File.separator + "spool";
        // Only the base name of the menu file is kept, so any directory part does not leak into
        // the saved file name.
        filename = (new File(filename)).getName();
        String fileString = "";
        // The timestamp has month, day and time but no year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        Date date = new Date();
        String dateString = dateFormat.format(date);
        String commandArgs = cmdDetails_commandArgs;
        outputType = out_type;
        logger21.finer("outputType:" + outputType);
        logger21.finer("fileName:" + filename);
        logger21.finer("command_title:" + command_title);
        logger21.finer("command_args:" + commandArgs);

        // Output and arguments sit inside CDATA sections so their markup characters do not need
        // escaping; the other values are inserted as they are.
        if (outputType.equals("xml")) {
            // output XML
            xmlBuilder.append("<?xml version=\"1.0\"  encoding =  \"UTF-8\"?>" + "<?xml-stylesheet type=\"text/xsl\" href=\"output.xsl\"?>" + "<da_output>\n" + "  <command>\n" + "    <menu_file>" + filename + "</menu_file>\n"
                    + "    <command_menu>" + command_menu + "</command_menu>\n" + "    <command_title>" + command_title + "</command_title>\n" + "    <command_type>" + command_type + "</command_type>\n"
                    + "    <command_args><![CDATA[\n" + commandArgs + "\n]]>" + "</command_args>\n" + "    <executed_time>" + dateString + "</executed_time>\n" + "    <output><![CDATA[\n" + output + "\n" + "]]>"
                    + "</output>\n" + "  </command>\n" + "</da_output>\n");

                
            // replaceAll takes ".xml" as a regex whose dot matches any character. For menu
            // "db.xml" and command_menu "1" this gives "db_1_<session date>.xml" in the spool
            // directory.
            fileString = outputDir + File.separator + filename.replaceAll(".xml", "_") + command_menu + "_" + propertiesManager.getSESSION_KEY_DATE() + ".xml";

        } else if (outputType.equals("xhtml")) {
            // Transform spool output to Html and save as .html
            String xmlInput = "<?xml version=\"1.0\"  encoding=\"UTF-8\"?>" + 
                              "<?xml-stylesheet type=\"text/xsl\" href=\"output.xsl\"?>" + 
                              "<da_output>\n" + "  <command>\n" + 
                              "    <menu_file>" + filename + "</menu_file>\n" + 
                              "    <command_menu>" + command_menu + "</command_menu>\n" + 
                              "    <command_title>" + command_title + "</command_title>\n" + 
                              "    <command_type>" + command_type + "</command_type>\n" + 
                              "    <command_args><![CDATA[\n" + commandArgs + "\n]]>" + 
                              "</command_args>\n" + "    <executed_time>" + dateString + 
                              "</executed_time>\n" + 
                              "    <output><![CDATA[\n" + output +
                    "\n" + "]]>" + "</output>\n" + 
                              "  </command>\n" +
                              "</da_output>\n";


                    
            // The XHTML branch builds the same XML document as the xml branch and turns it into an
            // HTML page that refers to da.css, which must sit beside it in the spool directory.
            this.Debug("XML INPUT>: " + xmlInput);
            String cssSpoolPath = outputDir + File.separator + "da.css";
            File css = new File(cssSpoolPath);
            // canWrite is also false when the file does not exist, so a missing da.css is copied
            // in. The source is DA_HOME/menus/da.css, or the menus folder two levels above the
            // output directory when that one cannot be read.
            if (!css.canWrite()) {
                File css_ori = new File(DA_HOME + FS + "menus" + FS + "da.css");
                if (!css_ori.canRead()) {
                    css_ori = new File(outputDir + FS + ".." + FS + ".." + FS + "menus" + FS + "da.css");
                }
                this.Debug("COPY TO: " + cssSpoolPath);
                try {
                    FileUtils.copyFile(css_ori, css);
                } catch (IOException e1) {
                    // A failed copy is logged but the save goes on, so the page is still written
                    // without its stylesheet.
                    logger21.severe("Error while copying da.css from menus to spool directory: " + e1.getMessage() + " with stack: " + e1.getStackTrace()[0].getMethodName());
                }
            }

            // Characters invalid in XML are removed before the transform. The stylesheet path is
            // relative, so it is resolved against the process's working directory.
            xmlBuilder.append(XmlUtils.xslStrings(XmlUtils.cleanInValidXMLCharacters(xmlInput), "./menus/xhtml_out.xsl"));
            // The .html name follows the same pattern as the .xml case.
            fileString = outputDir + File.separator + filename.replaceAll(".xml", "_") + command_menu + "_" + propertiesManager.getSESSION_KEY_DATE() + ".html";
        } else {
            // Any other output type gives a pipe-delimited text header followed by the raw output,
            // saved as .txt.
            xmlBuilder.append("|MENU_FILE: " + filename + "| COMMAND_MENU: " + command_menu + "| \n|COMMAND_TITLE: " + command_title + "| EXECUTED_TIME: " + dateString
                    + "|\n|COMMAND_TYPE: " + command_type + "| COMMAND_MENU: " + command_menu + "|\n|COMMAND_ARGS: " + commandArgs + "|\nOUTPUT:\n"
                    + output + "\n");

            fileString = outputDir + File.separator + filename.replaceAll(".xml", "_") + command_menu + "_" + propertiesManager.getSESSION_KEY_DATE() + ".txt";
        }
        //Check if browser viewer should be opened for all collected output from Showcollected or spool saves
        String savedOpen = propertiesManager.getProperty("browser_viewer_spawned", false);

        // The browser property is compared ignoring case, and the viewer is opened on the
        // per-command path computed above, even when the content is then sent to the spool file
        // instead.
        String adminfilepath = "";
        if (savedOpen != null && "true".equals(savedOpen.toLowerCase())) {
            adminfilepath = adminUtils.openURL("file:///" + fileString);
            if (adminfilepath.length() > 0) {
                System.out.println("\n" + adminfilepath + "\n");
            }
        }
        try {
            // A spool path overrides the per-command file: output from many commands is appended
            // to one file rather than each overwriting its own.
            if (this.getSpoolFilePath() != null && this.getSpoolFilePath().length() > 0) {
                fileString = this.getSpoolFilePath();
                this.Debug("fileString:" + fileString);

                if (!isSilentSave()) {
                    System.out.println("\n   Spooling output to: " + fileString + "\n");
                }

                OsUtils.appendToFile(fileString, xmlBuilder.toString());
            } else {

                if (!isSilentSave()) {
                    System.out.println("\n   Saving output to: " + fileString + "\n");
                }
                // Without a spool path the per-command file is overwritten with this one command's
                // content.
                OsUtils.writeFile(fileString, xmlBuilder.toString());
            }
        } catch (IOException e) {
            // Only the message and the name of the top stack method are logged; the exception does
            // not reach the caller.
            logger21.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }
        String fileType = "";
        DaAdminUtils dao = new DaAdminUtils();
        // The recorded path is the one the write targeted, so getFullSavedPath reflects the spool
        // file when spooling.
        this.setFullSavedPath(fileString);
        fileType = "file";
        // command_type is passed as stored, not lowercased as processCollectedFilesOutput does it.
        // The stopwatch is stopped here, giving the time since the save began.
        dao.logCollectedFiles(command_type, fileType, fileString, command_menu, command_title, commandArgs, this.stopwatch.stop().getElapsedSecondsString());
    }

    /**
     * Saves console menu output with the same spool-or-file rules as SaveOutput, but always in the
     * XML layout. The raw command_args value is recorded as the arguments, with no platform
     * command lookup and no save-format processing.
     */
    public void SaveCliOutput(Hashtable commandHshtbl, String output, String filename, DaCliMenuObj cliObj) {
        this.stopwatch = new Stopwatch().start();
        String cliOutputType = "xml";
        StringBuffer wr = new StringBuffer();
        String command_menu = (String) commandHshtbl.get("command_menu");
        String command_type = (String) commandHshtbl.get("command_type");
        String command_title = (String) commandHshtbl.get("command_title");
        String command_args = (String) commandHshtbl.get("command_args");
        String command_output_match = (String) commandHshtbl.get("command_output_match");

        String outputDir = propertiesManager.getOutputDirectory() + File.separator + "spool";
        String menuFile = (new File(filename)).getName();

        String fileString = "";
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
        Date date = new Date();
        String dateString = dateFormat.format(date);
        String commandArgs = command_args;

        if (cliOutputType.equals("xml")) {
            // output XML
            wr.append("<?xml version=\"1.0\"  encoding =  \"UTF-8\"?>"
                    + "<?xml-stylesheet type=\"text/xsl\" href=\"output.xsl\"?>" 
                    + "<da_output>\n" + "  <command>\n" + "    <menu_file>" + menuFile + "</menu_file>\n" + "    <command_menu>" + command_menu + "</command_menu>\n" + "    <command_title>"
                    + command_title + "</command_title>\n" + "    <command_type>" + command_type + "</command_type>\n" + "    <command_args><![CDATA[" + command_args + "]]></command_args>\n" + "    <executed_time>"
                    + dateString + "</executed_time>\n" + "    <output><![CDATA[" + output + "\n" + "]]>" + "</output>\n" + "  </command>\n" + "</da_output>\n");
            // Same name pattern as SaveOutput's xml case, built from the base name of the menu
            // file.
            fileString = outputDir + File.separator + menuFile.replaceAll(".xml", "_") + command_menu + "_" + propertiesManager.getSESSION_KEY_DATE() + ".xml";
        } else {
            wr.append("\n#### Menu File: " + filename + " Menu: " + cliObj.getLastMenu() + " Command: " + cliObj.getLastCommand() + " Type: " + command_type + " Args: " + commandArgs + "\n#### Time: " + dateString
                    + " ##########################################\n\n" + output);

            fileString = outputDir + File.separator + menuFile.replaceAll(".xml", "_") + command_menu + "_" + propertiesManager.getSESSION_KEY_DATE() + ".txt";
        }

        try {
            // Like SaveOutput, a non-empty spool path gets an append and otherwise the per-command
            // file is overwritten.
            if (this.getSpoolFilePath() != null && this.getSpoolFilePath().length() > 0) {
                fileString = this.getSpoolFilePath();

                if (!isSilentSave()) {
                    System.out.println("\n   Spooling output to: " + fileString + "\n");
                }

                OsUtils.appendToFile(fileString, wr.toString());
            } else {

                if (!isSilentSave()) {
                    System.out.println("\n   Saving output to: " + fileString + "\n");
                }
                OsUtils.writeFile(fileString, wr.toString());
            }
        } catch (IOException e) {
            logger21.severe(e.getMessage() + " with stack: " + e.getStackTrace()[0].getMethodName());
        }

        String fileType = "";
        DaAdminUtils dao = new DaAdminUtils();
        // As in SaveOutput, the path is recorded and logged even if the write failed.
        this.setFullSavedPath(fileString);
        fileType = "file";
        dao.logCollectedFiles(command_type, fileType, fileString, command_menu, command_title, command_args, this.stopwatch.stop().getElapsedSecondsString());

    }

    /**
     * Applies the filter named in command_output_match, a string of the form
     * name|value|option|display such as "regex|.*ORA-.*|x|match_only". Without a '|' after the
     * second character the output is returned untouched. Otherwise the setting must have at least
     * four fields, and the result always gets a trailing newline.
     */
    public String runMatchFilter(Hashtable commandHshtbl, String output) {

        Hashtable hshMatchFilters = null;

        String SPLIT_TOKEN = "[|]";
        String fixit = (String) commandHshtbl.get("command_output_match");
        String filterName = "";
        String filterValue = "";
        String filterOpt = "";
        String filterOptDisplay = "";
        String outputLine = output;
        if (fixit != null && fixit.indexOf("|") > 1) {
            String[] filterSplit = OsUtils.SplitData(fixit, SPLIT_TOKEN);
            filterName = filterSplit[0].toLowerCase();
            // Only the basic filter lowercases the second field; regex patterns keep their case.
            if ("basic".equals(filterName)){
                filterValue = filterSplit[1].toLowerCase();
            }
            else{
                filterValue = filterSplit[1];
            }
            filterOpt = filterSplit[2];
            filterOptDisplay = filterSplit[3];
            Debug("Using  runMatchFilter Type: " + filterName + " operator: " + filterValue + " pattern: " + filterOpt + " display: " + filterOptDisplay);
           
            if ("basic".equals(filterName)) {
                // The basic filter receives the second field, lowercased, as its comparison name
                // and the third field as the text to compare. "basic|Contains|ORA-|match_only"
                // therefore becomes a contains test for "ORA-".
                outputLine = basicMatchFilter(commandHshtbl, output, filterValue, filterOpt, filterOptDisplay);
            } else if ("regex".equals(filterName)) {
                ExecutionEngine exEngine = new ExecutionEngine();
                outputLine = regexMatchFilter(commandHshtbl, output, filterValue, filterOpt, filterOptDisplay);
            } else if ("xpath".equals(filterName)) {
                // An xpath setting returns only a placeholder message instead of filtered output.
                outputLine = "FUTURE FEATURE ... XPATH MATCH using: " + filterSplit[1];
            }
            // An unrecognised filter name also reaches here and returns the unchanged output plus
            // a newline.
            return outputLine + "\n";
            
        }

        else{
            return output ;
        }

    }

    /**
     * Tests every output line against filterValue as a regex and builds a summary. The display
     * setting is "mode" or "mode:highlight", with mode being match_only, non_match or all.
     * m.matches() needs the whole line to match, so "ORA-" does not match "ORA-00600 error" but
     * ".*ORA-.*" does. Any other mode adds no lines.
     */
    public String regexMatchFilter(Hashtable commandHshtbl, String output, String filterValue, String filterOpt, String filterOptDisplay) {

        boolean matchFlag = false;
        boolean anyMatch = false;
        int matched = 0;
        StringBuffer outSummary = new StringBuffer();
        String patternToHighlight = "";
        String displayOpt = "";
        String replaceText = "";
        // A colon splits "match_only:ERR" into mode "match_only" and highlight text "ERR". Only
        // the form without a colon is lowercased, so a highlighted mode must be written in lower
        // case.
        if (filterOptDisplay.indexOf(":") > 0) {
            patternToHighlight = filterOptDisplay.substring(filterOptDisplay.indexOf(":") + 1);
            displayOpt = filterOptDisplay.substring(0, filterOptDisplay.indexOf(":"));
        } else {
            displayOpt = filterOptDisplay.toLowerCase();
        }

        // These come from the command's command_output_true and command_output_false settings; the
        // summary shows the first if any line matched and the second otherwise.
        String doTrueAction = (String) commandHshtbl.get("command_output_true");
        String doFalseAction = (String) commandHshtbl.get("command_output_false");
        outSummary.append("regex(" + filterValue + ")  Displays: " + displayOpt + " \n");

        outSummary.append("\n OUTPUT: \n");
        String[] outLines = OsUtils.linesToArray(output);

        // The pattern is compiled once for all lines; an invalid regex throws
        // PatternSyntaxException out of this method.
        Pattern patternObj = Pattern.compile(filterValue);
        for (int i = 0; i < outLines.length; i++) {
            Matcher m = patternObj.matcher(outLines[i]);
            if (m.matches()) {
                matchFlag = true;
                anyMatch = true;
            } else {
                matchFlag = false;
            }

            if ("".equals(patternToHighlight)) {
                // In "all" mode every line, matching or not, gets the "ALL:" prefix; only
                // match_only uses "MATCH:".
                if (displayOpt.equals("match_only") || displayOpt.equals("all")) {
                    if (matchFlag && displayOpt.equals("match_only")) {
                        matched++;
                        outSummary.append("\nMATCH: " + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                    // This branch runs only for non_match, since "all" is taken by the branch
                    // above; it lists the lines that did not match.
                    if (matchFlag == false) {
                        outSummary.append("\nNO_MATCH: " + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                }
            } else {
                // With a highlight, matching lines appear without a prefix and with the highlight
                // text marked.
                if (patternToHighlight != null && patternToHighlight.length() > 0) {
                    if (displayOpt.equals("match_only") || displayOpt.equals("all")) {
                        if (matchFlag && displayOpt.equals("match_only")) {
                            matched++;
                            String inLine = outLines[i];
                            String outLine2 = "";
                            // The Windows console gets asterisks around the text; other systems
                            // get ANSI colour codes from toYellowBlue.
                            if (isWindows) {
                                outLine2 = "*" + patternToHighlight + "*";
                            } else {
                                outLine2 = toYellowBlue(patternToHighlight);
                            }

                            // The highlight text is used as a regex, so each part of the line it
                            // matches is replaced by the same marked literal text.
                            inLine = inLine.replaceAll(patternToHighlight, outLine2);
                            outSummary.append("\n" + inLine);
                        } else if (displayOpt.equals("all")) {
                            outSummary.append("\n" + outLines[i]);
                        }
                    } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                        if (matchFlag == false) {
                            outSummary.append("\n" + outLines[i]);
                        } else if (displayOpt.equals("all")) {
                            outSummary.append("\n" + outLines[i]);
                        }
                    }
                }
            }
        }

        String summaryOut = outSummary.toString();
        // anyMatch stays true once any line matched, so one hit anywhere selects the true action.
        if (anyMatch) {
            summaryOut = " SUMMARY:\n\n     Action: " + doTrueAction + "\n    Filters: " + summaryOut;
        } else if (anyMatch == false) {
            summaryOut = " SUMMARY:\n\n     Action: " + doFalseAction + "\n    Filters: " + summaryOut;
        }
        return summaryOut;
    }

    /**
     * Runs a plain string test, named by filterOpt, on each output line and builds a summary with
     * the matched count. The names handled are contains, containstring, =, startswith and
     * endswith; any other name leaves only the header lines. The display handling is the same as
     * in regexMatchFilter, except that "all" prefixes matching lines with "MATCH:".
     */
    public String basicMatchFilter(Hashtable commandHshtbl, String output, String filterOpt, String filterValue, String filterOptDisplay) {

        boolean matchFlag = false;
        int matched = 0;
        StringBuffer outSummary = new StringBuffer();
        String patternToHighlight = "";
        String displayOpt = "";
        String replaceText = "";
        // Same "mode:highlight" split as in regexMatchFilter; only the form without a colon is
        // lowercased.
        if (filterOptDisplay.indexOf(":") > 0) {
            patternToHighlight = filterOptDisplay.substring(filterOptDisplay.indexOf(":") + 1);
            displayOpt = filterOptDisplay.substring(0, filterOptDisplay.indexOf(":"));
        } else {
            displayOpt = filterOptDisplay.toLowerCase();
        }

        String showcollectedTitle = "";
        String doTrueAction = (String) commandHshtbl.get("command_output_true");
        String doFalseAction = (String) commandHshtbl.get("command_output_false");
        // The header shows the test name and the compared text, for example "Line contains: ORA-".
        outSummary.append("Line " + filterOpt + ": " + filterValue + "   Displays: " + displayOpt + " \n");

        outSummary.append("\n OUTPUT: \n");
        // contains is a case-sensitive substring test on the untrimmed line.
        if ("contains".equals(filterOpt)) {
            String[] outLines = OsUtils.linesToArray(output);
            String outLine2 = "";
            Debug("... about to do for loop with lines: " + outLines.length);
            for (int i = 0; i < outLines.length; i++) {
                if (displayOpt.equals("match_only") || displayOpt.equals("all")) {

                    // matched counts only in match_only and all modes, so non_match always reports
                    // "Matched: 0" and the false action.
                    if (outLines[i].indexOf(filterValue) >= 0) {
                        matched++;
                        outSummary.append("\nMATCH: " + outLines[i]);
                        matchFlag = true;
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                    // Only non_match reaches this branch, because "all" is handled above.
                    if (outLines[i].indexOf(filterValue) < 0) {
                        outSummary.append("\nNO_MATCH: " + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                }
            }
            String summaryOut = outSummary.toString();
        } else if ("containstring".equals(filterOpt)) {
            // containstring uses the same substring test as contains but prints matching lines
            // without a prefix, optionally marked with the highlight text.
            String[] outLines = OsUtils.linesToArray(output);
            String outLine2 = "";
            Debug("... about to do for loop with lines: " + outLines.length);
            for (int i = 0; i < outLines.length; i++) {

                if (displayOpt.equals("match_only") || displayOpt.equals("all")) {
                    if (outLines[i].indexOf(filterValue) >= 0) {
                        String inLine = outLines[i];
                        outLine2 = "";
                        if (isWindows) {
                            outLine2 = "*" + patternToHighlight + "*";
                        } else {
                            outLine2 = toYellowBlue(patternToHighlight);
                        }
                        // With no highlight text the line is shown as is, so the marker computed
                        // above goes unused.
                        if (patternToHighlight.length() > 0) {
                            inLine = inLine.replaceAll(patternToHighlight, outLine2);
                        }
                        outSummary.append("\n" + inLine);
                        matched++;
                        matchFlag = true;

                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\n" + outLines[i]);
                    }
                } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                    if (outLines[i].indexOf(filterValue) < 0) {
                        outSummary.append("\n" + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\n" + outLines[i]);
                    }
                }

            }

            String summaryOut = outSummary.toString();

        } else if ("=".equals(filterOpt)) {
            // "=" compares the trimmed line with the value, so "  OK  " equals "OK" but "OK." does
            // not.
            System.out.println("BASIC = or java equal(" + filterValue);
            String[] outLines = OsUtils.linesToArray(output);
            String outLine2 = "";
            Debug("... about to do for loop with lines: " + outLines.length);
            for (int i = 0; i < outLines.length; i++) {
                String trLine = outLines[i].trim();
                if (displayOpt.equals("match_only") || displayOpt.equals("all")) {

                    if (trLine.equals(filterValue)) {

                        outSummary.append("\nMATCH: " + outLines[i]);
                        matched++;
                        matchFlag = true;
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                    if (!trLine.equals(filterValue)) {
                        outSummary.append("\nNO_MATCH: " + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                }
            }

            String summaryOut = outSummary.toString();
        } else if ("startswith".equals(filterOpt)) {
            // startswith tests the untrimmed line, so leading spaces prevent a match.
            String[] outLines = OsUtils.linesToArray(output);
            String outLine2 = "";
            Debug("... about to do for loop with lines: " + outLines.length);
            for (int i = 0; i < outLines.length; i++) {
                if (displayOpt.equals("match_only") || displayOpt.equals("all")) {

                    if (outLines[i].startsWith(filterValue)) {

                        outSummary.append("\nMATCH: " + outLines[i]);
                        matched++;
                        matchFlag = true;
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                    if (!outLines[i].startsWith(filterValue)) {
                        outSummary.append("\nNO_MATCH: " + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                }
            }

            String summaryOut = outSummary.toString();
        } else if ("endswith".equals(filterOpt)) {

            // endswith trims the line first, so trailing spaces do not prevent a match.
            String[] outLines = OsUtils.linesToArray(output);
            String outLine2 = "";
            for (int i = 0; i < outLines.length; i++) {
                String trLine = outLines[i].trim();
                if (displayOpt.equals("match_only") || displayOpt.equals("all")) {
                    if (trLine.endsWith(filterValue)) {
                        outSummary.append("\nMATCH: " + outLines[i]);
                        matched++;
                        matchFlag = true;
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                } else if (displayOpt.equals("non_match") || displayOpt.equals("all")) {
                    if (!trLine.endsWith(filterValue)) {
                        outSummary.append("\nNO_MATCH: " + outLines[i]);
                    } else if (displayOpt.equals("all")) {
                        outSummary.append("\nALL: " + outLines[i]);
                    }
                }
            }

            String summaryOut = outSummary.toString();
        }

        // The summary is built from the shared buffer after the branch for the chosen test.
        String summaryOut = outSummary.toString();
        // A single matching line is enough for the true action; the count shows how many lines
        // matched.
        if (matchFlag) {
            summaryOut = " SUMMARY:\n\n     Action: " + doTrueAction + "\n    Matched: " + matched + "\n    Filters: " + summaryOut;
        } else if (matchFlag == false) {
            summaryOut = " SUMMARY:\n\n     Action: " + doFalseAction + "\n    Matched: " + matched + "\n    Filters: " + summaryOut;
        }
        return summaryOut;
    }

    /**
     * Wraps text in ANSI SGR codes: ESC[1;33;44m sets bold yellow on a blue background and ESC[0m
     * resets the terminal attributes after the text.
     */
    public static String toYellowBlue(String text) {
        return (char) 0x1B+"[1;33;44m"+text+(char) 0x1B+"[0m";
    }

}
