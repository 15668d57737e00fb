package com.rsa.sslj.ciphersuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.JsseProvider;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import org.junit.Test;

public class RegistrarTest {

    /** A trust manager factory of the engine: CertTrustManagers working with the context's provider. */
    public static class PkixFactory extends TrustManagerFactorySpi {

        private final JsseContext context;
        private KeyStore store;

        public PkixFactory() {
            this(new JsseContext(new JsafeJCE()));
        }

        public PkixFactory(JsseContext context) {
            this.context = context;
        }

        @Override
        protected void engineInit(KeyStore ks) {
            store = ks;
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            try {
                return new TrustManager[] { new CertTrustManager(CertTrustManager.PKIX_VALIDATOR_TYPE, store, context) { } };
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ServiceSpec spec(String algorithm, boolean custom, String... aliases) {
        ServiceSpec spec = new ServiceSpec();
        spec.type = "TrustManagerFactory";
        spec.algorithm = algorithm;
        spec.implementationClass = PkixFactory.class;
        spec.aliases = aliases;
        spec.customRegistration = custom;
        return spec;
    }

    private static KeyStore emptyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        return store;
    }

    @Test
    public void registeredServicesCanBeUsed() throws Exception {
        JsseProvider provider = new JsseProvider();
        JsseContext context = new JsseContext(new JsafeJCE());
        DispatchingRegistrar registrar = new DispatchingRegistrar();
        registrar.register(provider, spec("SSLJ-PKIX", false, "SSLJ-X509"), context);
        registrar.register(provider, spec("SSLJ-CONTEXT", true, "SSLJ-CTX"), context);

        assertEquals(PkixFactory.class.getName(), provider.getProperty("TrustManagerFactory.SSLJ-PKIX"));
        assertEquals("SSLJ-PKIX", provider.getProperty("Alg.Alias.TrustManagerFactory.SSLJ-X509"));
        assertTrue(provider.getService("TrustManagerFactory", "SSLJ-CONTEXT") instanceof CustomRegistration);

        // by alias, through the plain entries: a factory made with its no-argument constructor
        TrustManagerFactory plain = TrustManagerFactory.getInstance("SSLJ-X509", provider);
        plain.init(emptyStore());
        assertTrue(plain.getTrustManagers()[0] instanceof CertTrustManager);

        // by alias, through the custom service: the factory is built with the registering context
        TrustManagerFactory custom = TrustManagerFactory.getInstance("SSLJ-CTX", provider);
        assertSame(provider, custom.getProvider());
        custom.init(emptyStore());
        assertEquals(0, ((CertTrustManager) custom.getTrustManagers()[0]).getAcceptedIssuers().length);
    }
}
