/*
 * Stand-in for Oracle PKI's oracle.security.pki.OracleWallet
 * (not served by any registry). Written from the calls of this project only.
 * A wallet is the PKCS#12 key store file ewallet.p12 in the wallet directory,
 * opened with the wallet password (JDK KeyStore "PKCS12").
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OracleWallet {

    private static final String FILE_NAME = "ewallet.p12";

    private KeyStore keyStore;
    private char[] password;
    private File location;

    /** a new empty wallet with this password (in memory until saveAs) */
    public void create(char[] password) throws IOException {
        this.keyStore = newKeyStore(null, password);
        this.password = password.clone();
        this.location = null;
    }

    /**
     * Opens a wallet.
     * @param walletLocation the ewallet.p12 file or the directory holding it
     */
    public void open(String walletLocation, char[] password) throws IOException {
        File f = new File(walletLocation);
        if (f.isDirectory()) {
            f = new File(f, FILE_NAME);
        }
        InputStream in = new FileInputStream(f);
        try {
            this.keyStore = newKeyStore(in, password);
        } finally {
            in.close();
        }
        this.password = password.clone();
        this.location = f;
    }

    /** writes the wallet where it was opened or last saved */
    public void save() throws IOException {
        if (location == null) {
            throw new IOException("The wallet has no location yet: use saveAs");
        }
        write(location);
    }

    /** writes the wallet as ewallet.p12 in the directory dir (made if missing) */
    public void saveAs(String dir) throws IOException {
        File d = new File(dir);
        if (!d.isDirectory() && !d.mkdirs()) {
            throw new IOException("Cannot create the wallet directory " + dir);
        }
        File f = new File(d, FILE_NAME);
        write(f);
        location = f;
    }

    public OracleSecretStore getSecretStore() throws OracleSecretStoreException {
        if (keyStore == null) {
            throw new OracleSecretStoreException("The wallet is not open", null);
        }
        return new OracleSecretStore(keyStore, password);
    }

    public void setSecretStore(OracleSecretStore store) {
        this.keyStore = store.getKeyStore();
    }

    private void write(File f) throws IOException {
        if (keyStore == null) {
            throw new IOException("The wallet is not open");
        }
        OutputStream out = new FileOutputStream(f);
        try {
            keyStore.store(out, password);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot write the wallet " + f + ": " + e.getMessage(), e);
        } finally {
            out.close();
        }
    }

    private static KeyStore newKeyStore(InputStream in, char[] password) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            return ks;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot open the wallet: " + e.getMessage(), e);
        }
    }
}
