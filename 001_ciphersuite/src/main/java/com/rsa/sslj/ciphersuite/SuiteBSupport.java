package com.rsa.sslj.ciphersuite;

import com.rsa.jsse.SuiteBMode;

final class SuiteBSupport {

    /** True when a Suite B security level is asked for. */
    static boolean isActive(SuiteBMode mode) {
        return mode != null && mode.getSecurityLevel() != null
                && mode.getSecurityLevel() != SuiteBMode.SecurityLevel.NONE;
    }
}
