// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.engine.util.ByteArrayUtil (not served by any registry).
// Written from this project's callers only.
package com.rsa.jsse.engine.util;

public final class ByteArrayUtil {

    public static byte[] copy(byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }
}
