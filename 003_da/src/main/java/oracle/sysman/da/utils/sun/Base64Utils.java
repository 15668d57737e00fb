package oracle.sysman.da.utils.sun;

import java.util.Base64;

/**
 * Base64Utils - Base64 encoding, as one line or in MIME lines of 76 characters.
 */
public class Base64Utils {

    public static String encodeToString(byte[] bytes, boolean lineSep) {
        if (lineSep) {
            return Base64.getMimeEncoder().encodeToString(bytes);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }
}
