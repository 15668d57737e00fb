// Stand-in for RSA BSAFE Crypto-J's JCE provider com.rsa.jsafe.provider.JsafeJCE (not served by any registry).
// Written from this project's callers only. Every service of the JDK's own providers (SunJCE, SUN,
// SunRsaSign, SunEC) is offered under the same names and handed on to them; on top come the certificate
// path validators the callers ask for that the JDK lacks: "X.509V1" (plain signature chaining to a trust
// anchor, with validity), "PKIX-SuiteB" and "PKIX-SuiteBTLS" (PKIX plus the NSA Suite B profile checks),
// and a "DiffieHellman" key factory whose public keys made from an X942DHPublicKeySpec keep its X9.42 parameters (q).
package com.rsa.jsafe.provider;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.X509V1ValidatorParameters;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public final class JsafeJCE extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String[] JDK_PROVIDERS = { "SunJCE", "SUN", "SunRsaSign", "SunEC" };

    public JsafeJCE() {
        super("JsafeJCE", "1.0", "Crypto-J JCE provider (stand-in handing on to the JDK providers)");
        for (String name : JDK_PROVIDERS) {
            Provider jdk = Security.getProvider(name);
            if (jdk == null) {
                continue;
            }
            Map<String, List<String>> aliases = new HashMap<String, List<String>>();
            Map<String, Map<String, String>> attributes = new HashMap<String, Map<String, String>>();
            for (String key : jdk.stringPropertyNames()) {
                int space = key.indexOf(' ');
                if (space > 0 && !key.startsWith("Alg.Alias.")) {
                    attributes.computeIfAbsent(key.substring(0, space).toUpperCase(), k -> new HashMap<String, String>())
                            .put(key.substring(space + 1), jdk.getProperty(key));
                } else if (key.startsWith("Alg.Alias.")) {
                    String typeAndAlias = key.substring("Alg.Alias.".length());
                    int dot = typeAndAlias.indexOf('.');
                    String target = typeAndAlias.substring(0, dot) + "." + jdk.getProperty(key);
                    aliases.computeIfAbsent(target.toUpperCase(), k -> new ArrayList<String>())
                            .add(typeAndAlias.substring(dot + 1));
                }
            }
            for (Provider.Service s : jdk.getServices()) {
                if (getService(s.getType(), s.getAlgorithm()) != null) {
                    continue;
                }
                String key = (s.getType() + "." + s.getAlgorithm()).toUpperCase();
                putService(new Delegate(this, s, aliases.get(key), attributes.get(key)));
            }
        }
        putService(new Own(this, "CertPathValidator", "PKIX", PkixValidator::new));
        putService(new Own(this, "CertPathValidator", "X.509V1", X509V1Validator::new));
        putService(new Own(this, "CertPathValidator", "PKIX-SuiteB", () -> new SuiteBValidator(false)));
        putService(new Own(this, "CertPathValidator", "PKIX-SuiteBTLS", () -> new SuiteBValidator(true)));
        putService(new Own(this, "KeyFactory", "DiffieHellman", X942DHKeyFactory::new));
    }

    /** The JDK's DH key factory; a public key made from an X942DHPublicKeySpec answers its group with q. */
    static final class X942DHKeyFactory extends KeyFactorySpi {

        private final KeyFactory jdk;

        X942DHKeyFactory() {
            try {
                jdk = KeyFactory.getInstance("DiffieHellman", "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            DHPublicKey key = (DHPublicKey) jdk.generatePublic(spec);
            if (!(spec instanceof X942DHPublicKeySpec)) {
                return key;
            }
            DHParameterSpec params = new X942DHParameterSpec(key.getParams().getP(), key.getParams().getG(),
                    ((X942DHPublicKeySpec) spec).getQ());
            return new DHPublicKey() {
                public BigInteger getY() { return key.getY(); }
                public DHParameterSpec getParams() { return params; }
                public String getAlgorithm() { return key.getAlgorithm(); }
                public String getFormat() { return key.getFormat(); }
                public byte[] getEncoded() { return key.getEncoded(); }
            };
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            return jdk.generatePrivate(spec);
        }

        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            return jdk.getKeySpec(key, type);
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            return jdk.translateKey(key);
        }
    }

    /** A JDK service offered under this provider; the JDK provider makes the instances. */
    private static final class Delegate extends Provider.Service {

        private final Provider.Service target;

        Delegate(Provider provider, Provider.Service target, List<String> aliases, Map<String, String> attributes) {
            super(provider, target.getType(), target.getAlgorithm(), target.getClassName(), aliases, attributes);
            this.target = target;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            return target.newInstance(constructorParameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }

    /** A service implemented here. */
    private static final class Own extends Provider.Service {

        private final Supplier<Object> factory;

        Own(Provider provider, String type, String algorithm, Supplier<Object> factory) {
            super(provider, type, algorithm, factory.get().getClass().getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /** PKIX as the JDK does it; OCSP-wrapped parameters are unwrapped and checked with revocation on. */
    static class PkixValidator extends CertPathValidatorSpi {

        @Override
        public CertPathValidatorResult engineValidate(CertPath certPath, CertPathParameters params)
                throws CertPathValidatorException, InvalidAlgorithmParameterException {
            if (params instanceof CertPathWithOCSPParameters) {
                CertPathParameters inner = ((CertPathWithOCSPParameters) params).getCertPathParameters();
                if (!(inner instanceof PKIXParameters)) {
                    throw new InvalidAlgorithmParameterException("PKIX parameters expected");
                }
                PKIXParameters pkix = (PKIXParameters) inner.clone();
                pkix.setRevocationEnabled(true);
                params = pkix;
            }
            try {
                return CertPathValidator.getInstance("PKIX", "SUN").validate(certPath, params);
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException e) {
                throw new CertPathValidatorException(e);
            }
        }
    }

    /** X.509 v1 style validation: validity and signature chaining up to a trust anchor, no extensions. */
    static final class X509V1Validator extends CertPathValidatorSpi {

        @Override
        public CertPathValidatorResult engineValidate(CertPath certPath, CertPathParameters params)
                throws CertPathValidatorException, InvalidAlgorithmParameterException {
            if (!(params instanceof X509V1ValidatorParameters)) {
                throw new InvalidAlgorithmParameterException("X509V1ValidatorParameters expected");
            }
            X509V1ValidatorParameters v1 = (X509V1ValidatorParameters) params;
            if (v1.isRevocationEnabled()) {
                throw new CertPathValidatorException("revocation checking is not available for X.509V1 paths");
            }
            List<? extends Certificate> certs = certPath.getCertificates();
            if (certs.isEmpty()) {
                throw new CertPathValidatorException("empty certificate path");
            }
            Date now = new Date();
            for (int i = 0; i < certs.size(); i++) {
                X509Certificate cert = (X509Certificate) certs.get(i);
                try {
                    cert.checkValidity(now);
                    if (i + 1 < certs.size()) {
                        X509Certificate issuer = (X509Certificate) certs.get(i + 1);
                        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                            throw new CertPathValidatorException("issuer does not match the next certificate");
                        }
                        cert.verify(issuer.getPublicKey());
                    }
                } catch (CertPathValidatorException e) {
                    throw new CertPathValidatorException(e.getMessage(), null, certPath, i);
                } catch (Exception e) {
                    throw new CertPathValidatorException(e.getMessage(), e, certPath, i);
                }
            }
            X509Certificate last = (X509Certificate) certs.get(certs.size() - 1);
            for (Object o : v1.getTrustAnchors()) {
                TrustAnchor anchor = (TrustAnchor) o;
                X509Certificate ca = anchor.getTrustedCert();
                PublicKey key = ca != null ? ca.getPublicKey() : anchor.getCAPublicKey();
                boolean named = ca != null ? last.getIssuerX500Principal().equals(ca.getSubjectX500Principal())
                        : last.getIssuerX500Principal().equals(anchor.getCA());
                if (!named) {
                    continue;
                }
                try {
                    last.verify(key);
                    return new PKIXCertPathValidatorResult(anchor, null,
                            ((X509Certificate) certs.get(0)).getPublicKey());
                } catch (Exception e) {
                    // another anchor of the same name may hold the key
                }
            }
            throw new CertPathValidatorException("no trust anchor signed the path", null, certPath,
                    certs.size() - 1);
        }
    }

    /**
     * PKIX plus the Suite B profile (RFC 6460 / RFC 5759): every key of the path and of the anchor is an
     * ECDSA key on P-256 or P-384 and every signature is ECDSA with SHA-256 or SHA-384. The TLS variant also
     * asks that the end-entity key may sign (digitalSignature), as ECDHE_ECDSA needs.
     */
    static final class SuiteBValidator extends CertPathValidatorSpi {

        private final boolean tls;

        SuiteBValidator(boolean tls) {
            this.tls = tls;
        }

        @Override
        public CertPathValidatorResult engineValidate(CertPath certPath, CertPathParameters params)
                throws CertPathValidatorException, InvalidAlgorithmParameterException {
            PKIXCertPathValidatorResult result =
                    (PKIXCertPathValidatorResult) new PkixValidator().engineValidate(certPath, params);
            List<? extends Certificate> certs = certPath.getCertificates();
            for (int i = 0; i < certs.size(); i++) {
                X509Certificate cert = (X509Certificate) certs.get(i);
                checkKey(cert.getPublicKey(), certPath, i);
                String sig = cert.getSigAlgName().toUpperCase();
                if (!sig.equals("SHA256WITHECDSA") && !sig.equals("SHA384WITHECDSA")) {
                    throw new CertPathValidatorException("signature " + cert.getSigAlgName()
                            + " is not allowed in Suite B", null, certPath, i);
                }
            }
            TrustAnchor anchor = result.getTrustAnchor();
            checkKey(anchor.getTrustedCert() != null ? anchor.getTrustedCert().getPublicKey()
                    : anchor.getCAPublicKey(), certPath, -1);
            if (tls && !certs.isEmpty()) {
                boolean[] usage = ((X509Certificate) certs.get(0)).getKeyUsage();
                if (usage != null && !usage[0]) {
                    throw new CertPathValidatorException("end-entity key may not sign", null, certPath, 0);
                }
            }
            return result;
        }

        private static void checkKey(PublicKey key, CertPath certPath, int index) throws CertPathValidatorException {
            if (!(key instanceof ECPublicKey)) {
                throw new CertPathValidatorException(key.getAlgorithm() + " key is not allowed in Suite B",
                        null, certPath, index);
            }
            int bits = ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
            if (bits != 256 && bits != 384) {
                throw new CertPathValidatorException("curve of " + bits + " bits is not allowed in Suite B",
                        null, certPath, index);
            }
        }
    }
}
