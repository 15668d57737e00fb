/*
 * Turns a comma-separated product list into a ROWSET XML string, and then into a list of objects
 * of this same class. csvToXML reads the file line by line, takes the first line as element names
 * and wraps each later line's values in a ROW element. filterListMap parses that XML through
 * DaCliMenuUtil and copies each row map's columns into a new instance. Both conversions store
 * their count in createdCount on the instance they run on, so the value read afterwards belongs to
 * whichever call ran last.
 */
package oracle.sysman.da.model;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.da.utils.DaCliMenuUtil;
import oracle.sysman.da.utils.OsUtils;

public class DaTargetProducts {

  /**
   * Numeric fields start at 0 and stay 0 when filterListMap cannot parse their column; string
   * fields stay null when their column is absent.
   */
  private int     suiteId = 0;
  private String  suiteName;
  private String  emPlugin;
  private int     groupId = 0;
  private String  groupName;
  private String  targetType;
  private String  daDiscTargets;
  private String  rdaSupport;
  private int     prodId = 0;
  private String  prodDesc;
  private String  prodShort;
  /**
   * Holds the line count from csvToXML (header included) or the object count from filterListMap,
   * whichever ran last on this instance.
   */
  private int     createdCount = 0;

  public DaTargetProducts() {
    super();
  }

  public void setSuiteId(int suiteId) {
    this.suiteId = suiteId;
  }

  public int getSuiteId() {
    return suiteId;
  }

  public void setSuiteName(String suiteName) {
    this.suiteName = suiteName;
  }

  public String getSuiteName() {
    return suiteName;
  }

  public void setEmPlugin(String emPlugin) {
    this.emPlugin = emPlugin;
  }

  public String getEmPlugin() {
    return emPlugin;
  }

  public void setGroupId(int groupId) {
    this.groupId = groupId;
  }

