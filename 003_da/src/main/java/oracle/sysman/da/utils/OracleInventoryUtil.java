package oracle.sysman.da.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.da.discover.WindowsCommands;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Reads the Oracle central inventory and oratab:<br>
 * oraInst.loc (inventory_loc=...) in /etc, /var/opt/oracle or the ORACLE_HOME
 * (on Windows the registry value inst_loc of HKLM\SOFTWARE\Oracle),<br>
 * &lt;inventory&gt;/ContentsXML/inventory.xml (the HOME list),<br>
 * &lt;home&gt;/inventory/ContentsXML/comps.xml (the COMP list of a home),<br>
 * oratab lines SID:ORACLE_HOME:Y|N.
 */
public class OracleInventoryUtil {

	private static final String FS = File.separator;
	private static final boolean isWindows = System.getProperty("os.name").toLowerCase().indexOf("window") > -1;
	private static final String[] ORAINST_DIRS = { "/etc", "/var/opt/oracle" };
	private static final String[] ORATAB_FILES = { "/etc/oratab", "/var/opt/oracle/oratab" };

	private Logger logger = Logger.getLogger(OracleInventoryUtil.class.getName());

	/**
	 * The central inventory directory, null if none is found.
	 */
	public String getInventoryLoc() {
		if (isWindows) {
			String loc = WindowsCommands.getValueFromRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Oracle", "inst_loc");
			if (loc.length() > 0) {
				return loc;
			}
		}
		for (String dir : ORAINST_DIRS) {
			String loc = readInventoryLoc(new File(dir, "oraInst.loc"));
			if (loc != null) {
				return loc;
			}
		}
		String oracleHome = System.getenv("ORACLE_HOME");
		if (oracleHome != null && oracleHome.length() > 0) {
			return getInventoryLoc(oracleHome);
		}
		return null;
	}

	/**
	 * The inventory directory named by the oraInst.loc of an Oracle home, null if none.
	 */
	public String getInventoryLoc(String oracleHome) {
		if (oracleHome == null) {
			return null;
		}
		return readInventoryLoc(new File(oracleHome, "oraInst.loc"));
	}

	private String readInventoryLoc(File oraInstLoc) {
		if (!oraInstLoc.canRead()) {
			return null;
		}
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(oraInstLoc);
			p.load(in);
		} catch (IOException e) {
			logger.finer("Can't read " + oraInstLoc + ": " + e);
			return null;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
		String loc = p.getProperty("inventory_loc");
		if (loc == null || loc.trim().length() == 0) {
			return null;
		}
		logger.finer("inventory_loc=" + loc.trim() + " from " + oraInstLoc);
		return loc.trim();
	}

	/**
	 * The oratab entries as "SID:ORACLE_HOME".
	 * @param validOnly only those whose ORACLE_HOME is a directory
	 * @param sid only this SID when not empty
	 */
	public List<String> getOratabOracleHomes(boolean validOnly, String sid) {
		List<String> homes = new ArrayList<String>();
		for (String oratab : ORATAB_FILES) {
			File f = new File(oratab);
			if (!f.canRead()) {
				continue;
			}
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(f));
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					String[] fields = line.split(":");
					if (fields.length < 2 || fields[1].trim().length() == 0) {
						continue;
					}
					if (sid != null && sid.length() > 0 && !sid.equals(fields[0])) {
						continue;
					}
					if (validOnly && !new File(fields[1]).isDirectory()) {
						continue;
					}
					homes.add(fields[0] + ":" + fields[1]);
				}
			} catch (IOException e) {
				logger.finer("Can't read " + oratab + ": " + e);
			} finally {
				try { if (br != null) br.close(); } catch (IOException e) { }
			}
			break;   // the first oratab found is the one
		}
		return homes;
	}

	/**
	 * The first home of the inventory that holds a database (bin/oracle), "" if none.
	 * @param includeCrs also take a clusterware (CRS="true") home
	 */
	public String getOracleDatabaseHomeFromInventory(boolean includeCrs) {
		for (Map<String, String> home : getInventoryHomes()) {
			if ("true".equalsIgnoreCase(home.get("REMOVED"))) {
				continue;
			}
			if (!includeCrs && "true".equalsIgnoreCase(home.get("CRS"))) {
				continue;
			}
			String loc = home.get("LOC");
			if (loc != null && (new File(loc + FS + "bin" + FS + "oracle").exists()
					|| new File(loc + FS + "bin" + FS + "oracle.exe").exists())) {
				return loc;
			}
		}
		return "";
	}

	/**
	 * The attributes (NAME, VER, ...) of the component compName in the comps.xml of a home;
	 * empty if the home has no such component.
	 */
	public Map getProductDetails(String oracleHome, String compName) {
		Map<String, String> details = new LinkedHashMap<String, String>();
		File comps = new File(oracleHome + FS + "inventory" + FS + "ContentsXML" + FS + "comps.xml");
		Document doc = parse(comps);
		if (doc == null) {
			return details;
		}
		NodeList nl = doc.getElementsByTagName("COMP");
		for (int i = 0; i < nl.getLength(); i++) {
			Element comp = (Element) nl.item(i);
			if (compName.equals(comp.getAttribute("NAME"))) {
				details.putAll(attributes(comp));
				break;
			}
		}
		return details;
	}

	/**
	 * The attributes (NAME, LOC, TYPE, IDX, CRS) of the clusterware home of the inventory;
	 * empty if there is none.
	 */
	public Map getRackMap() {
		for (Map<String, String> home : getInventoryHomes()) {
			if ("true".equalsIgnoreCase(home.get("CRS")) && !"true".equalsIgnoreCase(home.get("REMOVED"))) {
				return home;
			}
		}
		return new LinkedHashMap<String, String>();
	}

	private List<Map<String, String>> getInventoryHomes() {
		List<Map<String, String>> homes = new ArrayList<Map<String, String>>();
		String invLoc = getInventoryLoc();
		if (invLoc == null) {
			return homes;
		}
		Document doc = parse(new File(invLoc + FS + "ContentsXML" + FS + "inventory.xml"));
		if (doc == null) {
			return homes;
		}
		NodeList nl = doc.getElementsByTagName("HOME");
		for (int i = 0; i < nl.getLength(); i++) {
			homes.add(attributes((Element) nl.item(i)));
		}
		return homes;
	}

	private Map<String, String> attributes(Element e) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	private Document parse(File xml) {
		if (!xml.canRead()) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder b = factory.newDocumentBuilder();
			return b.parse(xml);
		} catch (Exception e) {
			logger.finer("Can't parse " + xml + ": " + e);
			return null;
		}
	}
}
