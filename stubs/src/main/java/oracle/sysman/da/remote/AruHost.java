package oracle.sysman.da.remote;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the ARU host (updates.oracle.com): an https server on 127.0.0.1 answering the
 * ARU XML API (query_patches, download_readme, download_patch) from the patches
 * it is given, for the accounts it is given (Basic login).
 * Its certificate is made for updates.oracle.com by keytool; the run maps that
 * name to 127.0.0.1 with jdk.net.hosts.file and trusts the certificate.
 * java oracle.sysman.da.remote.AruHost PORT DIR USER PASSWORD serves the key of
 * DIR/aru.p12 (password changeit) and the patches of DIR/patches, a line each:
 * aru bug platform release file abstract (the file in DIR).
 */
public class AruHost implements AutoCloseable {
    static final String PASS = "changeit";
    private static final String API = "/ARULink/XMLAPI/";

    /** A patch the host serves. */
    public static class Patch {
        final int aru;
        final int bug;
        final int platform;
        final String release;
        final String file;
        final String abstractText;
        final byte[] content;

        public Patch(int aru, int bug, int platform, String release, String file, String abstractText, byte[] content) {
            this.aru = aru;
            this.bug = bug;
            this.platform = platform;
            this.release = release;
            this.file = file;
            this.abstractText = abstractText;
            this.content = content;
        }
    }

    private final HttpsServer server;
    private final List<Patch> patches = new ArrayList<Patch>();
    private final Map<String, String> accounts = new HashMap<String, String>();
    /** the requests seen, "GET path?query" */
    public final List<String> requests = new ArrayList<String>();

    /** Starts on address:port (127.0.0.1:443 in the tests) with the key of the keystore (PKCS12, password changeit). */
    public AruHost(File keystore, String address, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        this.server = bind(address, port);
        this.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        this.server.createContext(API, this::handle);
        this.server.start();
    }

    /** 443 may be held for a moment by another run on this machine: retry for a while. */
    private static HttpsServer bind(String address, int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(new InetSocketAddress(address, port), 0);
            } catch (BindException e) {
                if (i == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        AruHost host = new AruHost(new File(dir, "aru.p12"), "127.0.0.1", Integer.parseInt(args[0])).account(args[2], args[3]);
        for (String line : Files.readAllLines(new File(dir, "patches").toPath())) {
            String[] p = line.split(" ", 6);
            host.patch(new Patch(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), p[3], p[4], p[5],
                Files.readAllBytes(new File(dir, p[4]).toPath())));
        }
        System.out.println("ARU stand-in on https://127.0.0.1:" + args[0] + API + " serving " + dir);
    }

    public AruHost account(String user, String password) {
        this.accounts.put(user, password);
        return this;
    }

    public AruHost patch(Patch p) {
        this.patches.add(p);
        return this;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(API.length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        synchronized (this.requests) {
            this.requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        if (!loggedIn(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ARU\"");
            send(ex, 401, "text/plain", "login required".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("query_patches")) {
            send(ex, 200, "text/xml", queryPatches(q).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("download_readme")) {
            Patch p = byAru(q.get("aru"));
            if (p == null) {
                send(ex, 404, "text/plain", "no such aru".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html", ("<html><body><h1>README for patch " + p.bug + "</h1><p>" + p.abstractText
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("download_patch/")) {
            Patch p = byAru(q.get("aru"));
            if (p == null || !path.equals("download_patch/" + p.file)) {
                send(ex, 404, "text/plain", "no such patch file".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/zip", p.content);
            }
        } else {
            send(ex, 200, "text/xml", "<results><error><message>This table is currently not supported for XML Generation</message></error></results>\n"
                .getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean loggedIn(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return up.length == 2 && up[1].equals(this.accounts.get(up[0]));
    }

    private Patch byAru(String aru) {
        for (Patch p : this.patches) {
            if (String.valueOf(p.aru).equals(aru)) {
                return p;
            }
        }
        return null;
    }

    /** the patches of the bug, narrowed by platform and release when asked */
    private String queryPatches(Map<String, String> q) {
        StringBuilder xml = new StringBuilder("<results>\n");
        int total = 0;
        for (Patch p : this.patches) {
            if (!String.valueOf(p.bug).equals(q.get("bug"))
                || (q.containsKey("platform") && !String.valueOf(p.platform).equals(q.get("platform")))
                || (q.containsKey("release") && !p.release.equals(q.get("release")))) {
                continue;
            }
            total++;
            String urlArgs = "?aru=" + p.aru + "&patch_file=" + p.file;
            xml.append("<patch>\n<status>available</status>\n<id>").append(p.aru).append("</id>\n<type>Patch</type>\n<bug>")
                .append(p.bug).append("</bug>\n<product>9480</product>\n<platform>").append(p.platform)
                .append("</platform>\n<language>0</language>\n<release>").append(p.release)
                .append("</release>\n<abstract><![CDATA[").append(p.abstractText).append("]]></abstract>\n<date>10-DEC-2026</date>\n")
                .append("<readme_url><![CDATA[").append(API).append("download_readme?aru=").append(p.aru).append("]]></readme_url>\n")
                .append("<patch_url><![CDATA[").append(API).append("download_patch/").append(p.file).append(urlArgs)
                .append("]]></patch_url>\n<comments><![CDATA[]]></comments>\n<file name=\"").append(p.file).append("\">\n")
                .append("</file>\n<size>").append(p.content.length).append("</size>\n</patch>\n");
        }
        if (total == 0) {
            xml.append("<error><id>10-016</id><message>No patches found for bug ").append(q.get("bug")).append("</message></error>\n");
        }
        xml.append("<total>").append(total).append("</total>\n</results>\n");
        return xml.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) {
                    q.put(kv.substring(0, eq), kv.substring(eq + 1));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Makes a keystore with a key and certificate for updates.oracle.com (keytool of this JDK). */
    public static File makeKeystore(File dir) throws Exception {
        File ks = new File(dir, "aru.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
            "-genkeypair", "-alias", "aru", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=updates.oracle.com", "-ext", "SAN=dns:updates.oracle.com",
            "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS)
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + out);
        }
        return ks;
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
