/*
 * Decides whether a peer's X.509 chain is trusted during a TLS handshake. Trust anchors come from
 * a key store or from caller-supplied path parameters, and initValidators picks the validators and
 * default parameters from validatorType. The two-argument check methods enforce authType and
 * key-usage rules. They then call validatePath, which normalizes the chain, bounds RSA keys, and
 * either accepts a trusted leaf outright or runs a CertPathValidator. The Socket and SSLEngine
 * overloads add HTTPS host-name matching before that check and disabled-algorithm constraint
 * checks after it.
 */
package com.rsa.sslj.ciphersuite;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.X509V1ValidatorParameters;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

public class CertTrustManager extends X509ExtendedTrustManager implements X509TrustManager {
   /**
    * Security property name. Unless its value parses as true, the parameters that initValidators
    * builds itself have revocation checking turned off.
    */
   private static final String OCSP_ENABLE_KEY = "ocsp.enable";
   /**
    * Indexes into the boolean array from X509Certificate.getKeyUsage, in KeyUsage extension order:
    * 0 is digitalSignature, 2 is keyEncipherment and 4 is keyAgreement.
    */
   static final int DIGITAL_SIGNATURE_BIT = 0;
   private static final int KEY_ENCIPHERMENT_BIT = 2;
   public static final int KEY_AGREEMENT_BIT = 4;
   /**
    * Inclusive bounds enforced by validateRsaKeys. For example, a 2048-bit modulus passes, and
    * exponent 65537 has a bitLength of 17, which is within 24.
    */
   private static final int MIN_RSA_MODULUS_BITS = 384;
   private static final int MAX_RSA_MODULUS_BITS = 16384;
   private static final int MAX_RSA_EXPONENT_BITS = 24;
   private final Provider provider;
   private Set trustAnchors;
   /**
    * Holds the anchors' certificates in the anchor set's iteration order. An anchor built without
    * a certificate leaves a null entry, which never matches because comparisons call equals on the
    * chain certificate.
    */
   private final X509Certificate[] trustedCertificates;
   /**
    * Tells checkServerTrusted which key-usage bit each authType requires of the leaf certificate.
    */
   private static final Collection DIGITAL_SIGNATURE_AUTH_TYPES;
   private static final Collection KEY_ENCIPHERMENT_AUTH_TYPES;
   private static final Collection KEY_AGREEMENT_AUTH_TYPES;
   /**
    * Only these four values are accepted. Any other validatorType makes initValidators throw, so
    * construction fails.
    */
   public static final int V1_VALIDATOR_TYPE = 0;
   public static final int PKIX_VALIDATOR_TYPE = 1;
   public static final int SUITE_B_VALIDATOR_TYPE = 2;
   public static final int SUITE_B_TLS_VALIDATOR_TYPE = 3;
   private static final Pattern IP_ADDRESS_PATTERN;
   /**
    * Loaded once when the class initializes and shared by every instance.
    */
   private static final CertPathConstraints algorithmConstraints;
   private final int validatorType;
   /**
    * Holds either the caller's parameters or those built in initValidators. It stays null when
    * none were supplied and the anchor set is empty.
    */
   private CertPathParameters validatorParameters;
   private CertificateFactory certificateFactory;
   /**
    * validator handles every authType except ECDHE_ECDSA, which goes to suiteBValidator. In types
    * 0 and 1 both fields hold the same instance. pathBuilder is created only for type 1.
    */
   private CertPathValidator validator;
   private CertPathBuilder pathBuilder;
   private CertPathValidator suiteBValidator;

