// Stand-in for RSA BSAFE's com.rsa.jcp.CertPathWithOCSPParameters (not served by any registry).
// Written from this project's callers only: certificate path parameters that ask for OCSP revocation checks.
package com.rsa.jcp;

import java.security.cert.CertPathParameters;

public class CertPathWithOCSPParameters implements CertPathParameters {

    private final CertPathParameters certPathParameters;

    public CertPathWithOCSPParameters(CertPathParameters certPathParameters) {
        this.certPathParameters = certPathParameters;
    }

    public CertPathParameters getCertPathParameters() {
        return certPathParameters;
    }

    @Override
    public Object clone() {
        return new CertPathWithOCSPParameters((CertPathParameters) certPathParameters.clone());
    }
}
