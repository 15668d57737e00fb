// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.engine.util.ByteArrays (not served by any registry).
// Written from this project's callers only.
package com.rsa.jsse.engine.util;

public final class ByteArrays {

    public static byte[] copy(byte[] bytes) {
        return bytes == null ? null : bytes.clone();
    }
}
