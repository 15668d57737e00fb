package oracle.toplink.goldengate.coherence.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a TopLink/EclipseLink Property.
 * Keeps track of config names and their default values.
 */
class Property {

    Property(String name, String defaultVal) {
        configName = name;
        defaultValue = defaultVal;
    }

    /**
     * Property config name.
     */
    public String getConfigName() {
        return configName;
    }

    /**
     * Property Default value.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return false if {@link #defaultValue} is null or empty string , true otherwise.
     */
    public boolean isSet() {
        // All three built-in defaults are non-empty, so this is true for each of them.
        return defaultValue != null && defaultValue.length() > 0;
    }

    /**
     *
     * @param key property name, if the property is not one of the supported SuffixValidProperty
     * it throws {@link IllegalArgumentException}
     * @return null or the predefined default value of the property.
     *  It would return null if key does not end with a predefined property.
     */
    public static String getDefaultValue(String key){
        // Unknown names throw instead of returning null. A null key throws NullPointerException in
        // the suffix check.
        if(!isSuffixValidProperty(key)) {
            throw new IllegalArgumentException("Invalid Property is Looked Up in HotCache: " + key);
        }
        // An exact suffix name is matched first, so the loop below only handles prefixed names.
        if(defaultPropMap.containsKey(key))
            return defaultPropMap.get(key).getDefaultValue();
        // compatible with prefixed names ending in a predefined suffix
        for(String propName : defaultPropMap.keySet()) {
            // A prefixed name takes the default of the suffix it ends with. If it ends with more
            // than one suffix, the HashMap iteration order decides which one is used, and that
            // order is unspecified.
            if(key.endsWith(propName)) {
                return defaultPropMap.get(propName).getDefaultValue();
            }
        }
        return null;
    }

    /**
     *
     * @param name check if an exact name of a predefined property.
     * @return true is it is one of the predefined property.
     */
    public static boolean isValidProperty(String name) {
        return defaultPropMap.containsKey(name);
    }

    /**
     *
     * @param fullName property full name.
     * @return whether or not the full property name ends with one of the Predefined Property
     */
    public static boolean isSuffixValidProperty(String fullName) {
        if(isValidProperty(fullName)) {
            return true;
        }
        for(String propName : defaultPropMap.keySet()) {
            // HashMap.containsKey(null) is false, so a null fullName reaches endsWith and throws
            // NullPointerException.
            if(fullName.endsWith(propName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("Property [ ");
        sb.append("configName:").append(getConfigName());
        sb.append(" -> defaultValue:").append(getDefaultValue());
        sb.append(" ]");
        return sb.toString();
    }

    // default property map from Property suffix name to Property object.
    private static Map<String, Property> defaultPropMap = new HashMap<String, Property>();
    static {
        // Each key is the same constant as the property's configName, so the map key always equals
        // getConfigName().
        defaultPropMap.put(HotCacheConfiguration.ENABLE_UPSERT_SUFFIX,
            new Property(HotCacheConfiguration.ENABLE_UPSERT_SUFFIX, "false"));
        defaultPropMap.put(HotCacheConfiguration.SYNTHETIC_EVENT_SUFFIX,
            new Property(HotCacheConfiguration.SYNTHETIC_EVENT_SUFFIX, "true"));
        defaultPropMap.put(HotCacheConfiguration.HONOR_REDUNDANT_INSERT_SUFFIX,
            new Property(HotCacheConfiguration.HONOR_REDUNDANT_INSERT_SUFFIX, "false"));
    }

    private final String configName;
    private final String defaultValue;
}
