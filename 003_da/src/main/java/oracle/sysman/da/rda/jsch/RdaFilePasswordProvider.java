/*
 * Hands the SSH library a key-file passphrase: setPassphrase stores it, and getPassword returns it
 * for any session, key or index, or null until set.
 */
package oracle.sysman.da.rda.jsch;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.session.SessionContext;

public class RdaFilePasswordProvider implements FilePasswordProvider {
    String passphrase = null;

    @Override
    public String getPassword(SessionContext session, NamedResource resourceKey, int index) {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

}
