package oracle.toplink.goldengate.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The adapter's settings, with their types and defaults. A value is looked up
 * in the given properties (e.g. the session's), then in the system properties.
 */
public class AdapterPropertiesHandler {

    private static final Map<String, Object> DEFAULTS = new HashMap<String, Object>();

    static {
        DEFAULTS.put("toplink.goldengate.on-error", OnError.Refresh);
        DEFAULTS.put("toplink.goldengate.enable-toplinkgrid-client", Boolean.FALSE);
        DEFAULTS.put("toplink.goldengate.validate-mappings", Boolean.FALSE);
        DEFAULTS.put("toplink.goldengate.scan-for-deleted-reference", Boolean.FALSE);
        DEFAULTS.put("toplink.goldengate.reset-references", Boolean.FALSE);
        DEFAULTS.put("eclipselink.coherence.use-native-toplink-pk-classes", Boolean.FALSE);
    }

    public static Object getSystemPropertyValueOrDefault(String name) {
        return getPropertyValueOrDefault(name, null);
    }

    public static Object getPropertyValueOrDefault(String name, Map properties) {
        if (!DEFAULTS.containsKey(name)) {
            throw new IllegalArgumentException("Unknown property " + name);
        }
        Object value = properties == null ? null : properties.get(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        Object defaultValue = DEFAULTS.get(name);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return defaultValue;
        }
        String text = String.valueOf(value).trim();
        if (defaultValue instanceof OnError) {
            for (OnError onError : OnError.values()) {
                if (onError.name().equalsIgnoreCase(text)) {
                    return onError;
                }
            }
            throw new IllegalArgumentException("Invalid value \"" + text + "\" of " + name);
        }
        return Boolean.valueOf(text);
    }
}
