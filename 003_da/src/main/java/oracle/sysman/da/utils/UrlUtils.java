package oracle.sysman.da.utils;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.emSDK.util.http.EMHTTPConnection;

/**
 * UrlUtils - host names, DNS, URL checks and the http proxy of DA
 * (http.proxyHost / http.proxyPort, from -D or the DA properties).
 */
public class UrlUtils {
    private static final int TIMEOUT_MS = 5000;

    /**
     * @return true when the host name resolves
     */
    public boolean checkDNS(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param proxy "host:port" of a proxy to go through, or empty for the DA proxy settings
     * @return true when the URL answers with a status below 400
     */
    public boolean doesUrlExists(String url, String proxy) {
        HttpURLConnection con = null;
        try {
            Proxy p = Proxy.NO_PROXY;
            if (StringUtils.notEmpty(proxy) && proxy.indexOf(':') > 0) {
                String host = proxy.substring(0, proxy.lastIndexOf(':'));
                int port = Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1).trim());
                p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            } else {
                setupProxys(null);
                String host = System.getProperty("http.proxyHost");
                if (StringUtils.notEmpty(host)) {
                    p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(System.getProperty("http.proxyPort", "80"))));
                }
            }
            con = (HttpURLConnection) new URL(normalize(url)).openConnection(p);
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("HEAD");
            return con.getResponseCode() < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * @return the IP address of the host, or "" when it does not resolve
     */
    public String getHostIpAddress(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @return the name of this machine
     */
    public String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }

    /**
     * Sets the http proxy of the JVM, and of the connection when one is given,
     * from http.proxyHost and http.proxyPort (-D first, then the DA properties).
     * @return true when a proxy is set
     */
    public boolean setupProxys(EMHTTPConnection con) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        if (StringUtils.isEmpty(host)) {
            PropertiesManager pm = PropertiesManager.getInstance();
            host = pm.getProperty("http.proxyHost");
            port = pm.getProperty("http.proxyPort");
        }
        if (StringUtils.isEmpty(host)) {
            return false;
        }
        if (StringUtils.isEmpty(port)) {
            port = "80";
        }
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port);
        if (con != null) {
            con.setProxyServer(host, Integer.parseInt(port.trim()));
        }
        return true;
    }

    /**
     * @return the URL with its path normalized (no "./", "../" or doubled slashes)
     */
    public static String normalize(String url) {
        try {
            URI uri = new URI(url.trim().replace(" ", "%20")).normalize();
            String path = uri.getRawPath();
            if (path != null) {
                path = path.replaceAll("/{2,}", "/");
            }
            return uri.getScheme() + "://" + uri.getRawAuthority()
                + (path == null ? "" : path)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (Exception e) {
            return url;
        }
    }
}
