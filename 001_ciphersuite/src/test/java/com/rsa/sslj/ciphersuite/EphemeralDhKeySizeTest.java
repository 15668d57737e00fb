package com.rsa.sslj.ciphersuite;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class EphemeralDhKeySizeTest {

    @BeforeClass
    public static void setKeySize() {
        // before CipherSuite is loaded (each test class runs in its own JVM)
        System.setProperty("jdk.tls.ephemeralDHKeySize", "3072");
    }

    @Test
    public void dhSuitesStayWhenTheirKeySizeFitsTheSetting() {
        // 128-bit suites need 3072-bit DH keys: they stay; 256-bit ones would need 15360 bits
        assertNotNull(CipherSuite.fromName("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"));
        assertNotNull(CipherSuite.fromName("TLS_DHE_DSS_WITH_AES_128_CBC_SHA"));
        assertNull(CipherSuite.fromName("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"));
        assertNotNull(CipherSuite.fromName("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"));
        assertNotNull(CipherSuite.fromName("TLS_RSA_WITH_AES_256_GCM_SHA384"));
    }
}
