package oracle.sysman.da.mos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.updates.Datools;
import oracle.sysman.da.model.updates.UpdateFactory;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.UrlUtils;
import oracle.sysman.da.utils.ZipUtils;
import oracle.sysman.da.utils.sun.Base64Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DaUpdates - DA tool updates: reads the tool catalog (da_updates.xml),
 * compares it with the installed versions kept in UPDATES_REGISTRY
 * (tools.properties), downloads the updates (from their http(s) URL with
 * the My Oracle Support credentials, from CUSTOM_UPDATE_DIR, or from a
 * local path), stages them (unzips into output/updates/stage/&lt;tool&gt;),
 * installs them (DA_HOME/tools/&lt;tool&gt;, or DA_HOME itself for DA) and
 * records the installed versions. Every step adds to a report.
 */
public class DaUpdates extends Constants {
    private Logger logger = Logger.getLogger(getClass().getName());

    private String mosUser = "";
    private String mosPassword = "";
    private Properties toolProperties = new Properties();
    private boolean reportVerbose = false;
    private StringBuilder report = new StringBuilder();
    private int countChecked = 0;
    private int countDownloaded = 0;
    private int countStaged = 0;
    private int countInstalled = 0;
    private int countFailed = 0;

    public DaUpdates() {
        propertiesManager = PropertiesManager.getInstance();
    }

    public DaUpdates(String mosUser, String mosPassword) {
        this();
        this.mosUser = mosUser;
        this.mosPassword = mosPassword;
    }

    public void setReportVerbose(boolean reportVerbose) {
        this.reportVerbose = reportVerbose;
    }

    public boolean isReportVerbose() {
        return this.reportVerbose;
    }

    /**
     * @return true unless DA.updates_log=false
     */
    public boolean isReportCreateLogFile() {
        return !"false".equals(propertiesManager.getProperty("DA.updates_log"));
    }

    private void report(String line) {
        Debug(line);
        this.report.append(line).append("\n");
    }

    /**
     * Loads the installed tool versions (tool id = version) of UPDATES_REGISTRY.
     * @return true when the file was read
     */
    public boolean loadToolProperties() {
        File registry = new File(UPDATES_REGISTRY);
        if (!registry.canRead()) {
            return false;
        }
        Properties props = null;
        try {
            props = OsUtils.LoadProperties(UPDATES_REGISTRY);
        } catch (IOException e) {
            return false;
        }
        if (props == null) {
            return false;
        }
        this.toolProperties = props;
        return true;
    }

    private String getInstalledVersion(String toolId) {
        return this.toolProperties.getProperty(toolId.toUpperCase());
    }

