package com.rsa.sslj.ciphersuite;

/**
 * A jdk.tls.ephemeralDHKeySize setting: "legacy" (1024-bit keys), "matched" (the server certificate's
 * key size, and the default 2048 bits for anonymous suites) or a fixed size of 1024..8192 bits, a
 * multiple of 64. CipherSuite keeps a DH suite only if the key size its strength needs fits:
 * for anonymous suites between getKeySize() and getEffectiveKeySize(), for the others between
 * getDefaultKeySize() and getMaxKeySize().
 */
final class EphemeralDhKeySize {

    /** The least ephemeral DH size the engine uses (DhKeyExchange's smallest group). */
    private static final int MIN_KEY_SIZE = 1024;
    /** The largest ephemeral DH size the engine holds a group for. */
    private static final int ENGINE_MAX_KEY_SIZE = 4096;
    /** Limits of the property's sizes. */
    private static final int MAX_KEY_SIZE = 8192;
    private static final int MATCHED_DEFAULT_KEY_SIZE = 2048;

    private final int keySize;
    private final boolean matched;

    private EphemeralDhKeySize(int keySize, boolean matched) {
        this.keySize = keySize;
        this.matched = matched;
    }

    /** null when the setting is unset or not one of the forms above. */
    static EphemeralDhKeySize parse(String setting) {
        if (setting == null) {
            return null;
        }
        setting = setting.trim();
        if (setting.equalsIgnoreCase("legacy")) {
            return new EphemeralDhKeySize(MIN_KEY_SIZE, false);
        }
        if (setting.equalsIgnoreCase("matched")) {
            return new EphemeralDhKeySize(MATCHED_DEFAULT_KEY_SIZE, true);
        }
        try {
            int size = Integer.parseInt(setting);
            if (size >= MIN_KEY_SIZE && size <= MAX_KEY_SIZE && size % 64 == 0) {
                return new EphemeralDhKeySize(size, false);
            }
        } catch (NumberFormatException e) {
            // not a size
        }
        return null;
    }

    /** The size the setting names (for "matched", the size anonymous suites get). */
    int getKeySize() {
        return keySize;
    }

    /** The named size as far as the engine has groups for it. */
    int getEffectiveKeySize() {
        return Math.min(keySize, ENGINE_MAX_KEY_SIZE);
    }

    /** The least size for authenticated suites. */
    int getDefaultKeySize() {
        return MIN_KEY_SIZE;
    }

    /** The largest size for authenticated suites: the named one, or with "matched" any the property allows. */
    int getMaxKeySize() {
        return matched ? MAX_KEY_SIZE : keySize;
    }
}
