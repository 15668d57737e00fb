/*
 * Records which files a diagnostic session collects, turns that record into a zip package with
 * generated HTML and XML pages, moves packages and downloads through the MOS client classes, and
 * prepares environment variables before a menu runs. Collectors append comma-separated rows to
 * DA_COLLECTION_LOG through logCollectedFiles, and processDaCollectionLog2 and
 * getRdaCollectedFiles2 read those rows back, keyed by a time filter from makeSessionTimeFilter or
 * updateTimeKeyPastX. createDaZipByKey drives packaging: it gathers paths, writes metadata.xml,
 * filelist.html, summary.html, manifest.xml and index.html, then hands the list to ZipUtils;
 * upload calls it for the default package name. Shared state is the PropertiesManager singleton
 * held in propertiesManager, plus static error fields common to all instances. For menus,
 * setMenuHeaderInPropMan checks required targets, products and version, then
 * setupActiveProductFamilyEnv and setEnvPFTarget copy prefixed variables into the OS and session
 * maps.
 */
package oracle.sysman.da.common;

import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.swing.JOptionPane;

import oracle.sysman.da.discover.ProdFamilyProperties;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.model.OcmProperties;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.mos.DaDownload;
import oracle.sysman.da.mos.DaUpload;
import oracle.sysman.da.mos.DraftSR;
import oracle.sysman.da.security.DaWallet;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.JavaUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.ZipUtils;

public class DaAdminUtils extends Constants {
    /**
     * Both values start empty and are filled by populateOracleEnv; createManifestXml and
     * createMetadataXml refresh them before choosing an ADR home from oracleSid.
     */
    private String oracleHome = "";

    private String oracleSid = "";

    /**
     * Set only by the boolean constructor; downloadKmFiles passes it on to DaDownload so downloads
     * run without prompts.
     */
    private boolean silentMode = false;

    /**
     * Static, so every instance shares one error object and one error list; getErrList returns the
     * shared list itself, so entries added through it are seen by all instances.
     */
    private static ErrorObj errorObj = new ErrorObj();

    private static ArrayList errList = new ArrayList();

    private final Logger logger20 = Logger.getLogger(DaAdminUtils.class.getName());

    public DaAdminUtils() {
        // Each constructor takes the PropertiesManager singleton; many methods read paths, the
        // session key and credentials through it, so it must be set before any of them run.
        propertiesManager = PropertiesManager.getInstance();
    }

    public DaAdminUtils(boolean arg) {
        propertiesManager = PropertiesManager.getInstance();
        this.silentMode = arg;
    }

    public ArrayList<ErrorObj> getErrList() {
        return errList;
    }

    /** Populate the ORACLE_HOME and ORACLE_SID
     * values from the properties manager
     * */
    public void populateOracleEnv() {
        // The field takes the manager's value here whatever it is; the check below only chooses
        // between setting it again and logging that it is missing.
        oracleHome = propertiesManager.getOracle_home();
        if (!"".equals(oracleHome) && !"null".equals(oracleHome)) {
            setOracle_home(oracleHome);
        } else {
            logger20.info("### Missing ENV ORACLE_HOME value ");
        }
        oracleSid = propertiesManager.getORACLE_SID();
        if (!"".equals(oracleSid) && !"null".equals(oracleSid)) {
            setOracle_sid(oracleSid);
        } else {
            logger20.info("### Missing ENV ORACLE_SID value ");
        }
    }

    /** Sets the oracleHome variable with a string
     */
    public void setOracle_home(String arg) {
        oracleHome = arg;
    }

    public String getOracle_home() {
        return oracleHome;
    }

    /** Sets the oracleSid variable with a string
     */
    public void setOracle_sid(String arg) {
        oracleSid = arg;
    }

    public String getOracle_sid() {
        return oracleSid;
    }

    /**
     * Returns the first name ZipUtils.getFileList reports for the regex under path, or an empty
     * string when nothing matches; the loop exits after its first pass.
     */
    public String getFirstFileMatch(String path, String regex, boolean recurse) {
        String file = "";
        List matchList = ZipUtils.getFileList(path, regex, recurse);
        for (int i = 0; i < matchList.size(); i++) {
            file = (String)matchList.get(i);
            break;
        }
        return file;
    }


    /** Create a DA package using the da collection timestamp key.
     *  Zips every file under output matching the key.
     */
    public int createDaZipByKey_Orig(String arg) {
        int zipCount = 0;
        // The zip path is relative to the working directory: output/da_ followed by the session
        // key and .zip.
        String zipName = "output" + File.separator + "da_" + propertiesManager.getSESSION_KEY_DATE() + ".zip";
        // Matches any name containing the key and ending in a dot plus lower-case letters; with
        // key 1234, x_1234.txt matches but x_1234 with no dot does not.
        String searchRegex = ".*" + arg + ".*\\.[a-z]*";
        // The first match is looked up only to be logged; it does not affect what gets zipped.
        Debug("Check Match First One: " + getFirstFileMatch("output", searchRegex, true));
        ZipUtils zu = new ZipUtils();
        try {
            // Returns the count createZipFile reports; on IOException only the cause is logged and
            // 0 is returned.
            zipCount = zu.createZipFile(zipName, "output", searchRegex, true, true);
        } catch (IOException ioex) {
            logger20.severe("Error creating zip file " +
                            zipName + "from directory output ,true, true" + "\nException : " +
                            ioex.getCause());

        }
        return zipCount;
    }
    /** Create an index.html driver for the Diag Assistant html
     *  collections. The main menu will be on the left
     *  and the main collection clicked on will drop down
     *  on the right main frame.
     *
     */
    public String createHtmlFrame() {
        // Only the last element of DA_OUTPUT is used, because createDaZipByKey writes this page
        // into DA_OUTPUT's parent; a DA_OUTPUT of /x/out gives frame sources
        // ./out/spool/filelist.html and ./out/spool/summary.html.
        String outputName = new File(DA_OUTPUT).getName();
        
        return "<html lang='en-US'><head>\n" + 
        "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/>\n" + 
            "<title>Diagnostic Assistant Collection</title>\n" + 
            "</head>" + 
            "<FRAMESET cols=\"20%,80%\" title=\"\">\n" + 
            "<FRAME src=\"./" + outputName + "/spool/filelist.html\" name=\"tree\" title=\"File dollected\">\n" + 
            "<FRAME src=\"./" +  outputName + "/spool/summary.html\" name=\"main\" title=\"Collection details\" scrolling=\"yes\">\n" + 
            "<NOFRAMES>\n" + 
            "<H2>Frame Alert</H2><P>\n" + 
            "This document is designed to be viewed using the frames feature. If you see this message, you are using a non-frame-capable web client.<BR>\n" +
            "</NOFRAMES>\n" + 
            "</FRAMESET>\n" +
            "</html>";
    }

