package com.rsa.sslj.ciphersuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.BigIntegerUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.junit.Test;

public class DhKeyExchangeTest {

    private final JsafeJCE jce = new JsafeJCE();
    private final SecureRandom random = new SecureRandom();

    private DhKeyExchange server(String suite) throws Exception {
        DhKeyExchange server = new DhKeyExchange(jce);
        server.generateKeyPair(random, null, CipherSuite.fromName(suite));
        return server;
    }

    @Test
    public void bothSidesComputeTheSameSecret() throws Exception {
        DhKeyExchange server = server("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        assertEquals(3072, server.getPrime().bitLength());
        DhKeyExchange client = new DhKeyExchange(server.getPrime(), server.getGenerator(),
                server.getPublicValueBytes(), jce);
        client.generateKeyPairForParams(server.getGenerator(), server.getPrime(), random, new byte[] { 1, 2, 3 });
        byte[] clientSecret = client.computeSharedSecret(server.getPublicValueBytes());
        assertArrayEquals(clientSecret, server.computeSharedSecret(client.getPublicValueBytes()));
        assertEquals(384, clientSecret.length);
    }

    @Test
    public void badPeerValuesAreRefused() throws Exception {
        DhKeyExchange server = server("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        assertEquals(4096, server.getPrime().bitLength());
        BigInteger p = server.getPrime();
        // p-2 is in range but outside the group's prime-order subgroup (q known)
        for (BigInteger bad : new BigInteger[] { BigInteger.ONE, p.subtract(BigInteger.ONE), p, p.subtract(BigInteger.TWO) }) {
            try {
                server.computeSharedSecret(BigIntegerUtil.toByteArray(bad));
                fail("peer value accepted: " + bad.bitLength() + " bits");
            } catch (SslRuntimeException expected) {
            }
        }
    }
}
