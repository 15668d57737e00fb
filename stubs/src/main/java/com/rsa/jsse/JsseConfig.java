// Stand-in for RSA BSAFE SSL-J's com.rsa.jsse.JsseConfig (not served by any registry).
// Written from this project's callers only: engine switches read from system properties.
package com.rsa.jsse;

public final class JsseConfig {

    /** Whether peer public keys are validated before use; on unless -Dcom.rsa.jsse.publicKeyValidation=false. */
    public static boolean isPublicKeyValidationEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("com.rsa.jsse.publicKeyValidation"));
    }
}
