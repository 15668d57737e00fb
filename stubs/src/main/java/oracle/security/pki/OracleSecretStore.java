/*
 * Stand-in for Oracle PKI's oracle.security.pki.OracleSecretStore
 * (not served by any registry). Written from the calls of this project only.
 * The named secrets of an OracleWallet: each is a secret key entry of the
 * wallet's PKCS#12 key store (JDK KeyStore), protected by the wallet password.
 * PKCS#12 aliases are not case sensitive, so an entry also keeps its name as given.
 */
package oracle.security.pki;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class OracleSecretStore {

    private static final char NAME_END = '\u0000';

    private final KeyStore keyStore;
    private final KeyStore.PasswordProtection protection;

    OracleSecretStore(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.protection = new KeyStore.PasswordProtection(password);
    }

    KeyStore getKeyStore() {
        return keyStore;
    }

    public boolean containsAlias(String alias) throws OracleSecretStoreException {
        try {
            return keyStore.isKeyEntry(alias);
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot read the secret store", e);
        }
    }

    /** the secret of alias, null if there is none */
    public char[] getSecret(String alias) throws OracleSecretStoreException {
        String value = read(alias);
        if (value == null) {
            return null;
        }
        return value.substring(value.indexOf(NAME_END) + 1).toCharArray();
    }

    public void setSecret(String alias, char[] secret) throws OracleSecretStoreException {
        String value = alias + NAME_END + new String(secret);
        try {
            keyStore.setEntry(alias,
                new KeyStore.SecretKeyEntry(new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "AES")), protection);
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot store the secret " + alias, e);
        }
    }

    public void deleteSecret(String alias) throws OracleSecretStoreException {
        try {
            keyStore.deleteEntry(alias);
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot delete the secret " + alias, e);
        }
    }

    /** the names of the secrets, as they were given */
    public Enumeration internalAliases() throws OracleSecretStoreException {
        List<String> names = new ArrayList<String>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                String value = read(alias);
                if (value != null) {
                    names.add(value.substring(0, value.indexOf(NAME_END)));
                }
            }
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot read the secret store", e);
        }
        return Collections.enumeration(names);
    }

    private String read(String alias) throws OracleSecretStoreException {
        try {
            if (!keyStore.isKeyEntry(alias)) {
                return null;
            }
            KeyStore.Entry entry = keyStore.getEntry(alias, protection);
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return null;
            }
            return new String(((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded(), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new OracleSecretStoreException("Cannot read the secret " + alias, e);
        }
    }
}
