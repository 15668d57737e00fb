package com.rsa.sslj.ciphersuite;

import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

final class CertificateUtils {

    private static final int DNS_NAME = 2;
    private static final int IP_ADDRESS = 7;

    /** The DNS names and IP addresses of the subject alternative names; without those, the subject's CNs. */
    static String[] getHostNames(X509Certificate cert) {
        List<String> names = new ArrayList<String>();
        try {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> altName : altNames) {
                    int type = ((Integer) altName.get(0)).intValue();
                    if (type == DNS_NAME || type == IP_ADDRESS) {
                        names.add((String) altName.get(1));
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // no usable alternative names
        }
        if (names.isEmpty()) {
            try {
                for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                    if (rdn.getType().equalsIgnoreCase("CN")) {
                        names.add(rdn.getValue().toString());
                    }
                }
            } catch (InvalidNameException e) {
                // no usable subject name
            }
        }
        return names.toArray(new String[0]);
    }

    /** The size in bits of the certificate's RSA, DSA, EC or DH key; 0 when unknown. */
    static int getKeySize(X509Certificate cert) {
        PublicKey key = cert.getPublicKey();
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        }
        if (key instanceof DSAPublicKey && ((DSAPublicKey) key).getParams() != null) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams().getOrder().bitLength();
        }
        if (key instanceof DHPublicKey) {
            return ((DHPublicKey) key).getParams().getP().bitLength();
        }
        return 0;
    }
}
