// Stand-in for RSA BSAFE's com.rsa.jcp.X509V1ValidatorParameters (not served by any registry).
// Written from this project's callers only: the trust anchors for the "X.509V1" certificate path validator.
package com.rsa.jcp;

import java.security.cert.CertPathParameters;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class X509V1ValidatorParameters implements CertPathParameters {

    private Set<TrustAnchor> trustAnchors;
    private boolean revocationEnabled = true;

    public X509V1ValidatorParameters(Set trustAnchors) {
        this.trustAnchors = Collections.unmodifiableSet(new HashSet<TrustAnchor>(trustAnchors));
    }

    public Set getTrustAnchors() {
        return trustAnchors;
    }

    public void setRevocationEnabled(boolean revocationEnabled) {
        this.revocationEnabled = revocationEnabled;
    }

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
