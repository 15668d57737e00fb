package com.rsa.sslj.ciphersuite;

/**
 * A jdk.tls.ephemeralDHKeySize setting: "legacy", "matched" or a fixed size of 1024..8192 bits, a
 * multiple of 64. CipherSuite keeps a DH suite only if the key size its strength needs
 * (CipherSuite.getRequiredKeySize) fits: for anonymous suites between getKeySize() and
 * getEffectiveKeySize(), for the others between getDefaultKeySize() and getMaxKeySize().
 * <ul>
 * <li>fixed N: the suites that N-bit keys serve; anonymous suites, which rest on DH alone, must need N bits.</li>
 * <li>"matched": the server certificate's key size decides (up to 8192 bits); anonymous suites get 2048.</li>
 * <li>"legacy": every suite runs with 1024-bit keys (see SecurityProperties.isDheKeySizeLimited), so no
 * suite needs too much.</li>
 * </ul>
 */
final class EphemeralDhKeySize {

    /** The least ephemeral DH size the engine uses (DhKeyExchange's smallest group). */
    private static final int MIN_KEY_SIZE = 1024;
    private static final int MAX_KEY_SIZE = 8192;
    private static final int MATCHED_ANONYMOUS_KEY_SIZE = 2048;

    private final int keySize;
    private final int effectiveKeySize;
    private final int maxKeySize;

    private EphemeralDhKeySize(int keySize, int effectiveKeySize, int maxKeySize) {
        this.keySize = keySize;
        this.effectiveKeySize = effectiveKeySize;
        this.maxKeySize = maxKeySize;
    }

    /** null when the setting is unset or not one of the forms above. */
    static EphemeralDhKeySize parse(String setting) {
        if (setting == null) {
            return null;
        }
        setting = setting.trim();
        if (setting.equalsIgnoreCase("legacy")) {
            return new EphemeralDhKeySize(MIN_KEY_SIZE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        if (setting.equalsIgnoreCase("matched")) {
            return new EphemeralDhKeySize(MATCHED_ANONYMOUS_KEY_SIZE, MATCHED_ANONYMOUS_KEY_SIZE, MAX_KEY_SIZE);
        }
        try {
            int size = Integer.parseInt(setting);
            if (size >= MIN_KEY_SIZE && size <= MAX_KEY_SIZE && size % 64 == 0) {
                return new EphemeralDhKeySize(size, size, size);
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

    /** The largest need of an anonymous suite that the setting serves. */
    int getEffectiveKeySize() {
        return effectiveKeySize;
    }

    /** The least need of an authenticated suite: the engine's smallest key size. */
    int getDefaultKeySize() {
        return MIN_KEY_SIZE;
    }

    /** The largest need of an authenticated suite that the setting serves. */
    int getMaxKeySize() {
        return maxKeySize;
    }
}
