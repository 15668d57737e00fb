package com.rsa.sslj.ciphersuite;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Certificates re-read by the engine's own certificate factory, so that all of a chain come from one provider. */
final class CertificateChains {

    /** The certificate decoded again by the factory; null when it cannot be. */
    static X509Certificate normalize(X509Certificate cert, CertificateFactory factory) {
        try {
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
        } catch (Exception e) {
            return null;
        }
    }

    static X509Certificate[] normalizeChain(X509Certificate[] chain, CertificateFactory factory)
            throws CertificateException {
        X509Certificate[] normalized = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            normalized[i] = normalize(chain[i], factory);
            if (normalized[i] == null) {
                throw new CertificateException("Cannot decode certificate " + i + " of the chain");
            }
        }
        return normalized;
    }
}