     /** Create the file tree html for the Diag Assistant html collections.
     *  Includes headers, footer, and dynamic content.
     *
     *  Uses the DA css.
     */
    public StringBuilder createHtmlFileTree(String timeKeyFilter) {
        // Returns the whole filelist.html page as text: a Summary link, one collapsible section
        // per collector type that has entries, and a link to the attached-files page when that
        // page exists.
        StringBuilder rv = new StringBuilder();
        // Twelve-hour clock with AM/PM marker and zone name, the same pattern the summary,
        // manifest and metadata pages use.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa zzz");
        Date date = new Date();
        String timeString = dateFormat.format(date);
        String htmlHead =
"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" +
"<html xml:lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
"<head>\n" +
"    <title>DA File Collection Tree</title>\n" +
"    <link rel=\"Stylesheet\" href=\"da.css\" title=\"Default\" type=\"text/css\"></link>\n" +
"<script type=\"text/javascript\">\n" +
"       <!--\n" +
"       function toggle(id) {\n" +
"               var e = document.getElementById(id);\n" +
"               if ( e.style.display == 'none' ) {\n" +
"                 e.style.display = 'block';\n" +
"               } else {\n" +
"                 e.style.display = 'none';\n" +
"               }\n" +
"       }\n" +
"       //-->\n" +
"</script>\n" +
"</head>\n<body>\n\n";


String htmlBottom = "</body>\n</html>";
StringBuilder body = new StringBuilder();
// One buffer per section; rows are sorted into them in a single pass, and each section is printed
// only if its buffer is non-empty, in the fixed order Adr, Aru, File, Ocm, Rda, Os, Sqlplus, Ssh,
// Wls.
StringBuilder tocOcm=new StringBuilder();
StringBuilder tocRda=new StringBuilder();
StringBuilder tocOs=new StringBuilder();
StringBuilder tocSsh=new StringBuilder();
StringBuilder tocSqlplus=new StringBuilder();
StringBuilder tocFile=new StringBuilder();
StringBuilder tocWls=new StringBuilder();
StringBuilder tocAdr=new StringBuilder();
StringBuilder tocAru=new StringBuilder();

// Process DA main collection log, gets files right from there, including DIR_NAME files
ArrayList returnList = processDaCollectionLog2(timeKeyFilter, "");


// The empty skip argument above puts processDaCollectionLog2 in tree mode, so each element of
// returnList is a String[4] row; that call also rewrites the attached-files page tested near the
// end of this method.
body.append("<h3>DA Collections</h3>\n\n");

body.append("\n<ul>\n<li><a href=\"summary.html\"\" target=\"main\">Summary</a></li>\n</ul>");
body.append("<ul class=\"collectionTree\">\n");
       for (int i = 0; i < returnList.size(); i++) {
            // Row layout is set by processDaCollectionLog2: element 0 is the collector type, 1 the
            // menu text, 2 the title, 3 the ../-prefixed path; the local names label them
            // differently, so menution carries the collector type and type the title.
            String[] tre = (String[])returnList.get(i);
            String menution = tre[0];
            String menu = tre[1];
            String type = tre[2];
            String fileWithPath = tre[3];
            // substring(3) removes the three-character ../ prefix added by
            // processDaCollectionLog2, so ../spool/a.txt becomes spool/a.txt before it is tried
            // under DA_OUTPUT and DA_HOME.
            File fileToToc = new File(fileWithPath);
            // In some situations, on windows esp, big files like tar.gz for example, you could
            // get icacls permission issue and not get a handle (thus canread fails) so just in case
            // use output/..path.. and home/... to try that for a result
            File outputFile = new File(DA_OUTPUT + FS + fileWithPath.substring(3));
            // same just try another path
            File homeFile = new File(DA_HOME + FS + fileWithPath.substring(3));
            String fileName =  fileToToc.getName();

            // If file is not read/exists, then simply skip it - not relevant
            if(!fileToToc.canRead() &&  !outputFile.canRead() && !homeFile.canRead()) {
                continue;
            } else if (fileToToc.isDirectory()) {
                // Directory rows, which come from DIR= log entries, get no link of their own.
                continue;
            } else if (menution.indexOf("adr") > 0) {
                // indexOf(...) > 0 accepts a tag found after the field's first character;
                // logCollectedFiles writes each field after a comma and a space. Branches are
                // tried in order, so a type containing several tags goes to the first matching
                // one.
                tocAdr.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>\n");
            } else if (menution.indexOf("aru") > 0) {
                tocAru.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>\n");
            } else if (menution.indexOf("ocm") > 0) {
                tocOcm.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>\n");
            } else if (menution.indexOf("rda") > 0) {               
                // Rows whose menu text holds rda_000 are labelled by an id cut from the path: it
                // starts four characters after the first lower-case rda and ends at the next
                // separator, so ../out/rda_123/RDA__start.htm gives 123.
                if (menu.indexOf("rda_000") > 0) {
                   
                        String rdaDir = fileWithPath;
                        int ridBegin = rdaDir.indexOf("rda") + 4;
                        int ridEnd = rdaDir.indexOf(File.separator,ridBegin);

                        String rdaId = rdaDir.substring(ridBegin,ridEnd);
                        // A zip gets its two links only when createRdaHtmlIndex counts at least
                        // one entry: the zip itself in a new window and its generated _list.html
                        // page in the main frame; a non-zip path is linked at the RDA__start.htm
                        // page inside it.
                        if (fileWithPath.indexOf(".zip") > 0) {
                            if (createRdaHtmlIndex(fileWithPath) > 0) {                              
                                tocRda.append("\n  <li><a href=\"" + fileWithPath +
                                    "\" target=\"_blank\" title=\"+rdaFilesInZip+\" files\">RDA-" + rdaId + ".zip</a> (zip)");
                                tocRda.append("\n<li><a href=\"" + fileWithPath +
                                "_list.html\" target=\"main\" title=\"" + "Files contained in RDA zip file." + "\">" +
                                fileName+ "</a> (list)\n");
                                
                            }
                        } else {
                            tocRda.append("\n  <li><a href=\"" + fileWithPath + File.separator + "RDA__start.htm\" target=\"main\">RDA-" + rdaId +
                                      "</a>\n");
                        }

                    } else {

                        Debug("B) PROCESS RDA ZIP FILES: ");

                        // For each RDA zip, link the zip itself and the generated list of its contents
                        if (fileWithPath.indexOf(".zip") > 0) {
                            // Other RDA rows: a zip is always linked, and its list page is added
                            // only when createRdaHtmlIndex reports at least one entry.
                            tocRda.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"_blank\" title=\"" + type + "\">" + menu + "</a> (zip) ");

                            if (createRdaHtmlIndex(fileWithPath) > 0) {
                                 tocRda.append("\n  <li><a href=\"" + fileWithPath + "_list.html\" target=\"main\" title=\"" + "Files contained in RDA zip file." + "\">" +
                                    menu + "</a> (list)");
                            }
                        } else {
                           tocRda.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>\n");
                        }
                }
            } else if (menution.indexOf("os") > 0) {
                    // An os-collector zip whose name starts with RDA_ is filed under the Rda
                    // section rather than Os, with the same zip and list links.
                    if(fileWithPath.indexOf(".zip") > 0 && fileName.startsWith("RDA_")) {
                        tocRda.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"_blank\" title=\"" + type + "\">" + menu + "</a> (zip) ");
                        
                        if (createRdaHtmlIndex(fileWithPath) > 0) {
                                tocRda.append("\n  <li><a href=\"" + fileWithPath +
                                "_list.html\" target=\"main\" title=\"" +"Files contained in RDA zip file." + "\">" +
                                menu + "</a> (list)");
                        }
                    } else {
                        tocOs.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>");
                    }
                } else if (menution.indexOf("file") > 0) {
                    tocFile.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>");
                } else if (menution.indexOf("sqlplus") > 0)
                    tocSqlplus.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>");
                else if (menution.indexOf("sshFiles") > 0) {
                    tocSsh.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>");
                } else if (menution.indexOf("wls") > 0) {
                    tocWls.append("\n  <li><a href=\"" + fileWithPath + "\" target=\"main\" title=\"" + type + "\">" + menu + "</a>");
                }
            }
        
        // Now output sections if there are menu entries for that section
        if(tocAdr.length() >0) { 
           // Each section block first closes the list before it, then opens a toggle link and a
           // div whose id equals the toggle argument, so clicking Adr shows or hides the div with
           // id Adr.
           body.append("\n</ul>\n<div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('Adr');\">Adr</a></h4>\n<div id=\"Adr\">\n<ul>");
            body.append(tocAdr);   
           }
        
        if(tocAru.length() >0) {
            body.append("\n</ul></div>\n<br /><h4><a href=\"#\" onclick=\"toggle('Aru');\">Aru</a></h4>\n<div id=\"Aru\">\n<ul>");
            body.append(tocAru);
        }
        
        if (tocFile.length() > 0) {
            body.append("\n</ul></div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('File');\">File</a></h4>\n<div id=\"File\">\n<ul>");
            body.append(tocFile);
        }

        if (tocOcm.length() > 0) {
            body.append("\n</ul></div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('Ocm');\">Ocm</a></h4>\n<div id=\"Ocm\">\n<ul>");
            body.append(tocOcm);
        }

        if (tocRda.length() > 0) {
            body.append("\n</ul></div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('Rda');\">Rda</a></h4>\n<div id=\"Rda\">\n<ul>");
            body.append(tocRda);
        }

        if (tocOs.length() > 0) {
            body.append("\n</ul></div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('Os');\">Os</a></h4>\n<div id=\"Os\">\n<ul>");
            body.append(tocOs);
        }

        if(tocSqlplus.length() >0) {
            body.append("\n</ul></div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('Sqlplus');\">Sqlplus</a></h4>\n<div id=\"Sqlplus\">\n<ul>");
            body.append(tocSqlplus);
        }

        if(tocSsh.length() >0) {
            body.append("\n</ul></div>\n\n<br /><h4><a href=\"#\" onclick=\"toggle('Ssh');\">Ssh</a></h4>\n<div id=\"Ssh\">\n<ul>");
            body.append(tocSsh);
        }

        if(tocWls.length() >0) {
            body.append("\n</ul></div>\n<br /><h4><a href=\"#\" onclick=\"toggle('Wls');\">Wls</a></h4>\n<div id=\"Wls\">\n<ul>");
            body.append(tocWls);
        }
        
        
        // Closes the list and div of the last section written.
        body.append("</ul></div>\n");
        
        // The link appears only if the attached-files page exists now; processDaCollectionLog2,
        // called at the start of this method, has just rewritten or deleted it.
        if (new File(DA_ATTACHED_FILES).canRead()) {
            body.append("\n<br /><h3>Collector Attached Files</h3>\n");
            body.append("\n<ul>\n<li><a href=\"files.html\"\" target=\"main\">File Listing</a></li>\n</ul>");
        }
           
        // Assembly order: head with the toggle script, the body built above, a generation
        // timestamp, then the closing tags.
        rv.append(htmlHead);
        rv.append(body);
        rv.append("\n<br />Generated on:<br />  " + timeString + "\n");
        rv.append(htmlBottom);
        
        return rv;
        }

    /** Create an index.html table of contents for the Rda zipfile templates
     *  Includes headers, footer, and dynamic content, css, etc.
     */
    public int createRdaHtmlIndex(String rdaZipFile) {
    // Returns the number of entries in the zip and writes its list page; any exception yields 0,
    // and callers add the list link only for a positive count, so an empty zip also gets no link.
    int rv = 0;

    ArrayList toc=new ArrayList();

    StringBuilder body = new StringBuilder();

    String htmlHead = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" +
            "<html xml:lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
    "   <head>\n" +
      "      <META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
      "      <title>RDA Zip Contents</title>\n" +
      "      <style>\n" +
      "\th2 {\n" +
      "\t  font-size:13pt;\n" +
      "\t  font-weight:bold;\n" +
      "\t  font-family:sans-serif;\n" +
      "\t  margin-top:6pt;\n" +
      "\t  margin-bottom:3pt;\n" +
      "\t  color:#336699\n" +
      "\t}\n" +
      "\n" +
      "     /* Used in table class=attached for the List of all attached files */\n" +
      "\t table.attached {\n" +
      "\t text-align: center;\n" +
      "\t font-family: Verdana, Geneva, Arial, Helvetica, sans-serif ;\n" +
      "\t font-weight: normal;\n" +
      "\t font-size: 11px;\n" +
      "\t color: #fff;\n" +
      "\t width: 100%;\n" +
      "\t background-color: #666;\n" +
      "\t border: 0px;\n" +
      "\t border-collapse: collapse;\n" +
      "\t border-spacing: 0px;\n" +
      "\t }\n" +
      "\n" +
      "\t table.attached td {\n" +
      "\t background-color: #CCC;\n" +
      "\t color: #000;\n" +
      "\t padding: 4px;\n" +
      "\t text-align: left;\n" +
      "\t border: 1px #fff solid;\n" +
      "  </style>" +
      "   </head>" +
      "  <title>DA Attached Collector Files</title>\n" +
      "<body>\n" +
      "\n" +
      "<h2>RDA files in file: " + rdaZipFile + "</h2>\n" +
      "<br />\n\n" +
      "<table class=\"attached\">\n" +
      "  <tr>\n" +
      "    <th>File</th>" +
      "    <th>Source Rda</th>" +
      "  </tr>\n" ;


    try {
      // rdaZipFile is a relative path (../...), so resolve it under DA_OUTPUT
      // and put the html next to the zip
      File inputRdaFile = new File(DA_OUTPUT + FS + rdaZipFile.substring(3));
      // getZipToc returns the entry names inside the zip; the count is taken before the page is
      // written, but a write failure still resets it to 0 through the IOException handler.
      toc = ZipUtils.getZipToc(inputRdaFile.getAbsolutePath());
      rv = toc.size();

      Debug("ZIP COUNT: " + toc.size());

      // Create HTML
      body.append(htmlHead);
      // One table row per zip entry, holding the entry name and the zip path exactly as the caller
      // passed it.
      for(Iterator  iterator = toc.iterator(); iterator.hasNext();) {
        String rdaFileInToc = (String) iterator.next();
        body.append("  <tr>\n    <td>" + rdaFileInToc + "</td>\n    <td>"+rdaZipFile+"</td>\n  </tr>\n");
      }
      // The page is written beside the resolved zip as its absolute path plus _list.html,
      // overwriting any earlier one; the file tree links to that name and createDaZipByKey queues
      // it for the package.
      body.append("</table>\n");
      body.append("</body>\n" + 
      "</html>");
      // Write HTML, overwrite
       OsUtils.writeFile(inputRdaFile.getAbsolutePath()+"_list.html", body.toString());

    } catch (ZipException zex) {
        rv = 0;
        Debug("ZipEx=" + zex.toString());
    } catch (IOException ioex) {
        Debug("IOeX=" + ioex.toString());
        rv = 0;
    } catch (Exception cx) {
        rv = 0;
        Debug("Excep=" + cx.toString());
    }

      return rv;
  }

    /** Comma separated list of the <family>_TARGETS environment values
     *  of all product families that have any.
     */
    public String getTargets() {
      // Walks every ProdFamilyProperties constant in declaration order and reads NAME_TARGETS from
      // the process environment; families with no or empty value are skipped, so values a and b
      // from two families give "a, b", and none gives an empty string.
      StringBuilder targetList = new StringBuilder();
  
      String keyEnvVar;
      int targetHits = 0;
  
      for (ProdFamilyProperties pe : ProdFamilyProperties.values()) {
         String fname = pe.name();
         keyEnvVar = System.getenv(fname + "_" + "TARGETS");
         if (StringUtils.notEmpty(keyEnvVar)) {
            targetHits++;
            
            // The first hit is appended bare and later hits get a comma-space prefix, so no
            // separator leads or trails.
            if (targetHits==1)
                  targetList.append(keyEnvVar);
            else
               targetList.append(", "+keyEnvVar);   
         } 
        }
        return targetList.toString();
    }
    /**
     * Create DA manifest xml content
     */    
    public StringBuilder createManifestXml(ArrayList fileList) {
      // Returns manifest XML: package details keyed by the session key, product and target fields
      // from the environment, ADR base and home, then one FILE element per path in fileList.
      StringBuilder rv = new StringBuilder();

      // Refreshes oracleSid, which decides the fallback ADR home below.
      populateOracleEnv();
      // "yyyy-MM-dd hh:mm:ss aa zzz"
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa zzz");
      Date date = new Date();
      String timeString = dateFormat.format(date);

      String adrHomes = "";
      // ADR home precedence: the ADR_HOME property when set, else the homes PropertiesManager
      // finds for a non-empty oracleSid, else the literal NOT_FOUND.
      if(StringUtils.notEmpty(propertiesManager.getProperty("ADR_HOME"))) {
            adrHomes = propertiesManager.getProperty("ADR_HOME");
      } else if (oracleSid != null && oracleSid.length() >= 1) {
          adrHomes = propertiesManager.getAdrHomes(oracleSid);
      } else {
          adrHomes = "NOT_FOUND";
      }

      // Setup values for manifest.xml
      String daType = System.getenv("DA_ENV");
      // These environment values go straight into the XML; an unset variable is concatenated as
      // the text null.
      String product_family = System.getenv("PRODUCT_FAMILY_LIST");
      String product_list = System.getenv("PRODUCTS_LIST");
      String targetList = getTargets();

      // The session key serves as package id, title suffix and PACKAGE_ID; creation and archive
      // times are both the current time in the pattern above.
      String manifestTop = "<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n" + 
          "<MANIFEST PACKAGE_ID=\"" + propertiesManager.getSESSION_KEY_DATE() + "\">\n" + 
          "  <TITLE>Manifest for DA package " + propertiesManager.getSESSION_KEY_DATE() + "</TITLE>\n" + 
          "  <PACKAGE_DETAILS>\n" + 
          "    <PACKAGE_ID>" + propertiesManager.getSESSION_KEY_DATE() + "</PACKAGE_ID>\n" + 
          "    <CREATION_TIME>" + timeString + "</CREATION_TIME>\n" + 
          "    <ARCHIVE_TIME>" + timeString + "</ARCHIVE_TIME>\n" + 
          "    <SEQUENCE>1</SEQUENCE>\n" + 
          "    <PACKAGE_MODE>Complete</PACKAGE_MODE>\n" + 
          "    <PACKAGE_STATUS>Generating</PACKAGE_STATUS>\n" + 
          "  </PACKAGE_DETAILS>\n" + 
          "  <CONTENTS_SUMMARY>\n" + 
          "    <MAIN_PROBLEMS></MAIN_PROBLEMS>\n" + 
          "    <PRODUCT_FAMILIES>"+product_family+"</PRODUCT_FAMILIES>\n" + 
          "    <DA_ENV_TYPE>"+daType+"</DA_ENV_TYPE>\n" +
          "  </CONTENTS_SUMMARY>\n" + 
          "  <ADR_DETAILS>\n" + 
          "    <PRODUCT>"+product_list+"</PRODUCT>\n" + 
          "    <TARGET>"+targetList+"</TARGET>\n" + 
          "    <INSTANCE></INSTANCE>\n" + 
          "    <ADR_BASE>" + propertiesManager.getAdrBase() + "</ADR_BASE>\n" + 
          "    <ADR_HOME>"+ adrHomes +"</ADR_HOME>\n" + 
          "    <OCM_GUID></OCM_GUID>\n" + 
          "  </ADR_DETAILS>";
      String manifestBot="\n</MANIFEST>";
      
      StringBuilder middleMan=new StringBuilder();
      String manTop="\n<FILES>";
      String manBot="\n</FILES>";
      // MessageFormat fills {0} to {3}; the fifth argument passed below has no placeholder and is
      // ignored.
      String fileTemplate = "\n  <FILE>\n" + 
          "    <FILE_NAME>{0}</FILE_NAME>\n" + 
          "    <LOCATION>{1}</LOCATION>\n" + 
          "    <SIZE>{2}</SIZE>\n" + 
          "    <FILE_TIME>{3}</FILE_TIME>\n" + 
          "    <INCIDENT_ID/> \n" + 
          "  </FILE>";
      MessageFormat mf = new MessageFormat(fileTemplate);       

      File fileToInventory;
      String row;

      middleMan.append(manTop);
      
      for (int i = 0; i < fileList.size(); i++) {
        String fileName="";
        String locPath="";
        String sizeInBytes="";
        String fileTime ="";
        String incidenTId="";

        // Each list entry must be a path String; name, parent directory, length and modification
        // time come from the file system, so a missing file reports length 0 and modification time
        // 0, and a bare name has a null parent.
        fileToInventory = new File((String)fileList.get(i));
        fileName=fileToInventory.getName();
        locPath=fileToInventory.getParent();
        // The size is passed as a String so MessageFormat prints plain digits; a number argument
        // would be grouped, such as 1,234.
        sizeInBytes=fileToInventory.length()+"";
        fileTime=dateFormat.format(new Date(fileToInventory.lastModified()));

        row = mf.format(new Object[] { fileName, locPath, sizeInBytes, fileTime, incidenTId });

        middleMan.append(row);
      }

      middleMan.append(manBot);

      rv.append(manifestTop);
      rv.append(middleMan);
      rv.append(manifestBot);

      return rv;
    }

    /**
     * Writes DA_OUTPUT/spool/summary.html and returns 1, or 0 when building or writing fails;
     * exceptions are only reported through Debug.
     */
    public int createDaSummary() {
        int rv = 0;
        Date date = new Date();
        DateFormat ocmDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa zzz");
        String packagedFileTimeStamp = ocmDateFormat.format(date);
        StringBuilder summaryContent = new StringBuilder();


        // DA_ENV, PRODUCT_FAMILY_LIST and PRODUCTS_LIST come from the process environment; an
        // unset one prints as null.
        String daType = System.getenv("DA_ENV");
        String product_family = System.getenv("PRODUCT_FAMILY_LIST");
        String product_list = System.getenv("PRODUCTS_LIST");

        // The same comma-separated family targets that the manifest's TARGET element carries.
        String targetList = getTargets();

        try {
        // The page carries its own CSS, a toggle script that also treats an empty display as
        // hidden, so the first click opens the CSS-hidden environment block, and one table row per
        // property. The last row holds System.getenv().toString(), which renders as {A=1, B=2};
        // replacing each comma-space with a newline puts one variable per line, and a value that
        // itself holds a comma-space is split too.
        summaryContent.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" + 
"<html xml:lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\">\n" + 
"\n" + 
"<head>\n" + 
"<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" + 
"<title>RDA Zip Contents</title>\n" + 
"<style>\n" + 
"   .hide {\n" + 
"      display: none;\n" + 
"    }\n" + 
"    h2 {\n" + 
"      font-size:13pt;\n" + 
"          font-weight:bold;\n" + 
"      font-family:sans-serif;\n" + 
"      margin-top:6pt;\n" + 
"          margin-bottom:3pt;\n" + 
"      color:#336699\n" + 
"     }\n" + 
"\n" + 
"     /* Used in table class=attached for the List of all attached files */\n" + 
"     table.attached {\n" + 
"         text-align: center;\n" + 
"     font-family: Verdana, Geneva, Arial, Helvetica, sans-serif ;\n" + 
"     font-weight: normal;\n" + 
"     font-size: 11px;\n" + 
"     color: #fff;\n" + 
"     width: 100%;\n" + 
"     background-color: #666;\n" + 
"  border: 0px;\n" + 
"     border-collapse: collapse;\n" + 
"     border-spacing: 0px;\n" + 
"     }\n" + 
"\n" + 
"     table.attached td {\n" + 
"     background-color: #CCC;\n" + 
"  color: #000;\n" + 
"     padding: 4px;\n" + 
"    text-align: left;\n" + 
"     border: 1px #fff solid;\n" + 
"</style>" +  
"<script type=\"text/javascript\">\n" + 
"       <!--\n" + 
"       function toggle(id) {\n" + 
"               var e = document.getElementById(id);\n" + 
"              if ( e.style.display == 'none' || e.style.display == '' ) {\n" + 
"                 e.style.display = 'block';\n" + 
"               } else {\n" + 
"                 e.style.display = 'none';\n" + 
"               }\n" + 
"       }\n" + 
"       //-->\n" + 
"</script>\n" + 
"</head>\n" + 
"\n" + 
"<title>DA Collection Summary</title>\n" + 
"\n" + 
"<body>\n" + 
"\n" + 
"<h2>Collection Summary:</h2>\n" + 
"<br />\n" + 
"\n" + 
"\n" + 
"<table class=\"attached\">\n" + 
"  <tr>\n" + 
"    <th>Property</th>" +
"    <th>Value</th>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>Diagnostic Assistant Version</td>" +
"    <td>2.12.44, DA Type: " + daType + "</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>DA_HOME</td>" +
"    <td>"+DA_HOME+"</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>DA_OUTPUT</td>" +
"    <td>"+DA_OUTPUT+"</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>Packaged Files Time</td>" +
"    <td>" + packagedFileTimeStamp + "</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>Run From Host</td>" +
"    <td>" + System.getenv("HOSTNAME") + "</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>Platform</td>" +
"    <td>"+OS_NAME + ", Version: " + OS_VERSION+"</td>" + 
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>User</td>" + 
"    <td>" + OS_USER + "</td>" + 
"  </tr>\n" +
"    <td>JAVA_HOME</td>" + 
"    <td>" + JAVA_HOME + "</td>" + 
"  </tr>\n" +
"  </tr>\n" +
"    <td>JAVA_VERSION</td>" + 
"    <td>" + JAVA_VERSION + "</td>" + 
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>EM Target Types</td>" +
"    <td>" + targetList + "</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>Bug Product Families</td>" +
"    <td>" + product_family + "</td>" +
"  </tr>\n" + 
"  <tr>\n" + 
"    <td>DA OS Env - <a href=\"#\" onclick=\"toggle('showhide');\">Show/Hide</a> </td>" +
"    <td><div id=\"showhide\" class=\"hide\"><pre>" 
+ System.getenv().toString().replaceAll(", ","\n")
+ "</pre></div></td>" + 
"  </tr>\n" + 
"</table>");
          summaryContent.append("</body>\n" + 
                      "</html>");
          OsUtils.writeFile(DA_OUTPUT + FS + "spool" + FS + "summary.html", summaryContent.toString());

          // Reached only when the write returned without throwing.
          rv = 1;
      } catch (IOException ioex) {
          Debug("IOeX=" + ioex.toString());
          rv = 0;
      } catch (Exception cx) {
          rv = 0;
          Debug("Excep=" + cx.toString());
      }

      return rv;
  }

    /**
     * Create DA Metadata xml content
     */
    public String createMetadataXml() {
    // Returns package metadata XML with the session key, ADR base and home, and a product name, id
    // and instance parsed from the ADR home.
    String rv = "";
    // Refreshes oracleSid; unlike createManifestXml, the ADR_HOME property is not consulted here.
    populateOracleEnv();

        String adrHomes = "";
        if (oracleSid != null && oracleSid.length() >= 1)
            adrHomes = propertiesManager.getAdrHomes(oracleSid);
        else
            adrHomes = "NOT_FOUND";


        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa zzz");
        Date date = new Date();
        String timeString = dateFormat.format(date);

        String productName = "";
        String productId = "";
        String instId = "";

        // The ADR home is split on forward or back slashes: a four-part value such as
        // diag/prod/id/inst gives product name prod, product id id and instance inst; longer
        // values read parts 2, 4 and 6, and shorter ones, such as NOT_FOUND, leave all three
        // empty.
        String[] adrParts = OsUtils.SplitData(adrHomes, "[/\\\\]");

        if (adrParts.length == 4) {
            productName = adrParts[1];
            productId = adrParts[2];
            instId = adrParts[3];
        } else if (adrParts.length > 4) {
            productName = adrParts[2];
            productId = adrParts[4];
            instId = adrParts[6];
        }


        // Mode, sequence, last-complete and finalized values are fixed; only the key, time, ADR
        // fields and parsed product fields vary.
        rv = "<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n" +
            "   <PACKAGE>\n" +
            "   <PACKAGE_ID>" + propertiesManager.getSESSION_KEY_DATE() + "</PACKAGE_ID>\n" +
            "   <PACKAGE_NAME>da_" + propertiesManager.getSESSION_KEY_DATE() + "</PACKAGE_NAME>\n" +
            "   <MODE>Complete</MODE>\n" +
            "   <SEQUENCE>1</SEQUENCE>\n" +
            "   <LAST_COMPLETE>1</LAST_COMPLETE>\n" +
            "   <DATE>" + timeString + "</DATE>\n" +
            "   <ADR_BASE>" + propertiesManager.getAdrBase() + "</ADR_BASE>\n" +
            "   <ADR_HOME>" + adrHomes + "</ADR_HOME>\n" +
            "   <PROD_NAME>" + productName + "</PROD_NAME>\n" +
            "   <PROD_ID>" + productId + "</PROD_ID>\n" +
            "   <INST_ID>" + instId + "</INST_ID>\n" +
            "   <OCM_GUID></OCM_GUID>\n" +
            "   <FINALIZED>1</FINALIZED>\n" +
            "</PACKAGE>";

        return rv;
    }

    /** Construct a list of the files collected by this da session
     *  from the collection log, for one collector type and file name pattern.
     *  @param product_id - session time key filter
     *  @param filter_id - collector type to match
     *  @param fileName - regex the collected file must match
     */
    ArrayList<String> getRdaCollectedFiles2(String product_id, String filter_id,
                                          String fileName) {
        Debug("--Begin getRdaCollectedFiles( " + product_id + ", " + fileName + ", " + filter_id);
        // Returns matching readable, non-empty files in log order; an error while reading stops
        // the scan and the files found so far are returned.
        ArrayList<String> fileList = new ArrayList<String>();

        String output_dir = propertiesManager.getOutputDirectory();
        if (isWindows) {
            output_dir = StringUtils.replace(output_dir, "\\", "\\\\");
        }

        try {

            ArrayList<String> daCollectionArray=OsUtils.readFileLines(DA_COLLECTION_LOG);
            for (int i = 0; i < daCollectionArray.size(); i++) {
                // Rows need more than four comma-separated fields, which the seven-argument
                // logCollectedFiles writes; rows from the two-argument form have three and are
                // passed over.
                String[] logRows = OsUtils.SplitData(daCollectionArray.get(i), ",");
                if (logRows.length > 4) {
                    String dateTime = logRows[1];
                    String type = logRows[2];
                    // The key filter matches field 1 either as a substring or as a whole-field
                    // regex: with filter .* from makeSessionTimeFilter for all, the substring test
                    // fails but the regex accepts every key.
                    boolean dateMatch = false;

                    // first do the date compare part and then the file type part
                    if (dateTime.indexOf(product_id) >= 0 || dateTime.matches(product_id)) {
                        dateMatch = true;
                        Debug("\n A) Adding file .. IF: dateMatch YES: key: " + dateTime + " keyFilter: " +
                            product_id);
                    }

                    // The collector type is trimmed, then lower-cased for an exact comparison with
                    // filter_id, so a field " RDA" matches filter rda.
                    if (StringUtils.notEmpty(type)) {
                        type = logRows[2].trim();
                    }

                    boolean fileTypeMatch = false;
                    if (type.toLowerCase().equals(filter_id)) {
                        fileTypeMatch = true;
                        Debug("A) Adding file, In fileType Match: " + logRows[2] + " fileType: " + filter_id);
                    }

                    // FILE= must appear after the field's first character; the prefix is removed,
                    // the rest trimmed, and the remaining path must fully match the fileName
                    // regex, such as .*RDA.*.zip.
                    if (dateMatch && fileTypeMatch && logRows[3].indexOf("FILE=") > 0) {

                        String file = logRows[3].replaceAll("FILE=", "").trim().trim();

                        Debug("B.1) Checking match: " + fileName + " with file: " + file);

                        if (file.matches(fileName)) {
                            Debug("B.2) Adding match: " + fileName + " with file: " + file);

                                File f1 = new File(file);

                            // Files that are gone, unreadable, not regular or empty are only
                            // logged.
                            if (f1.canRead() && f1.isFile() && f1.length()>0) {
                                Debug("C) Its a readable file, so adding match: " + fileName + " with file: " + file);
                                fileList.add(file);
                            } else {
                                Debug("INFO: Could no longer read or find file: " + file);
                            }

                        }


                    }
                }
            }
        } catch (Exception fe) {
            // getStackTrace()[0] names the method where the exception was raised.
            logger20.severe(fe.getMessage() + " with stack: " + fe.getStackTrace()[0].getMethodName());
        }

        Debug("### getDaCollectedFiles:  fileList Size:" + fileList.size());

        return fileList;

    }

    /** Process the DA collection log, which lists all files collected.
     *  If skip_file is passed, entries whose file matches it are skipped
     *  and the list of files is returned; otherwise the file tree rows
     *  are returned. Does the same for DIR types.
     */
    ArrayList processDaCollectionLog2(String product_id, String skip_file) {
        Debug("--Begin processDaCollectionLog( " + product_id + ", " + skip_file + ") ");

        // On Windows each backslash is doubled because output_dir is later used as a regex in
        // replaceAll; C:\da\out becomes C:\\da\\out, which matches the literal path.
        String output_dir = propertiesManager.getOutputDirectory();
        if (isWindows) {
            output_dir = StringUtils.replace(output_dir, "\\", "\\\\");
        }

        Debug("### Begin processDaCollectionLog: keyFilter:" + product_id + " skipFile:" + skip_file);

        // fileList holds plain paths for package mode and fileTreeList the String[4] rows for tree
        // mode; fileSet stops a FILE= path from entering fileList twice, and attachedFiles feeds
        // the attached-files page.
        ArrayList<String> fileList = new ArrayList<String>();
        ArrayList<String[]> fileTreeList = new ArrayList<String[]>();
        String checkMatch = "";
        // One scratch row is reused for every entry; each addition stores a clone, without which
        // every list element would be the same array holding the last row's values.
        String[] fileTreeRow = new String[4];
        ArrayList attachedFiles=new ArrayList();
        Set fileSet = new HashSet();
        int isUnique = 0;
        Debug("LOG: " + DA_COLLECTION_LOG);
        try {

            ArrayList<String> daArray=OsUtils.readFileLines(DA_COLLECTION_LOG);
            String dateTime = "";
            String type = "";
            String menu = "";
            String theFile = "";
            String menution ="";

            for (int i = 0; i < daArray.size(); i++) {
                boolean addFile = true;
                dateTime = "";
                type = "";
                theFile = "";
                menu = "";
                menution ="";
                checkMatch = "";

                String[] logRows = OsUtils.SplitData(daArray.get(i), ",");
                if (logRows.length > 4) {
                    // Row: time, session key, collector type, FILE=|DIR=path, menu, title, ...
                    dateTime = logRows[1];
                    type = logRows[2];
                    theFile = logRows[3];
                    menu = logRows[4];
                    menution = logRows[5];
                    boolean dateMatch = false;
                    // In package mode the whole FILE= or DIR= field, prefix included, is tested
                    // against skip_file; createDaZipByKey passes the regex it also uses to scan
                    // the output directory, so matching entries are left out here.
                    if (StringUtils.notEmpty(skip_file)) {
                        checkMatch = theFile.matches(skip_file) ? "yes" : "no";
                        if (checkMatch.matches("yes")) {
                            addFile = false;
                            Debug("SKIP: " + theFile);
                        }

                    }
                    // first do the date compare part and then the file type part
                    if (StringUtils.notEmpty(dateTime)) {
                        dateTime = dateTime.trim();
                    }

                    // Same key test as getRdaCollectedFiles2, applied to the trimmed field:
                    // substring or whole-field regex.
                    if (dateTime.indexOf(product_id) >= 0 || dateTime.matches(product_id)) {
                        dateMatch = true;
                        Debug("\nA) Adding file IF: dateMatch YES: key: " + dateTime + " keyFilter: " +
                              product_id);
                    }


                    // A FILE= entry is used only when its key matched and package mode did not
                    // skip it.
                    if (dateMatch && addFile && theFile.indexOf("FILE=") > 0) {
                            // since we removed the "FILE=",  theFile = "path_and_file"
                            theFile = theFile.replaceAll("FILE=", "").trim().trim();
                             Debug("B) Adding file: " + theFile);
                            // this case would be for zip or other file type that has a .*
                            if (theFile.indexOf("*") > 0) {
                                // A path with * after its first character is replaced by the
                                // single file OsUtils.getNewestFile returns for it.
                                theFile = OsUtils.getNewestFile(theFile);
                             }

                            final File file_prop = new File(theFile);
                            // theFile can be a wildcard path|file|*.log so be sure to only add a single readable file if not wildcard
                            // be sure to add path+filename.log for the collection treemap
                            if (file_prop.canRead() && file_prop.isFile() && file_prop.length()>0) {

                                Debug("...C) ADDING DA_FILE_COLLECTION FILE="+theFile);

                                // fileSet keeps fileList to one copy of each FILE= path.
                                if (!fileSet.contains(theFile)) {
                                    isUnique = 1;
                                    fileList.add(theFile);
                                    fileSet.add(theFile);
                                }
                                
                                // Only add file to attachments if its not is output dir already
                                if(!theFile.startsWith(DA_OUTPUT)) {
                                    // Files outside DA_OUTPUT go on the attached-files page; an
                                    // rda or os zip is added again below, so the same path can
                                    // appear twice in attachedFiles.
                                    attachedFiles.add(theFile);
                                }

                                // If zip for rda or os, add to attached files
                                if(theFile.endsWith("zip") && (type.equals("rda") || type.equals("os")) ) { 
                                    // Zips from rda or os collectors are listed even when they
                                    // live under DA_OUTPUT.
                                    attachedFiles.add(theFile);    
                                }

                                // Only add if treemap call
                                if (StringUtils.isEmpty(skip_file)) {
                                    // Tree rows store the path with the output directory removed
                                    // and .. plus a separator prepended, so it resolves from the
                                    // spool directory; createHtmlFileTree strips those three
                                    // characters again to test the file.
                                    String fileWithPath = theFile.replaceAll(output_dir, "").trim();
                                    fileTreeRow[0] = type;
                                    fileTreeRow[1] = menu;
                                    fileTreeRow[2] = menution;
                                    fileTreeRow[3] = ".." + File.separator + fileWithPath;
                                    fileTreeList.add(fileTreeRow.clone());

                                }
                            } else {
                                Debug("Info: Could no longer read or find file: " + theFile);
                            }
                        } else if(dateMatch && addFile && theFile.indexOf("DIR=") > 0) {
                         // If its a DIR, then add all files contained in that directory as well
                            String dirName=theFile.replaceAll("DIR=","").trim();
                            // A DIR= entry must name a readable directory; otherwise only a log
                            // line is written.
                            Debug("... ADDING DA_DIR_COLLECTION type with DIR="+dirName);
                            File dirToInventory = new File(dirName);
                            if(!dirToInventory.canRead() || !dirToInventory.isDirectory()) {
                                logger20.info("ERROR: Could not read provided path as a directory: " + dirName);
                            } else {
                         
                                 ArrayList inventoryList=new ArrayList();
                                 // Every file under the directory, listed recursively by
                                 // ZipUtils.getFileList, goes into fileList and, when the
                                 // directory is outside DA_OUTPUT, onto the attached-files page;
                                 // the directory itself gets one tree row, which
                                 // createHtmlFileTree later skips as a directory.
                                 inventoryList = (ArrayList) ZipUtils.getFileList(dirName, "*", true);
                         
                                 // Check if the DIR is in default output or not
                                 if(!dirName.startsWith(DA_OUTPUT)) {
                                    attachedFiles.addAll(inventoryList); 
                                 }

                                 Debug("Getting Dir list to add: Count: "+inventoryList.size());
                                 // Only add if treemap call
                                 if (StringUtils.isEmpty(skip_file)) {
                                       String fileWithPath = dirName.replaceAll(output_dir, "").trim();
                                       fileTreeRow[0] = type;
                                       fileTreeRow[1] = menu;
                                       fileTreeRow[2] = menution;
                                       fileTreeRow[3] = ".." + File.separator + fileWithPath;
                                       fileTreeList.add(fileTreeRow.clone());

                                  }
                                   
                                   //  Now process files found in list
                                 if (inventoryList.size() > 0) {
                                          for (int i1 = 0; i1 < inventoryList.size(); i1++) {
                                              Debug("### processDaCollectionLog Adding DIR FILE: " + i1 +
                                                  ": " + inventoryList.get(i1));
                                              // A directory file is added only when no FILE= entry
                                              // has already put the same path into fileSet.
                                              if (!fileSet.contains((String) inventoryList.get(i1))) {
                                                  isUnique = 1;
                                                  fileList.add((String) inventoryList.get(i1));
                                              }
                                           }
                                    } // end if inventory > 0
                                
                            } // end else readable directory
                    }
                }
            }
        // Every call rewrites the attached-files page from this run's list, in either mode; an
        // exception in the loop skips this call and leaves the old page in place.
        createAttachedFilesHtml(attachedFiles);
        } catch (Exception fe) {
            logger20.severe(fe.getMessage() + " with stack: " + fe.getStackTrace()[0].getMethodName());
        }

        // If its a treemap call, return that list
        if (StringUtils.isEmpty(skip_file)) {
            // An empty skip_file selects tree mode and returns String[] rows; otherwise the list
            // of paths is returned.
            Debug("### processDaCollectionLog: Skipfile:" + skip_file + " FileTreeList Size:" +
                  fileTreeList.size());
            return fileTreeList;
        }

        Debug("### processDaCollectionLog: No Skipfile:" + skip_file + " fileList Size:" + fileList.size());

        return fileList;

    }

    /** Create the attached files html page (DA_ATTACHED_FILES) for the
     *  Diag Assistant html collections.
     *  @param fileList - List of collected attached files to attach to html page
     */
    public void createAttachedFilesHtml(ArrayList<String> fileList){
        
        // Builds the attached-files page at DA_ATTACHED_FILES with one table row per path: type,
        // read and write marks, size and modification time.
        StringBuilder afile=new StringBuilder();
        Set fileSet = new HashSet();

        // The header is written only for a non-empty list; an empty list yields no page at all,
        // because the old one is deleted below and nothing new is written.
        if(fileList.size() > 0) {

        afile.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n" + 
          "<html xml:lang=\"en\" xmlns=\"http://www.w3.org/1999/xhtml\"><head>\n" + 
          "  <title>DA Attached Collector Files</title>\n" +
          "      <style>\n" +
          "\th2 {\n" +
          "\t  font-size:13pt;\n" +
          "\t  font-weight:bold;\n" +
          "\t  font-family:sans-serif;\n" +
          "\t  margin-top:6pt;\n" +
          "\t  margin-bottom:3pt;\n" +
          "\t  color:#336699\n" +
          "\t}\n" +
          "\n" +
          "     /* Used in table class=attached for the List of all attached files */\n" +
          "\t table.attached {\n" +
          "\t text-align: center;\n" +
          "\t font-family: Verdana, Geneva, Arial, Helvetica, sans-serif ;\n" +
          "\t font-weight: normal;\n" +
          "\t font-size: 11px;\n" +
          "\t color: #fff;\n" +
          "\t width: 100%;\n" +
          "\t background-color: #666;\n" +
          "\t border: 0px;\n" +
          "\t border-collapse: collapse;\n" +
          "\t border-spacing: 0px;\n" +
          "\t }\n" +
          "\n" +
          "\t table.attached td {\n" +
          "\t background-color: #CCC;\n" +
          "\t color: #000;\n" +
          "\t padding: 4px;\n" +
          "\t text-align: left;\n" +
          "\t border: 1px #fff solid;\n" +
          "  </style></head>\n" + 
          "<body>\n" +
          "<h2>List of files attached to any commands run.</h2>\n" + 
          "<br />\n" +
          "<table class=\"attached\">\n" + 
          "<tr>\n" + 
          "  <th>File</td>\n" + 
          "  <th>Privs</th>\n" + 
          "  <th>Size</th>\n" + 
          "  <th>Last Modified</th>\n" + 
           "</tr>\n");
        }
        
        File fileToInventory;
        boolean cRead, cWrite=false;
        boolean exeCheck= JavaUtils.classMethodExist("java.io.File", "canExecute()");
        int execFlag=0;
        String lastModified="";
        String typeChar="-";
        // Permission marks are held as ints and cast back to char when printed; a readable,
        // writable regular file shows as -rw-.
        int readChar='-';
        int writeChar='-';
        int execChar='-';
        int attachCount=0;

        // Get dir listing 
        // provide a couple smarts if there are redundant paths for same file by checking
        // start of path if it exists already for previous file
        for(Iterator  iterator = fileList.iterator(); iterator.hasNext();) {
                String fullFile = (String) iterator.next();
                fileToInventory = new File(fullFile);
                cRead=fileToInventory.canRead();
                cWrite=fileToInventory.canWrite();
                execFlag=0;
                // Uses Date.toString rather than the pattern used on the other pages; a missing
                // file reports modification time 0.
                lastModified=new Date(fileToInventory.lastModified()).toString();
                typeChar="-";
                if(fileToInventory.isDirectory()) typeChar="d";
                if(exeCheck) {
                    // the exec flag is never set
                    execFlag=0;
                }

                readChar='-';
                writeChar='-';
                execChar='-';
                if(cRead) readChar = 'r';
                if(cWrite) writeChar = 'w';
                if(execFlag==1) writeChar='x';

                // attachCount counts every entry, repeats included; it only decides below whether
                // the page is written.
                attachCount +=1;

                if (fileSet.contains(fullFile)) continue;
                // Paths under DA_HOME lose that prefix and its separator, so with DA_HOME /opt/da,
                // /opt/da/log/x.log is shown as log/x.log.
                Debug("Adding "+fullFile+" to files.html");

                // Remove starts of local paths that match DA_HOME
                // and windows drive letters, replace colon from files
                if(fullFile.startsWith(DA_HOME)) {
                    // take off prefix that matches DA_HOME/ (or \) to shorten html path
                    fullFile=fullFile.substring(DA_HOME.length()+1);
                } else if (isWindows && (fullFile.substring(0,2).contains(":"))) {
                    // A Windows path whose first two characters hold a colon has every colon
                    // replaced, so C:\logs\a.txt is shown and linked as C_\logs\a.txt.
                    fullFile=fullFile.replace(":", "_");
                }
                
            afile.append("<tr>\n");
            // Each link is ../../ followed by the shortened path, opened in the main frame.
            afile.append("  <td><a href=\"../../"+fullFile+"\" target=\"main\">"+fullFile+"</a></td>\n");
            afile.append("  <td>"+typeChar+(char)readChar+""+(char)writeChar+""+(char)execChar+"</td>\n");
            afile.append("  <td>"+fileToInventory.length()+"</td>\n");
            afile.append("  <td>"+lastModified+"</td>\n");
            afile.append("</tr>\n");
            fileSet.add(fullFile);
        }

        // The old page is deleted first when writable, so a call with no entries leaves no page
        // behind.
        File checkFile=new File(DA_ATTACHED_FILES);
            if(checkFile.canWrite()) {
                checkFile.delete();
            }
            
        if (attachCount>0) {
        // close last table and body of file and write it out
        afile.append("  </body>\n" + 
          "</html>\n");
          try{
            // Write failures are ignored; createHtmlFileTree and createDaZipByKey then find no
            // readable page and leave it out.
            OsUtils.writeFile(DA_ATTACHED_FILES,afile.toString());
          } catch (IOException e){}
        }
    }


    /**
     * Builds the package zipName from files whose names carry timeKeyFilter, plus generated pages
     * and logs, and returns the count ZipUtils.createDaZipFromList reports, or 0 when the
     * output-directory scan found nothing.
     */
    public int createDaZipByKey(String timeKeyFilter, String zipName) {
        Debug("--Begin createDaZipByKey( " + timeKeyFilter + ", " + zipName + ") ");
        int totalZipCount = 0;
        int rv = 0;
        // Two alternatives: any name containing the key and ending in a dot plus lower-case
        // letters, or one starting with ORA and holding the key before a trailing zip; with key
        // 1234, x_1234.log and ORA_1234.zip both match.
        String regZipFileName = ".*" + timeKeyFilter + ".*\\.[a-z]*|ORA.*" + timeKeyFilter + ".*.zip";
        String outputDir = propertiesManager.getOutputDirectory();
        
        ArrayList fileList=new ArrayList();
        ArrayList tempfileList =new ArrayList();

        // Package mode: log entries whose field matches the regex are skipped, since the
        // output-directory scan below uses the same regex, and the rest come back as plain paths.
        tempfileList= processDaCollectionLog2(timeKeyFilter, regZipFileName);
        Debug("### createDaZipByKey after processDaCollectionLog tmpfileList:" + tempfileList.size());

        // Grab zip files from rda templates and add them to tempfileList (fileList)
        ArrayList<String> rdaZipFile = getRdaCollectedFiles2(timeKeyFilter, "rda", ".*RDA.*.zip");
        // RDA zips logged by both the rda and the os collectors are gathered for list pages and
        // cleanup.
        rdaZipFile.addAll(getRdaCollectedFiles2(timeKeyFilter, "os", ".*RDA.*.zip"));

        // For all tempfileList get name,  make html list of zip contents, purge temp dir unzip (even if not empty)
        ArrayList rdaToc = new ArrayList();
                
         for (Iterator iterator = rdaZipFile.iterator(); iterator.hasNext();) {
            String zipFile = (String) iterator.next();          
            Debug("rdaZipfile="+zipFile+"^^^^");          
            File inputRdaZipFile = new File(zipFile);
            
            // For each readable zip the matching _list.html name is queued for the package; the
            // page itself is written later by createHtmlFileTree, still before the zip is built.
            if (inputRdaZipFile.canRead()) {
                rdaToc.add(inputRdaZipFile.getAbsolutePath()+"_list.html");
                
                Debug("C) Ok, can read and get parent of zip: " + inputRdaZipFile.getParent());
                // Two sibling directories are deleted when present: one named like the zip's
                // parent directory, and one called temp; for /o/rda/x.zip these are /o/rda/rda and
                // /o/rda/temp. Deletion failures are only logged.
                File inputTempFile = new File(inputRdaZipFile.getParent() + FS + inputRdaZipFile.getParentFile().getName());
                File tempDir = new File(inputRdaZipFile.getParent() + FS + "temp");
                if (inputTempFile.canRead()) {
                    Debug("C.2) Ok, can read and get parent plus last name to purge: " +
                          inputTempFile.getAbsolutePath());

                    try{
                        FileUtils.deleteDirectory(inputTempFile.getAbsoluteFile());
                        
                    } catch (IOException io) {
                        logger20.severe(io.getMessage() + " getRDA files C.2 with stack: " +
                                          io.getStackTrace()[0].getMethodName());
                    }
                }
                if (tempDir.canRead()) {
                    Debug("C.3) Ok, can read and get parent plus last name to purge: " +
                          tempDir.getAbsolutePath());
                    try{
                        FileUtils.deleteDirectory(tempDir.getAbsoluteFile());
                        
                    } catch (IOException io) {
                        logger20.severe(io.getMessage() + " getRDA files C.3 with stack: " +
                                          io.getStackTrace()[0].getMethodName());
                    }
                }
            }
        }


        // The output directory is scanned recursively with the same regex, and the queued
        // list-page names are appended.
        ArrayList fileListAll=(ArrayList) ZipUtils.getFileList(outputDir, regZipFileName, true);
        //Add list of html zips
        fileListAll.addAll(rdaToc);

        fileList=new ArrayList();
        for(int tk=0; tk < fileListAll.size() ; tk++) {
            // Paths containing sr_uploads, the directory upload writes its packages into, are left
            // out so earlier packages are not packed again; only the files kept here count toward
            // totalZipCount.
            if(((String)fileListAll.get(tk)).indexOf("sr_uploads") > 0) {
                continue;
            } else {
                totalZipCount++;
                fileList.add(fileListAll.get(tk));
            }
        }

        // Log-derived files join after the count is taken, so on their own they never cause the
        // zip to be built.
        fileList.addAll(tempfileList);

        Debug("### createDaZipByKey after processDaCollectionLog fileList:" + fileList.size());

        // Add ASR if present
        if (new File(ASR_LOG_FILE).canRead()) {
            // The ASR log, collection log, DA log, environment file and attached-files page are
            // each added only when readable.
            fileList.add(ASR_LOG_FILE);
            }

        // Add DA collection log
        if (new File(DA_COLLECTION_LOG).canRead()) {
            fileList.add(DA_COLLECTION_LOG);
        } 

        if (new File(DA_LOG_FILE).canRead()) {
            fileList.add(DA_LOG_FILE);
        }

        if (new File(DA_ENV_FILE).canRead()) {
            fileList.add(DA_ENV_FILE);
        }

        if (new File(DA_ATTACHED_FILES).canRead()) {
            fileList.add(DA_ATTACHED_FILES);
        }

        // Add output.xsl and da.css to attachments 
        boolean copyOutput = false;
        // output.xsl and da.css are copied into spool and packaged only if both sources are
        // readable and the second copy reports success; copyOutput holds the last copy's result
        // only.
        File OutFile = new File(DA_OUTPUT_XSL);
        File OutCssFile = new File(DA_OUTPUT_CSS);
        if (OutFile.canRead() && OutCssFile.canRead()) {
            String outFile = outputDir + File.separator + "spool" + File.separator + OutFile.getName();
            String outCssFile = outputDir + File.separator + "spool" + File.separator + OutCssFile.getName();
            try {
                copyOutput = OsUtils.copy(DA_OUTPUT_XSL, outFile);
                copyOutput = OsUtils.copy(DA_OUTPUT_CSS, outCssFile);
            } catch (IOException io) {
                logger20.severe("Issue with cp output.xsl from menus to sr_upload: " +
                                io.getMessage() + " with stack: " +
                                io.getStackTrace()[0].getMethodName());
            }
            if (copyOutput) {
                fileList.add(outFile);
                fileList.add(outCssFile);
            }
        }

        // Write metadata file before zipping
        try {
            // From here each generated file is written and then appended, so later pages see
            // earlier ones in fileList; one exception skips the rest of this block, but zipping
            // below still proceeds.
            String ddate = propertiesManager.getOutputDirectory() + File.separator + "metadata.xml";
            OsUtils.writeFile(ddate, createMetadataXml());
            fileList.add(ddate);

            // Prevents a second entry when the attached-files page was already added above.
            if (!fileList.contains(DA_ATTACHED_FILES) && new File(DA_ATTACHED_FILES).canRead()) {
                fileList.add(DA_ATTACHED_FILES);
            }

            // Build HTML table of contents for html viewing of all file types in zipfile list
            ddate = propertiesManager.getOutputDirectory() + File.separator + "spool" + File.separator + "filelist.html";
            // createHtmlFileTree also rewrites the attached-files page and writes the RDA
            // _list.html pages queued above.
            OsUtils.writeFile(ddate, createHtmlFileTree(timeKeyFilter).toString());
            fileList.add(ddate);

            ddate = propertiesManager.getOutputDirectory() + File.separator + "spool" + File.separator + "summary.html";
            // summary.html is added by path even if createDaSummary returned 0 and wrote nothing.
            this.createDaSummary();
            fileList.add(ddate);

            // Build da manifest.xml for inventory and more importantly version capture
            ddate = propertiesManager.getOutputDirectory() + File.separator + "manifest.xml";
            // The manifest lists fileList as it stands at this point, so it names neither itself
            // nor index.html, which are added after it.
            OsUtils.writeFile(ddate, createManifestXml(fileList).toString());
            fileList.add(ddate);

            // This need to be located just under output, so go up one directory
            File file = new File(DA_OUTPUT);
            // index.html goes into DA_OUTPUT's parent, which is why createHtmlFrame links through
            // DA_OUTPUT's last name.
            ddate = file.getParentFile().getAbsolutePath() + File.separator + "index.html";
            OsUtils.writeFile(ddate, createHtmlFrame());
            fileList.add(ddate);


        } catch (Exception arg) {
            logger20.severe(arg.getMessage() + " with stack: " + arg.getStackTrace()[0].getMethodName());
        }

        Debug("### createDaZipByKey getOutputDirectory:" + propertiesManager.getOutputDirectory());
        String basePath = "";
        String srDir = "";
        // Nothing is zipped unless the output-directory scan or the RDA list names gave at least
        // one file.
        if (totalZipCount > 0) {

            try {

                String outputDir2 = propertiesManager.getOutputDirectory();
                int slashCount = 0;

                if (StringUtils.notEmpty(outputDir2)) {
                    File f1 = new File(outputDir2);
                    srDir = f1.getName();

                    if (f1.getParentFile() != null) {
                        basePath = f1.getParentFile().getAbsolutePath();
                    }

                    // The base passed to createDaZipFromList is the output directory's parent,
                    // cleared when the path splits into two or fewer parts: /u/da/output gives
                    // four parts and base /u/da, while /output gives "" and output, so the base is
                    // empty. Pattern.quote stops a Windows backslash from acting as a regex
                    // escape.
                    slashCount = outputDir2.split(Pattern.quote(File.separator)).length;

                    Debug("### exclude count" + slashCount);

                    if (slashCount <= 2) {
                        basePath = "";
                    }
                }

                Debug("### createDaZipByKey excludeOutput:" + basePath + " lastDir:" + srDir);
                rv = ZipUtils.createDaZipFromList(zipName, fileList, basePath);

            } catch (Exception arg) {
                logger20.severe(arg.getMessage() + " processDaCollectionLog with stack: " +
                                arg.getStackTrace()[0].getMethodName());
            }
        }
        Debug("... createDaZipByKey returning zipCount=" + rv);

        return rv;
    } // end createDaZipByKey

    /** Collect a log of all the files collected in this da session.
     *  will be used for package list, and da menu list of files
     *  that are collected in this session.
     *  @param fullFileName
     *  @param dirFileType - whether this is a DIR_NAME collection or FILE_NAME
     */
    public void logCollectedFiles(String fullFileName, String dirFileType) {
        // Appends one CRLF-terminated row to the collection log: time, session key, and FILE=,
        // DIR= or UNKNOWN= with the path. These rows have three fields, so processDaCollectionLog2
        // and getRdaCollectedFiles2, which need more than four, pass over them.
        Date date = new Date();
        // A 24-hour stamp for field 0; the readers key on field 1, the session key, not on this
        // time.
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
        String dd = dateFormat.format(date);
        String textRow = "";

        if ("file".equals(dirFileType))
        {
            textRow = dd + ", " + propertiesManager.getSESSION_KEY_DATE() + ", FILE=" + fullFileName +
                "\r\n";
        }
        else if ("dir".equals(dirFileType))
        {
            textRow = dd + ", " + propertiesManager.getSESSION_KEY_DATE() + ", DIR=" + fullFileName +
                "\r\n";
        }
        else
        {
            textRow =
                    dd + ", " + propertiesManager.getSESSION_KEY_DATE() + ", UNKNOWN=" + fullFileName +
                    "\r\n";
        }
        try {
            OsUtils.appendToFile(DA_COLLECTION_LOG, textRow, true);
        } catch (IOException io) {
            logger20.severe(io.getMessage() + " with stack: " + io.getStackTrace()[0].getMethodName());
        }
    }

    /**
     * Empty menu, title and instance are passed, so the seven-argument form takes the menu and
     * title from the session wallet and writes an empty instance field.
     */
    public void logCollectedFiles(String type, String dirFileType, String fullFileName, String title) {

        logCollectedFiles(type, dirFileType, fullFileName, "", "", "", title);
    }

    /**
     * Writes the row the readers parse: time, session key, lower-cased collector type, FILE=, DIR=
     * or UNKNOWN= with the path, menu, title and instance text, and one more field holding title
     * when it is non-empty. Write failures are only logged.
     */
    public void logCollectedFiles(String type, String dirFileType, String fullFileName, String cMenuName, String cTitle, String instance, String title) {
         type = type.toLowerCase();
        Debug("Collector:" + type);
        String textRow = "";
        
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("MM-dd-yy HH:mm:ss");
        String dd = dateFormat.format(date);
        String cuname = title;
        if (cuname != null && cuname.length() >= 1) {
            cuname = ", " + cuname;
        } else
        {
            cuname = "";
        }

        // An empty menu name or title falls back to the command_menu or command_title entry in the
        // session wallet.
        if (StringUtils.isEmpty(cMenuName)) {
            cMenuName = propertiesManager.getSessionWallet("command_menu");
        }
        
        try {
            // The instance text is cut to its first line, commas become &#44; so they cannot add
            // fields, and text over 50 characters is cut at its last space with ... appended; ls
            // -l /a, /b becomes ls -l /a&#44; /b. Any exception keeps instance as it stood when
            // thrown.
            if (instance.indexOf(",") > 0 || instance.indexOf("\n") > 0 || instance.length()>50) {
                instance = instance.split("\\r?\\n")[0].replace(",","&#44;"); 
                if(instance.length()>50)  {
                    int spaceOccurence=instance.lastIndexOf(" ");
                    instance=new StringBuilder(instance).substring(0,spaceOccurence).toString()+"...";
                }
            }
        } catch (Exception pe){}
        
        if (StringUtils.isEmpty(cTitle)) {
                cTitle = propertiesManager.getSessionWallet("command_title");
         }

        // Commas in the title are escaped the same way; the menu name is written as given.
        if (StringUtils.notEmpty(cTitle) && cTitle.indexOf(",") > 0) {
            cTitle = cTitle.replace(",","&#44;");
        }
        
        Debug("filePath:"+fullFileName);
        Debug("cMenu:"+cMenuName);
        Debug("cTitle:"+cTitle);
        Debug("command:"+instance);
        
            if ("file".equals(dirFileType)) {
                textRow =
                        dd + ", " + propertiesManager.getSESSION_KEY_DATE() + ", " +
                        type + ", FILE=" + fullFileName + ", " +
                        cMenuName + ", " +
                        cTitle + ", " +
                        instance
                        + cuname + 
                        "\r\n";

            } else if ("dir".equals(dirFileType)) {
                textRow =
                        dd + ", " + propertiesManager.getSESSION_KEY_DATE() + ", " + type +
                        ", DIR=" + fullFileName + ", " +
                        cMenuName + ", " +
                        cTitle + ", " +
                        instance
                        + cuname +
                        "\r\n";
            } else {
                textRow =
                        dd + ", " + propertiesManager.getSESSION_KEY_DATE() + ", " + type +
                        ", UNKNOWN=" + fullFileName + ", " +
                        cMenuName + ", " +
                        cTitle + ", " +
                        instance
                        + cuname +
                        "\r\n";
            }


        try {
            OsUtils.appendToFile(DA_COLLECTION_LOG, textRow, true);
        } catch (IOException io) {
            logger20.severe(io.getMessage() + " with stack: " + io.getStackTrace()[0].getMethodName());
        }


    }

    /** Get DA Version from the manifest of dacore.jar. If it
     *  cannot be read, the version is empty.
     */
    public String getDaVersion(boolean onlyReturnVersion) {
       String implVersion = "";
       String replaceVersion = " Enterprise Manager Diagnostic Assistant Version: ";
       String buildDate = "";
       String rv = "";
       String createdByVersion = "";

        try {
            // lib/dacore.jar is resolved against the working directory; if it cannot be opened,
            // the version fields stay empty and the IOException is logged.
            JarFile jarFile = new JarFile("lib/dacore.jar");
            Manifest man = jarFile.getManifest();

            Attributes attributes = man.getMainAttributes();
            implVersion = attributes.getValue("Implementation-Version");
            buildDate = attributes.getValue("Built-Date");
            createdByVersion = attributes.getValue("Created-By");

        } catch (IOException io) {
          logger20.severe("Error while reading version: " + io.getMessage() + " with stack: " +io.getStackTrace()[0].getMethodName()); }

        if(onlyReturnVersion) {
          rv = implVersion;
          // The short form keeps the text before the first hyphen found after position 0, so
          // 1.4-b12 gives 1.4; the long form is a banner with version and build date.
          if(rv.indexOf("-") > 0) {
            rv = rv.substring(0,rv.indexOf("-"));
          }
        } else {
          rv = replaceVersion + implVersion + "\n Built On: " + buildDate + "\n";
        }
        logger20.info(" getDaVersion:" + rv);

       return rv;
    }

    /** Remove a DA property from the wallet.
     *  @param wallet_properties
     */
    public String deleteWalletProperty(String wallet_properties) {
        String readAlias = "Removed wallet property ";
        String console = "";
        boolean isRemoved;

        // The outcome comes from PropertiesManager.deleteDaPropFromWallet and is turned into a
        // console line for either case.
        isRemoved = propertiesManager.deleteDaPropFromWallet(wallet_properties);

        if (isRemoved) {
            console = readAlias + wallet_properties + "\n";
            logger20.info(" removed: da.property: " + wallet_properties);
        } else {
            console = "Failed to remove wallet property: " + wallet_properties + "\n";
        }

        return console;
    }

    /** Set a property in the DaWallet and in the session wallet.
     *  @param alias
     *  @param value
     */
    public String setWalletProperties(String alias, String value) {
        String readAlias = "Changed wallet property ";
        String console = null;

        try {
            // The value goes to the persistent DaWallet first and then to the session wallet; an
            // exception skips whatever remains and the returned line then lacks the alias.
            DaWallet wallet = DaWallet.getInstance();
            wallet.setProperty(alias, value);
            propertiesManager.addToSessionWallet(alias, value);
            readAlias = readAlias + alias + "\n";
            logger20.info(" changed: wallet.property: " + alias);
        } catch (Exception e) {
            logger20.severe("DWALLET_ERR_KEY_READ: " + e.getMessage());
        }

        console = readAlias;
        return console;
    }

    /** Create a draft SR with the MOS credentials and CSI from user.properties */
    public StringBuilder create_draft_sr(String description) {
        Debug("--BEGIN create_draft_sr : description=" + description);
        StringBuilder rv = new StringBuilder();

        DraftSR just_do_it;
        String mos_user =  propertiesManager.getProperty("DA.mos_userid");
        String mos_pass = propertiesManager.getProperty("DA.mos_password");
        String mos_cc = propertiesManager.getProperty("DA.mos_cc").toUpperCase();
        
        Debug("### Calling Create Draft SR for user: " + mos_user);
        // Default country code, replaced by the DA.mos_cc lookup or the OCM CCR country
        int country_code=840;
        // Set country code for draft via reading country name, then direct look up of countryCode
        String ccr_country="ccr.country_code";
        // Country code choice: a positive code from getDefaultCountryCode for the DA.mos_cc value
        // wins; otherwise the ccr.country_code property is read through OcmProperties and its code
        // used if positive; otherwise the preset default stays.
        int cCode=new DraftSR().getDefaultCountryCode(mos_cc);
        if(cCode > 0 ) {
          country_code = cCode;
        } else {
          String dummyRv="";
          Debug("\n### Calling: lookupOcmCcrProperty("+ccr_country+"): ");
          OcmProperties ccrLookup = new OcmProperties();
          dummyRv = ccrLookup.lookupOcmCcrProperty(ccr_country);
          Debug("return_country_code=["+dummyRv+"]");
          if(StringUtils.notEmpty(dummyRv)) {
            if(ccrLookup.lookupOcmCountryCode(dummyRv) > 0) {
              country_code = ccrLookup.lookupOcmCountryCode(dummyRv);
              }
            }
        }
            
        String seedCsi = propertiesManager.getProperty("DA.mos_csi");
        Debug("Using DEFAULT CSI: " + seedCsi + " from user.properties: " + "DA.mos_csi");

        // A draft is attempted only when CSI, user and password are all non-null and non-empty;
        // otherwise an error line is returned.
        if( (seedCsi != null && !("".equals(seedCsi))) && (mos_user != null && !("".equals(mos_user))) &&
            ((mos_pass != null && !("".equals(mos_pass))))){
           rv.append("Creating Draft for user: "+mos_user+"   Description: "+description);
           Debug("\nCreating Draft for user: "+mos_user+" csi="+seedCsi+" country_code="+country_code+"\n Description: "+description);
           just_do_it = new DraftSR(mos_user,mos_pass,seedCsi,country_code,description);
            // Just call create draft from here
            if (!just_do_it.validateRequirements()) {
                // Requirement failures return at once with DraftSR's message.
                rv.append("ERROR: " + just_do_it.getErrorMsg());
                return rv;
            }

            String draftReturn=just_do_it.makeDraftSR();

           // makeDraftSR signals success with an OK prefix; OK: X is reported as Created SR: X,
           // and anything else is shown in full.
           if(draftReturn.startsWith("OK")) {
                String createdSR=draftReturn.replaceAll("OK: ", "");
                rv.append("\nCreated SR: " + createdSR);
                } else {
                    rv.append("\n\nIssue creating SR, details below: " + draftReturn);
                }

        } else {
            rv.append("\n\nERROR: Invalid or missing MOS credentials or CSI in user.properties. Please run da setupmos to set these values.");
        }

        return rv;
    }

    /** Package the collected files if asked and upload a file to MOS, for an SR or as a bundle */
    public StringBuilder upload(boolean isSrBundle, String sr_number, String upload_file, String timeKey, String sdcSessionId) {
        Debug("--Begin DaAdmin.upload -- args: proActive=" + isSrBundle + " sr_number=" +
              sr_number + " upload_file=" + upload_file + " timekey=" + timeKey);

        StringBuilder rv = new StringBuilder();
        StringBuilder errdesc = new StringBuilder();

        boolean errStatus = true;
        boolean getSrValidate = true;
        String console = "";

        String mos_user = propertiesManager.getProperty("DA.mos_userid");
        String mos_pass = propertiesManager.getProperty("DA.mos_password");

        String packagePrefix="";
        String packagePrefixSeparator = "";
      
        // A non-empty PACKAGE_PREFIX adds the prefix and an underscore after da_ in the default
        // package name.
        packagePrefix=propertiesManager.getProperty("PACKAGE_PREFIX");
        
        if (StringUtils.isEmpty(packagePrefix)) {
            packagePrefixSeparator = "";
        } else {
           packagePrefixSeparator = packagePrefix+"_";
        }
        
        String default_file = "";

        // Default names under the output directory's sr_uploads: a bundle is da_, optional prefix,
        // session key and .zip; an SR upload also carries the SR number with hyphens turned to
        // underscores, so SR 3-12 gives da_3_12_ followed by the key.
        if (isSrBundle)
            default_file =
                    propertiesManager.getOutputDirectory() + File.separator + "sr_uploads" + File.separator +
                    "da_"+packagePrefixSeparator+propertiesManager.getSESSION_KEY_DATE() + ".zip";
        else
            default_file =
                    propertiesManager.getOutputDirectory() + File.separator + "sr_uploads" + File.separator +
                    "da_"+packagePrefixSeparator+sr_number.replaceAll("-", "_") + "_" + propertiesManager.getSESSION_KEY_DATE() +
                    ".zip";
        // If the upload_file is not for default filename, then just upload that file
        if (upload_file.equals("default")) {
            // For All files collected in this da session, create a zip and then upload it
            int zipCount = 0;
            // The value default means: package this session with createDaZipByKey under the
            // default name, record it as DA_PACKAGED_FILE in the session wallet, then upload it;
            // zero packaged files end the call with a note.
            upload_file = default_file;

            zipCount = createDaZipByKey(timeKey, default_file);
             if((zipCount > 0) ) {
                rv.append("\n   Package " + zipCount + " files in: " + upload_file);
                propertiesManager.addToSessionWallet("DA_PACKAGED_FILE", upload_file);
             } else {
                rv.append("\n   Da found 0 files to packaged for " + sdcSessionId + ": " + timeKey +
                          ", no upload performed.");
                return rv;
             }

        } 
        File uploadFile=null;
        try {
            Debug("upload_file="+upload_file);
            // The canonical path is what gets uploaded; an unreadable file blocks the upload
            // through errStatus, while an IOException here is only logged.
            String cleanedFilename=new File(upload_file).getCanonicalPath();
            Debug("cleanedFilename="+cleanedFilename);
            uploadFile = new File(cleanedFilename);
            Debug("uploadFile="+uploadFile);

            // If file is not readable, then we cant upload it so abort it
            if(!uploadFile.canRead()) {
                rv.append("\nUpload failed. ERROR: could not read upload file: "+upload_file);
                errStatus=false;
            } 
            
        } catch (IOException i) {
         logger20.severe("\nUploading for SR: " + sr_number + ", ERROR: could not read upload file: " + upload_file 
                        + i.getMessage() + " with stack: " + i.getStackTrace()[0].getMethodName());    
        }
        
        Debug("#### Calling upload for user: " + mos_user + " file: " + upload_file + " SR: " +
              sr_number);
        try {

            // Only SR uploads check the SR number, through StringUtils.validateString with that
            // character class and length bounds 4 and 20; the user and password checks start
            // false, so an empty value fails.
            if (!isSrBundle)
                getSrValidate = StringUtils.validateString(sr_number, "[^a-zA-Z0-9-]", 4, 20);
           
            boolean userValidate = false;
            boolean mospassValidate = false;
            
            if (StringUtils.notEmpty(mos_user)) {
                userValidate = StringUtils.validateString(mos_user, "[\\s]", 4, 128);
            }
            if (StringUtils.notEmpty(mos_pass)) {
                mospassValidate = StringUtils.validateString(mos_pass, "[\\s]", 3, 128);
            }

            // Every failed check adds to one description that is returned instead of uploading.
            if ((getSrValidate == false) || (userValidate == false) ||
                (mospassValidate == false)) {
                errStatus = false;
                if (getSrValidate == false) {
                    errdesc.append("Sr Number not valid: " + sr_number);
                }
                if (userValidate == false) {
                    errdesc.append(" Mos User input is NOT valid (Length or Characters): " + mos_user);
                }
                if (mospassValidate == false) {
                    errdesc.append(" Mos Password input is NOT valid (Length or Characters) ");
                    errdesc.append(" Please run (da.sh setupmos) to setup your MOS Credentials");
                }
            }
            
        } catch (Exception e) {
            rv.append("\n ERROR: " + e);
            
        }
    
      if(errStatus) {
            DaUpload upload_me; 
            
            // Bundles use the three-argument DaUpload and uploadFile; SR uploads add the SR number
            // and use uploadSRFile. Whatever the chosen call returns is appended to the result.
            if (isSrBundle)
                upload_me = new DaUpload(mos_user, mos_pass,  uploadFile);
            else
                upload_me = new DaUpload(mos_user,mos_pass, sr_number, uploadFile);

            if (!upload_me.validateRequirements()) {
                rv.append("ERROR: " + upload_me.getErrorMsg());
                return rv;
            }
            
            if (isSrBundle)
                console = upload_me.uploadFile();
            else
                console = upload_me.uploadSRFile();
            
       } else {
            rv.append("\nWARNING: Failed to upload due to invalid inputs:\n " + errdesc);
            
       }
        
        rv.append("\n" + console);
        return rv;
        
    }

    /** Restart an interrupted upload from the bytes already on the remote side */
    public StringBuilder uploadRestart(boolean isSrBundle, String sr_number, String upload_file) {
        StringBuilder rv = new StringBuilder();
        StringBuilder errdesc = new StringBuilder();

        boolean errStatus = true;
        boolean getSrValidate = true;
        String console = "";

        String mos_user = propertiesManager.getProperty("DA.mos_userid");
        String mos_pass = propertiesManager.getProperty("DA.mos_password");
        File uploadFile=null;
        try {
            Debug("upload_file="+upload_file);
            String cleanedFilename=new File(upload_file).getCanonicalPath();
            Debug("cleanedFilename="+cleanedFilename);
            uploadFile = new File(cleanedFilename);
            Debug("uploadFile="+uploadFile);

            // If file is not readable, then we cant upload it so abort it
            if(!uploadFile.canRead()) {
                rv.append("\nUpload failed. ERROR: could not read upload file: "+upload_file);
                // Force no continue processing
                errStatus=false;
            }
            
        } catch (IOException i) {
         logger20.severe("\nUploading for SR: " + sr_number + ", ERROR: could not read upload file: " + upload_file 
                        + i.getMessage() + " with stack: " + i.getStackTrace()[0].getMethodName());    
        }
        
        Debug("#### Calling upload for user: " + mos_user + " file: " + upload_file + " SR: " +
              sr_number);
        try {

            if (!isSrBundle)
                getSrValidate = StringUtils.validateString(sr_number, "[^a-zA-Z0-9-]", 4, 20);
           
           // Unlike upload, the credentials are passed to validateString even when empty.
           boolean userValidate = StringUtils.validateString(mos_user, "[\\s]", 4, 128);
           boolean mospassValidate = StringUtils.validateString(mos_pass, "[\\s]", 3, 128);

            if ((getSrValidate == false) || (userValidate == false) ||
                (mospassValidate == false)) {
                errStatus = false;
                if (getSrValidate == false) {
                    errdesc.append("Sr Number not valid: " + sr_number);
                }
                if (userValidate == false) {
                    errdesc.append(" Mos User input is NOT valid (Length or Characters): " + mos_user);
                }
                if (mospassValidate == false) {
                    errdesc.append(" Mos Password input is NOT valid (Length or Characters) ");
                    errdesc.append(" Please run (da.sh setupmos) to setup your MOS Credentials");
                }
            }
            
        } catch (Exception e) {
            rv.append("\n ERROR: " + e);
            
        }

    
      if(errStatus) {
            DaUpload upload_me;
            
            if (isSrBundle)
                upload_me = new DaUpload(mos_user, mos_pass,  uploadFile);
            else
                upload_me = new DaUpload(mos_user,mos_pass, sr_number, uploadFile);

            if (!upload_me.validateRequirements()) {
                rv.append("ERROR: " + upload_me.getErrorMsg());
                return rv;
            }

            // Get offset from remote file
            upload_me.setMosAppendDotPart(true);

            // The remote byte count, read with the dot-part suffix enabled, becomes the resume
            // offset.
            long getUploadedBytes = upload_me.getUploadedBytes(true);
            logger20.info("\ngetUploadedBytes() RETURNED: " + getUploadedBytes + " bytes existing on remote.");
            System.out.println("Restarting upload from byte: " + getUploadedBytes);

            // The offset is compared with the local file length below: a larger file uploads the
            // rest from that byte and renames only when the result starts with OK; a smaller one
            // only warns; an equal one has nothing left to send and goes straight to the rename.
            long offSet = getUploadedBytes;
                upload_me.setResumeOffset(offSet);
                // Keep track if we did a restart or not for renameFile functionality
                boolean rollOnMyFriend = false;
                File loadMe =new File(upload_file);
            // only restart if the file being loaded is larger than the bytes already uploaded
            if( loadMe.length() > offSet) {
            
            logger20.info("\nrestartUpload at byte: "+offSet+" bytes uploaded");
                String uploadResult=upload_me.uploadFile(offSet);
                logger20.info("uploadFile() RETURNED:\n"+uploadResult);
                System.out.println(uploadResult);
                    rollOnMyFriend =uploadResult.startsWith("OK");
            } else if( loadMe.length() < offSet ) {
                System.out.println("WARNING: Cant restart at byte location > file size being loaded: "+ loadMe.length());
            } else if( loadMe.length() == offSet ) {
                // Everything is already uploaded, so only the rename is left
                System.out.println("NOTE: File size uploaded same as file size being loaded: "+ loadMe.length()
                +", it should process.");
                upload_me.setMosAppendDotPart(true);
                
                rollOnMyFriend =true;
            }

            // Rename the remote file once all bytes are uploaded
            if(rollOnMyFriend) {
              // The rename result is only logged, so the returned text does not show it.
              if(upload_me.renameFile()) {
                    logger20.info("\n### OK: renamed file successfully");
                } else {
                    logger20.info("\n### RETURN: "+ upload_me.getErrorMsg());
               }
           }
        } else {
        rv.append("\nWARNING: Failed to upload due to invalid inputs:\n " + errdesc);
            
       }

        rv.append("\n" + console);

        return rv;
        
    }

    public StringBuilder downloadKmFiles(String title, String task) {
        // Three-argument form with no extraction directory.
        return downloadKmFiles(title,task,"");
    }

    /**
     * @param title - KM note id, optionally note:attachment
     * @param task - what to download
     * @param daDirOutputPath - optional extraction base dir
     * @return
     */
    public StringBuilder downloadKmFiles(String title, String task, String daDirOutputPath) {
        Debug("-- Begin downloadKmFiles(note_id,optionalArg,downloadToDirectory");
        Debug("note_id=" + title);
        Debug("optionalArg=" + task);
        Debug("downloadToDirectory="+daDirOutputPath);

        StringBuilder rv=new StringBuilder();
        // One DaDownload per call; silent mode and the optional extraction directory are set on it
        // before any download.
        DaDownload dd = new DaDownload(true);
        if (this.silentMode) {
            dd.setSilentMode(true);
        }

        // Set extraction base dir
        if(StringUtils.notEmpty(daDirOutputPath))
          dd.setDaOutputDir(daDirOutputPath);

        try {
            String mos_userid = propertiesManager.getProperty("DA.mos_userid");
            String mos_password = propertiesManager.getProperty("DA.mos_password");

            // Download keys are the title plus a type suffix: :DAMENU for menus, :DAZIP for
            // packages, :DAPLUGIN for plugins and :LATEST for scripts; the menu file name is the
            // title plus _menus.xml.
            String knData = title + ":DAMENU";
            String installSpecial = title + ":DAZIP";
            String pluginData = title + ":DAPLUGIN";
            String shellScript = title + ":LATEST";
            String userMenu = title + "_menus.xml";

            boolean rvf = false;
            boolean rvf1 = false;

            String downloadDir=propertiesManager.getOutputDirectory()+File.separator+"downloads";

           // A title with .xml after its first character skips the credential check and task
           // dispatch: the downloader's URL is switched and the attachment named by the title is
           // fetched at once.
           if(title.indexOf(".xml") > 0) {
                dd.setMosUrl("http://downloads.example");
                rv.append(dd.getKmNoteAttachment(mos_userid, mos_password, knData, title));
                return rv;
            }

            // If its zip, the combined value of note:type
            if(title.indexOf(":") > 0) {
              // note:type input is split so title keeps the note part and the package key becomes
              // the part after the colon; 123:ABC gives title 123 and key ABC, which the package
              // and inst_package tasks use.
              String[] zipParts=title.split(":");
              title=zipParts[0];
              installSpecial=zipParts[1];
            }

          // Both MOS credentials must be non-empty for the tasks below.
          if ( StringUtils.isEmpty(mos_userid) || StringUtils.isEmpty(mos_password))  {
              rv.append("ERROR: Missing MOS Credentials.\n");
              return rv;
            }
            // Each task picks a key and target file name; rv receives the boolean result as text.
            // An unknown task fetches only the note page.
            if (task.equals("menu_file")) {
                rvf = dd.getKmNoteAttachment(mos_userid, mos_password, knData, userMenu);
                rv.append(rvf);
            } else if (task.equals("script")) {
                rvf = dd.getKmNoteAttachment(mos_userid, mos_password, shellScript, title + ".sh");
                rv.append(rvf);
            } else if (task.equals("package")) {
                rvf = dd.getKmNoteAttachment(mos_userid, mos_password, installSpecial, title + ".zip");
                rv.append(rvf);
            } else if(task.equals("plugin")) {
                rvf = dd.getKmNoteAttachment(mos_userid, mos_password, pluginData, title + ".zip");
                rv.append(rvf);
            } else if (task.equals("inst_package")) {
                // inst_package downloads the zip and then always tries unzipAndInstall, whose
                // messages are appended.
                rvf = dd.getKmNoteAttachment(mos_userid, mos_password, installSpecial, title + ".zip");
                if(rvf) {
                    rv.append(rvf);
                }
                rv.append(unzipAndInstall(downloadDir, title));
            } else if (task.equals("all_attachments")) {
                rvf = dd.getKmNoteAttachment(mos_userid, mos_password, title, "");
                rv.append(rvf);
            } else {
                System.out.println("\nAttempting to download MOS KM Article html: " + title);
                rvf1 = dd.getKmNote(mos_userid, mos_password, title, "");
            }
            // If attachments came down, also get the note html
            if ((rvf == true)) {
                // After a successful attachment download the note page is fetched too, unless it
                // already was.
                if (rvf1 == false) {
                    System.out.println("\nAttempting to download MOS KM Article html: " + title);
                    rvf1 = dd.getKmNote(mos_userid, mos_password, title, "");
                }
                rv.append("MOS KM Note: " + title +
                                    " Successfully downloaded & generated in: " + downloadDir);
            } else {
                rv.append("\nERROR: Attachments to Note: " + title +
                                    " could not be downloaded & generated in: " + downloadDir);

            }

        } catch (Exception e) {
            // Only the cause is logged; rv keeps whatever was appended before the exception.
            logger20.severe("noteid=" + title + ": " + e.getCause());
        }
        return rv;
    }

       /**
        * Unzips downloadDir/title.zip into downloadDir/title and runs install.sh, or install.cmd
        * on Windows, from there when readable; the install step does not depend on the unzip
        * succeeding.
        */
       StringBuilder unzipAndInstall (String downloadDir, String title){
         StringBuilder rv=new StringBuilder();
         boolean isZipFileReady=false;
         // Get file from downloadDir and unzip it
         String noteZipFile= downloadDir+File.separator+title+".zip";
         String noteUnzipDir = downloadDir+File.separator+title;
         if(new File(noteZipFile).canRead()){
             System.out.println("Attempting to Unzip:"+noteZipFile);
             try {
                isZipFileReady=ZipUtils.unZipIntoDirectory(noteZipFile,noteUnzipDir,"");
             } catch (IOException io) {
              logger20.severe("ZipUtils.unZipIntoDirectory issue for "+noteZipFile+"\nException : "+io);
            }

             if (isZipFileReady) {
                 rv.append("Unzipped successfully into: " + noteUnzipDir);
             }
         } else {
            rv.append("\nWARNING: Could not unzip downloaded file:"+noteZipFile+" |Status:" + isZipFileReady);
         }

         // Run install from that area
         String installExe=noteUnzipDir+File.separator+"install";
         installExe+=isWindows?".cmd":".sh";

         // If its not windows, then chmod the *.sh to start with
         if(!isWindows) {
             // chmod 555 gives every user read and execute on the shell scripts before the
             // installer is run.
             OsUtils.runCommand("chmod 555 "+noteUnzipDir+"/*.sh");
         }

             if(new File(installExe).canRead()) {
                 System.out.println("Attempting to run installer:" + installExe);
                 // The installer output, as runCommand returns it, is appended to the result.
                 rv.append(OsUtils.runCommand(installExe));
               }

         return rv;
         }

    /** Turn the session key into a time key filter regex.
     *  session, day, month, year and all each give their own filter;
     *  anything else uses the first six digits of the key without the year.
     * @param sessionFilter
     * @return
     */
    public String makeSessionTimeFilter(String sessionFilter) {
        Debug("-- Begin makeSessionTimeFilter");

        String timeKeyFilter = "";
        String shortMonth = "";

        // With a 12-character key such as 111122334455, shortMonth is 223344, characters 4 to 9;
        // an 8-character key uses characters 1 to 5; other lengths leave it empty.
        String keyDate = propertiesManager.getSESSION_KEY_DATE();
        // Remove the year and just match on day, given hour and min
        if (keyDate.length() == 12)
            shortMonth = keyDate.substring(4, 10);
        else if (keyDate.length() == 8)
            shortMonth = keyDate.substring(1, 6);

        Debug("FIXED SESSIONKEY : " + shortMonth + " from: " + keyDate);

        // Checked in this order, using the example key above: session gives 22334455, day 2233,
        // month 22, year 1111, all gives .*, and anything else gives 223344.
        if (sessionFilter.indexOf("session") > -1)
            timeKeyFilter = keyDate.substring(4);
        else if (sessionFilter.indexOf("day") > -1)
            timeKeyFilter = shortMonth.substring(0, 4);
        else if (sessionFilter.indexOf("month") > -1)
            timeKeyFilter = shortMonth.substring(0, 2);
        else if (sessionFilter.indexOf("year") > -1)
            timeKeyFilter = keyDate.substring(0, 4);
        else if (sessionFilter.indexOf("all") > -1)
            timeKeyFilter = ".*";
        else
            timeKeyFilter = shortMonth.substring(0, 6);

            Debug("-- End makeSessionTimeFilter timekey=" + timeKeyFilter);
        return timeKeyFilter;
    }

    /** Get an optional argument passed into the CommandLine (Cli) API
     *  @param args
     *  @param argName
     *  @return the argument value, or empty if not given
     */
    public String getCommandArg(String args, String argName) {
        // Splits args on single spaces and takes the first token containing argName; the name and
        // every = are removed, so args "x sr=3-1" with name sr give 3-1, and no match gives an
        // empty string. argName is used as a regex by replaceAll.
        String rv = "";
        String[] iArgs = OsUtils.SplitData(args, "[ ]");
        for (int i=0; i < iArgs.length; i++){
            if (iArgs[i].indexOf(argName) >= 0) {
                rv = iArgs[i].replaceAll(argName, "").replaceAll("=", "");
                break;
            }
        }
        return rv;
    }

    /** Launch the default desktop browser of a platform on a url
     *  @param aURL
     */
    public static String openURL(String aURL) {
        String rv="";
        String browsers[]=new String[] {
            "firefox",
            "opera",
            "konqueror",
            "epiphany",
            "seamonkey",
            "galeon",
            "kazehakase",
            "mozilla",
            "netscape" };

        try {
            if (isWindows) {
                // On Windows the URL goes to rundll32's FileProtocolHandler in one command string.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + aURL);
            } else {

                // Elsewhere the browsers are tried in list order: which runs for each, the first
                // found with exit status 0 is launched, and fnd stops later checks. If none is
                // found, rv lists them with a hint about browser_viewer_spawned.
                int fnd=0;
                for (int ib=0; ib < browsers.length; ib++){
                    String tbrowser=browsers[ib];

                    if(fnd != 1) {
                     fnd= Runtime.getRuntime().exec(new String[] {"which",tbrowser}).waitFor()==0?1:0;

                        if(fnd == 1) {
                         Runtime.getRuntime().exec(new String[] {tbrowser,aURL});
                        }
                    }
                }

                if(fnd != 1) {
                   rv="Could not find browser to load for your platform, supported ones: ";
                    for (int ib=0; ib < browsers.length; ib++){
                     rv=rv+"  "+browsers[ib];
                   }
                    rv+="\nTo remove this message, please\nset: user.properties browser_viewer_spawned=false\n or add one of the browsers to your path. ";
                                }

            }
        } catch (HeadlessException he) {
           // A HeadlessException only adds a note; other failures show a dialog on Windows and are
           // appended to rv elsewhere.
           rv+="\nWarning: The browser_viewer_spawned=true will cause this if your not using an X-Windows Display.";
        } catch (Exception ef) {
            if(isWindows) {
                 JOptionPane.showMessageDialog(null,
                  "Error attempting to launch web browser" + "\n" +
                  ef.toString());
            } else {
                rv+="\nError attempting to launch web browser" + "\n" +
                  ef.toString();
             }
           }

        return rv;
    }

    /** Validate the DA version against requirements for running menus or products
     *  @param daInstallVersion
     *  @param daRequiredVersion
     *  @return
     */
    public boolean isVersionGreaterOrEqual(String daInstallVersion, String daRequiredVersion){
    boolean rv = false;
    boolean stillEquals=false;

    // Versions are compared part by part as integers, over as many parts as the shorter one has:
    // 2.12.44 against 2.12.40 is true at the third part, 2.12.3 against 2.13 is false at the
    // second, 2.12 against 2.12.1 is true. A non-numeric part makes Integer.parseInt throw
    // NumberFormatException to the caller.
    String[] daInVersions = daInstallVersion.split("\\.");
    String[] daRequiredVersions = daRequiredVersion.split("\\.");

    if(daInVersions != null && daInVersions.length > 0 && daRequiredVersions != null && daRequiredVersions.length >0)
     for(int i=0; i< daInVersions.length && i< daRequiredVersions.length; i++) {
            stillEquals=false;
            int installed=Integer.parseInt(daInVersions[i]);
            int required=Integer.parseInt(daRequiredVersions[i]);
            Debug("COMPARE: "+installed+" to "+required);
            // Greater or lower decides, equal parts continue with the next part
            if(installed > required) {
                Debug("  GT > "+installed+" to "+required);
                rv=true;
                break;
            } else if(installed == required) {
                stillEquals=true;
                Debug("  EQ: ==  "+installed+" to "+required);
                continue;
            } else if(installed < required) {
                stillEquals=false;
                Debug("  LT: ==  "+installed+" to "+required);
                rv=false;
                break;
            }
        }
          // all compared parts were equal
          if (stillEquals) {
            // stillEquals is true only when the loop ran out of parts on an equal pair, never
            // after a break.
            rv=true;
          }

       return rv;
     }

    /** For each DA_TARGET setup by discover, setup an environment variable that
     *  can be used in a menu by toggling on what the target product family (Li, Web, EBS)
     *  and target_type (weblgic, oracle_home, etc)
     *  @param targetNames
     *  @param productIds
     *  @return always true
     */
     public boolean setupActiveProductFamilyEnv(ArrayList<String> targetNames, ArrayList<Integer> productIds) {
          Debug("--BEGIN setupActiveProductFamilyEnv--");
         int  targetHits=0;
         int productHits = 0;
         ArrayList<Integer> al = new ArrayList<Integer>();
         int family_id=0;
         String target_type = "";

        // For each product family, NAME_TARGETS and NAME_PRODUCTS are read through the properties
        // manager; a menu target found anywhere within those values as a substring has its
        // prefixed variables copied by setEnvPFTarget.
        for (ProdFamilyProperties pe : ProdFamilyProperties.values()) {

         String keyTargets=pe.name()+"_"+"TARGETS";
         String keyProducts = pe.name() + "_" + "PRODUCTS";
         String daPFKey = pe.name();

         logger20.info("GET productFamilyTargets: " + keyTargets);
         family_id=pe.id;
         String availableTargetsCsv=propertiesManager.getOsEnvVarValue(keyTargets);
         logger20.info(" ...availableTargetsCsv: " + availableTargetsCsv);

         logger20.info("GET productIds: " + keyProducts);
         String availableProductsCsv = propertiesManager.getOsEnvVarValue(keyProducts);
         logger20.info(" ... availableProductsCsv: " + availableProductsCsv);
         if(StringUtils.notEmpty(availableTargetsCsv)) {
             Debug("\n #### setupActiveProductFamilyEnv: "+pe.name()+" targets: "+availableTargetsCsv);
             for (Iterator<String> tit = targetNames.iterator(); tit.hasNext(); ) {
                 String targetName = tit.next();
                 Debug(" ... checking " + targetName + " targets: " + availableTargetsCsv);
                 // If a target is defined in the OS, and its == a target_type of the current Active Menu == a target_type
                 // then use the tt as the env prefix to def in OS, so we can then toggle $DA_DISCOVER{tt}_fqdn -> $fqdn
                 if (availableTargetsCsv.indexOf(targetName) > -1) {
                     String prefixPF= daPFKey + "_"+targetName.toUpperCase()+ "_";

                     int envUpdateCount=setEnvPFTarget(daPFKey, targetName);
                     Debug(" ... envUpdateCount returned: " + envUpdateCount + " for: " + prefixPF);
                     targetHits++;
                     target_type = targetName;
                     Debug("OK: adding PF: " + family_id + " for target: " + targetName);
                     logger20.info("OK: adding PF: " + family_id + " for target: " + targetName);
                     // al gets one entry for each matched target; product matches set variables
                     // but add nothing to al.
                     al.add(family_id); // collect product families
                 }
             }
         }
         // When we just have a product_id of bus suite, or database, etc, we have no target env vars to discover with
         // So the starting target_type or first pre-requisite has to be a product
         if(StringUtils.notEmpty(availableProductsCsv)) {
             Debug("\n"+pe.name()+" products: "+availableProductsCsv);
             for (Iterator<Integer> tit = productIds.iterator(); tit.hasNext(); ) {
                 int product_id = tit.next();
                 // Product ids are matched as text inside the list, so id 12 also matches a list
                 // containing 123.
                 if (availableProductsCsv.indexOf("" + product_id) > -1) {
                     productHits++;
                     String prefixPF= daPFKey + "_"+product_id+ "_";
                     int envUpdateCount=setEnvPFTarget(daPFKey, product_id+"");
                     Debug(" ... envUpdateCount returned: " + envUpdateCount + " for: " + prefixPF);
                     Debug("OK: adding PF: "+family_id+" for product_id: "+product_id);
                     availableProductsCsv.indexOf(product_id);
                    }
                }
           }
       } // end ENUM product Family for


         for (int i = 0; i < al.size(); i++) {
             Debug(" ... PRODUCT FAMILIES ADDED: " + al.get(i));
         }

         // The product family is set in the properties manager only when al holds exactly one
         // entry; two or more, or none, only log.
         if(al.size() == 1 ) {
             family_id=(int) al.get(0);
             Debug("#### OK: End setupActiveProductFamilyEnv: FOUND PRODUCT FAMILY SIZE: " + al.size()+"... setup in PM() as ProductFamily: "+al.get(0));
           propertiesManager.setProductFamily(family_id);

           if (StringUtils.notEmpty(target_type))
               Debug("#### Setup ENV for Product Family: " + family_id + " target_type: " + target_type);

         } else if(al.size() >1 ){
            Debug("#### Warning: End setupActiveProductFamilyEnv: FOUND PRODUCT FAMILY SIZE: " + al.size());
         } else {
             Debug("#### End of setupActiveProductFamilyEnv: NONE FOUND PRODUCT FAMILY SIZE: " + al.size());
         }

         return true;

        }

   /**  Toggle all env variables prefixed with <pfid>_<TARGET_TYPE>_ to the
    *   same name without the prefix, and return how many were found.
    *   @param pfid
    *   @param target_type
    *   @return number of env variables toggled
    */
    public int setEnvPFTarget(String pfid, String target_type) {
        // The prefix is pfid, the upper-cased target type and underscores: pfid PF with type wls
        // gives PF_WLS_, so PF_WLS_HOST=h adds both PF_WLS_HOST and HOST with value h.
        String prefixPF= pfid + "_"+target_type.toUpperCase()+ "_";
        Debug("--Begin setENvPFTarget("+prefixPF+")");

        int envCount = 0;
        // Additions are gathered in envToAdd and merged after the walk, so the map being iterated
        // is not changed during the iteration.
        Map envToAdd = new HashMap();

        Map sysOsEnv=propertiesManager.getOsEnv();
        Iterator it = sysOsEnv.keySet().iterator();
        String k = "";
        String v = "";


        while (it.hasNext()) {
            k = (String) it.next();
            v = (String) sysOsEnv.get(k);

            // toggle all env vars for this pf and target type
            if(k.startsWith(prefixPF)){
                    Debug("... OK: Setting new env for: " + k +
                          " as: " + k.replaceAll(prefixPF, "") + "=" + v);
                    // replaceAll treats the prefix as a regex and removes every occurrence in the
                    // key, not only the leading one.
                    envToAdd.put(k, v);
                    // also add it without the pf and target type prefix
                    envToAdd.put(k.replaceAll(prefixPF, ""), v);
                    envCount++;
                }
        }// end for loop of OS

        // if env(s) were added, then also add to property manager, so it doesnt have to pick up from OS
        if(envCount>0) {
            // The same entries go into both the OS environment map and the session variables.
            propertiesManager.getOsEnv().putAll(envToAdd);
            propertiesManager.getSessionVariables().putAll(envToAdd);
        }

        return envCount;
    }

   /**  For a product family, look up the env variables of each of its
    *   discovered targets and products and add them to the env.
    *   @param pfid
    *   @return number of env variables added
    */
    public int setEnvPFTarget(String pfid) {
        Debug("--Begin setENvPFTarget("+pfid+")");

        int envCount = 0;
        // Targets and products are upper-cased comma lists; an empty list splits into one empty
        // string, which matches no key because the test needs the name after position 0.
        String targetsCsv = propertiesManager.getOsEnvVarValue(pfid + "_TARGETS").toUpperCase();
        String productsCsv = propertiesManager.getOsEnvVarValue(pfid + "_PRODUCTS").toUpperCase();
        Map envToAdd = new HashMap();

        Map sysOsEnv=propertiesManager.getOsEnv();

        for (String target : targetsCsv.split(",")) {
            for (Iterator it = sysOsEnv.keySet().iterator(); it.hasNext(); ) {
                String k = (String) it.next();
                String v = (String) sysOsEnv.get(k);
                // A key qualifies when it starts with pfid and, after dropping pfid plus one
                // character, starts with the target; for pfid PF and target WLS, PF_WLS_HOST
                // qualifies, extracted is HOST and is only logged, and the entry is stored under
                // its original key.
                if (k.startsWith(pfid) && k.indexOf(target) > 0) {
                    String withoutPf = k.substring(pfid.trim().length() + 1);
                    Debug(" ... Removed PF: " + withoutPf + " check for target: " + target);
                    if (withoutPf.startsWith(target)) {
                        String extracted = withoutPf.substring(target.length() + 1);
                        Debug(" ... EXTRACED TARGET, ADDED TO ENV:  " + extracted + "=" + v);
                        envToAdd.put(k.replaceAll("", ""), v);
                        envCount++;
                    }
                }
            }
        }

        // Product ids go through the same test as targets.
        for (String product : productsCsv.split(",")) {
            for (Iterator it = sysOsEnv.keySet().iterator(); it.hasNext(); ) {
                String k = (String) it.next();
                String v = (String) sysOsEnv.get(k);
                if (k.startsWith(pfid) && k.indexOf(product) > 0) {
                    String withoutPf = k.substring(pfid.trim().length() + 1);
                    Debug(" ... Removed PF: " + withoutPf + " check for product: " + product);
                    if (withoutPf.startsWith(product)) {
                        String extracted = withoutPf.substring(product.length() + 1);
                        Debug(" ... EXTRACED PRODUCT, ADDED TO ENV:  " + extracted + "=" + v);
                        envToAdd.put(k.replaceAll("", ""), v);
                        envCount++;
                    }
                }
            }
        }

        if(envCount>0) {
            propertiesManager.getOsEnv().putAll(envToAdd);
            propertiesManager.getSessionVariables().putAll(envToAdd);
        }

        return envCount;
    }

    /**  Given a menuObject, call this method to populate the properties manager
     *   with the menu header, check the required targets, products and DA version,
     *   and set up the product family env.
    *   @param MenuObj DaCliMenuObj
    *   @param displayHeader print the warnings
    *   @return the warnings
    */
    public StringBuilder setMenuHeaderInPropMan(DaCliMenuObj MenuObj, boolean displayHeader) {
       Debug("--BEGIN setMenuHeaderInPropMan--");
      StringBuilder rv = new StringBuilder();

      // First Create the header of the menu
      DaCliMenuObj.Header hr2 = null;
      // createHeaderObj must run before getHeader; without a found header the checks are skipped,
      // but the product family setup below still runs with empty lists.
      MenuObj.createHeaderObj();
      hr2 = MenuObj.getHeader();
        ArrayList<String> targetNames=new ArrayList<String>();
        ArrayList productIds=new ArrayList();

      if (hr2 != null) {
          if(hr2.isHeaderFound()) {
            propertiesManager.setDaMenuHeaderClass(hr2);
            
            // Check for required targets to run the menu, match each one
            StringBuilder sb=new StringBuilder();
            int hasAllTargets=1;
            // create target matches
            ArrayList targetsList = propertiesManager.getTargetsList();

            String targetsWarning="";
            // Each required target must equal a discovered target exactly; matches go to
            // targetNames for the environment setup, misses to the warning.
            for (Iterator p = hr2.getReq_targets().iterator(); p.hasNext(); ) {
                  String menuObjTarget = (String) p.next();
                  int isMatch=0;
                  // for each of the discovered targets , element
                  for (int tt2 = 0; tt2 < targetsList.size(); tt2++) {
                      if(menuObjTarget.equals((String)targetsList.get(tt2))) {
                          targetNames.add(menuObjTarget);
                          isMatch=1;
                          break;
                      }
                  }

                   if(isMatch!=1){
                      targetsWarning+=menuObjTarget+" ";
                      hasAllTargets=0;
                   } else {
                     Debug("OK: Matched required target_type: "+menuObjTarget);

                   }
                }

            String skipWarning=propertiesManager.getProperty("DA.skip_missing_warning");
            int skipWarningVal=0;
            // Missing-target and missing-product warnings are suppressed only when
            // DA.skip_missing_warning is exactly true; the version warning ignores that property.
            if(StringUtils.notEmpty(skipWarning) && "true".equals(skipWarning)) skipWarningVal=1;

            if(hasAllTargets==0 && skipWarningVal == 0) {
                String daenvFile = isWindows?"daenv.cmd" : "daenv.sh";
                sb.append("\n WARNING: target: " + targetsWarning+" not Discovered in DA.\n");
                sb.append("\nSOLUTION: Check in DA discovery file:\n"+
                          "  " + DA_OUTPUT + FS + "config" + FS + daenvFile +"\n" );
                sb.append("\nNOTE: If the target is not found, make sure product env\n  variables are set as required by the product.\n"+
                            "  ie. ORACLE_HOME, etc.  and then force DA rediscovery\n"+
                            "      with:  \"da.sh|da.cmd discover\" \n\n");
            }

            // Now process the product_id keys
            String productsError="";
             int hasAllProducts=1;
             // create product matches
             ArrayList productsList = propertiesManager.getProductsList();
             for (Iterator p = hr2.getReq_products().iterator(); p.hasNext(); ) {
                   String menuObjProduct = (String) p.next();
                int isMatch=0;
                   // for each of the discovered products , element
                   for (int tt2 = 0; tt2 < productsList.size(); tt2++) {
                       // Discovered products are compared as text, since each entry is turned into
                       // a String with "" +, while the original objects are kept in productIds.
                       String strKeyProduct=""+productsList.get(tt2);
                       Debug("Checking product: "+strKeyProduct+" from PM / Discovery required: "+menuObjProduct);
                       if(menuObjProduct.equals(strKeyProduct)) {
                           isMatch=1;
                           productIds.add(productsList.get(tt2));
                           Debug("... match break: "+strKeyProduct+" from PM / Discovery required: "+menuObjProduct);
                           break;
                       }
                   }

                    if(isMatch!=1){
                       productsError+=menuObjProduct+" ";
                       hasAllProducts=0;
                    } else {
                      Debug("OK: Matched required product_id: "+menuObjProduct);

                    }
                 }

            if(hasAllProducts==0 && skipWarningVal == 0) {
                String daenvFile = isWindows?"daenv.cmd" : "daenv.sh";
                sb.append("\n WARNING: product: " + productsError+" not Discovered in DA.\n");
                sb.append("\nSOLUTION: Check in DA discovery file:\n"+
                          "  " + DA_OUTPUT + FS + "config" + FS + daenvFile +"\n" );
                sb.append("\nNOTE: If the target is not found, make sure product env\n  variables are set as required by the product.\n"+
                            "  ie. ORACLE_HOME, etc.  and then force DA rediscovery\n"+
                            "      with:  \"da.sh|da.cmd discover\" \n\n");
            }

          // Validate the menu against its minimum DA version
            String keyDA=(String)hr2.getReq_components().get("DA");
                 // The installed version is the fixed string 2.12.44, also shown on the summary
                 // page, compared with the DA entry of the header's components map.
                 if (!isVersionGreaterOrEqual("2.12.44",keyDA)) {
                   sb.append("\n WARNING: DA Version found: 2.12.44 is older than required version: "+keyDA+" for this Menu.\n");

                 }
           if(sb.length() > 0) {
              rv.append(sb.toString());
            }

          }
      }

      // Set up the product family env for the matched targets and products
      setupActiveProductFamilyEnv(targetNames, productIds);

      // Warnings are printed only when displayHeader is set, but are always returned.
      if(displayHeader)
        System.out.println(rv.toString());

      return rv;

    }

    /** Update the time key sessionKey of 6 digits mmddhh24 to allow users
     * to more easily see essentially the past hour, or X hours
     *  @param timeKey
     *  @param hours
     */
    public String updateTimeKeyPastX(String timeKey,int hours) {
        Debug("--Begin updateTimeKeyPastX ("+timeKey+", "+hours);

        int timeInt=0;
        StringBuilder isbuf=new StringBuilder();
          // Only a positive hours count with a positive numeric key of 6 or 4 characters changes
          // the key; its digits only pick the mode, since the result is built from the current
          // clock. Otherwise, or when parsing fails, the key comes back unchanged.
          if (hours > 0){
              try {
                  timeInt = Integer.parseInt(timeKey);
                    Debug(" ... timeInt ="+timeInt);

                if (timeInt > 0 && timeKey.length()==6 ){
                  DateFormat iFormat = new SimpleDateFormat("yyyyMMddHH");
                  int hadj = hours;

                  Date ts2 = new Date();
                  iFormat.format(ts2);
                  Debug(" ... timeInt start Hour MMDDHH: " + ts2);

                  // Make a timefilter with one alternative per hour back from the current hour
                  for (int i=0; i< hadj ; i++) {
                    // One alternative per hour back from now, each a yyyyMMddHH stamp: hours 3
                    // gives H0.*|.*H1.*|.*H2.*, where H0 is the current hour and H1 and H2 the two
                    // before.
                    long tfo = System.currentTimeMillis() - (i * 60 * 60 * 1000);
                    String gs = iFormat.format(new Date(tfo));
                    if (i == 0)
                        isbuf.append(gs + ".*");
                    else if (i > 0 && i < hadj)
                        isbuf.append("|.*" + gs + ".*");
                    else
                        isbuf.append(".*|.*" + gs + ".*");
                }

                  Debug("... new Hour filter="+isbuf.toString());
                    timeKey=isbuf.toString();
              }  else  if (timeInt > 0 && timeKey.length()==4 ){
                      DateFormat iFormat = new SimpleDateFormat("yyyyMMdd");
                      int hadj = hours;

                      Date ts2 = new Date();
                      iFormat.format(ts2);
                      Debug(" ... timeInt start Hour MMDDHH: " + ts2);

                      // Make a timefilter with one alternative per day back from today
                      for (int i=0; i< hadj ; i++) {
                          // The 4-character mode does the same per day with yyyyMMdd stamps; the
                          // long cast keeps the product in range, as 25 days is 2,160,000,000 ms,
                          // past the int limit of 2,147,483,647.
                          long tfo = System.currentTimeMillis() - ((long) i * 60 * 60 * 1000*24);
                          String gs = iFormat.format(new Date(tfo));
                          if (i == 0)
                              isbuf.append(gs + ".*");
                          else if (i > 0 && i < hadj)
                              isbuf.append("|.*" + gs + ".*");
                          else
                              isbuf.append(".*|.*" + gs + ".*");
                      }

                      Debug("... new Day filter="+isbuf.toString());
                      timeKey=isbuf.toString();
                  }
               } catch (NullPointerException | NumberFormatException ne) {
                  System.out.println("Requires an Integer, format: show_collected_files past X hours");
               }
           }

        return timeKey;

    }


}
