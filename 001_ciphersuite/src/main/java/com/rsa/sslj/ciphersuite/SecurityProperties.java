package com.rsa.sslj.ciphersuite;

import java.security.Security;

/** The JDK's security settings that the engine honours. */
final class SecurityProperties {

    static final String TLS_DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms";
    static final String CERTPATH_DISABLED_ALGORITHMS = "jdk.certpath.disabledAlgorithms";
    static final String EPHEMERAL_DH_KEY_SIZE = "jdk.tls.ephemeralDHKeySize";

    /** The security property jdk.tls.disabledAlgorithms. */
    static DisabledAlgorithms getDisabledAlgorithms() {
        return new DisabledAlgorithms(Security.getProperty(TLS_DISABLED_ALGORITHMS));
    }

    /** The security property jdk.certpath.disabledAlgorithms. */
    static CertPathConstraints getCertPathConstraints() {
        return new CertPathConstraints(Security.getProperty(CERTPATH_DISABLED_ALGORITHMS));
    }

    /** The system property jdk.tls.ephemeralDHKeySize; null when it is unset or not a valid setting. */
    static EphemeralDhKeySize getEphemeralDhKeySize() {
        return EphemeralDhKeySize.parse(System.getProperty(EPHEMERAL_DH_KEY_SIZE));
    }

    /** RSA suites with MD5 MACs stay only while MD5withRSA is not among jdk.tls.disabledAlgorithms. */
    static boolean isRsaMd5SignatureEnabled() {
        return !getDisabledAlgorithms().getAlgorithms().contains("MD5WITHRSA");
    }

    /** jdk.tls.ephemeralDHKeySize=legacy: ephemeral DH keys stay at 1024 bits. */
    static boolean isDheKeySizeLimited() {
        return "legacy".equalsIgnoreCase(System.getProperty(EPHEMERAL_DH_KEY_SIZE, "").trim());
    }
}
