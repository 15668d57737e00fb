package com.rsa.sslj.ciphersuite;

/**
 * Key exchange of a cipher suite. toString() is the authentication type label
 * handed to trust managers (anonymous ones contain "anon").
 */
public enum KeyExchange {

    NONE("NULL", null),
    RSA("RSA", "RSA"),
    DH_DSS("DiffieHellman_DSA", "DiffieHellman"),
    DH_RSA("DiffieHellman_RSA", "DiffieHellman"),
    DHE_DSS("DHE_DSS", "DiffieHellman"),
    DHE_RSA("DHE_RSA", "DiffieHellman"),
    DH_ANON("DH_anon", "DiffieHellman"),
    ECDH_ECDSA("ECDH_ECDSA", "ECDH"),
    ECDH_RSA("ECDH_RSA", "ECDH"),
    ECDHE_ECDSA("ECDHE_ECDSA", "ECDH"),
    ECDHE_RSA("ECDHE_RSA", "ECDH"),
    ECDH_ANON("ECDH_anon", "ECDH"),
    PSK("PSK", null);

    private final String label;
    private final String algorithmName;

    private KeyExchange(String label, String algorithmName) {
        this.label = label;
        this.algorithmName = algorithmName;
    }

    /** The JCE name of the key exchange algorithm ("RSA", "DiffieHellman", "ECDH"), null if none. */
    public String getAlgorithmName() {
        return algorithmName;
    }

    @Override
    public String toString() {
        return label;
    }
}
