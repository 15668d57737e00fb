package com.rsa.sslj.ciphersuite;

/** SSL/TLS protocol versions, also the suite categories of CipherSuite.expandCategories. */
public enum ProtocolVersion {

    SSL3(0x0300),
    TLS10(0x0301),
    TLS11(0x0302),
    TLS12(0x0303);

    private final int versionCode;

    private ProtocolVersion(int versionCode) {
        this.versionCode = versionCode;
    }

    /** The version as on the wire, major byte first. */
    public int getVersionCode() {
        return versionCode;
    }
}
