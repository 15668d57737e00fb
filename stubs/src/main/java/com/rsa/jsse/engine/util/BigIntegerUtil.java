// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.engine.util.BigIntegerUtil (not served by any registry).
// Written from this project's callers only.
package com.rsa.jsse.engine.util;

import java.math.BigInteger;
import java.util.Arrays;

public final class BigIntegerUtil {

    /** The unsigned big-endian magnitude of a non-negative number, without the sign byte. */
    public static byte[] toByteArray(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }
}
