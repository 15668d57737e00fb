package com.rsa.sslj.ciphersuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CertTrustManagerTest {

    private static final JsafeJCE JCE = new JsafeJCE();
    private static File dir;
    private static KeyStore serverKeys;
    private static KeyStore trusted;
    private static X509Certificate[] chain;
    private static X509Certificate encipherOnly;

    @BeforeClass
    public static void makeKeys() throws Exception {
        dir = Files.createTempDirectory("sslj-test").toFile();
        KeyStore[] stores = EngineExample.makeStores(dir);
        serverKeys = stores[0];
        trusted = stores[1];
        chain = new X509Certificate[] { (X509Certificate) serverKeys.getCertificateChain("server")[0],
                (X509Certificate) serverKeys.getCertificateChain("server")[1] };
        // the same server key, certified by the CA for key encipherment only
        File cer = new File(dir, "encipher.cer");
        EngineExample.keytool("-gencert", "-alias", "ca", "-keystore", new File(dir, "ca.p12").getPath(),
                "-infile", new File(dir, "server.csr").getPath(), "-outfile", cer.getPath(),
                "-ext", "san=dns:localhost", "-ext", "ku=keyEncipherment", "-validity", "2");
        try (InputStream in = new FileInputStream(cer)) {
            encipherOnly = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @AfterClass
    public static void removeKeys() {
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    private static CertTrustManager trustManager(int type, KeyStore store) throws Exception {
        return new CertTrustManager(type, store, new JsseContext(JCE)) { };
    }

    private static void assertRefused(CertTrustManager tm, X509Certificate[] certs, String authType,
            SSLEngine engine, String why) throws Exception {
        try {
            tm.checkServerTrusted(certs, authType, engine);
            fail("accepted: " + why);
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void trustedChainPassesLoopbackHandshake() throws Exception {
        SSLSession session = EngineExample.handshake(serverKeys, trusted, "TLSv1.2", JCE);
        assertEquals("TLSv1.2", session.getProtocol());
        assertEquals("CN=localhost", session.getPeerPrincipal().getName());
    }

    @Test
    public void untrustedChainWrongHostAndWrongKeyUsageAreRefused() throws Exception {
        CertTrustManager tm = trustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        SSLEngine localhost = context.createSSLEngine("localhost", 443);
        SSLEngine otherHost = context.createSSLEngine("other.example", 443);
        for (SSLEngine engine : new SSLEngine[] { localhost, otherHost }) {
            SSLParameters params = engine.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(params);
        }
        tm.checkServerTrusted(chain, "ECDHE_RSA", localhost);
        assertRefused(tm, chain, "ECDHE_RSA", otherHost, "wrong host name");

        X509Certificate[] encipherChain = { encipherOnly, chain[1] };
        tm.checkServerTrusted(encipherChain, "RSA", localhost);
        assertRefused(tm, encipherChain, "ECDHE_RSA", localhost, "key usage without digitalSignature");
        assertRefused(tm, encipherChain, "DiffieHellman_RSA", localhost, "key usage without keyAgreement");

        // a trust store that does not hold the chain's CA
        KeyStore other = KeyStore.getInstance("PKCS12");
        other.load(null, null);
        other.setCertificateEntry("other", encipherOnly);
        assertRefused(trustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, other), chain, "ECDHE_RSA", localhost,
                "untrusted chain");
        assertEquals(1, trustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, other).getAcceptedIssuers().length);
    }

    @Test
    public void builderParametersValidateThePresentedChain() throws Exception {
        X509CertSelector target = new X509CertSelector();
        target.setSubject(chain[0].getSubjectX500Principal());
        PKIXBuilderParameters params = new PKIXBuilderParameters(trusted, target);
        params.setRevocationEnabled(false);
        params.addCertStore(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Arrays.asList(chain))));
        CertTrustManager tm = new CertTrustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, params,
                new JsseContext(JCE)) { };
        tm.checkServerTrusted(chain, "ECDHE_RSA");
        // the server's own self-signed certificate, which no anchor vouches for
        X509Certificate selfSigned = (X509Certificate) EngineExample.load(new File(dir, "server.p12").getPath())
                .getCertificate("server");
        try {
            tm.checkServerTrusted(new X509Certificate[] { selfSigned }, "ECDHE_RSA");
            fail("accepted a self-signed chain");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void hostNameIsTheAddressTheSocketWasOpenedWith() throws Exception {
        CertTrustManager tm = trustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, trusted);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
                SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory()
                        .createSocket(loopback, listener.getLocalPort())) {
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            tm.checkServerTrusted(chain, "RSA", socket);
            // issued for localhost only
            try {
                tm.checkServerTrusted(new X509Certificate[] { encipherOnly, chain[1] }, "RSA", socket);
                fail("accepted a certificate for localhost on a socket opened to 127.0.0.1");
            } catch (CertificateException expected) {
            }
        }
    }

    @Test
    public void v1ValidatorChainsSignaturesToTheAnchor() throws Exception {
        CertTrustManager v1 = trustManager(CertTrustManager.V1_VALIDATOR_TYPE, trusted);
        v1.checkServerTrusted(chain, "ECDHE_RSA");
        // the leaf alone, under an anchor that did not sign it
        KeyStore other = KeyStore.getInstance("PKCS12");
        other.load(null, null);
        other.setCertificateEntry("other", encipherOnly);
        try {
            trustManager(CertTrustManager.V1_VALIDATOR_TYPE, other).checkServerTrusted(chain, "RSA");
            fail("accepted under a foreign anchor");
        } catch (CertificateException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("the certificate chain is not trusted"));
        }
    }
}
