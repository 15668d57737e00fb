package oracle.sysman.da.cli.utils;

import java.io.File;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DaAdminUtils;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.ZipUtils;

/**
 * RunPlugin - a DA plugin is a zip attached to a My Oracle Support note:
 * it is downloaded to output/downloads and unzipped into output/plugins/&lt;name&gt;.
 */
public class RunPlugin extends Constants {

    public RunPlugin() {
        propertiesManager = PropertiesManager.getInstance();
    }

    /**
     * Downloads the plugin zip of the note and sets it up.
     * @return true when both worked
     */
    public Boolean downloadPlugin(String noteId) {
        Debug("--BEGIN downloadPlugin note=" + noteId);
        StringBuilder status = new DaAdminUtils(true).downloadKmFiles(noteId, "plugin");
        String zip = propertiesManager.getOutputDirectory() + FS + "downloads" + FS + noteId + ".zip";
        if (!status.toString().startsWith("true") || !new File(zip).canRead()) {
            System.err.println("ERROR: Could not download the plugin of note " + noteId + ": " + status);
            return false;
        }
        String result = setupPlugin(zip);
        System.out.println(result);
        return !result.startsWith("ERROR");
    }

    /**
     * Unzips the plugin into output/plugins/&lt;zip name&gt;.
     * @return what was done, or an ERROR line
     */
    public String setupPlugin(String zip) {
        File zipFile = new File(zip);
        if (!zipFile.canRead()) {
            return "ERROR: Could not read plugin zip: " + zip;
        }
        String name = zipFile.getName().replaceAll("(?i)\\.zip$", "");
        File dest = new File(propertiesManager.getOutputDirectory() + FS + "plugins" + FS + name);
        try {
            dest.mkdirs();
            if (!ZipUtils.unZip(zipFile.getAbsolutePath(), dest.getAbsolutePath())) {
                return "ERROR: Could not unzip plugin: " + zip;
            }
        } catch (Exception e) {
            return "ERROR: Could not unzip plugin: " + zip + ": " + e.getMessage();
        }
        return "Plugin " + name + " set up in: " + dest.getAbsolutePath();
    }
}
