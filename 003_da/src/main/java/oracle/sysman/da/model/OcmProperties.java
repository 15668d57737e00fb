package oracle.sysman.da.model;

import java.io.File;
import java.util.Properties;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.utils.StringUtils;

/**
 * OcmProperties - reads the settings of the Oracle Configuration Manager
 * (OCM) found at CCR_HOME: its ccr.properties and its targets file.
 */
public class OcmProperties extends Constants {

    private String getCcrHome() {
        return PropertiesManager.getInstance().getCCR_HOME();
    }

    /**
     * @return the OCM targets file, CCR_HOME/state/targets.xml
     */
    public String getTargetXmlFile() {
        return getCcrHome() + FS + "state" + FS + "targets.xml";
    }

    /**
     * @return the value of the key in CCR_HOME/config/default/ccr.properties, or ""
     */
    public String lookupOcmCcrProperty(String key) {
        String ccrHome = getCcrHome();
        if (StringUtils.isEmpty(ccrHome)) {
            return "";
        }
        File ccrProps = new File(ccrHome + FS + "config" + FS + "default" + FS + "ccr.properties");
        if (!ccrProps.canRead()) {
            Debug("Cannot read " + ccrProps);
            return "";
        }
        Properties props = PropertiesManager.getInstance().LoadProperties(ccrProps.getPath());
        if (props == null || props.getProperty(key) == null) {
            return "";
        }
        return props.getProperty(key).trim();
    }

    /**
     * @param country a numeric country code, or an ISO country (e.g. US)
     *            looked up in the country codes file ("US=840/...")
     * @return the numeric country code, or 0 when unknown
     */
    public int lookupOcmCountryCode(String country) {
        if (StringUtils.isEmpty(country)) {
            return 0;
        }
        String code = country.trim();
        if (!code.matches("[0-9]+")) {
            Properties props = PropertiesManager.getInstance().LoadProperties(COUNTRY_CODE_PROPERTIES);
            if (props == null || props.getProperty(code.toUpperCase()) == null) {
                return 0;
            }
            code = props.getProperty(code.toUpperCase()).split("/")[0].trim();
        }
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
