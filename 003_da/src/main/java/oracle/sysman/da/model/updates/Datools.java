package oracle.sysman.da.model.updates;

import java.util.ArrayList;
import java.util.List;

/**
 * Datools - the tool catalog of the DA updates file (da_updates.xml):
 * &lt;datools&gt;&lt;tool&gt;&lt;toolId/&gt;&lt;toolName/&gt;&lt;toolVersion/&gt;&lt;updatePath/&gt;&lt;updateType/&gt;&lt;/tool&gt;...&lt;/datools&gt;
 */
public class Datools {

    protected List<Datools.Tool> tool;

    /**
     * @return the live list of tools
     */
    public List<Datools.Tool> getTool() {
        if (tool == null) {
            tool = new ArrayList<Datools.Tool>();
        }
        return this.tool;
    }

    /**
     * One tool of the catalog: id, name, version and where its update is.
     */
    public static class Tool {
        protected String toolId;
        protected String toolName;
        protected String toolVersion;
        protected String updatePath;
        protected String updateType;

        public String getToolId() {
            return toolId;
        }

        public void setToolId(String value) {
            this.toolId = value;
        }

        public String getToolName() {
            return toolName;
        }

        public void setToolName(String value) {
            this.toolName = value;
        }

        public String getToolVersion() {
            return toolVersion;
        }

        public void setToolVersion(String value) {
            this.toolVersion = value;
        }

        public String getUpdatePath() {
            return updatePath;
        }

        public void setUpdatePath(String value) {
            this.updatePath = value;
        }

        public String getUpdateType() {
            return updateType;
        }

        public void setUpdateType(String value) {
            this.updateType = value;
        }
    }
}
