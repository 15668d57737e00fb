// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.SuiteBMode (not served by any registry).
// Written from this project's callers only: the NSA Suite B level and how strictly it is enforced.
package com.rsa.jsse;

public final class SuiteBMode {

    public enum SecurityLevel {
        NONE, LEVEL_128, LEVEL_192, LEVEL_128_AND_192, LEVEL_192_AND_128
    }

    public enum EnforcementLevel {
        STRICT, PREFERRED
    }

    private final SecurityLevel securityLevel;
    private final EnforcementLevel enforcementLevel;

    public SuiteBMode(SecurityLevel securityLevel, EnforcementLevel enforcementLevel) {
        this.securityLevel = securityLevel;
        this.enforcementLevel = enforcementLevel;
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public EnforcementLevel getEnforcementLevel() {
        return enforcementLevel;
    }
}