    /**
     * Compares two dotted versions (e.g. 2.12.44), number by number.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("[.\\-_]");
        String[] pb = b.trim().split("[.\\-_]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int cmp;
            try {
                cmp = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } catch (NumberFormatException e) {
                cmp = sa.compareTo(sb);
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    private static String childText(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        if (list.getLength() == 0) {
            return "";
        }
        return list.item(0).getTextContent().trim();
    }

    /**
     * @return every tool of the catalog file
     */
    private List<Datools.Tool> readCatalog(File xmlFile) {
        UpdateFactory factory = new UpdateFactory();
        List<Datools.Tool> tools = factory.createDatools().getTool();
        if (xmlFile == null || !xmlFile.canRead()) {
            report("ERROR: Could not read updates metadata file: " + xmlFile);
            return tools;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(xmlFile);
            NodeList nodes = doc.getElementsByTagName("tool");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    Element e = (Element) node;
                    Datools.Tool tool = factory.createDatoolsTool();
                    tool.setToolId(childText(e, "toolId"));
                    tool.setToolName(childText(e, "toolName"));
                    tool.setToolVersion(childText(e, "toolVersion"));
                    tool.setUpdatePath(childText(e, "updatePath"));
                    tool.setUpdateType(childText(e, "updateType"));
                    if (StringUtils.notEmpty(tool.getToolId())) {
                        tools.add(tool);
                    }
                }
            }
        } catch (Exception e) {
            report("ERROR: Could not parse updates metadata file: " + xmlFile + ": " + e.getMessage());
        }
        return tools;
    }

    /**
     * @param toolId a tool id, or "all"
     * @param onlyNewer keep only the tools newer than the installed version
     * @return the tools of the catalog matching the id
     */
    public List<Datools.Tool> getDaTools(File xmlFile, String toolId, boolean onlyNewer) {
        List<Datools.Tool> found = new UpdateFactory().createDatools().getTool();
        for (Datools.Tool tool : readCatalog(xmlFile)) {
            if (StringUtils.isEmpty(toolId) || "all".equalsIgnoreCase(toolId)
                || StringUtils.makeStringToList(toolId.toUpperCase()).contains(tool.getToolId().toUpperCase())) {
                if (!onlyNewer || isNewer(tool)) {
                    found.add(tool);
                }
            }
        }
        return found;
    }

    private boolean isNewer(Datools.Tool tool) {
        String installed = getInstalledVersion(tool.getToolId());
        return installed == null || compareVersions(tool.getToolVersion(), installed) > 0;
    }

    /**
     * @return the tools of the catalog newer than the installed ones
     */
    public List<Datools.Tool> checkUpdates(File xmlFile) {
        return checkUpdates(xmlFile, "all");
    }

    /**
     * @return the tools of the catalog with this id that are newer than the installed ones
     */
    public List<Datools.Tool> checkUpdates(File xmlFile, String toolId) {
        List<Datools.Tool> updates = getDaTools(xmlFile, toolId, true);
        for (Datools.Tool tool : updates) {
            this.countChecked++;
            String installed = getInstalledVersion(tool.getToolId());
            report("Update available: " + tool.getToolId() + " " + tool.getToolName() + " version " + tool.getToolVersion()
                + (installed == null ? " (not installed)" : " (installed: " + installed + ")"));
        }
        if (updates.isEmpty()) {
            report("No updates available in " + (xmlFile == null ? "" : xmlFile.getName()));
        }
        return updates;
    }

    /**
     * @return one "ID=Name, version: v" line per tool of the catalog
     */
    public String getDaToolsListLov(File xmlFile) {
        StringBuilder sb = new StringBuilder();
        for (Datools.Tool tool : readCatalog(xmlFile)) {
            sb.append(tool.getToolId()).append("=").append(tool.getToolName()).append(", version: ").append(tool.getToolVersion()).append("\n");
        }
        return sb.toString();
    }

    /**
     * @return the catalog as a text table
     */
    public String getDaToolsListText(File xmlFile) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%-16s %-40s %-12s %s%n", "TOOL", "NAME", "VERSION", "UPDATE"));
        for (Datools.Tool tool : readCatalog(xmlFile)) {
            sb.append(String.format("%-16s %-40s %-12s %s%n", tool.getToolId(), tool.getToolName(), tool.getToolVersion(),
                tool.getUpdateType() + " " + tool.getUpdatePath()));
        }
        return sb.toString();
    }

    /**
     * @return each tool of the catalog with its installed version
     */
    public String getDiscoveredTools(File xmlFile) {
        StringBuilder sb = new StringBuilder();
        for (Datools.Tool tool : readCatalog(xmlFile)) {
            String installed = getInstalledVersion(tool.getToolId());
            sb.append(tool.getToolId()).append(" ").append(tool.getToolName()).append(": ")
                .append(installed == null ? "not installed" : "installed version " + installed)
                .append(", available version ").append(tool.getToolVersion()).append("\n");
        }
        return sb.toString();
    }

    private String getUpdatesDir(String sub) {
        File dir = new File(propertiesManager.getOutputDirectory() + FS + "updates" + FS + sub);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String fileName(String path) {
        String name = path.replace('\\', '/');
        if (name.indexOf('?') > 0) {
            name = name.substring(0, name.indexOf('?'));
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private File getDownloadFile(Datools.Tool tool) {
        return new File(getUpdatesDir("downloads") + FS + tool.getToolId() + "_" + fileName(tool.getUpdatePath()));
    }

    private void download(String url, File dest) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        new UrlUtils().setupProxys(null);
        if (StringUtils.notEmpty(this.mosUser)) {
            con.setRequestProperty("Authorization",
                "Basic " + Base64Utils.encodeToString((this.mosUser + ":" + this.mosPassword).getBytes(), false));
        }
        if (con.getResponseCode() >= 400) {
            throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
        }
        InputStream in = con.getInputStream();
        OutputStream out = new FileOutputStream(dest);
        try {
            OsUtils.copy(in, out);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }
    }

    /**
     * Downloads the update of each tool into output/updates/downloads.
     * @return the tools downloaded
     */
    public List<Datools.Tool> downloadUpdates(List<Datools.Tool> tools) {
        List<Datools.Tool> done = new UpdateFactory().createDatools().getTool();
        if (tools == null) {
            return done;
        }
        String customDir = propertiesManager.getProperty("CUSTOM_UPDATE_DIR");
        for (Datools.Tool tool : tools) {
            File dest = getDownloadFile(tool);
            try {
                String path = tool.getUpdatePath();
                if (StringUtils.notEmpty(customDir)) {
                    FileUtils.copyFile(new File(customDir, fileName(path)), dest);
                } else if (path.startsWith("http")) {
                    download(path, dest);
                } else {
                    FileUtils.copyFile(new File(path), dest);
                }
                this.countDownloaded++;
                report("Downloaded " + tool.getToolId() + " to " + dest.getAbsolutePath());
                done.add(tool);
            } catch (Exception e) {
                this.countFailed++;
                report("ERROR: Download of " + tool.getToolId() + " failed: " + e.getMessage());
            }
        }
        return done;
    }

    /**
     * Unzips each downloaded update into output/updates/stage/&lt;tool&gt;.
     * @return the tools staged
     */
    public List<Datools.Tool> stageUpdates(List<Datools.Tool> tools) {
        List<Datools.Tool> done = new UpdateFactory().createDatools().getTool();
        for (Datools.Tool tool : tools) {
            File stage = new File(getUpdatesDir("stage") + FS + tool.getToolId());
            try {
                if (stage.exists()) {
                    FileUtils.deleteDirectory(stage);
                }
                stage.mkdirs();
                File download = getDownloadFile(tool);
                if (download.getName().toLowerCase().endsWith(".zip")) {
                    if (!ZipUtils.unZip(download.getAbsolutePath(), stage.getAbsolutePath())) {
                        throw new IOException("could not unzip " + download);
                    }
                } else {
                    FileUtils.copyFile(download, new File(stage, fileName(tool.getUpdatePath())));
                }
                this.countStaged++;
                report("Staged " + tool.getToolId() + " in " + stage.getAbsolutePath());
                done.add(tool);
            } catch (Exception e) {
                this.countFailed++;
                report("ERROR: Staging of " + tool.getToolId() + " failed: " + e.getMessage());
            }
        }
        return done;
    }

    private void copyTree(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File file : files) {
            File dest = new File(to, file.getName());
            if (file.isDirectory()) {
                copyTree(file, dest);
            } else {
                FileUtils.copyFile(file, dest);
            }
        }
    }

    /**
     * Copies each staged update into DA_HOME/tools/&lt;tool&gt;, or into DA_HOME for DA itself.
     * @param isDa the tools are DA's own update
     * @return the tools installed
     */
    public List<Datools.Tool> installUpdates(List<Datools.Tool> tools, boolean isDa) {
        List<Datools.Tool> done = new UpdateFactory().createDatools().getTool();
        for (Datools.Tool tool : tools) {
            File stage = new File(getUpdatesDir("stage") + FS + tool.getToolId());
            File target = isDa ? new File(DA_HOME) : new File(DA_HOME + FS + "tools" + FS + tool.getToolId());
            try {
                copyTree(stage, target);
                this.countInstalled++;
                report("Installed " + tool.getToolId() + " version " + tool.getToolVersion() + " in " + target.getAbsolutePath());
                done.add(tool);
            } catch (IOException e) {
                this.countFailed++;
                report("ERROR: Install of " + tool.getToolId() + " failed: " + e.getMessage());
            }
        }
        if (isDa && !done.isEmpty()) {
            updateProperties(done);
        }
        return done;
    }

    /**
     * Records the versions of the installed tools in UPDATES_REGISTRY.
     */
    public void updateProperties(List<Datools.Tool> tools) {
        File registry = new File(UPDATES_REGISTRY);
        if (!registry.exists()) {
            try {
                registry.getParentFile().mkdirs();
                OsUtils.writeFile(UPDATES_REGISTRY, "# tools.properties for DA Installed updates.\n");
            } catch (IOException e) {
                report("ERROR: Could not create " + UPDATES_REGISTRY + ": " + e.getMessage());
            }
        }
        for (Datools.Tool tool : tools) {
            this.toolProperties.setProperty(tool.getToolId().toUpperCase(), tool.getToolVersion());
            if (!propertiesManager.addProperty(tool.getToolId().toUpperCase(), tool.getToolVersion(), UPDATES_REGISTRY, "DA installed tools")) {
                report("ERROR: Could not record " + tool.getToolId() + " in " + UPDATES_REGISTRY);
            }
        }
    }

    /**
     * Writes the report to output/log/da_updates_&lt;time&gt;.log.
     */
    public void createReport() {
        String logFile = propertiesManager.getOutputDirectory() + FS + "log" + FS + "da_updates_"
            + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log";
        try {
            new File(logFile).getParentFile().mkdirs();
            OsUtils.writeFile(logFile, getReport());
            report("Report written to " + logFile);
        } catch (IOException e) {
            this.logger.warning("Could not write " + logFile + ": " + e.getMessage());
        }
    }

    public String getReport() {
        return this.report.toString() + getReportSummary();
    }

    public String getReportSummary() {
        return "DA updates: " + this.countChecked + " available, " + this.countDownloaded + " downloaded, " + this.countStaged
            + " staged, " + this.countInstalled + " installed, " + this.countFailed + " failed\n";
    }
}
