package com.rsa.sslj.ciphersuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.SuiteBMode.EnforcementLevel;
import com.rsa.jsse.SuiteBMode.SecurityLevel;

import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CipherSuiteTest {

    private static final String DISABLED = "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256";

    @BeforeClass
    public static void disableOneSuite() {
        // before CipherSuite is loaded (each test class runs in its own JVM)
        Security.setProperty("jdk.tls.disabledAlgorithms",
                Security.getProperty("jdk.tls.disabledAlgorithms") + ", " + DISABLED);
    }

    private static SuiteBMode mode(SecurityLevel level, EnforcementLevel enforcement) {
        return new SuiteBMode(level, enforcement);
    }

    @Test
    public void registryLooksUpListsSelectsAndEncodesSuites() {
        CipherSuite gcm = CipherSuite.fromName("tls_ecdhe_rsa_with_aes_128_gcm_sha256");
        assertSame(gcm, CipherSuite.fromId(new byte[] { (byte) 0xC0, 0x2F }));
        assertEquals(KeyExchange.ECDHE_RSA, gcm.getKeyExchange());
        assertEquals("HmacSHA256", gcm.getHmacName());
        assertEquals(16, gcm.getKeySize());

        List supported = CipherSuite.getSupportedSuites(FIPS140Mode.NON_FIPS,
                mode(SecurityLevel.NONE, EnforcementLevel.PREFERRED));
        assertSame(gcm, supported.get(0));
        assertEquals(29, supported.size());
        // disabled by name, by protocol (SSLv3/TLSv1/TLSv1.1 only), by cipher (3DES_EDE_CBC, RC4) and anon
        assertNull(CipherSuite.fromName(DISABLED));
        assertNull(CipherSuite.fromId(new byte[] { 0x00, (byte) 0xA2 }));
        assertNull(CipherSuite.fromName("SSL_DHE_RSA_WITH_DES_CBC_SHA"));
        assertNull(CipherSuite.fromName("SSL_RSA_WITH_3DES_EDE_CBC_SHA"));
        assertNull(CipherSuite.fromName("TLS_DH_anon_WITH_AES_128_CBC_SHA"));
        List applicable = CipherSuite.getApplicableSuites(FIPS140Mode.FIPS, null);
        assertEquals(56, applicable.size());
        assertTrue(applicable.containsAll(supported));

        List suiteB = CipherSuite.getSupportedSuites(FIPS140Mode.FIPS,
                mode(SecurityLevel.LEVEL_192, EnforcementLevel.PREFERRED));
        assertEquals(Arrays.asList(CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384"),
                CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"),
                CipherSuite.fromName("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA")), suiteB);

        // the client offers ids; the server picks its first preference among them
        List offered = CipherSuite.fromIds(new byte[][] { { 0x00, (byte) 0x9C }, { (byte) 0xC0, 0x2C }, { 0x13, 0x01 } });
        assertEquals(2, offered.size());
        assertSame(offered.get(1), CipherSuite.selectSuite(supported, offered, true));
        assertArrayEquals(new byte[] { 0x00, (byte) 0x9C, (byte) 0xC0, 0x2C }, CipherSuite.toBytes(offered));
        assertTrue(CipherSuite.hasEccSuite(offered));
        assertEquals(ProtocolVersion.TLS12, CipherSuite.getMinimumProtocol(gcm, 0x0303));
        assertNull(CipherSuite.getMinimumProtocol(gcm, 0x0302));
    }

    @Test
    public void suiteBListsFollowLevelAndEnforcement() {
        List strict = CipherSuite.getApplicableSuites(FIPS140Mode.NON_FIPS,
                mode(SecurityLevel.LEVEL_128_AND_192, EnforcementLevel.STRICT));
        assertEquals(Arrays.asList("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384"), names(strict));
        CipherSuite.validateSuiteB(mode(SecurityLevel.LEVEL_128_AND_192, EnforcementLevel.STRICT), strict);

        // loose: the Suite B suites lead, every other registered suite follows
        SuiteBMode loose = mode(SecurityLevel.LEVEL_128, EnforcementLevel.PREFERRED);
        List looseList = CipherSuite.getApplicableSuites(FIPS140Mode.NON_FIPS, loose);
        assertEquals(CipherSuite.getApplicableSuites(FIPS140Mode.NON_FIPS, null).size(), looseList.size());
        CipherSuite.validateSuiteB(loose, looseList);
        try {
            CipherSuite.validateSuiteB(loose, CipherSuite.getSupportedSuites(FIPS140Mode.NON_FIPS,
                    mode(SecurityLevel.NONE, EnforcementLevel.STRICT)));
            fail("suites not led by the Suite B ones");
        } catch (IllegalArgumentException expected) {
        }
        try {
            CipherSuite.validateSuiteB(mode(SecurityLevel.LEVEL_192, EnforcementLevel.STRICT), strict);
            fail("128-bit suites under a strict 192-bit level");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void requiredKeySizesFollowCipherStrength() {
        CipherSuite aes256 = CipherSuite.fromName("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        assertEquals(15360, CipherSuite.getRequiredKeySize(aes256, "DH"));
        assertEquals(512, CipherSuite.getRequiredKeySize(aes256, "EC"));
        assertEquals(3072, CipherSuite.getRequiredKeySize(CipherSuite.fromName("TLS_RSA_WITH_AES_128_CBC_SHA"), "RSA"));
        List tls12 = CipherSuite.expandCategories(Arrays.asList(ProtocolVersion.TLS12));
        assertEquals(CipherSuite.getApplicableSuites(FIPS140Mode.NON_FIPS, null).size(), tls12.size());
        assertFalse(CipherSuite.expandCategories(Arrays.asList(ProtocolVersion.SSL3))
                .contains(CipherSuite.fromName("TLS_RSA_WITH_AES_128_GCM_SHA256")));
        assertFalse(CipherSuite.filterSupportedSuites(FIPS140Mode.NON_FIPS,
                mode(SecurityLevel.NONE, EnforcementLevel.STRICT), Arrays.asList(ProtocolVersion.TLS10)).isEmpty());
    }

    private static List<String> names(List suites) {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).toString();
        }
        return Arrays.asList(names);
    }
}
