package oracle.sysman.da.model;

/**
 * RequiredPropertiesObj - one line of the required properties file:
 * app|cmdMatch|emProp|prop|daProp|promptType|prompt|default|storage|emVersion
 */
public class RequiredPropertiesObj {
    private String applicationName = "";
    private String commandMatch = "";
    private String emPropertyName = "";
    private String propertyName = "";
    private String daPropertyName = "";
    private String promptType = "";
    private String userPrompt = "";
    private String propertyDefault = "";
    private String storageType = "";
    private String emVersion = "";

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getCommandMatch() {
        return this.commandMatch;
    }

    public void setCommandMatch(String commandMatch) {
        this.commandMatch = commandMatch;
    }

    public void setEmPropertyName(String emPropertyName) {
        this.emPropertyName = emPropertyName;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getDaPropertyName() {
        return this.daPropertyName;
    }

    public void setDaPropertyName(String daPropertyName) {
        this.daPropertyName = daPropertyName;
    }

    public void setPromptType(String promptType) {
        this.promptType = promptType;
    }

    public String getUserPrompt() {
        return this.userPrompt;
    }

    public void setUserPrompt(String userPrompt) {
        this.userPrompt = userPrompt;
    }

    public String getPropertyDefault() {
        return this.propertyDefault;
    }

    public void setPropertyDefault(String propertyDefault) {
        this.propertyDefault = propertyDefault;
    }

    public String getStorageType() {
        return this.storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public void setEmVersion(String emVersion) {
        this.emVersion = emVersion;
    }
}