  public int getGroupId() {
    return groupId;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getGroupName() {
    return groupName;
  }

  public void setTargetType(String targetType) {
    this.targetType = targetType;
  }

  public String getTargetType() {
    return targetType;
  }

  public void setDaDiscTargets(String daDiscTargets) {
    this.daDiscTargets = daDiscTargets;
  }

  public String getDaDiscTargets() {
    return daDiscTargets;
  }

  public void setRdaSupport(String rdaSupport) {
    this.rdaSupport = rdaSupport;
  }

  public String getRdaSupport() {
    return rdaSupport;
  }

  public void setProdId(int prodId) {
    this.prodId = prodId;
  }

  public int getProdId() {
    return prodId;
  }

  public void setProdDesc(String prodDesc) {
    this.prodDesc = prodDesc;
  }

  public String getProdDesc() {
    return prodDesc;
  }

  public void setProdShort(String prodShort) {
    this.prodShort = prodShort;
  }

  public String getProdShort() {
    return prodShort;
  }

  public void setCreatedCount(int createdCount) {
    this.createdCount = createdCount;
  }

  public int getCreatedCount() {
    return createdCount;
  }


  /**
   * Writes the XML built from the CSV file to fileXml, replacing its contents. Read errors on the
   * CSV are handled inside csvToXML, so only a failure to open or write fileXml reaches the
   * caller.
   */
  public void csvToXML(String fileCsv, String fileXml) throws FileNotFoundException, IOException {
    FileWriter fstream = new FileWriter(fileXml);
    fstream.write(this.csvToXML(fileCsv));
    fstream.flush();
    fstream.close();
  }

  public String csvToXML(String fileCsv) throws FileNotFoundException, IOException {
    int countRow = 0;
    RandomAccessFile theFile = null;
    String line = "";
    String headerRow = "";
    String[] headerFields = null;
    String[] valueFields = null;
    StringBuilder output = new StringBuilder();
    output.append("<?xml version=\"1.0\"?>\n");
    output.append("<ROWSET>\n");
    try {
      theFile = new RandomAccessFile(fileCsv, "r");
      String subLine = "";

      while ((line = theFile.readLine()) != null) {
        subLine = "";
        boolean replacedQuotes = false;
        // a quoted field keeps its commas as "COMMA" until the row is split
        if (line.indexOf(",\"") >= 0 && line.indexOf("\",") > 0) {
          // Only the first quoted field is handled. For 1,"a,b",c, sIdx is 1 and eIdx is 6, so the
          // line becomes 1,aCOMMAb,c with the quotes dropped. If no quote-comma follows the
          // opening one, eIdx is -1 and the line is left as is.
          int sIdx = line.indexOf(",\"");
          int eIdx = line.indexOf("\",", sIdx + 1);
          if (sIdx < eIdx) {
            replacedQuotes = true;
            subLine = line.substring(0, sIdx) + "," + line.substring(sIdx + 2, eIdx).replaceAll(",", "COMMA") + "," + line.substring(eIdx + 2);
            line = subLine;
          }
        }
        // The first line, whatever it holds, becomes the element names, and every later row relies
        // on headerFields having been set here.
        if (countRow == 0) {
          headerRow = line.replace(" ", ""); //  remove all spaces before splitting
          headerFields = OsUtils.SplitData(headerRow, "[,]");
        } else {
          output.append("   <ROW>\n");
          valueFields = OsUtils.SplitData(line, "[,]");

          // Only as many elements as both header and row have are written: a short row drops its
          // trailing tags, and values past the header's length are ignored.
          int maxSplit = headerFields.length;
          if (valueFields.length < maxSplit) {
            maxSplit = valueFields.length;
          }
          for (int ih = 0; ih < maxSplit; ih++) {
            String tmpXML = "";

            // In a row that had a quoted field, the COMMA marker is turned back into commas in
            // every field, not only the quoted one.
            if (replacedQuotes) {
              tmpXML =
                  "<" + headerFields[ih] + ">" +
                  valueFields[ih].replaceAll("COMMA", ",") +
                  "</" +
                  headerFields[ih] +
                  ">";
            } else {
              tmpXML =
                  "<" + headerFields[ih] + ">" + valueFields[ih] + "</" + headerFields[ih] +
                  ">";
            }
            output.append("    " + tmpXML + "\n");
          }

          output.append("  </ROW>\n");
        }
        countRow++;
      }
      // Counts every line read, header included, so a header plus three rows gives 4.
      this.setCreatedCount(countRow);
    } catch (FileNotFoundException fnfe) {
      System.err.println("File: " + fileCsv + " not found.");
    } catch (IOException ioe) {
      System.err.println(ioe.toString());
    }
    output.append("</ROWSET>\n");
    
    String tmpOK = "";
    // Ampersands are replaced across the whole text, tags included: "R & D" and "R&D" both become
    // "R and D", so no bare & is left in the XML.
    if (output.toString() != null) {
      tmpOK = output.toString().replaceAll(" & ", " and ");
      tmpOK = tmpOK.replaceAll("&", " and ");
    } 
    return tmpOK;
  }


  /**
   * Parses the ROWSET XML into a list of maps through DaCliMenuUtil and prints suite, group and
   * target type for each entry whose TARGET_TYPE is longer than one character. The list is
   * returned as parsed, without filtering.
   */
  public ArrayList<Map> buildFieldMap(String xml) {
    boolean debug_flag = true;
    String innerPath = "/ROWSET/ROW/*";
    Map sub_map = new LinkedHashMap();
    ArrayList listMap = new ArrayList();
    try {

      DaCliMenuUtil menuUtils = new DaCliMenuUtil();

      listMap = menuUtils.getElements(menuUtils.getDomDocumentFromStringXml(xml), innerPath);
      debug_flag = true;

    } catch (NullPointerException e) {
      debug_flag = false;
    } catch (Exception e) {
      System.out.println("Parsing issue with categories xml ... e:" + e.toString());
      debug_flag = false;
    }
    if (listMap != null) {
      // Printing starts at index 1, so entry 0 is never printed even though it stays in the
      // returned list.
      for (int z = 1; z < listMap.size(); z++) {
        sub_map = (Map)listMap.get(z);
        String targType = (String)sub_map.get("TARGET_TYPE");
        boolean isOK = ((targType != null) && (targType.length() > 1));
        if (isOK) {
          System.out.println("... " + z + " " + sub_map.get("SUITE_ID") + "|" + sub_map.get("GROUP_NAME") + "|" + sub_map.get("TARGET_TYPE"));
        }
      }
    }
    return listMap;
  }

  /**
   * Builds one DaTargetProducts for each parsed entry from index 1 on, with no filtering by target
   * type, and stores the number built in createdCount.
   */
  public ArrayList<DaTargetProducts> filterListMap(String xml) {
    boolean debug_flag = true;
    String innerPath = "/ROWSET/ROW/*";
    Map sub_map = new LinkedHashMap();
    ArrayList listMap = new ArrayList();
    ArrayList arrTargetProducts = new ArrayList();
    int recCount = 0;
    try {

      DaCliMenuUtil menuUtils = new DaCliMenuUtil();

      listMap = menuUtils.getElements(menuUtils.getDomDocumentFromStringXml(xml), innerPath);
      debug_flag = true;

    } catch (NullPointerException e) {
      debug_flag = false;
    } catch (Exception e) {
      System.out.println("Parsing issue with categories xml ... e:" + e.toString());
      debug_flag = false;
    }
    if (listMap != null) {
      DaTargetProducts rowDaTargetProducts = null;
      for (int z = 1; z < listMap.size(); z++) {
        rowDaTargetProducts = new DaTargetProducts();
        sub_map = (Map)listMap.get(z);
        
        try {
          // Integer.parseInt throws NumberFormatException for a null value too, so a missing or
          // non-numeric SUITE_ID leaves suiteId at 0 while the row is still kept.
          rowDaTargetProducts.setSuiteId(Integer.parseInt((String)sub_map.get("SUITE_ID")));
        } catch (NumberFormatException nfe){
          System.out.println("... skipping suite_id"+sub_map.get("SUITE_ID"));
        }
        rowDaTargetProducts.setSuiteName((String)sub_map.get("SUITE_NAME"));
        // Unlike the other keys, this one is mixed case, and map lookups are case-sensitive, so
        // any other spelling leaves emPlugin null.
        rowDaTargetProducts.setEmPlugin((String)sub_map.get("EMPlugin"));
        try {
          rowDaTargetProducts.setGroupId(Integer.parseInt((String)sub_map.get("GROUP_ID")));
        } catch (NumberFormatException nfe){
          System.out.println("... skipping suite_id"+sub_map.get("SUITE_ID"));
        }
        rowDaTargetProducts.setGroupName((String)sub_map.get("GROUP_NAME"));
        rowDaTargetProducts.setTargetType((String)sub_map.get("TARGET_TYPE"));
        rowDaTargetProducts.setDaDiscTargets((String)sub_map.get("DA_DISCOVER_TARGETS"));
        rowDaTargetProducts.setRdaSupport((String)sub_map.get("RDA"));
        try {
          rowDaTargetProducts.setProdId(Integer.parseInt((String)sub_map.get("PROD_ID")));
        } catch (NumberFormatException nfe){
          System.out.println("... processing "+z+" " + sub_map.get("SUITE_ID") + "|" + sub_map.get("GROUP_NAME") + "|" + sub_map.get("TARGET_TYPE"));
          System.out.println("... skipping prod_id"+sub_map.get("PROD_ID"));
        }
        rowDaTargetProducts.setProdDesc((String)sub_map.get("PROD_DESC"));
        rowDaTargetProducts.setProdShort((String)sub_map.get("PROD_SHORT"));

        arrTargetProducts.add(rowDaTargetProducts);
        recCount++;
        
      }

    }
    // Overwrites any count that csvToXML left on this instance.
    setCreatedCount(recCount);
    return arrTargetProducts;
  }

  /**
   * Demo run: converts a CSV file under config to XML, rebuilds the objects from it, then prints
   * each row whose target type is longer than one character.
   */
  public static void main(String[] args) {
    DaTargetProducts daWhatis = new DaTargetProducts();
    String file1 = "config\\bug_suite_group_product_em_plugin2.csv";
    String file2 = "config\\bug_suite_group_product_em_plugin2.xml";
    long totTimeStart = System.currentTimeMillis();

    String daXMLString = "";
    try {
      daXMLString = daWhatis.csvToXML(file1);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
    // The count printed here is the csvToXML line count, header included.
    System.out.println("\n\nTotal Time: " + (System.currentTimeMillis() - totTimeStart) + " msecs, Create Count: " + daWhatis.getCreatedCount());

    ArrayList<DaTargetProducts> arrTargetProducts = new ArrayList<DaTargetProducts>();
    arrTargetProducts = daWhatis.filterListMap(daXMLString);
    System.out.println("Populated List size with DaTargetProducts: " + arrTargetProducts.size());
    // The list must hold at least two objects, or get(1) throws IndexOutOfBoundsException.
    DaTargetProducts currentTargetProducts = arrTargetProducts.get(1);
    System.out.println("arrTargetProducts.get(1) = Create Count: " + daWhatis.getCreatedCount());

    // dump the list
    for (int z = 0; z < arrTargetProducts.size(); z++) {
      currentTargetProducts = arrTargetProducts.get(z);
      if  (currentTargetProducts.getTargetType()!=null && currentTargetProducts.getTargetType().length()>1) {
        System.out.println("DaTargetProducts: " + currentTargetProducts.getSuiteId() + " | " + currentTargetProducts.getTargetType()+" | "+currentTargetProducts.getGroupName()+" | "+currentTargetProducts.getProdDesc());
      }
    }
  }

}
