// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.engine.util.ByteConverter (not served by any registry).
// Written from this project's callers only.
package com.rsa.jsse.engine.util;

public final class ByteConverter {

    /** The bytes read as an unsigned big-endian number (at most 4 bytes). */
    public static Integer toInteger(byte[] bytes) {
        if (bytes.length > 4) {
            throw new IllegalArgumentException("more than 4 bytes: " + bytes.length);
        }
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return Integer.valueOf(value);
    }
}
