// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.engine.util.ByteArrayWrapper (not served by any registry).
// Written from this project's callers only: a byte array compared and hashed by content.
package com.rsa.jsse.engine.util;

import java.util.Arrays;

public final class ByteArrayWrapper {

    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