   protected CertTrustManager(int validatorType, KeyStore keyStore, JsseContext context) throws KeyStoreException {
      this.provider = context.jsafeJce;
      this.validatorType = validatorType;
      // Must run before loadTrustAnchors, which normalizes each certificate with this factory.
      this.initCertificateFactory();
      if (keyStore == null) {
         try {
            this.trustAnchors = this.loadTrustAnchors(DefaultKeyStores.getDefaultTrustStore());
         } catch (Exception e) {
            // Any failure reading the default trust store leaves no anchors, so initValidators
            // builds no default parameters.
            this.trustAnchors = Collections.EMPTY_SET;
         }
      } else {
         this.trustAnchors = this.loadTrustAnchors(keyStore);
      }

      // The set is a HashSet, so the order of trustedCertificates is unspecified.
      TrustAnchor[] trustAnchor = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
      this.trustedCertificates = new X509Certificate[trustAnchor.length];

      for(int i = 0; i < trustAnchor.length; ++i) {
         this.trustedCertificates[i] = trustAnchor[i].getTrustedCert();
      }

      // Runs last because it builds default parameters from trustAnchors.
      this.initValidators();
   }

   /**
    * Here initValidators runs before trustAnchors is assigned. Because validatorParameters is
    * already non-null, it keeps the supplied parameters and builds none.
    */
   protected CertTrustManager(int validatorType, CertPathParameters parameters, JsseContext context) {
      if (parameters == null) {
         throw new IllegalArgumentException("CertPathParameters must be set");
      } else {
         this.validatorParameters = parameters;
         this.provider = context.jsafeJce;
         this.validatorType = validatorType;
         this.initCertificateFactory();
         this.initValidators();
         // Anchors are read from PKIX parameters, from PKIX parameters wrapped in
         // CertPathWithOCSPParameters, or otherwise by casting to X509V1ValidatorParameters. Any
         // other parameters type throws ClassCastException.
         if (this.validatorParameters instanceof PKIXParameters) {
            this.trustAnchors = ((PKIXParameters)this.validatorParameters).getTrustAnchors();
         } else {
            CertPathWithOCSPParameters certPathOcspParameters;
            if (this.validatorParameters instanceof CertPathWithOCSPParameters) {
               certPathOcspParameters = (CertPathWithOCSPParameters)parameters;
               if (certPathOcspParameters.getCertPathParameters() instanceof PKIXParameters) {
                  this.trustAnchors = ((PKIXParameters)certPathOcspParameters.getCertPathParameters()).getTrustAnchors();
               }
            } else {
               this.trustAnchors = ((X509V1ValidatorParameters)this.validatorParameters).getTrustAnchors();
            }
         }

         TrustAnchor[] trustAnchor = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
         this.trustedCertificates = new X509Certificate[trustAnchor.length];

         for(int i = 0; i < trustAnchor.length; ++i) {
            this.trustedCertificates[i] = trustAnchor[i].getTrustedCert();
         }

      }
   }

   public boolean isSuiteBTls() {
      // True only for type 3. A type 3 manager reports false from isSuiteB.
      return this.validatorType == 3;
   }

   public boolean isSuiteB() {
      return this.validatorType == 2;
   }

   private void initCertificateFactory() {
      try {
         // Uses the context's JCE provider. A failure is rethrown unchecked with only the message,
         // which aborts construction.
         this.certificateFactory = CertificateFactory.getInstance("X.509", this.provider);
      } catch (Exception e) {
         throw new RuntimeException(e.getMessage());
      }
   }

