// Stand-in for RSA BSAFE's com.rsa.jsafe.provider.X942DHPublicKeySpec (not served by any registry).
// Written from this project's callers only: a DH public value with its group (ANSI X9.42) and the subgroup
// order q, which JsafeJCE's DH key factory keeps in the key's parameters.
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

public class X942DHPublicKeySpec extends DHPublicKeySpec {

    private final BigInteger q;

    public X942DHPublicKeySpec(BigInteger y, BigInteger p, BigInteger g, BigInteger q) {
        super(y, p, g);
        this.q = q;
    }

    public BigInteger getQ() {
        return q;
    }
}
