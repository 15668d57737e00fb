package oracle.sysman.da.utils.sun;

/**
 * Properties - the properties DA edits in place (user.properties, da.properties).
 */
public class Properties extends java.util.Properties {

    public Object removeProperty(String key) {
        return remove(key);
    }
}