   private void initValidators() {
      try {
         // The switch fills parameters only when none were supplied and at least one anchor
         // exists. Every exception, including the unknown-type one, is rethrown wrapped in a
         // RuntimeException.
         CertPathParameters parameters = this.validatorParameters;
         switch(this.validatorType) {
         case 0:
            // The V1 validator serves ECDHE_ECDSA chains as well, so authType does not change
            // validation in this mode.
            this.validator = this.suiteBValidator = CertPathValidator.getInstance("X.509V1", this.provider);
            if (parameters == null && this.trustAnchors != null && !this.trustAnchors.isEmpty()) {
               parameters = new X509V1ValidatorParameters(this.trustAnchors);
               // Boolean.parseBoolean is true only for "true" in any case. An unset property
               // therefore leaves revocation off.
               if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable"))) {
                  ((X509V1ValidatorParameters)parameters).setRevocationEnabled(false);
               }
            }
            break;
         case 1:
            this.validator = this.suiteBValidator = CertPathValidator.getInstance("PKIX", this.provider);
            // Used by validatePath to build a path when no certificate in the peer chain is itself
            // an anchor.
            this.pathBuilder = CertPathBuilder.getInstance("PKIX", this.provider);
            if (parameters == null && this.trustAnchors != null && !this.trustAnchors.isEmpty()) {
               parameters = new PKIXParameters(this.trustAnchors);
               if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable"))) {
                  ((PKIXParameters)parameters).setRevocationEnabled(false);
               }
            }
            break;
         case 2:
            // Suite B rules apply only to ECDHE_ECDSA chains. Every other authType goes to plain
            // PKIX with the same parameters.
            this.suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteB", this.provider);
            this.validator = CertPathValidator.getInstance("PKIX", this.provider);
            if (parameters == null && this.trustAnchors != null && !this.trustAnchors.isEmpty()) {
               parameters = new PKIXParameters(this.trustAnchors);
               if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable"))) {
                  ((PKIXParameters)parameters).setRevocationEnabled(false);
               }
            }
            break;
         case 3:
            this.suiteBValidator = CertPathValidator.getInstance("PKIX-SuiteBTLS", this.provider);
            this.validator = CertPathValidator.getInstance("PKIX", this.provider);
            if (parameters == null && this.trustAnchors != null && !this.trustAnchors.isEmpty()) {
               parameters = new PKIXParameters(this.trustAnchors);
               if (!Boolean.parseBoolean(Security.getProperty("ocsp.enable"))) {
                  ((PKIXParameters)parameters).setRevocationEnabled(false);
               }
            }
            break;
         default:
            throw new RuntimeException("validateType provided has unknown values");
         }

         // Stores the built parameters. When parameters were supplied, this writes back the same
         // object.
         this.validatorParameters = parameters;
         this.debugTrustAnchors();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   private void debugTrustAnchors() {
      // Prints nothing unless trust-manager debugging is on and parameters exist. Anchors without
      // a certificate are skipped.
      if (Debug.isTrustManager() && this.validatorParameters != null) {
         Set trustAnchors = null;
         if (this.validatorParameters instanceof PKIXParameters) {
            trustAnchors = ((PKIXParameters)this.validatorParameters).getTrustAnchors();
         } else if (this.validatorParameters instanceof CertPathWithOCSPParameters) {
            CertPathWithOCSPParameters ocspParameters = (CertPathWithOCSPParameters)this.validatorParameters;
            // Assumes the wrapped parameters are PKIXParameters.
            trustAnchors = ((PKIXParameters)ocspParameters.getCertPathParameters()).getTrustAnchors();
         } else {
            trustAnchors = ((X509V1ValidatorParameters)this.validatorParameters).getTrustAnchors();
         }

         if (trustAnchors != null) {
            Iterator iterator = trustAnchors.iterator();

            while(iterator.hasNext()) {
               X509Certificate trustedCert = ((TrustAnchor)iterator.next()).getTrustedCert();
               if (trustedCert != null) {
                  Debug.println("Adding trusted certificate:");
                  Debug.println(" Subject: " + trustedCert.getSubjectX500Principal().getName());
                  Debug.println(" Issuer: " + trustedCert.getIssuerX500Principal().getName());
                  Debug.println(" Algorithm: " + trustedCert.getPublicKey().getAlgorithm());
                  Debug.println(" Serial Number: " + trustedCert.getSerialNumber().toString());
               }
            }
         }

      }
   }

   /**
    * Builds one anchor per alias. A certificate entry contributes its certificate, and a key entry
    * contributes the first certificate of its chain. Other entries, non-X.509 certificates and
    * certificates that CertificateChains.normalize maps to null are skipped.
    */
   private Set loadTrustAnchors(KeyStore ks) throws KeyStoreException {
      HashSet s = new HashSet();

      Object c;
      for(Enumeration e = ks.aliases(); e.hasMoreElements(); c = null) {
         String alias = (String)e.nextElement();
         c = null;
         if (ks.isCertificateEntry(alias)) {
            c = ks.getCertificate(alias);
         } else if (ks.isKeyEntry(alias)) {
            Certificate[] certChain = ks.getCertificateChain(alias);
            if (certChain != null && certChain.length > 0) {
               c = certChain[0];
            }
         }

         if (c instanceof X509Certificate) {
            X509Certificate cert = (X509Certificate)c;
            X509Certificate ca = CertificateChains.normalize(cert, this.certificateFactory);
            if (ca != null) {
               // The null argument means the anchor carries no name constraints.
               s.add(new TrustAnchor(ca, null));
            }
         }
      }

      return s;
   }

   private void validatePath(X509Certificate[] chain, String authType) throws CertificateException {
      // The normalized chain is used for the RSA check, the anchor scan and the path, so the debug
      // output in the check methods can show a different last certificate.
      chain = CertificateChains.normalizeChain(chain, this.certificateFactory);
      // Runs before any path work, so a weak RSA key fails even when the leaf is an anchor.
      validateRsaKeys(chain);
      boolean b3CA = false;
      int certIndex = 0;

      // Find the first certificate of the chain that is itself a trust anchor.
      for(int path = 0; path < chain.length && !b3CA; ++path) {
         for(int chainPath = 0; chainPath < this.trustedCertificates.length; ++chainPath) {
            if (chain[path].equals(this.trustedCertificates[chainPath])) {
               b3CA = true;
               certIndex = path;
               break;
            }
         }
      }

      CertPath certPath = null;
      if (b3CA) {
         // A leaf that is itself a trust anchor is accepted without calling any validator.
         if (certIndex == 0) {
            return;
         }

         // The path holds only the certificates before the anchor, because the anchor is supplied
         // through the parameters. For example, the chain [leaf, intermediate, root] with root at
         // index 2 gives [leaf, intermediate].
         ArrayList certs = new ArrayList();

         for(int i = 0; i < certIndex; ++i) {
            certs.add(chain[i]);
         }

         certPath = this.certificateFactory.generateCertPath(certs);
      } else {
         // Only PKIX mode tries the builder. Its path is kept only if it starts at the peer's
         // leaf. Any builder exception is swallowed, and the code falls back to the chain as
         // given.
         if (this.validatorType == 1) {
            try {
               certPath = ((PKIXCertPathBuilderResult)this.pathBuilder.build(this.validatorParameters)).getCertPath();
               List builtCerts = certPath.getCertificates();
               if (builtCerts.isEmpty() || !chain[0].equals(builtCerts.get(0))) {
                  certPath = null;
               }
            } catch (Exception e) {
               ;
            }
         }

         if (certPath == null) {
            List certList = Arrays.asList(chain);
            // The whole normalized chain is validated as supplied. CertificateException from
            // generateCertPath here or above propagates directly.
            certPath = this.certificateFactory.generateCertPath(certList);
         }
      }

      try {
         // Choosing the validator by authType is what makes Suite B rules apply only to
         // ECDHE_ECDSA handshakes in types 2 and 3.
         if (authType.equals("ECDHE_ECDSA")) {
            this.suiteBValidator.validate(certPath, this.validatorParameters);
         } else {
            this.validator.validate(certPath, this.validatorParameters);
         }
      } catch (Exception e) {
         if (Debug.trustManager) {
            List trustedCertificates = certPath.getCertificates();
            Debug.println("Certificate validation failed with message: " + e.getMessage());
            Debug.println("Cert chain (length " + trustedCertificates.size() + ") subjects:");
            Iterator iterator = trustedCertificates.iterator();

            while(iterator.hasNext()) {
               X509Certificate cert = (X509Certificate)iterator.next();
               Debug.println(cert.getSubjectX500Principal().toString());
            }
         }

         // Every validation failure surfaces as a CertificateException carrying the validator's
         // message.
         throw new CertificateException("the certificate chain is not trusted, " + e.getMessage());
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (chain != null && chain.length != 0) {
         if (authType != null && authType.length() != 0) {
            PublicKey pk = chain[0].getPublicKey();
            if (pk.getAlgorithm().indexOf(authType) < 0) {
               throw new IllegalArgumentException("Invalid authentication type: " + authType);
            } else {
               this.validatePath(chain, authType);
               if (Debug.isTrustManager()) {
                  Debug.println("Found trusted certificate: " + chain[chain.length - 1]);
               }

            }
         } else {
            throw new IllegalArgumentException("null or zero-length authentication type");
         }
      } else {
         throw new IllegalArgumentException("null or zero-length certificate chain");
      }
   }

   /**
    * The host check runs only for an SSLSocket with a non-empty endpoint identification algorithm.
    * A plain or null socket skips it. The name comes from the remote address's host string, which
    * may be a literal IP.
    */
   public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      if (socket instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket)socket;
         String alg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (alg != null && !alg.isEmpty()) {
            if (!socket.isConnected()) {
               throw new CertificateException("Socket not connected");
            }

            this.verifyHostName(chain[0], ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostString(), alg);
            if (Debug.isTrustManager()) {
               Debug.println("Client name in leaf certificate matches host name " + ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostString());
            }
         }
      }

      // Runs after host matching, and constraints run last, so a host mismatch is reported before
      // any trust failure.
      this.checkClientTrusted(chain, authType);

      checkAlgorithmConstraints(chain, true);
      if (Debug.isTrustManager()) {
         Debug.println("Certificate chain conforms with the disabled algorithm constraints");
      }
   }

   /**
    * A null engine skips host matching. The peer host is whatever the engine was created with.
    */
   public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      if (engine != null) {
         String alg = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (alg != null && !alg.isEmpty()) {
            if (engine.getSession() == null) {
               throw new CertificateException("Session not in use");
            }

            this.verifyHostName(chain[0], engine.getPeerHost(), alg);
            if (Debug.isTrustManager()) {
               Debug.println("Client name in leaf certificate matches host name " + engine.getPeerHost());
            }
         }
      }

      this.checkClientTrusted(chain, authType);

      checkAlgorithmConstraints(chain, true);
      if (Debug.isTrustManager()) {
         Debug.println("Certificate chain conforms with the disabled algorithm constraints");
      }
   }

   /**
    * A null array means the certificate has no KeyUsage extension, and every use counts as
    * allowed. A bit beyond the array's length counts as not set: with length 3, bit 4 yields
    * false.
    */
   public static boolean isKeyUsageSet(boolean[] usage, int bit) {
      return usage == null || usage.length > bit && usage[bit];
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (chain != null && chain.length != 0) {
         if (authType != null && authType.length() != 0) {
            boolean[] usage = chain[0].getKeyUsage();
            // "RSA" is also in the signature list, but this branch is tested first. RSA therefore
            // needs only the keyEncipherment bit. Only the leaf's key usage is checked.
            if (KEY_ENCIPHERMENT_AUTH_TYPES.contains(authType)) {
               if (!isKeyUsageSet(usage, 2)) {
                  throw new CertificateException("KeyUsage does not allow key encipherment");
               }
            } else if (DIGITAL_SIGNATURE_AUTH_TYPES.contains(authType)) {
               if (!isKeyUsageSet(usage, 0)) {
                  throw new CertificateException("KeyUsage does not allow digital signatures");
               }
            } else {
               // An authType in none of the three lists is rejected before any path validation.
               if (!KEY_AGREEMENT_AUTH_TYPES.contains(authType)) {
                  throw new CertificateException("Unknown authType: " + authType);
               }

               if (!isKeyUsageSet(usage, 4)) {
                  throw new CertificateException("KeyUsage does not allow key agreement");
               }
            }

            this.validatePath(chain, authType);
            if (Debug.isTrustManager()) {
               Debug.println("Found trusted certificate: " + chain[chain.length - 1]);
            }

         } else {
            throw new IllegalArgumentException("null or zero-length authentication type");
         }
      } else {
         throw new IllegalArgumentException("null or zero-length certificate chain");
      }
   }

   /**
    * Mirrors the client overload, but checks constraints with isClient false so TLSServer usage
    * rules apply.
    */
   public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
      if (socket instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket)socket;
         String alg = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (alg != null && !alg.isEmpty()) {
            if (!socket.isConnected()) {
               throw new CertificateException("Socket not connected");
            }

            this.verifyHostName(chain[0], ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostString(), alg);
            if (Debug.isTrustManager()) {
               Debug.println("Server name in leaf certificate matches host name " + ((InetSocketAddress)socket.getRemoteSocketAddress()).getHostString());
            }
         }
      }

      this.checkServerTrusted(chain, authType);

      checkAlgorithmConstraints(chain, false);
      if (Debug.isTrustManager()) {
         Debug.println("Certificate chain conforms with the disabled algorithm constraints");
      }
   }

   /**
    * Mirrors the engine client overload, with isClient false for the constraint check.
    */
   public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
      if (engine != null) {
         String alg = engine.getSSLParameters().getEndpointIdentificationAlgorithm();
         if (alg != null && !alg.isEmpty()) {
            if (engine.getSession() == null) {
               throw new CertificateException("Session not in use");
            }

            this.verifyHostName(chain[0], engine.getPeerHost(), alg);
            if (Debug.isTrustManager()) {
               Debug.println("Server name in leaf certificate matches host name " + engine.getPeerHost());
            }
         }
      }

      this.checkServerTrusted(chain, authType);

      checkAlgorithmConstraints(chain, false);
      if (Debug.isTrustManager()) {
         Debug.println("Certificate chain conforms with the disabled algorithm constraints");
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      // Builds a new array on every call, so callers cannot change the anchors through it. A null
      // entry stands for an anchor without a certificate.
      TrustAnchor[] trustAnchor = (TrustAnchor[])this.trustAnchors.toArray(new TrustAnchor[0]);
      X509Certificate[] certificateArray = new X509Certificate[0];
      if (trustAnchor.length > 0) {
         certificateArray = new X509Certificate[trustAnchor.length];

         for(int i = 0; i < certificateArray.length; ++i) {
            certificateArray[i] = trustAnchor[i].getTrustedCert();
         }
      }

      return certificateArray;
   }

   /**
    * Applies to every certificate in the chain, anchors included. The cast assumes any key
    * reporting "RSA" implements RSAPublicKey.
    */
   private static void validateRsaKeys(X509Certificate[] chain) throws CertificateException {
      for(int i = 0; i < chain.length; ++i) {
         PublicKey pubKey = chain[i].getPublicKey();
         if (pubKey.getAlgorithm().equals("RSA")) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey)pubKey;
            BigInteger certPublicExponent = rsaPublicKey.getPublicExponent();
            BigInteger certModulus = rsaPublicKey.getModulus();
            int actualExponentLen = certPublicExponent.bitLength();
            int actualModulusLen = certModulus.bitLength();
            if (actualModulusLen < 384 || actualModulusLen > 16384) {
               throw new CertificateException("Invalid RSA modulus length: " + actualModulusLen + " bits");
            }

            // Checked separately because exponent 1 has a bitLength of 1 and would pass the length
            // test.
            if (BigInteger.ONE.compareTo(certPublicExponent) == 0) {
               throw new CertificateException("Invalid RSA exponent value: 1");
            }

            if (actualExponentLen > 24) {
               throw new CertificateException("Invalid RSA exponent length: " + actualExponentLen + " bits");
            }
         }
      }

   }

   private void verifyHostName(X509Certificate cert, String peer, String algorithm) throws CertificateException {
      // Only "HTTPS" is accepted, in any case. Any other endpoint identification algorithm fails
      // before names are compared.
      if (!algorithm.equalsIgnoreCase("HTTPS")) {
         throw new CertificateException("End point identification algorithm " + algorithm + " is not supported");
      } else {
         // Strips brackets, so "[::1]" is compared as "::1".
         peer = peer.replace("[", "");
         peer = peer.replace("]", "");
         String[] names = CertificateUtils.getHostNames(cert);
         int count = names.length;

         for(int index = 0; index < count; ++index) {
            String name = names[index];
            // IP-like names match only IP-like peers, compared as parsed addresses. "::1"
            // therefore equals "0:0:0:0:0:0:0:1". A name that fails to parse is skipped.
            if (IP_ADDRESS_PATTERN.matcher(name).matches()) {
               try {
                  if (IP_ADDRESS_PATTERN.matcher(peer).matches() && InetAddress.getByName(name).equals(InetAddress.getByName(peer))) {
                     return;
                  }
               } catch (UnknownHostException e) {
                  ;
               }
            } else {
               // Compare label by label; a label may hold one '*' wildcard.
               String[] certAttr = name.split("\\.");
               String[] hostAttr = peer.split("\\.");
               int i;
               // Label counts must match, so a wildcard never spans a dot: "*.a.b" matches "x.a.b"
               // but not "a.b" or "x.y.a.b".
               if (certAttr.length == hostAttr.length) {
                  for(i = 0; i < certAttr.length; ++i) {
                     int pos = certAttr[i].indexOf("*");
                     if (pos == -1) {
                        if (!certAttr[i].equalsIgnoreCase(hostAttr[i])) {
                           break;
                        }
                     } else {
                        // The text before and after the '*' must match the host label's start and
                        // end. For "w*z" against "wxyz", the prefix "w" matches, end is 1, and "z"
                        // matches the last character. A label of just "*" matches any label.
                        if (pos > 0 && !certAttr[i].substring(0, pos).equalsIgnoreCase(hostAttr[i].substring(0, pos))) {
                           break;
                        }

                        int end = certAttr[i].length() - pos - 1;
                        if (end > 0 && !certAttr[i].substring(pos + 1).equalsIgnoreCase(hostAttr[i].substring(hostAttr[i].length() - end))) {
                           break;
                        }
                     }
                  }

                  // Reaching the end means every label matched. Otherwise the next certificate
                  // name is tried.
                  if (i == certAttr.length) {
                     return;
                  }
               }
            }
         }

         // Reached when no certificate name matched the peer.
         throw new CertificateException("Host name " + peer + " not found in certificate");
      }
   }

   /**
    * Matches case-insensitively on the key algorithm, the full signature algorithm name, or any
    * part of that name split around "WITH". For example, "SHA256withRSA" yields "SHA256" and
    * "RSA", so constraints on either name match.
    */
   private boolean hasAlgorithm(X509Certificate cert, String algorithm) {
      if (cert.getPublicKey().getAlgorithm().equalsIgnoreCase(algorithm)) {
         return true;
      } else if (cert.getSigAlgName().equalsIgnoreCase(algorithm)) {
         return true;
      } else {
         ArrayList sigAlgList = new ArrayList(Arrays.asList(cert.getSigAlgName().toUpperCase().split("\\s*(WITH\\s*)+")));
         Iterator iterator = sigAlgList.iterator();

         String sigAlg;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            sigAlg = (String)iterator.next();
         } while(!sigAlg.equalsIgnoreCase(algorithm));

         return true;
      }
   }

   // The check* methods return false when the rule matches the certificate.
   private boolean checkKeySizeConstraint(X509Certificate cert, String algorithm, AlgorithmConstraint.KeySizeRule rule) throws CertificateException {
      // The rule applies only to keys of the constraint's own algorithm. An unknown size of zero
      // or less never matches.
      if (!cert.getPublicKey().getAlgorithm().equalsIgnoreCase(algorithm)) {
         return true;
      } else {
         int keySize = CertificateUtils.getKeySize(cert);
         if (keySize <= 0) {
            return true;
         } else if (rule.getOperator().equals("<=") && keySize <= rule.getSize()) {
            return false;
         } else if (rule.getOperator().equals("<") && keySize < rule.getSize()) {
            return false;
         } else if (rule.getOperator().equals("==") && keySize == rule.getSize()) {
            return false;
         } else if (rule.getOperator().equals("!=") && keySize != rule.getSize()) {
            return false;
         } else if (rule.getOperator().equals(">=") && keySize >= rule.getSize()) {
            return false;
         } else {
            return !rule.getOperator().equals(">") || keySize <= rule.getSize();
         }
      }
   }

   private boolean checkTrustAnchorConstraint(X509Certificate cert, AlgorithmConstraint.TrustAnchorRule rule) {
      // A rule that is not anchor-only returns true and never matches. An anchor-only rule matches
      // when the certificate equals one of the trust anchors.
      if (!rule.isTrustAnchorOnly()) {
         return true;
      } else {
         for(int i = 0; i < this.trustedCertificates.length; ++i) {
            if (cert.equals(this.trustedCertificates[i])) {
               return false;
            }
         }

         return true;
      }
   }

   private boolean checkExpirationConstraint(AlgorithmConstraint.ExpirationRule rule) {
      // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the comparison uses
      // the start of the current UTC day. The rule matches once that moment is after the rule's
      // date.
      TimeZone timeZone = TimeZone.getTimeZone("UTC");
      SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
      timeFormat.setTimeZone(timeZone);
      Calendar curTime = Calendar.getInstance(timeZone);
      curTime.set(11, 0);
      curTime.set(12, 0);
      curTime.set(13, 0);
      curTime.set(14, 0);
      return !curTime.after(rule.getDate());
   }

   private boolean checkUsageConstraint(boolean isClient, AlgorithmConstraint.UsageRule rule) throws CertificateException {
      // A SignedJAR usage rule makes every TLS check fail with an exception. A TLSServer rule
      // matches server chains, and a TLSClient rule matches client chains.
      if (rule.isSignedJar()) {
         throw new CertificateException("Usage constraint SignedJAR is not supported\n");
      } else if (rule.isTlsServer() && !isClient) {
         return false;
      } else {
         return !rule.isTlsClient() || !isClient;
      }
   }

   /**
    * A constraint rejects a certificate when the certificate uses the constraint's algorithm and
    * every rule the constraint carries matches, with absent rules counting as matched. For
    * example, RSA with key size "< 2048" rejects a chain holding a 1024-bit RSA key. Every
    * certificate is checked against every constraint.
    */
   private void checkAlgorithmConstraints(X509Certificate[] chain, boolean isClient) throws CertificateException {
      chain = CertificateChains.normalizeChain(chain, this.certificateFactory);

      for(int i = 0; i < chain.length; ++i) {
         Iterator iterator = algorithmConstraints.getEntries().iterator();

         while(iterator.hasNext()) {
            AlgorithmConstraint alg = (AlgorithmConstraint)iterator.next();
            if (this.hasAlgorithm(chain[i], alg.getAlgorithm()) && (alg.getKeySizeRule() == null || !this.checkKeySizeConstraint(chain[i], alg.getAlgorithm(), alg.getKeySizeRule())) && (alg.getTrustAnchorRule() == null || !this.checkTrustAnchorConstraint(chain[i], alg.getTrustAnchorRule())) && (alg.getExpirationRule() == null || !this.checkExpirationConstraint(alg.getExpirationRule())) && (alg.getUsageRule() == null || !this.checkUsageConstraint(isClient, alg.getUsageRule()))) {
               throw new CertificateException("Certificate doesn't comply with algorithm constraint: " + alg);
            }
         }
      }

   }

   static {
      // "UNKNOWN" is accepted as a signature auth type.
      DIGITAL_SIGNATURE_AUTH_TYPES = Arrays.asList(new String[]{"RSA", "DHE_DSS", "DHE_RSA", "ECDHE_ECDSA", "ECDHE_RSA", "UNKNOWN"});
      KEY_ENCIPHERMENT_AUTH_TYPES = Arrays.asList(new String[]{"RSA"});
      KEY_AGREEMENT_AUTH_TYPES = Arrays.asList(new String[]{"DiffieHellman_DSA", "DiffieHellman_RSA", "ECDH_ECDSA", "ECDH_RSA"});
      IP_ADDRESS_PATTERN = Pattern.compile(".*:.*|^[0-9.]*$");
      // Read once at class load, so later changes to the underlying properties do not reach
      // existing or new managers.
      algorithmConstraints = SecurityProperties.getCertPathConstraints();
   }
}
