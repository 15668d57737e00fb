/*
 * Stand-in for Oracle PKI's oracle.security.pki.OracleSecretStoreException
 * (not served by any registry). Written from the calls of this project only.
 */
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public OracleSecretStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
