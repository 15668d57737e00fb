/*
 * Stand-in for Oracle's JDBC driver class oracle.jdbc.OracleDriver (ojdbc, not
 * served by any registry). Written from the calls of this project only.
 * A java.sql.Driver for the URLs the project builds, handed on to an H2 database
 * in Oracle mode:
 *   jdbc:oracle:thin:user/password@host:port:sid  ->  jdbc:h2:tcp://host:port/mem:sid (an H2 TCP server)
 *   jdbc:oracle:oci:@sid                          ->  jdbc:h2:mem:sid (in this JVM; user "sa" unless given)
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

    private static final String THIN = "jdbc:oracle:thin:";
    private static final String OCI = "jdbc:oracle:oci:";
    private static final String H2_OPTIONS = ";MODE=Oracle;DB_CLOSE_DELAY=-1";

    private final Driver h2 = new org.h2.Driver();

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties props = new Properties();
        if (info != null) {
            props.putAll(info);
        }
        String h2Url;
        if (url.startsWith(THIN)) {
            String rest = url.substring(THIN.length());
            int at = rest.lastIndexOf('@');
            if (at < 0) {
                throw new SQLException("Invalid thin URL, expected user/password@host:port:sid", "08001");
            }
            String creds = rest.substring(0, at);
            String target = rest.substring(at + 1);
            if (target.startsWith("//")) {
                target = target.substring(2);
            }
            int slash = creds.indexOf('/');
            if (slash >= 0) {
                props.setProperty("user", creds.substring(0, slash));
                props.setProperty("password", creds.substring(slash + 1));
            } else if (creds.length() > 0) {
                props.setProperty("user", creds);
            }
            String[] parts = target.split("[:/]");
            if (parts.length != 3) {
                throw new SQLException("Invalid thin URL target " + target + ", expected host:port:sid", "08001");
            }
            h2Url = "jdbc:h2:tcp://" + parts[0] + ":" + parts[1] + "/mem:" + parts[2] + H2_OPTIONS;
        } else {
            String sid = url.substring(OCI.length());
            if (sid.startsWith("@")) {
                sid = sid.substring(1);
            }
            if (sid.length() == 0) {
                throw new SQLException("Invalid oci URL, expected @sid", "08001");
            }
            if (props.getProperty("user") == null) {
                props.setProperty("user", "sa");
                props.setProperty("password", "");
            }
            h2Url = "jdbc:h2:mem:" + sid + H2_OPTIONS;
        }
        props.remove("internal_logon");
        return h2.connect(h2Url, props);
    }

    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(THIN) || url.startsWith(OCI));
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return h2.getMajorVersion();
    }

    public int getMinorVersion() {
        return h2.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
