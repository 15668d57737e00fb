package com.rsa.sslj.ciphersuite;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

/** The trust store JSSE uses when none is given. */
final class DefaultKeyStores {

    /**
     * The store named by javax.net.ssl.trustStore (with trustStoreType, trustStoreProvider and
     * trustStorePassword), else the JDK's lib/security/jssecacerts, else its cacerts.
     */
    static KeyStore getDefaultTrustStore() throws Exception {
        String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        String provider = System.getProperty("javax.net.ssl.trustStoreProvider", "");
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        String name = System.getProperty("javax.net.ssl.trustStore");
        File file;
        if (name != null) {
            file = name.equals("NONE") ? null : new File(name);
        } else {
            File dir = new File(System.getProperty("java.home"), "lib" + File.separator + "security");
            file = new File(dir, "jssecacerts");
            if (!file.isFile()) {
                file = new File(dir, "cacerts");
            }
        }
        KeyStore store = provider.isEmpty() ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
        char[] pass = password == null ? null : password.toCharArray();
        if (file == null) {
            store.load(null, pass);
        } else {
            InputStream in = new FileInputStream(file);
            try {
                store.load(in, pass);
            } finally {
                in.close();
            }
        }
        return store;
    }
}
