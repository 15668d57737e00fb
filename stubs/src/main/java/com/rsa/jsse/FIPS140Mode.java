// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.FIPS140Mode (not served by any registry).
// Written from this project's callers only: the FIPS 140 mode an SSL context runs in.
package com.rsa.jsse;

public enum FIPS140Mode {
    NON_FIPS,
    FIPS;

    /** True when the given mode asks for FIPS 140 operation (null means not). */
    public static boolean isFIPSMode(FIPS140Mode mode) {
        return mode == FIPS;
    }
}
