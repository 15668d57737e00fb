/*
 * Describes one remote host (host, user, password, protocol and extra name=value properties) and
 * converts lists of them to and from text. getServerList turns CSV text into Server objects, and
 * the file and wallet loaders both read raw text and hand it to it. toCsv and toXml write a single
 * server back out, and toString prints it with the password masked. The list methods never read
 * the instance's own fields, so any Server can act as the loader. main exercises these round trips
 * and runs a command over SSH on each server read from the wallet.
 */
package oracle.sysman.da.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.security.DaWallet;
import oracle.sysman.da.security.SshException;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.StringUtils;

public class Server extends Constants {

  private String host = "";
  private String user = "";
  private String pass = "";
  private String protocol = "";
  /**
   * Keeps insertion order, so properties are written out in the order they were read or put.
   * setProperties replaces this map rather than merging into it.
   */
  private Map properties = new LinkedHashMap();

  /**
   * Names for the protocol field; nothing in this class checks the field against them.
   */
  public final static String PROTOCOL_SSH = "ssh";
  public final static String PROTOCOL_HTTP = "http";

  public Server() {
    super();
  }

  public Server(String host, String user, String pass, String protocol) {
    this.host = host;
    this.user = user;
    this.pass = pass;
    this.protocol = protocol;
  }

  public Server(String host, String user, String pass, String protocol, Map properties) {
    this.host = host;
    this.user = user;
    this.pass = pass;
    this.protocol = protocol;
    this.properties = properties;
  }

  /**
   * A read failure is ignored, and the empty string is passed to getServerList instead.
   */
  public List<Server> getServerListFromFile(String fileName) {
    String fileContents = "";
    try {
      fileContents = FileUtils.readFile(fileName);
    } catch (IOException e) {
    }
    List servers = getServerList(fileContents);
    return servers;
  }

  public List<Server> getServerList(String csv_string) {
    Debug("---BEGIN getServerList");

    List servers = new ArrayList();
    List lines = null;
    lines = java.util.Arrays.asList(StringUtils.getLinesFromString(csv_string, false));
    for (Iterator iter = lines.iterator(); iter.hasNext(); ) {
      String line = (String)iter.next();
      // Any line that begins with host is skipped, such as the header; the check is
      // case-sensitive.
      if (line.startsWith("host")) {
        continue; // Skip header line        
      }
      Server server = new Server();
      Map properties = new LinkedHashMap();
      List parts = StringUtils.parseCsvString(line);
      int col = 0;
      String prop_name = "";
      String prop_value = "";
      for (Iterator iter2 = parts.iterator(); iter2.hasNext(); ) {
        col++;
        String part = (String)iter2.next();
        // split with limit 2 cuts at the first '=' only, so A=b=c gives name A and value b=c. The
        // pair carries over between columns, so from column 5 on a part without '=' stores the
        // previous pair again, or an empty name and value if none came before.
        if (part.indexOf("=") > -1) {
          String[] prop_parts = part.split("=", 2);
          prop_name = prop_parts[0];
          prop_value = prop_parts[1];
        }
        // Columns 1 to 4 are host, user, password and protocol in that fixed order; a shorter row
        // leaves the rest at their empty defaults.
        switch (col) {
        case 1:
          server.setHost(part);
          break;
        case 2:
          server.setUser(part);
          break;
        case 3:
          server.setPass(part);
          break;
        case 4:
          server.setProtocol(part);
          break;
        default:
          properties.put(prop_name, prop_value);
        }
      }
      // A row with no extra columns keeps the server's own empty map.
      if (properties.size() > 0) {
        server.setProperties(properties);
      }

      servers.add(server);
    }

    Debug("return list=" + servers);
    return servers;

  }


  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getUser() {
    return user;
  }

  public void setPass(String pass) {
    this.pass = pass;
  }

  public String getPass() {
    return pass;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProperties(Map properties) {
    this.properties = properties;
  }

  public Map getProperties() {
    return properties;
  }

  public String toString() {
    return "[" + this.host + "], [" + this.user + "], [****], [" + this.protocol +
      "], " + properties.toString();
  }

  /**
   * Every value and property name goes through escapeXml, and the properties element is written
   * only when at least one property exists.
   */
  public String toXml(int nth) {
    String xml = "";
    xml =
        "<server id=\"" + nth + "\">\n  <host>" + escapeXml(this.host) + "</host>\n  <user>" + escapeXml(this.user) +
        "</user>\n  <pass>" + escapeXml(this.pass) + "</pass>\n  <protocol>" + escapeXml(this.protocol) +
        "</protocol>\n";
    if (properties.size() > 0) {
      xml += "  <properties>\n";
      Set keys = properties.keySet();
      for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        Object val = properties.get(key);
        xml += "    <property NAME=\"" + escapeXml(key) + "\" VALUE=\"" + escapeXml(val) + "\"/>\n";
      }
      xml += "  </properties>\n";
    }
    xml += "</server>\n";
    return xml;
  }

  /**
   * & is replaced first, so the entities added afterwards are not escaped again: a<b&c becomes
   * a&lt;b&amp;c. A null becomes the text null through String.valueOf.
   */
  private static String escapeXml(Object o) {
    String s = String.valueOf(o);
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      .replace("\"", "&quot;").replace("'", "&apos;");
  }

