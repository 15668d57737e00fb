/*
 * Stand-in for Oracle Enterprise Manager's oracle.sysman.emSDK.util.http.EMHTTPConnection
 * (not served by any registry). Written from the calls of this project only.
 * An HTTPClient.HTTPConnection (grinder-httpclient) that sends its user's
 * credentials (Basic) with every request and turns error answers into
 * EMHTTPException (401: LoginFailureException).
 */
package oracle.sysman.emSDK.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

public class EMHTTPConnection extends HTTPConnection {

    private static final int CHUNK_SIZE = 8192;

    private boolean chunking = true;

    public EMHTTPConnection(String protocol, String host, int port) throws ProtocolNotSuppException {
        super(protocol, host, port);
        // the library's own host name check calls SSLSession.getPeerCertificateChain,
        // which Java 17 no longer serves; the TLS handshake still checks the chain
        setCheckCertificates(false);
    }

    /**
     * A connection that logs in as user with password pw on each request.
     * @param context the HTTPClient context of the connection
     */
    public EMHTTPConnection(String protocol, String host, int port, String user, char[] pw, Object context)
            throws ProtocolNotSuppException {
        this(protocol, host, port);
        setContext(context);
        if (user != null && user.length() > 0) {
            // the library's AuthorizationModule would drop a preset Authorization header
            try {
                removeModule(Class.forName("HTTPClient.AuthorizationModule"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("HTTPClient without its AuthorizationModule", e);
            }
            String creds = user + ":" + (pw == null ? "" : new String(pw));
            setDefaultHeaders(new NVPair[] {
                new NVPair("Authorization", "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8)))
            });
        }
    }

    /** timeout in milliseconds of the connections made from now on */
    public static void setDefaultConnectionTimeout(int millis) {
        HTTPConnection.setDefaultTimeout(millis);
    }

    /**
     * Whether a request body of unknown length goes in chunks. The library sends
     * such a body (an HttpOutputStream made without a length) chunked on
     * HTTP/1.1 by itself; this records the choice for getChunkSize.
     */
    public void setChunking(boolean chunking) {
        this.chunking = chunking;
    }

    /** the size of the chunks the body is sent in, 0 without chunking */
    public int getChunkSize() {
        return chunking ? CHUNK_SIZE : 0;
    }

    /** GETs url and returns the text of the answer */
    public String doGet(String url) throws EMHTTPException, IOException {
        HTTPResponse rsp = get(url);
        try {
            return rsp.getText();
        } catch (ModuleException e) {
            throw new IOException(e.getMessage(), e);
        } catch (HTTPClient.ParseException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** GETs url and returns the stream of the answer's body */
    public InputStream doGetAsInputStream(String url) throws EMHTTPException, IOException {
        try {
            return get(url).getInputStream();
        } catch (ModuleException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private HTTPResponse get(String url) throws EMHTTPException, IOException {
        try {
            HTTPResponse rsp = Get(url);
            int status = rsp.getStatusCode();
            if (status >= 400) {
                String reason = rsp.getReasonLine();
                String msg = "HTTP " + status + " " + reason + " for " + getProtocol() + "://" + getHost() + ":" + getPort() + url;
                if ((status == 401 || status == 403) && reason != null && reason.toLowerCase().indexOf("password expired") > -1) {
                    throw new ChangePasswordException(status, msg);
                }
                if (status == 401) {
                    throw new LoginFailureException(status, msg);
                }
                throw new EMHTTPException(status, msg);
            }
            return rsp;
        } catch (ModuleException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
