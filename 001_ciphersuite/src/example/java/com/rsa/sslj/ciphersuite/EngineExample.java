package com.rsa.sslj.ciphersuite;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * Plays the SSL-J engine's part: lists the cipher suites, runs a DHE agreement between two
 * DhKeyExchanges, and runs a loopback TLS handshake (JDK SunJSSE) on 127.0.0.1 with CertTrustManager
 * as the client's trust manager. The CA and server keys are made by keytool in a temporary directory.
 * Arguments: the TLS protocols to run the handshake with (default TLSv1.3 TLSv1.2).
 */
public class EngineExample {

    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        List<String> protocols = Arrays.asList(args.length > 0 ? args : new String[] { "TLSv1.3", "TLSv1.2" });
        JsafeJCE jce = new JsafeJCE();

        List supported = CipherSuite.getSupportedSuites(FIPS140Mode.NON_FIPS,
                new SuiteBMode(SuiteBMode.SecurityLevel.NONE, SuiteBMode.EnforcementLevel.PREFERRED));
        System.out.println("Supported cipher suites (" + supported.size() + "):");
        for (Object suite : supported) {
            System.out.println("  " + suite);
        }
        System.out.println("Applicable: " + CipherSuite.getApplicableSuites(FIPS140Mode.NON_FIPS, null).size()
                + ", FIPS: " + CipherSuite.getApplicableSuites(FIPS140Mode.FIPS, null).size()
                + ", Suite B 128 strict: " + CipherSuite.getApplicableSuites(FIPS140Mode.NON_FIPS,
                        new SuiteBMode(SuiteBMode.SecurityLevel.LEVEL_128, SuiteBMode.EnforcementLevel.STRICT)));

        CipherSuite dheSuite = CipherSuite.fromName("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        SecureRandom random = new SecureRandom();
        DhKeyExchange server = new DhKeyExchange(jce);
        server.generateKeyPair(random, null, dheSuite);
        DhKeyExchange client = new DhKeyExchange(server.getPrime(), server.getGenerator(),
                server.getPublicValueBytes(), jce);
        client.generateKeyPairForParams(server.getGenerator(), server.getPrime(), random, null);
        byte[] clientSecret = client.computeSharedSecret(server.getPublicValueBytes());
        byte[] serverSecret = server.computeSharedSecret(client.getPublicValueBytes());
        System.out.println("DHE for " + dheSuite + ": " + server.getPrime().bitLength() + "-bit group, secrets "
                + (Arrays.equals(clientSecret, serverSecret) ? "equal" : "DIFFER") + " ("
                + clientSecret.length + " bytes, " + new BigInteger(1, clientSecret).toString(16).substring(0, 16)
                + "...)");

        File dir = Files.createTempDirectory("sslj-example").toFile();
        try {
            KeyStore[] stores = makeStores(dir);
            for (String protocol : protocols) {
                SSLSession session = handshake(stores[0], stores[1], protocol, jce);
                System.out.println("Handshake " + session.getProtocol() + " " + session.getCipherSuite() + " with "
                        + session.getPeerPrincipal().getName() + ", trusted by CertTrustManager");
            }
        } finally {
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    /**
     * Server and client side on 127.0.0.1; the client checks the server's chain with CertTrustManager
     * (host name included). Returns the client's session once the server has answered over it.
     */
    static SSLSession handshake(KeyStore serverKeys, KeyStore trusted, String protocol, JsafeJCE jce) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        CertTrustManager trustManager = new CertTrustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, trusted,
                new JsseContext(jce)) { };
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, new TrustManager[] { trustManager }, null);

        try (SSLServerSocket listener = (SSLServerSocket) serverContext.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread serverThread = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) listener.accept()) {
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
                    OutputStream out = s.getOutputStream();
                    out.write(("hello " + line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    System.out.println("server: " + e);
                }
            });
            serverThread.start();
            try (SSLSocket socket = (SSLSocket) clientContext.getSocketFactory()
                    .createSocket("127.0.0.1", listener.getLocalPort())) {
                socket.setEnabledProtocols(new String[] { protocol });
                SSLParameters params = socket.getSSLParameters();
                params.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(params);
                socket.startHandshake();
                OutputStream out = socket.getOutputStream();
                out.write("client\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.UTF_8)).readLine();
                if (!"hello client".equals(reply)) {
                    throw new IllegalStateException("server answered " + reply);
                }
                return socket.getSession();
            } finally {
                serverThread.join();
            }
        }
    }

    /** keytool makes a CA and a server key signed by it; returns the server's key store and a trust store with the CA. */
    static KeyStore[] makeStores(File dir) throws Exception {
        String ca = new File(dir, "ca.p12").getPath();
        String server = new File(dir, "server.p12").getPath();
        String csr = new File(dir, "server.csr").getPath();
        String cer = new File(dir, "server.cer").getPath();
        keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Example CA",
                "-ext", "bc:c", "-validity", "2", "-keystore", ca);
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-keystore", server);
        keytool("-certreq", "-alias", "server", "-keystore", server, "-file", csr);
        keytool("-gencert", "-alias", "ca", "-keystore", ca, "-infile", csr, "-outfile", cer,
                "-ext", "san=ip:127.0.0.1,dns:localhost", "-ext", "ku=digitalSignature,keyEncipherment",
                "-validity", "2");

        KeyStore caStore = load(ca);
        X509Certificate caCert = (X509Certificate) caStore.getCertificate("ca");
        X509Certificate serverCert;
        try (InputStream in = new FileInputStream(cer)) {
            serverCert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(in);
        }
        KeyStore serverStore = load(server);
        Key key = serverStore.getKey("server", PASSWORD);
        serverStore.setKeyEntry("server", key, PASSWORD, new Certificate[] { serverCert, caCert });
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", caCert);
        return new KeyStore[] { serverStore, trusted };
    }

    static KeyStore load(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 5];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        command[args.length + 1] = "-storepass";
        command[args.length + 2] = new String(PASSWORD);
        command[args.length + 3] = "-storetype";
        command[args.length + 4] = "PKCS12";
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + " failed: " + new String(output));
        }
    }
}