  /**
   * Same as toCsv() but with nth and a comma prepended, which puts each field one column later
   * than getServerList reads it.
   */
  public String toCsv(int nth) {
    String xml = "";
    xml =
        nth + ", " + host + ", \"" + user + "\", \"" + pass + "\", \"" + protocol + "\"";

    if (properties.size() > 0) {
      Set keys = properties.keySet();
      for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        Object val = properties.get(key);
        xml += ", " + key + "=" + val;
      }
    }
    xml += "\n";
    return xml;
  }

  /**
   * Column order is host, user, password, protocol, then name=value properties, the order
   * getServerList reads. User, password and protocol are quoted as they stand; property values are
   * not quoted.
   */
  public String toCsv() {
    String xml = "";
    xml = host + ", \"" + user + "\", \"" + pass + "\", \"" + protocol + "\"";

    if (properties.size() > 0) {
      Set keys = properties.keySet();
      for (Iterator iter = keys.iterator(); iter.hasNext(); ) {
        Object key = iter.next();
        Object val = properties.get(key);
        xml += ", " + key + "=" + val;
      }
    }
    xml += "\n";
    return xml;
  }

  /**
   * Reads the wallet entry named wallet_name as CSV text. If the wallet cannot be opened, or the
   * entry is null or blank, an empty list is returned.
   */
  public List<Server> getServerListFromWallet(String wallet_name) {
    Debug("--- BEGIN getServerListFromWallet, name=" + wallet_name);
    List servers = new ArrayList();
    DaWallet daWallet = null;
    try {
      daWallet = DaWallet.getInstance();
    } catch (Exception e) {
      Debug("wallet could not be opened: " + e);
      return servers;
    }
    String val = daWallet.getProperty(wallet_name);
    if (val != null && val.trim().length() > 0) {
      servers = getServerList(val);
    }
    Debug("returns list=" + servers);
    return servers;
  }


  /**
   * Demo: builds one server, prints it as CSV and XML, stores three XML copies in the wallet under
   * SERVER_LIST1 and reads them back. It then parses three CSV copies and runs uname -n over SSH
   * on each server listed under demo_server_list.
   */
  public static void main(String[] args) {

    Server server = new Server();
    server.setHost("server1.example");
    server.setUser("demo_user");
    // The comma in this password exercises the quotes that toCsv puts around it.
    server.setPass("demo , pass");
    server.setProtocol("ssh");
    Map props = new LinkedHashMap();
    props.put("ENV_ORACLE_HOME", "\"/u01/app/oracle/SP ACES/OK_MIDDLE\"");
    props.put("ENV_ORACLE_SID", "ORCL");
    props.put("ENV_SQL_PORT", "1521");
    server.setProperties(props);
    System.out.println("server.toString(): \n" + server.toString());
    System.out.println("server.toCsv(): \n" + server.toCsv(1));

    String csv_string = "";
    for (int i = 1; i <= 3; i++) {
      csv_string += server.toCsv();
    }
    System.out.println("CSV_LIST\n" + csv_string);

    System.out.println("server.toXml(): \n<servers>\n" + server.toXml(1) + "</servers>");

    PropertiesManager properties = PropertiesManager.getInstance();
    // Test it: XML is loaded up into the Wallet and read back out again
    String xml = "";
    for (int i = 1; i <= 3; i++) {
      xml += server.toXml(i);
    }

    properties.addWalletProperty("SERVER_LIST1", xml);
    DaWallet daWallet = null;
    try {
      daWallet = DaWallet.getInstance();
    } catch (Exception e) {
    }
    String wallet_value = daWallet.getProperty("SERVER_LIST1");
    System.out.println("... PUT IN WALLET WITH KEY: SERVER_LIST1");
    System.out.println("... RETURNED FROM WALLET daWallet.getProperty(SERVER_LIST1):\n" +
                       wallet_value);
    System.out.println("<servers name=\"SERVER_LIST1\">\n" + wallet_value + "</servers>\n");


    // test it: CSV is converted to a List of servers
    List servers = server.getServerList(csv_string);

    // test it: read from wallet name and display values
    List wallet_servers = server.getServerListFromWallet("demo_server_list");
    System.out.println("Server list (demo_server_list) from wallet Size: " +
                       wallet_servers.size());
    System.out.println("Server list Dump:\n" + wallet_servers.toString().replaceAll(",",
                                                                                    "\n ,"));

    // test it: connect via SSH for each server listed
    int x = 0;
    for (Iterator iter = wallet_servers.iterator(); iter.hasNext(); ) {
      Server serverItem = (Server)iter.next();
      System.out.println(x + "] " + ((Server)wallet_servers.get(x)).getUser() + "@" +
                         ((Server)wallet_servers.get(x)).getHost());

      DaSSH daSSH = new DaSSH();
      String output = "";
      try {
        // SSH and I/O errors are swallowed, so a host that fails prints no output and the loop
        // moves on to the next server.
        output =
            daSSH.executeCMD(serverItem.getUser(), serverItem.getPass(), serverItem.getHost(), 90,
                             "uname -n");
        System.out.println("OUTPUT: " + output);
      } catch (SshException e) {
      } catch (IOException e) {
      }
      x++;
    }

  }
}
