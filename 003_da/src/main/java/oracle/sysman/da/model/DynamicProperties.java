package oracle.sysman.da.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.sysman.da.common.Constants;

/**
 * DynamicProperties - values computed when asked for (DYNAMIC.name in
 * the required properties): host name, date, time stamp, user, DA_HOME
 * and DA_OUTPUT. Other names have no value here.
 */
public class DynamicProperties {

    /**
     * @return the value of the dynamic property, or null if the name is not one
     */
    public String getDynamicProperty(PropertiesManager pm, String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase();
        if ("HOSTNAME".equals(key) || "HOST_NAME".equals(key)) {
            return pm.getHostName();
        } else if ("DATE".equals(key)) {
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        } else if ("TIMESTAMP".equals(key)) {
            return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        } else if ("USER".equals(key) || "OS_USER".equals(key)) {
            return Constants.OS_USER;
        } else if ("DA_HOME".equals(key)) {
            return Constants.DA_HOME;
        } else if ("DA_OUTPUT".equals(key)) {
            return pm.getOutputDirectory();
        }
        return null;
    }
}
