package com.rsa.sslj.ciphersuite;

/** Record MAC (or, for AEAD suites, PRF hash) of a cipher suite. */
public enum MacAlgorithm {

    NONE("NULL", 0),
    MD5("MD5", 16),
    SHA1("SHA1", 20),
    SHA256("SHA256", 32),
    SHA384("SHA384", 48);

    private final String algorithmName;
    private final int macSize;

    private MacAlgorithm(String algorithmName, int macSize) {
        this.algorithmName = algorithmName;
        this.macSize = macSize;
    }

    /** The hash name; "Hmac" + name is the JCE Mac name. */
    public String getAlgorithmName() {
        return algorithmName;
    }

    /** MAC length in bytes. */
    public int getMacSize() {
        return macSize;
    }
}
