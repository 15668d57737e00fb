package com.rsa.sslj.ciphersuite;

import java.util.Calendar;

/**
 * One entry of jdk.certpath.disabledAlgorithms: an algorithm and the rules (joined by '&') under
 * which it is refused. An entry without rules refuses the algorithm outright.
 */
final class AlgorithmConstraint {

    private final String entry;
    private final String algorithm;
    private final KeySizeRule keySizeRule;
    private final TrustAnchorRule trustAnchorRule;
    private final ExpirationRule expirationRule;
    private final UsageRule usageRule;

    AlgorithmConstraint(String entry, String algorithm, KeySizeRule keySizeRule, TrustAnchorRule trustAnchorRule,
            ExpirationRule expirationRule, UsageRule usageRule) {
        this.entry = entry;
        this.algorithm = algorithm;
        this.keySizeRule = keySizeRule;
        this.trustAnchorRule = trustAnchorRule;
        this.expirationRule = expirationRule;
        this.usageRule = usageRule;
    }

    String getAlgorithm() {
        return algorithm;
    }

    KeySizeRule getKeySizeRule() {
        return keySizeRule;
    }

    TrustAnchorRule getTrustAnchorRule() {
        return trustAnchorRule;
    }

    ExpirationRule getExpirationRule() {
        return expirationRule;
    }

    UsageRule getUsageRule() {
        return usageRule;
    }

    @Override
    public String toString() {
        return entry;
    }

    /** "keySize OP N". */
    static final class KeySizeRule {

        private final String operator;
        private final int size;

        KeySizeRule(String operator, int size) {
            this.operator = operator;
            this.size = size;
        }

        String getOperator() {
            return operator;
        }

        int getSize() {
            return size;
        }
    }

    /** "jdkCA": only certificates that are trust anchors. */
    static final class TrustAnchorRule {

        private final boolean trustAnchorOnly;

        TrustAnchorRule(boolean trustAnchorOnly) {
            this.trustAnchorOnly = trustAnchorOnly;
        }

        boolean isTrustAnchorOnly() {
            return trustAnchorOnly;
        }
    }

    /** "denyAfter YYYY-MM-DD": refused from that day (UTC midnight) on. */
    static final class ExpirationRule {

        private final Calendar date;

        ExpirationRule(Calendar date) {
            this.date = date;
        }

        Calendar getDate() {
            return date;
        }
    }

    /** "usage TLSServer TLSClient SignedJAR". */
    static final class UsageRule {

        private final boolean signedJar;
        private final boolean tlsServer;
        private final boolean tlsClient;

        UsageRule(boolean signedJar, boolean tlsServer, boolean tlsClient) {
            this.signedJar = signedJar;
            this.tlsServer = tlsServer;
            this.tlsClient = tlsClient;
        }

        boolean isSignedJar() {
            return signedJar;
        }

        boolean isTlsServer() {
            return tlsServer;
        }

        boolean isTlsClient() {
            return tlsClient;
        }
    }
}
