package com.rsa.sslj.ciphersuite;

/** Bulk encryption of a cipher suite. */
public enum BulkCipher {

    NULL("NULL", 0, 0, 0),
    RC4_128("RC4", 16, 128, 0),
    DES_CBC("DES/CBC/NoPadding", 8, 56, 8),
    TRIPLE_DES("DESede/CBC/NoPadding", 24, 112, 8),
    AES_128_CBC("AES/CBC/NoPadding", 16, 128, 16),
    AES_256_CBC("AES/CBC/NoPadding", 32, 256, 16),
    AES_128_GCM("AES/GCM/NoPadding", 16, 128, 4),
    AES_256_GCM("AES/GCM/NoPadding", 32, 256, 4);

    private final String name;
    private final int keySize;
    private final int strength;
    private final int ivLength;

    private BulkCipher(String name, int keySize, int strength, int ivLength) {
        this.name = name;
        this.keySize = keySize;
        this.strength = strength;
        this.ivLength = ivLength;
    }

    /** The JCE transformation. */
    public String getName() {
        return name;
    }

    /** Key length in bytes. */
    public int getKeySize() {
        return keySize;
    }

    /** Security strength in bits. */
    public int getStrength() {
        return strength;
    }

    /** Length in bytes of the IV taken from the key block (the implicit part for GCM). */
    public int getIvLength() {
        return ivLength;
    }
}
