package oracle.sysman.da.mos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for My Oracle Support on 127.0.0.1: the transport (upload) service,
 * the draft service request service, the note and attachment downloads and the
 * tool updates. It keeps what is sent under root/received and serves the files
 * the run put under root/served; the SR numbers are the ones it gave out.
 * java oracle.sysman.da.mos.MosStandIn PORT ROOT USER PASSWORD serves https
 * on PORT with the key of ROOT/mos.p12 (password changeit).
 */
public class MosStandIn {

    private final File received;
    private final File served;
    private final String user;
    private final String password;
    private final Set<String> openSrs = new HashSet<String>();
    private int srCount = 0;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    public MosStandIn(File root, String user, String password) {
        this.received = new File(root, "received");
        this.served = new File(root, "served");
        this.received.mkdirs();
        this.served.mkdirs();
        this.user = user;
        this.password = password;
    }

    /** the directory the stand-in serves files from (notes/, attachments/, updates/) */
    public File served(String sub) {
        File dir = new File(served, sub);
        dir.mkdirs();
        return dir;
    }

    /** a file the stand-in received (upload/issue/SR/name, pendingSR/SR.xml) */
    public File received(String path) {
        return new File(received, path);
    }

    /** an SR open at Support, as if drafted earlier */
    public synchronized void openSr(String sr) {
        openSrs.add(sr);
    }

    /** plain HTTP on an ephemeral port of 127.0.0.1 */
    public int startHttp() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        servers.add(http);
        return http.getAddress().getPort();
    }

    /** HTTPS on 127.0.0.1:port (0: an ephemeral one) */
    public int startHttps(int port, SSLContext ssl) throws IOException {
        HttpsServer https = null;
        IOException last = null;
        // another test run on this machine may hold the port for a moment
        for (int i = 0; i < 120; i++) {
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw last;
                }
            }
        }
        if (https == null) {
            throw last;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        servers.add(https);
        return https.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", new File(args[1], "mos.p12").getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        int port = new MosStandIn(new File(args[1]), args[2], args[3]).startHttps(Integer.parseInt(args[0]), SSLContext.getDefault());
        System.out.println("My Oracle Support stand-in on https://127.0.0.1:" + port + "/ serving " + new File(args[1], "served"));
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String creds = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return creds.equals(user + ":" + password);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/upload/")) {
                upload(ex, path.substring("/upload/".length()));
            } else if (path.equals("/emdiag/pendingSR")) {
                pendingSr(ex);
            } else if (path.equals("/epmos/main/downloadattachmentprocessor")) {
                serve(ex, new File(served("attachments"), param(ex, "attachid").replace(':', '_')), true);
            } else if (path.equals("/CSP/main/article")) {
                serve(ex, new File(served("notes"), param(ex, "id") + ".html"), true);
            } else if (path.startsWith("/updates/")) {
                serve(ex, new File(served("updates"), new File(path).getName()), false);
            } else {
                reply(ex, 404, "not found: " + path);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        if ("HEAD".equals(ex.getRequestMethod()) || status == 204) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void serve(HttpExchange ex, File file, boolean needsLogin) throws IOException {
        drain(ex.getRequestBody());
        if (needsLogin && !authorized(ex)) {
            reply(ex, 401, "unauthorized");
            return;
        }
        if (!file.isFile()) {
            reply(ex, 404, "no such document: " + file.getName());
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".html") ? "text/html" : "application/octet-stream");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buf = new byte[8192];
        while (in.read(buf) != -1) {
        }
        in.close();
    }

    /**
     * PUT issue/SR/name or proactive/name stores the body (at X-resume-offset
     * when given); PUT ...?renameTo=name renames the stored file; HEAD tells the
     * size stored so far.
     */
    private void upload(HttpExchange ex, String rest) throws IOException {
        String method = ex.getRequestMethod();
        if (!authorized(ex)) {
            drain(ex.getRequestBody());
            reply(ex, 401, "unauthorized");
            return;
        }
        String[] parts = rest.split("/");
        boolean issue = parts.length == 3 && parts[0].equals("issue");
        boolean proactive = parts.length == 2 && parts[0].equals("proactive");
        if (!issue && !proactive) {
            drain(ex.getRequestBody());
            reply(ex, 404, "no such upload path: " + rest);
            return;
        }
        if (issue && !isOpen(parts[1])) {
            drain(ex.getRequestBody());
            reply(ex, 403, "SR " + parts[1] + " is not open");
            return;
        }
        File file = new File(received("upload"), rest);
        if ("HEAD".equals(method)) {
            if (!file.isFile()) {
                reply(ex, 404, "");
                return;
            }
            ex.getResponseHeaders().set("X-Powered-By", "MosStandIn");
            ex.getResponseHeaders().set("X-existing-file-size", Long.toString(file.length()));
            reply(ex, 204, "");
            return;
        }
        if (!"PUT".equals(method)) {
            drain(ex.getRequestBody());
            reply(ex, 405, "method not allowed");
            return;
        }
        String renameTo = param(ex, "renameTo");
        if (renameTo.length() > 0) {
            drain(ex.getRequestBody());
            File to = new File(file.getParentFile(), new File(renameTo).getName());
            if (!file.isFile() || !file.renameTo(to)) {
                reply(ex, 404, "nothing to rename: " + file.getName());
                return;
            }
            reply(ex, 200, to.getName() + " " + to.length());
            return;
        }
        file.getParentFile().mkdirs();
        String offsetHeader = ex.getRequestHeaders().getFirst("X-resume-offset");
        long offset = offsetHeader == null ? 0 : Long.parseLong(offsetHeader.trim());
        long stored;
        InputStream in = ex.getRequestBody();
        if (offset > 0) {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                raf.setLength(Math.min(offset, raf.length()));
                raf.seek(raf.length());
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    raf.write(buf, 0, n);
                }
                stored = raf.length();
            } finally {
                raf.close();
            }
        } else {
            OutputStream out = new FileOutputStream(file);
            try {
                in.transferTo(out);
            } finally {
                out.close();
            }
            stored = file.length();
        }
        in.close();
        reply(ex, 200, file.getName() + " " + stored);
    }

    private synchronized boolean isOpen(String sr) {
        return openSrs.contains(sr);
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** POST of a PendingSR document: a new SR number when its login is right */
    private void pendingSr(HttpExchange ex) throws IOException {
        String xml = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        if (!element(xml, "Username").equals(user) || !element(xml, "Password").equals(password)) {
            answer = "<STATUS CODE=\"4\"/><MESSAGE>Invalid login for " + element(xml, "Username") + "</MESSAGE>";
        } else if (element(xml, "Description").trim().length() == 0) {
            answer = "<STATUS CODE=\"2\"/><MESSAGE>Description missing</MESSAGE>";
        } else {
            String sr;
            synchronized (this) {
                sr = String.format("3-%08d", ++srCount);
                openSrs.add(sr);
            }
            File dir = received("pendingSR");
            dir.mkdirs();
            Files.write(new File(dir, sr + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
            answer = "<STATUS CODE=\"0\"/><MESSAGE>Draft created for CSI " + element(xml, "CSI") + "</MESSAGE><SERVICE_REQUEST>" + sr + "</SERVICE_REQUEST>";
        }
        byte[] body = ("<?xml version=\"1.0\"?>\n<R>" + answer + "</R>\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
