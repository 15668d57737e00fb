// Stand-in for RSA BSAFE's com.rsa.jsafe.provider.X942DHParameterSpec (not served by any registry).
// Written from this project's callers only: DH group parameters with the subgroup order q (ANSI X9.42).
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

public class X942DHParameterSpec extends DHParameterSpec {

    private final BigInteger q;

    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q) {
        super(p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
