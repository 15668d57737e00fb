/*
 * Converts report files written in a wiki-like markup into XML fragments (rdaToXml) or aligned
 * plain text (rdaWikiFileToText). Each file is read line by line, and each line is treated as a
 * header comment, a table heading, a bold field-name line, a pipe-delimited row or the start of a
 * verbatim block. Headings go through fixTableName or fixTextTableName, which reset the shared
 * file_info table. Verbatim blocks are rendered by getVerbatim or getTextVerbatim, which read
 * file_info and current_header, so the heading must be parsed before the block it labels. Header
 * values collect in the static header_list, which nothing clears, so they carry across files;
 * getRdaXml converts a whole directory and wraps each file in a rowset element.
 */
package oracle.sysman.da.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RdaToXml {
  /**
   * Header values keyed by name: rda_version and rda_source_file from the banner comment, plus
   * every Key:Value token of a Module comment; fixTableName falls back to its Module and Report
   * entries, and getRDAHeaderInfo serializes all of it.
   */
  public static Hashtable header_list = new Hashtable();
  /**
   * Replaced by a new table on every fixTableName or fixTextTableName call, so it describes only
   * the most recent heading; holds raw_line, and for file headings also verbatim_type,
   * verbatim_subtype, file_name and file_info.
   */
  public static Hashtable file_info = new Hashtable();
  /**
   * Set whenever a Module comment is parsed; getVerbatim prepends it to every verbatim table it
   * renders.
   */
  public static String current_header;
  /**
   * getRdaXml wraps each converted file in this element; ROW closes the single-row elements
   * written for bold name/value lines.
   */
  public static final String ROWSET = "rowset";
  public static final String ROW = "row";
  public static long start;
  /**
   * Gates all output from both Debug methods.
   */
  public static boolean debugFlag = false;
  /**
   * Shown in the Debug context; listFilesByRegex sets it to "getRegexFiles" and nothing shown
   * resets it.
   */
  public static String method = "main";
  /**
   * Reset to zero at the start of getRdaXml and incremented per listed file, so afterwards it
   * equals the number of files converted.
   */
  public static int processed_count;


  /**
   * Prints with a "RdaToXml.<method>" prefix only when debugFlag is set, and returns an empty
   * string so the call can sit inside an expression.
   */
  public static String Debug(String mesg){
    String context = "RdaToXml."+ method;
    if(debugFlag)
      System.out.println("DEBUG[" + context + "]> " + mesg);
    return "";
  }


  /**
   * Same as the single-argument form but with an empty context, so the prefix reads "DEBUG[][num]>
   * ".
   */
  public static String Debug(String mesg, int num){
    String context = "";
    if(debugFlag)
      System.out.println("DEBUG[" + context + "][" + num + "]> " + mesg);
    return "";
  }


  /**
   * Scans a fixed HTML file for table, header-cell and data-cell tags and prints table markers,
   * field names and data cells as tag pairs to standard output.
   */
  public static void mainXX(String[] args) {

    String regex = "\\<table border='1' summary=([^\\<>]++)\\>|\\<th.*?>([^\\<>]++)\\</th>|\\<td.*?>([^\\<>]++)\\</td>";
    String regex_orig = "\\<table border='1' summary=([^\\<>]++)\\>|\\<th.*?>(.*?)\\</th>|\\<td.*?>(.*?)\\</td>";

    MappedByteBuffer buffer = null;
    // Each match sets exactly one group: group 1 is the table summary, group 2 the text of a th
    // cell, group 3 the text of a td cell; the reluctant .*? stops each cell at its first closing
    // tag.
    Pattern p = Pattern.compile(regex_orig);
    String filename = "D:\\tmp\\RDA_RDA_wd2293\\RDA_END_system.htm";
    filename = "D:\\tmp\\RDA_RDA_wd2293\\RDA_CFG_oh_inv.htm";
    File file = new File(filename);

    try {
      FileInputStream fs = new FileInputStream(file);
      buffer = fs.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
    } catch (IOException e) {
      System.out.println("FileNot Found. ");
    }
    // Decodes the whole read-only mapping as UTF-8 so the matcher can run over the file as one
    // character sequence.
    Matcher m = p.matcher(Charset.forName("UTF-8").decode(buffer));
    List field_list = new ArrayList();
    int row_count = 0;
    int table_count = 1;
    int tab_row_count = 0;
    int tab_header_count = 0;
    int tab_row_field_count = 0;
    int field_count = 0;
    String field_value = "";

    while (m.find()) {
      row_count++;
      if (tab_row_field_count == tab_header_count) {
        tab_row_field_count = 0;
      }
      int groupCount = m.groupCount();
      if (row_count == 1)
        System.out.println("");
      for (int n = 1; n <= groupCount; n++) {
        String s = m.group(n);
        if (n == 1) {
          if (s != null) {
            tab_row_count++;
            System.out.println("\n\n ### TABLE ###: " + tab_row_count + ": " + s);
            // A table match carries no cell text, so jumping n to groupCount ends the group loop
            // for this match.
            n = groupCount;
            tab_row_field_count = 0;
            tab_header_count = 0;
            // A fresh list per table keeps header names from leaking into the next table.
            field_list = new ArrayList();
          }
        } else {
          if (n == 2) {

            tab_header_count++;
            if (s != null) {
              field_list.add(fixChars(s));
            }
            if (tab_header_count == groupCount) {
              for(row_count = 1; row_count <(groupCount + 1); row_count++) {
                System.out.println(" ## fieldName = " + (String)field_list.get(row_count-1));
              }
              System.out.println("");
            }

          } else { // data cells
            if (s != null) {
              tab_row_field_count++;
              field_count++;
              if (field_list.get(field_count-1) != null){
                String fName = (String)field_list.get(field_count-1);
                System.out.println(" <"+ fName + ">" + s + "</" + fName + ">");
              }

              if (field_count == groupCount)
                field_count = 0;
            }
          }
        }

      } // for end
      if (row_count == groupCount) {
        row_count = 0;
        field_count = 0;
      }
    }

  }

  /**
   * Returns bare names, not paths, of entries in path whose whole name matches regex ignoring
   * case; File.list returns null when path is not a readable directory.
   */
  private static String[] listFilesByRegex(String path, final String regex) {
    method = "getRegexFiles";
    File dir = new File(path);
    return dir.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches())
          return true;
        return false;
      }
    });
  }


  /**
   * Removes the hex character references for "(" and ")" before turning spaces and "#" into
   * underscores; the order matters because the references contain "#" themselves. Example: "Disk
   * &#x28;GB&#x29; #" becomes "Disk GB #", then "Disk_GB__".
   */
  public static String fixChars(String fName) {
    String temp = "";
    return fName.replaceAll("&#x28;", "").replaceAll("&#x29;", "").replaceAll(" ", "_").replaceAll("#", "_");
  }


  /**
   * RandomAccessFile.readLine maps each byte to one char, so multi-byte text is not decoded; every
   * line, the last included, gets the platform line separator, and a missing file yields an empty
   * string after the error message.
   */
  public static String readFile(String strFile) {
    // Read a file named strFile and return its contents as one String
    RandomAccessFile raf = null;
    String strLine = null;
    StringBuffer content = new StringBuffer("");
    String newLine = System.getProperty("line.separator");
    try {
      raf = new RandomAccessFile(strFile, "r");
      while ((strLine = raf.readLine()) != null) {
        content.append(strLine + newLine);
      }
    } catch (FileNotFoundException fnfex) {
      System.err.println("File: " + strFile + " not found.");
    } catch (IOException ioex) {
      System.err.println(ioex.toString());
    }
    return content.toString();
  }


  /**
   * Prints the trimmed values on one line separated by commas, with blank values shown as NA.
   */
  public static void showArray(String title, String[] array) {

    String type = "";
    for (int i = 0; i < array.length; i++) {
      String s = array[i].trim();
      if ("".equals(s) || (s == null))
        s = "NA";
      if (i < (array.length - 1))
        System.out.print("" + s + ",");
      else
        System.out.print("" + s);
    }
    System.out.println("");
  }


  /**
   * Only the first fields.length values are used, each paired with the field name at the same
   * position, so extra values are dropped and a short row yields fewer elements. Example: fields
   * {"Name","Value"} with values {" a ",""} gives "\n  <row>\n    <Name>a</Name>\n
   * <Value>NA</Value>\n  </row>".
   */
  public static String getFields(String[] fields, String[] arrStrings) {
    String type = "";
    StringBuffer strBuff = new StringBuffer("");
    int numFields = fields.length;
    String ub = "";
    int nField = 1;
    for (int i = 0; i < arrStrings.length; i++) {
      if ((i < fields.length)) {
        if (nField == 1)
          strBuff.append("\n  <row>\n");
        // Values are trimmed and escaped by fixDataValue; names are cleaned by fixFieldName so
        // they can serve as element names.
        String s = fixDataValue(arrStrings[i]);
        String fName = fixFieldName(fields[nField - 1]);
        if (!("".equals(s)) && (s != null)) {
          if (i < (arrStrings.length - 1))
            strBuff.append("    <" + fName + ">" + s + "</" + fName + ">\n");
          else
            strBuff.append("    <" + fName + ">" + s + "</" + fName + ">");
        } else
          strBuff.append("    <" + fName + ">NA</" + fName + ">");
        if (nField == numFields)
          nField = 0;
        nField = nField + 1;
      }
    } // for
    strBuff.append("\n  </row>");
    return strBuff.toString();
  }


  /**
   * Renders one row as name/value lines, with every name padded to one more than the longest
   * cleaned field name so the colons line up. Example: fields {"Name","Size (MB)"} give names
   * "Size_MB" (7 chars) and "Name", both padded to 8, producing "\n    Name    : a".
   */
  public static String getTextFields(String[] fields, String[] arrStrings) {
    String type = "";
    StringBuffer strBuff = new StringBuffer("");
    int numFields = fields.length;
    String ub = "";
    int nField = 1;
    int maxLenFld = 0;
    // First pass only measures the field names; nField is then reset to 1 for the value pass.
    for (int i = 0; i < fields.length; i++) {
        String fName = fixFieldName(fields[nField - 1]);
        if(fName.length() > maxLenFld) maxLenFld = fName.length();
        nField = nField + 1;
    }
    nField = 1;

    for (int i = 0; i < arrStrings.length; i++) {
      if ((i < fields.length)) {
        if (nField == 1)
          strBuff.append("\n");
        // Text output trims values but does not escape them, unlike getFields.
        String s = arrStrings[i].trim();
        String sSpaceFN = getPaddedField(fixFieldName(fields[nField - 1]), maxLenFld+1);
        if (!("".equals(s)) && (s != null)) {
          if (i < (arrStrings.length - 1))
            strBuff.append("\n    " + sSpaceFN + ": " + s + "");
          else
            strBuff.append("\n    " + sSpaceFN + ": " + s + "");
        } else
          strBuff.append("\n    " + sSpaceFN + ": NA");
        if (nField == numFields)
          nField = 0;
        nField = nField + 1;
      }
    } // for
    return strBuff.toString();
  }


  /**
   * Appends spaces up to targetLength; substring throws if fieldname is longer than targetLength
   * or the gap exceeds the fixed space literal. getTextFields always passes a target at least one
   * longer than the name.
   */
  public static String getPaddedField(String fieldname, int targetLength){
    String spaces = "                                                         ";
    int spLen = targetLength - fieldname.length();
    return fieldname + spaces.substring(0, spLen);
  }


  /**
   * Plain-text counterpart of fixDataValue: trims and turns &nbsp; into a space, with no escaping.
   */
  public static String fixTextDataValue(String fieldValue) {
    String fVal = "";
    fVal = fieldValue.trim();
    return fVal.replaceAll("&nbsp;", " ");
  }

  /**
   * &nbsp; is replaced first, or it would become &amp;nbsp;, and "&" is escaped before the other
   * characters so the ampersands added by &lt; and the rest are not escaped twice. Example: " a<b
   * & c " becomes "a&lt;b &amp; c".
   */
  public static String fixDataValue(String fieldValue) {
    String fVal = "";
    fVal = fieldValue.trim();
    return fVal.replaceAll("&nbsp;", " ")
               .replaceAll("&", "&amp;")
               .replaceAll("<", "&lt;")
               .replaceAll(">", "&gt;")
               .replaceAll("\"", "&quot;")
               .replaceAll("'", "&apos;");
  }


  /**
   * Turns header text into an element name: drops "*", parentheses and "?", maps space, "-", "="
   * and "/" to "_", "%" to "Percent" and "#" to "Number", then strips one leading underscore.
   * Example: "% Used" becomes "Percent_Used"; " Free" becomes "_Free", then "Free".
   */
  public static String fixFieldName(String fieldName) {
    String fName = "";
    fName = fieldName.replaceAll("\\*", "").replaceAll(" ", "_").replaceAll("\\(", "")
                     .replaceAll("\\)", "").replaceAll("-", "_").replaceAll("=", "_").replaceAll("$", "")
                     .replaceAll("\\?", "").replaceAll("/", "_").replaceAll("%", "Percent")
                     .replaceAll("#", "Number");
    if (fName.startsWith("_"))
      fName = fName.substring(1);
    return fName;
  }


  /**
   * Keeps spaces and parentheses for text output; only asterisks, "%" and "#" are changed.
   */
  public static String fixTextFieldName(String fieldName) {
    String fName = "";
    fName = fieldName.replaceAll("\\*", "")
                     .replaceAll("%", "Percent")
                     .replaceAll("#", "Number");
    if (fName.startsWith("_"))
      fName = fName.substring(1);
    return fName;
  }



  /**
   * Records the raw heading in a fresh file_info, then classifies it. Headings that start with
   * List of, Display of, Content Taken, Contents of or Last, or that end in " File", describe a
   * file: the subtype and file details go into file_info and the name returned is "file". Any
   * other heading becomes an element name.
   */
  public static String fixTableName(String tableName) {
    String tName = "";
    String tempName = "";
    file_info = new Hashtable();
    Debug("\n    Started: " + tableName);
    file_info.put("raw_line", tableName);

    tName = tableName.replaceAll("---+ ", "").trim().replaceAll("---+!! ", "").trim();
    if (tName.startsWith("List of ") || tName.startsWith("Display of ") ||
        tName.startsWith("Content Taken ") || tName.startsWith("Contents of ") ||
        tName.startsWith("Last ") || tName.endsWith(" File")) {
      file_info.put("verbatim_type", "file");
      // The subtype checks run in sequence, so a later match overwrites an earlier one; "Display
      // of listener File" is first file_display, then file_generic with name "listener".
      if (tName.indexOf("List of Files in") == 0) {
        file_info.put("verbatim_subtype", "file_list");
        tName = tName.replaceAll("List of Files in ", "");
      }
      if (tName.indexOf("Display of") == 0) {
        file_info.put("verbatim_subtype", "file_display");
        tName = tName.replaceAll("Display of ", "");
      }
      if (tName.indexOf("Content Taken from File") == 0) {
        file_info.put("verbatim_subtype", "file_source");
        tName = tName.replaceAll("Content Taken from File ", "File_Source");
      }
      if (tName.indexOf("Contents of") == 0) {
        file_info.put("verbatim_subtype", "file_contents");
        tName = tName.replaceAll("Contents of ", "");
      }
      if (tName.indexOf("Last 1000 Lines of") == 0) {
        file_info.put("verbatim_subtype", "file_last_1000");
        tName = tName.replaceAll("Last 1000 Lines of ", "");
      }
      if (tName.endsWith((" File"))) {
        file_info.put("verbatim_subtype", "file_generic");
        tName = tName.replaceAll(" File", "");
      }
      String fname = tName.replaceAll(" File", "");
      file_info.put("file_name", fname);
      // A parenthesized suffix becomes file_info and the part before it becomes file_name,
      // assuming one space before "(". Example: "alert.log (last 200 lines)" gives file_info "last
      // 200 lines" and file_name "alert.log".
      if (fname.indexOf("(") > 1) {
        String s = fname.substring(fname.indexOf("(") + 1).replaceAll("\\)", "");
        file_info.put("file_info", s);
        String fn = fname.substring(0, fname.indexOf("(") - 1);
        file_info.put("file_name", fn);
      }
      tName = "file";
    }

    // Example: "Disk Usage (MB)" becomes "Disk_Usage__MB_"; hyphens are removed rather than
    // replaced.
    tempName = tName.replaceAll(" ", "_").replaceAll("-", "").replaceAll("\\/", "_").replaceAll("\\\\", "_").replaceAll("=", "_").replaceAll("%", "_").replaceAll("\\(", "_").replaceAll("\\)", "_").replaceAll("$", "");
    if ((tempName == null) || ("".equals(tempName))) {
      // An empty name falls back to Module and Report from header_list; a missing key is
      // concatenated as "null".
      tempName = (String)header_list.get("Module") + "_"+ (String)header_list.get("Report");
      Debug("###### TABLE FIXED: " + tempName);
    } else {
      Debug("###### TABLE: " + tempName);
    }
    return tempName;
  }


  /**
   * Same classification and file_info entries as fixTableName, but a non-file heading is returned
   * without character replacement and the fallback joins Module and Report with a space.
   */
  public static String fixTextTableName(String tableName) {
    String tName = "";
    String tempName = "";
    file_info = new Hashtable();
    Debug("\n    Started: " + tableName);
    file_info.put("raw_line", tableName);

    tName = tableName.replaceAll("---+ ", "").trim().replaceAll("---+!! ", "").trim();
    if (tName.startsWith("List of ") || tName.startsWith("Display of ") ||
        tName.startsWith("Content Taken ") || tName.startsWith("Contents of ") ||
        tName.startsWith("Last ") || tName.endsWith(" File")) {
      file_info.put("verbatim_type", "file");
      if (tName.indexOf("List of Files in") == 0) {
        file_info.put("verbatim_subtype", "file_list");
        tName = tName.replaceAll("List of Files in ", "");
      }
      if (tName.indexOf("Display of") == 0) {
        file_info.put("verbatim_subtype", "file_display");
        tName = tName.replaceAll("Display of ", "");
      }
      if (tName.indexOf("Content Taken from File") == 0) {
        file_info.put("verbatim_subtype", "file_source");
        tName = tName.replaceAll("Content Taken from File ", "File_Source");
      }
      if (tName.indexOf("Contents of") == 0) {
        file_info.put("verbatim_subtype", "file_contents");
        tName = tName.replaceAll("Contents of ", "");
      }
      if (tName.indexOf("Last 1000 Lines of") == 0) {
        file_info.put("verbatim_subtype", "file_last_1000");
        tName = tName.replaceAll("Last 1000 Lines of ", "");
      }
      if (tName.endsWith((" File"))) {
        file_info.put("verbatim_subtype", "file_generic");
        tName = tName.replaceAll(" File", "");
      }
      String fname = tName.replaceAll(" File", "");
      file_info.put("file_name", fname);
      if (fname.indexOf("(") > 1) {
        String s = fname.substring(fname.indexOf("(") + 1).replaceAll("\\)", "");
        file_info.put("file_info", s);
        String fn = fname.substring(0, fname.indexOf("(") - 1);
        file_info.put("file_name", fn);
      }
      tName = "file";
    }

    tempName = tName;
    if ((tempName == null) || ("".equals(tempName))) {
      tempName = (String)header_list.get("Module") + " "+ (String)header_list.get("Report");
      Debug("###### TABLE FIXED: " + tempName);
    } else {
      Debug("###### TABLE: " + tempName);
    }
    return tempName;
  }


  /**
   * Emits current_header, then an opening tag for tName, with source, verbatim_type and file_info
   * elements when the last heading was a file, then a single row holding the block. The table
   * element is left open; rdaToXml closes it after its read loop using tableName_la.
   */
  public static String getVerbatim(String tName, String[] fields, StringBuffer content) {
    String type = "";
    StringBuffer strBuff = new StringBuffer("");
    int numFields = fields.length;
    String ub = "";
    int nField = 1;
    boolean hasCDATA = false;

    strBuff.append(current_header);

    if (file_info.get("verbatim_type") != null &&  "file" .equals((String)file_info.get("verbatim_type"))){
      strBuff.append("\n<" + tName + ">");
      strBuff.append("\n<source>" +(String)file_info.get("file_name") + "</source>");
      strBuff.append("\n<verbatim_type>" + (String)file_info.get("verbatim_subtype") + "</verbatim_type>");
      strBuff.append("\n<file_info>" + (String)file_info.get("file_info") + "</file_info>");
    }else {
      strBuff.append("\n<" + tName + ">");
    }
    strBuff.append("\n  <row>\n");

    String s = content.toString().trim();
    // Only the first field name is used, cleaned by its own subset of the fixFieldName
    // substitutions.
    String fName = fields[nField - 1].replaceAll("\\*", "")
                                     .replaceAll(" ", "_")
                                     .replaceAll("\\(", "")
                                     .replaceAll("\\)", "")
                                     .replaceAll("-", "_")
                                     .replaceAll("%", "");
    if (fName.startsWith("_"))
      fName = fName.substring(1);

    // Content that already holds a CDATA marker after its first character is written as is.
    // Otherwise it is wrapped in a new CDATA section, with every "]]>" inside rewritten as
    // "]]&gt;" so the section cannot end early.
    if (s.indexOf("![CDATA[") > 0)
      hasCDATA = true;
    if (!hasCDATA && (s.indexOf("]]>")) > 0){
      s = s.replaceAll("\\]\\]>", "]]&gt;");
    }
    if (!("".equals(s)) && (s != null)) {

      if (hasCDATA)
        strBuff.append("    <" + fName + ">" + s + "\n    ></" + fName + ">");
      else
        strBuff.append("    <" + fName + "><![CDATA[" + s + "\n    ]]></" + fName + ">");
    } else
      strBuff.append("    <" + fName + ">NA</" + fName + ">");

    strBuff.append("\n  </row>");

    nField = nField + 1;

    return strBuff.toString();
  }


  /**
   * Text counterpart of getVerbatim: for file headings it writes labeled Table Name, Source,
   * Verbatim_type and File_info lines, otherwise an "... end table name:" line, then the trimmed
   * block or NA, each followed by blank lines.
   */
  public static String getTextVerbatim(String tName, String[] fields, StringBuffer content) {
    String type = "";
    StringBuffer strBuff = new StringBuffer("");
    int numFields = fields.length;
    String ub = "";
    int nField = 1;
    boolean hasCDATA = false;

    if (file_info.get("verbatim_type") != null &&  "file" .equals((String)file_info.get("verbatim_type"))){
      strBuff.append("\nTable Name: " + tName + "");
      strBuff.append("\nSource: " +(String)file_info.get("file_name") + "");
      strBuff.append("\nVerbatim_type: " + (String)file_info.get("verbatim_subtype") + "");
      strBuff.append("\nFile_info: " + (String)file_info.get("file_info") + "");
    }else {
      strBuff.append("\n... end table name: " + tName + "");
    }
    strBuff.append("\n\n");

    String s = content.toString().trim();
    String fName = fields[nField - 1].replaceAll("\\*", "")
                                     .replaceAll(" ", "_")
                                     .replaceAll("\\(", "")
                                     .replaceAll("\\)", "")
                                     .replaceAll("-", "_")
                                     .replaceAll("%", "");
    if (fName.startsWith("_"))
      fName = fName.substring(1);

    if (s.indexOf("![CDATA[") > 0)
      hasCDATA = true;
    if (!hasCDATA && (s.indexOf("]]>")) > 0){
      s = s.replaceAll("\\]\\]>", "]]&gt;");
    }
    if (!("".equals(s)) && (s != null)) {

      if (hasCDATA)
        strBuff.append("" + s + "\n");
      else
        strBuff.append("" + s + "\n");
    } else
      strBuff.append("NA\n");

    strBuff.append("\n");

    nField = nField + 1;

    return strBuff.toString();
  }


  /**
   * The test order matters: a comment line is consumed before any heading or row test, and bold
   * header lines are tested before plain rows, which also start with "|". Field names live in the
   * local fields and reset with each call.
   */
  public static String rdaToXml(String fileName) {

    StringBuffer strBuff = new StringBuffer("");
    RandomAccessFile raf = null;
    String strLine = null;
    StringBuffer strBuff_verb;
    String newLine = System.getProperty("line.separator");
    String tableName = "";
    String tableName_la = "";
    String pending_tableName = "";
    String[] fields = null, arrStrings;

    boolean record_found = false, in_table = false;


    try {
      raf = new RandomAccessFile(fileName, "r");

      while ((strLine = raf.readLine()) != null) {
        if (strLine.indexOf("<!") == 0) {
          // The banner comment must split on single spaces into at least ten tokens; the tenth
          // becomes rda_version, and a shorter line throws an unchecked exception that escapes
          // this method.
          if (strLine.startsWith("<!-- Oracle Remote Diagnostic")) {
            in_table = false;
            pending_tableName = "";
            String s[] = strLine.split(" ");
            header_list.put("rda_version", s[9]);
            header_list.put("rda_source_file", fileName);
          } else if (strLine.startsWith("<!-- Module:")) {
            // Tokens between "<!--" and the final "-->" become header entries. Example: "<!--
            // Module:OS Report:System -->" stores Module=OS and Report=System; a token with no
            // separator is skipped.
            String s[] = strLine.split(" ");
            for (int u = 1; u < s.length - 1; u++) {
              System.out.print(" " + s[u].replaceAll(":", "="));
              String ss[] = s[u].replaceAll(":", "=").split("=");
              if (ss.length > 1)
                header_list.put(ss[0], ss[1]);
            }
            // Built from all of header_list, including entries kept from earlier files.
            current_header = getRDAHeaderInfo(header_list, "attributes");

            strBuff.append(current_header);

          }
          continue;
        }
        // A "---+!! " heading is held back and opened only when a row arrives while no table is
        // open.
        if (strLine.startsWith("---+!! ")) {
          pending_tableName = fixTableName(strLine);
          continue;
        }
        if (strLine.startsWith("---+ ")) {
          tableName = fixTableName(strLine);

          // When the name differs from the previous table, that table is closed before the new one
          // opens; for the first table, only an opening tag is written.
          if (!tableName.equals(tableName_la) && !"".equals(tableName_la)) {
            strBuff.append("\n</" + tableName_la + ">");
            strBuff.append("\n<" + tableName + ">");
            in_table = true;
            record_found = false;
          } else if (!tableName.equals(tableName_la)) {
            strBuff.append("<" + tableName + ">");
            in_table = true;
          } else {
            strBuff.append("<" + tableName + ">");
            in_table = true;
            record_found = false;
          }
          tableName_la = tableName;
          continue;
        } else if (strLine.startsWith("---##")) {
          if (strLine.indexOf("Information Taken from") > 0) {
            String info = strLine.substring(29).trim();
          }
          continue;
        } else if ((strLine.indexOf("|*") == 0 && !strLine.startsWith("|*|")) ||
                   (strLine.indexOf("| *") == 0 && strLine.indexOf("*|") > 3)) {
          // A bold line defines the field names; a bold name with a plain value is written as a single row
          fields = strLine.replaceAll("\\* ", "").replaceAll(" \\*", "").substring(1).split("[|]");
          if (fields != null && fields.length > 1 && fields[0].startsWith("*") && fields[0].endsWith("*") &&
              fields[1].indexOf("*") < 0) {
            String fname = fixFieldName(fields[0]), fval = fixDataValue(fields[1]);
            if (!in_table && !"".equals(pending_tableName)) {
              tableName = pending_tableName;
              strBuff.append("<" + tableName + ">");
              tableName_la = tableName;
              in_table = true;
            }
            strBuff.append("\n  <row><" + fname + ">" + fval + "</" + fname + "></" + ROW + ">");
          }
          continue;
        } else if (strLine.indexOf("|") == 0 || strLine.indexOf("|*|") == 0) {
          if (!in_table && !"".equals(pending_tableName)) {
            tableName = pending_tableName;
            strBuff.append("<" + tableName + ">");
            tableName_la = tableName;
            in_table = true;
          }
          // String.split drops trailing empty strings, so "|a||" yields {"a"} and getFields writes
          // only one element for that row.
          arrStrings = strLine.substring(1).split("[|]");
          // Rows seen before any bold header line get the default names name and value.
          if (fields == null)
            fields = new String[] { "name", "value" };
          strBuff.append(getFields(fields, arrStrings));

          continue;
        } else if (strLine.startsWith("<verbatim")) {
          strBuff_verb = new StringBuffer("");
          if (fields == null)
            fields = new String[] { "verbatim" };

          while ((strLine = raf.readLine()) != null) {
            if (strLine.startsWith("</verbatim>"))
              break;
            strBuff_verb.append("\n" + strLine);
          }
          if (tableName == null || tableName.equals(tableName)) {
            tableName = (String)header_list.get("Report");
            tableName_la = tableName;
          }
          strBuff = new StringBuffer(getVerbatim(tableName, fields, strBuff_verb));

          continue;
        }
      }

    } catch (FileNotFoundException fnfex) {
      System.err.println("File: " + fileName + " not found.");
    } catch (IOException ioex) {
      System.err.println(ioex.toString());
    } finally {
      // Closing in finally releases the file whether the loop ends normally or by an I/O error.
      if (raf != null) {
        try {
          raf.close();
        } catch (IOException ioex) {
          System.err.println(ioex.toString());
        }
      }
    }
    if (record_found == false) {
      // Appends the closing tag for the name held in tableName_la, which also closes the element
      // getVerbatim opened.
      strBuff.append("\n</" + tableName_la + ">");
    }

    return strBuff.toString();
  }

  /**
   * Converts an RDA wiki type text file into plain text.
   *
   * @param fileName path to wiki text file
   * 
   * @return the wiki text formatted in a nicer format
   */
  public static String rdaWikiFileToText(String fileName) {

    StringBuffer strBuff = new StringBuffer("");
    StringBuffer vstrBuff = new StringBuffer("");
    RandomAccessFile raf;
    String strLine = null;
    StringBuffer strBuff_verb;
    String newLine = System.getProperty("line.separator");
    String tableName = "";
    String tableName_la = "";
    String pending_tableName = "";
    String[] fields = null, arrStrings;
    boolean big_table = false;

    boolean record_found = false, in_table = false;


    try {
      raf = new RandomAccessFile(fileName, "r");

      while ((strLine = raf.readLine()) != null) {
        if (strLine.indexOf("<!") == 0) {
          if (strLine.startsWith("<!-- Oracle Remote Diagnostic")) {
            in_table = false;
            pending_tableName = "";
            String s[] = strLine.split(" ");
            header_list.put("rda_version", s[9]);
            header_list.put("rda_source_file", fileName);
          } else if (strLine.startsWith("<!-- Module:")) {
            String s[] = strLine.split(" ");
            for (int u = 1; u < s.length - 1; u++) {
              String ss[] = s[u].replaceAll(":", "=").split("=");
              if (ss.length > 1)
                header_list.put(ss[0], ss[1]);
            }
            // The text header names only Report and Module, where rdaToXml serializes every header
            // entry.
            current_header = "\nReport: " + header_list.get("Report") + ""
            + "\t\tModule: "
            + header_list.get("Module") + "";
            
            
            strBuff.append(current_header);
          }
          continue;
        }
        if (strLine.startsWith("---+!! ")) {
          pending_tableName = fixTextTableName(strLine);
          continue;
        }
        if (strLine.startsWith("---+ ")) {
          tableName = fixTextTableName(strLine);

          // When the name changes, the previous name is written again followed by the new one,
          // each set off by blank lines.
          if (!tableName.equals(tableName_la) && !"".equals(tableName_la)) {
            strBuff.append("\n\n" + tableName_la + "\n");
            strBuff.append("\n\n" + tableName + "\n");
            in_table = true;
            record_found = false;
          } else if (!tableName.equals(tableName_la)) {
            strBuff.append("\n\n" + tableName + "\n");
            in_table = true;
          } else {
    	      strBuff.append("" + tableName + "");
              in_table = true;
              record_found = false;
          }
          tableName_la = tableName;
          continue;
        } else if (strLine.startsWith("---##")) {
          if (strLine.indexOf("Information Taken from") > 0) {
            String info = strLine.substring(29).trim();
          }
          continue;
        } else if ((strLine.indexOf("|*") == 0 && !strLine.startsWith("|*|")) ||
                   (strLine.indexOf("| *") == 0 && strLine.indexOf("*|") > 3)) {
          // A bold line defines the field names; a bold name with a plain value is written as a single line
          fields = strLine.replaceAll("\\* ", "").replaceAll(" \\*", "").substring(1).split("[|]");
          if (fields != null && fields.length > 1 && fields[0].startsWith("*") && fields[0].endsWith("*") &&
              fields[1].indexOf("*") < 0) {
            String fname = fixTextFieldName(fields[0]), fval = fixTextDataValue(fields[1]);
            if (!in_table && !"".equals(pending_tableName)) {
              tableName = pending_tableName;
              strBuff.append("" + tableName + "");
              tableName_la = tableName;
              in_table = true;
            }
            strBuff.append("\n" + fname + "> " + fval + "");
          }
          continue;
        } else if (strLine.indexOf("|") == 0 || strLine.indexOf("|*|") == 0) {
          if (!in_table && !"".equals(pending_tableName)) {
            tableName = pending_tableName;
            strBuff.append("\n\n" + tableName + "");
            tableName_la = tableName;
            in_table = true;
          }
          arrStrings = strLine.substring(1).split("[|]");
          if (fields == null)
            fields = new String[] { "name", "value" };
          strBuff.append(getTextFields(fields, arrStrings));
          continue;
        } else if (strLine.startsWith("<verbatim")) {

        	strBuff_verb = new StringBuffer("");
            if (fields == null)
              fields = new String[] { "verbatim" };

            while ((strLine = raf.readLine()) != null) {
              if (strLine.startsWith("</verbatim>"))
                break;
              strBuff_verb.append("\n" + strLine);
            }
            if (tableName == null || tableName.equals(tableName)) {
              tableName = (String)header_list.get("Report");
              tableName_la = tableName;
            }
            if(strBuff.length() > 0){
            	strBuff.append(getTextVerbatim(tableName, fields, strBuff_verb));
            }
            else {
            	strBuff = new StringBuffer(getTextVerbatim(tableName, fields, strBuff_verb));
            }
            continue;
        }
      }

    } catch (FileNotFoundException fnfex) {
      System.err.println("File: " + fileName + " not found.");
    } catch (IOException ioex) {
      System.err.println(ioex.toString());
    }
    
   
    return strBuff.toString();
  }


  /**
   * Keys must be Strings or the cast throws; Hashtable enumeration gives no fixed order.
   */
  public static void dumpHashTable(Hashtable themap) {
    int i = 0;
    int iLen = themap.size();
    System.out.println("Total Count: " + iLen);

    for (Enumeration mapkeys = themap.keys(); mapkeys.hasMoreElements();) {
      String key = (String)mapkeys.nextElement();
      System.out.println("KEY: " + key + "=" + themap.get(key));
    }
  }

  /**
   * "attributes" wraps key="value" pairs in one self-closing rda_headers element; "elements"
   * writes one element per key; any other format writes bare pairs without a wrapper. Key order
   * follows Hashtable enumeration and is not fixed.
   */
  public static String getRDAHeaderInfo(Hashtable themap, String format) {

    int i = 0;
    int iLen = themap.size();
    StringBuffer strBuff = new StringBuffer();

    Enumeration t = themap.keys();

    if (format.equalsIgnoreCase("attributes"))
      strBuff.append("<rda_headers ");
    while (t.hasMoreElements()) {
      String key = (String)t.nextElement();
      if (format.equalsIgnoreCase("elements"))
        strBuff.append("<" + key + ">" + themap.get(key) + "</" + key + ">\n");
      else
        strBuff.append(key + "=\"" + themap.get(key) + "\" ");
    }

    if (format.equalsIgnoreCase("attributes"))
      strBuff.append(" />\n");

    return strBuff.toString();
  }

  public static void writeFile(String fileName, String data) {
    try {

      // Create file
      File tmpFile = new File(fileName);

      // The parent directory, and any missing ancestors, are created when it is not writable.
      // FileWriter then replaces any existing file and writes in the platform default charset.
      File tmpDir = new File(tmpFile.getParent());
      if (!tmpDir.canWrite()) {
        tmpDir.mkdirs();
      }

      FileWriter fstream = new FileWriter(fileName);
      BufferedWriter out = new BufferedWriter(fstream);
      out.write(data);
      // Close the output stream
      out.close();
    } catch (IOException e) {// Catch exception if any
      System.out.println("IO Problem writing to file " + fileName);
    }
  }

  /**
   * With a message it prints a full line of elapsed milliseconds since lstart; without one it
   * prints " N ms" with no newline so timings can follow on the same line.
   */
  public static void timeChange(long lstart, String msg) {
    long lend = System.currentTimeMillis();
    if (msg != null && msg.length() >= 1)
      System.out.println("Time: " + msg + " " + (lend - lstart) + " ms");
    else
      System.out.print(" " + (lend - lstart) + " ms");
  }

  public static StringBuffer getRdaXml(String path, boolean save_to_file) {
    StringBuffer rdaBuff = new StringBuffer();
    // The name needs an underscore; the text after the first underscore must not start with S3 or
    // S10 followed later by another underscore, and the name must end in txt. Example:
    // "RDA_OS_x.txt" is listed, "RDA_S10_z.txt" is not.
    String regex = "[^_]*_(?!S3.*_|S10.*_).*txt";
    String[] fileList = listFilesByRegex(path, regex);
    processed_count = 0;

    for (int m = 0; m < fileList.length; m++) {
      processed_count++;
      // The file name is joined straight onto path, so path must end with a separator.
      String xmlString = rdaToXml(path + fileList[m]);
      String fullString = new StringBuilder().append("\n<" + ROWSET + ">\n").append(xmlString).append("\n</" + ROWSET + ">").toString();
      if(save_to_file)
        RdaToXml.writeFile(path + "xml/" + fileList[m].replaceAll("txt", "xml"), fullString);
      rdaBuff.append(fullString);
    }
    return rdaBuff;
  }


}
